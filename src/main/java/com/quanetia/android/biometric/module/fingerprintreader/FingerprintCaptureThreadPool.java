package com.quanetia.android.biometric.module.fingerprintreader;

import android.util.Base64;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.zkfinger.FingerprintService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One capture thread per sensor and index. Each loop takes an image, hands it to captureOK, makes
 * its template and hands that to extractOK (or the code to extractError). With no finger on the
 * sensor it polls again without a callback, so only the caller's own timeout ends a wait.
 */
public class FingerprintCaptureThreadPool {

	/**
	 * Internal codes of DetectFinger when no finger is on the sensor: -20006 on old devices (or a
	 * quality check that timed out), -20007 on new devices.
	 */
	private static final int NO_FINGER_OLD = -20006;
	private static final int NO_FINGER_NEW = -20007;

	private static final int POLL_INTERVAL_MS = 50;
	private static final int STOP_WAIT_MS = 2000;
	private static final int MAX_TEMPLATE_LEN = 2048;

	private static final Map<String, CaptureThread> captureThreads = new HashMap<String, CaptureThread>();

	private static String key(FingerprintSensor sensor, int sensorIndex) {
		return System.identityHashCode(sensor) + "." + sensorIndex;
	}

	/**
	 * A thread already running for this sensor and index is kept.
	 */
	public static synchronized void start(FingerprintSensor sensor, int sensorIndex) {
		String key = key(sensor, sensorIndex);
		if (captureThreads.containsKey(key)) {
			return;
		}
		CaptureThread captureThread = new CaptureThread(key, sensor, sensorIndex);
		captureThreads.put(key, captureThread);
		captureThread.start();
	}

	/**
	 * Stops the thread and waits up to 2 s for its current capture to end, unless called from the
	 * capture thread itself (a listener).
	 */
	public static void cancel(FingerprintSensor sensor, int sensorIndex) {
		CaptureThread captureThread;
		synchronized (FingerprintCaptureThreadPool.class) {
			captureThread = captureThreads.remove(key(sensor, sensorIndex));
		}
		if (null == captureThread) {
			return;
		}
		captureThread.running = false;
		captureThread.interrupt();
		if (Thread.currentThread() != captureThread) {
			try {
				captureThread.join(STOP_WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Stops every thread without waiting: the sensor calls this holding its device lock, which a
	 * capture in progress may be waiting for.
	 */
	public static void destroy() {
		ArrayList<CaptureThread> threads;
		synchronized (FingerprintCaptureThreadPool.class) {
			threads = new ArrayList<CaptureThread>(captureThreads.values());
			captureThreads.clear();
		}
		for (CaptureThread captureThread : threads) {
			captureThread.running = false;
			captureThread.interrupt();
		}
	}

	static class CaptureThread extends Thread {

		private final FingerprintSensor sensor;
		private final int sensorIndex;
		volatile boolean running = true;

		CaptureThread(String key, FingerprintSensor sensor, int sensorIndex) {
			super("FingerprintCapture-" + key);
			this.sensor = sensor;
			this.sensorIndex = sensorIndex;
		}

		@Override
		public void run() {
			try {
				while (running) {
					captureOnce();
					pause();
				}
			} catch (RuntimeException e) {
				// A sensor closed or destroyed under a running capture ends the thread.
				LogHelper.e("Capture thread " + sensorIndex + " stopped: " + e);
			}
		}

		private void captureOnce() {
			FingerprintCaptureListener listener = sensor.getFingerprintCaptureListenerList()
					.get(FingerprintSensor.KEY_CAPTURE_LISTENER_PREFIX + sensorIndex);
			int width = sensor.getImageWidth();
			int height = sensor.getImageHeight();
			byte[] image = new byte[width * height];
			try {
				sensor.capture(sensorIndex, image);
			} catch (FingerprintException e) {
				if (running && NO_FINGER_OLD != e.getInternalErrorCode() && NO_FINGER_NEW != e.getInternalErrorCode() && null != listener) {
					listener.captureError(e);
				}
				return;
			}
			if (!running || null == listener) {
				return;
			}
			listener.captureOK(image);

			byte[] template = new byte[MAX_TEMPLATE_LEN];
			int len = FingerprintService.extract(image, width, height, template);
			if (!running) {
				return;
			}
			if (len <= 0) {
				listener.extractError(len);
				return;
			}
			byte[] fpTemplate = new byte[len];
			System.arraycopy(template, 0, fpTemplate, 0, len);
			sensor.setLastTempLen(len);
			sensor.setLastTempBase64(Base64.encodeToString(fpTemplate, Base64.NO_WRAP));
			listener.extractOK(fpTemplate);
		}

		private void pause() {
			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}
}
