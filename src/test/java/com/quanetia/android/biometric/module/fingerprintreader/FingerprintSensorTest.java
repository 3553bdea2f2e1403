package com.quanetia.android.biometric.module.fingerprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dorlatra.shell.host.scanner.ScannerStandIn;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.android.biometric.module.fingerprintreader.meta.DistortionParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.LedParams;
import com.quanetia.zkfinger.FingerprintService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FingerprintSensor sensor;

    @Before
    public void setUp() {
        ScannerStandIn.reset();
        FingerprintService.setLicenceAcceptedForTests(false);
        FingerprintService.clear();
    }

    @After
    public void tearDown() {
        if (null != sensor) {
            sensor.destroy();
        }
        ScannerStandIn.reset();
        FingerprintService.setLicenceAcceptedForTests(false);
        FingerprintService.clear();
        // identifiesTheSavedFingerAndMatchesImages sets the type to 0, and without this the next
        // test would start with it.
        ZKFingerService.setBiometricType(1);
    }

    private FingerprintSensor plugAndCreate(int major, int minor) {
        ScannerStandIn.plugIn(app, 0x1B55, 0x0120, major, minor);
        ScannerStandIn.grantPermission(app);
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", 0x1B55);
        params.put("param.key.pid", 0x0120);
        // Kept in the field so tearDown can destroy it if an assertion fails first.
        sensor = FingerprintFactory.createFingerprintSensor(app, TransportType.USB, params);
        return sensor;
    }

    /** Image and template of the finger on the scanner, from the capture thread. */
    private byte[][] capture(int finger) throws Exception {
        ScannerStandIn.placeFinger(finger);
        byte[][] result = new byte[2][];
        AtomicReference<String> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Only extractOK or an error counts the latch down, so the wait below lasts until the
        // template exists, not just the image.
        sensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
            public void captureOK(byte[] fpImage) { result[0] = fpImage.clone(); }
            public void captureError(FingerprintException e) { error.set("capture " + e.getInternalErrorCode()); done.countDown(); }
            public void extractOK(byte[] fpTemplate) { result[1] = fpTemplate; done.countDown(); }
            public void extractError(int err) { error.set("extract " + err); done.countDown(); }
        });
        sensor.startCapture(0);
        // Twenty seconds for either a template or an error; a timeout fails the test here.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        sensor.stopCapture(0);
        ScannerStandIn.liftFinger();
        // Errors are stored as "capture <code>" or "extract <code>", so a failure here names the
        // step that went wrong.
        assertEquals(null, error.get());
        return result;
    }

    private static FingerprintException openFails(FingerprintSensor sensor) {
        try {
            sensor.open(0);
        } catch (FingerprintException e) {
            return e;
        }
        // fail throws, so the null below is never returned.
        fail("open succeeded");
        return null;
    }

    @Test
    public void opensAndCapturesATemplateOnNewAndOldFirmware() throws Exception {
        FingerprintService.setLicenceAcceptedForTests(true);
        for (int minor : new int[] {5, 4}) {
            plugAndCreate(1, minor).open(0);
            assertEquals("1." + minor, sensor.getFirmwareVersion());
            byte[][] captured = capture(2);
            assertEquals(sensor.getImageWidth() * sensor.getImageHeight(), captured[0].length);
            assertTrue(captured[1].length > 0 && captured[1].length == sensor.getLastTempLen());
            assertTrue(sensor.getLastQuality() >= 100);
            sensor.close(0);
            sensor.destroy();
            // Cleared so tearDown does not destroy this sensor a second time.
            sensor = null;
        }
    }

    @Test
    public void openFailsWithTheInitErrorWhileTheLicenceCheckIsInForce() {
        FingerprintException e = openFails(plugAndCreate(1, 5));
        assertEquals(FingerprintException.ERROR_INIT_FP_SERVICE_FAILED, e.getErrorCode());
        assertEquals(FingerprintService.ERROR_LICENCE, e.getInternalErrorCode());
    }

    @Test
    public void identifiesTheSavedFingerAndMatchesImages() throws Exception {
        FingerprintService.setLicenceAcceptedForTests(true);
        plugAndCreate(1, 5).open(0);
        byte[][] first = capture(1);
        byte[][] again = capture(1);
        byte[][] other = capture(2);
        sensor.close(0);

        assertEquals(1, ZKFingerService.save(first[1], "17"));
        byte[] out = new byte[256];
        assertEquals(1, ZKFingerService.identify(again[1], out, 55, 1));
        // The 256-byte buffer is zero past the answer, and trim drops those NUL characters because
        // it removes every char up to U+0020; the id is the first tab-separated field.
        assertEquals("17", new String(out).trim().split("\t")[0]);
        assertEquals(0, ZKFingerService.identify(other[1], new byte[256], 55, 1));
        assertTrue(ZKIDFprService.imageMatch(again[0], first[1], new float[1]) >= 55);
        assertTrue(ZKIDFprService.imageMatch(other[0], first[1], new float[1]) < 55);

        ZKFingerService.setBiometricType(0);
        assertEquals(-1, ZKFingerService.identify(again[1], out, 55, 1));
        assertEquals(-1, ZKFingerService.count());
    }

    @Test
    public void firmwareVersionChoosesTheImagePath() throws Exception {
        // With no finger, 1.5 and later report the DET_IMAGE status (-20007), 1.4 and earlier
        // the finger state read on the SilkidService path (-20006).
        FingerprintService.setLicenceAcceptedForTests(true);
        // Each case is {major, minor, expected internal code}; 2.0 counts as new firmware because
        // its major is above 1.
        int[][] cases = {{1, 5, -20007}, {2, 0, -20007}, {1, 4, -20006}};
        for (int[] c : cases) {
            plugAndCreate(c[0], c[1]).open(0);
            try {
                sensor.capture(0, new byte[sensor.getImageWidth() * sensor.getImageHeight()]);
                fail("captured without a finger");
            } catch (FingerprintException e) {
                // The message "major.minor" shows which case failed.
                assertEquals(c[0] + "." + c[1], c[2], e.getInternalErrorCode());
            }
            sensor.close(0);
            sensor.destroy();
            sensor = null;
        }
    }

    @Test
    public void failedEepromReadFailsOpenAndReleasesTheScanner() throws Exception {
        FingerprintService.setLicenceAcceptedForTests(true);
        plugAndCreate(1, 5);
        ScannerStandIn.failEepromReads(true);
        assertEquals(FingerprintException.ERROR_SET_CORRECT_PARAMS_FAILED, openFails(sensor).getErrorCode());
        ScannerStandIn.failEepromReads(false);
        // Opening the same sensor succeeds once reads work again, which is how this test checks
        // that the failed open let go of the scanner.
        sensor.open(0);
    }

    @Test
    public void metaBlocksNeedTheirChecksums() {
        // The checksum is 1 plus the six LED bytes: 1 + 0x40 + 0x40 + 0x20 + 0x20 + 0x10 + 0x10 =
        // 0xE1, stored little-endian as E1 00.
        byte[] led = {0x40, 0x40, 0x20, 0x20, 0x10, 0x10, 0, 0, (byte) 0xE1, 0};
        LedParams ledParams = new LedParams();
        ledParams.unPacket(led);
        assertTrue(ledParams.checkDataSum());
        // The sum becomes 0xE2 while 0xE1 is stored, so the check fails.
        led[2] = 0x21;
        ledParams.unPacket(led);
        assertFalse(ledParams.checkDataSum());

        // Distortion: 1 plus fourteen words, compared in 16 bits, so 1 + 0xFFFF matches 0.
        byte[] distortion = new byte[30];
        distortion[4] = (byte) 0xFF;
        distortion[5] = (byte) 0xFF;
        DistortionParams distortionParams = new DistortionParams();
        distortionParams.unPacket(distortion);
        assertTrue(distortionParams.checkDataSum());
        // All zeros sum to 1 against a stored checksum of 0.
        distortionParams.unPacket(new byte[30]);
        assertFalse(distortionParams.checkDataSum());
    }
}
