/*
 * Drives a USB fingerprint sensor through vendor control transfers and bulk reads on
 * transportDevice, and passes captured images and template-library setup to native helpers. open
 * runs tryOpenDevice, which initialises the transport, reads calibration blocks from the sensor
 * EEPROM, and programs LEDs, exposure and output resolution. It can also start the
 * encrypted-device helper and FingerprintService; capture then relies on the buffers and
 * correction handle that open leaves in deviceParams. The firmware version sets outputMode: newer
 * devices return finished images, while older ones return raw 1600x1200 frames that DetectFinger
 * grades, checks for fakes and corrects in software. Hardware access locks deviceLock, and destroy
 * releases everything and sets that lock to null, so it must be the last call.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.quanetia.android.biometric.ZKSensorHelper;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.android.biometric.module.fingerprintreader.meta.DistortionParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.ExposureParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.FakeAntiData;
import com.quanetia.android.biometric.module.fingerprintreader.meta.FakeDectRectParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.LedParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.PerspAdjustParams;
import com.quanetia.android.biometric.util.SilkidService;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.ZKFingerLibSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends BiometricDevice, which supplies the transportDevice used for every control transfer and
 * read below.
 */
public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {

	/**
	 * Prefix for keys in fingerprintCaptureListenerList; the sensor index is appended, so index 0
	 * maps to key.working.listener.0, and a second listener for the same index replaces the first.
	 */
	public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";
	/**
	 * Output resolution; widths and heights scale by fDPI/500, so the default 500 keeps the EEPROM
	 * target size and 1000 doubles each side.
	 */
	private float fDPI = 500.0f;
	
	DistortionParams distortionParams = new DistortionParams();
	PerspAdjustParams perspAdjustParams = new PerspAdjustParams();
	FakeDectRectParams fakeDectRect = new FakeDectRectParams();
	LedParams ledCfg = new LedParams();
	DeviceParams deviceParams = new DeviceParams();
	ExposureParams exposureParams = new ExposureParams();

	/**
	 * Guards transfers to the device. Java monitors are reentrant, so helpers that lock it again
	 * can run inside tryOpenDevice and close. destroy sets it to null, after which any method that
	 * synchronizes on it throws NullPointerException.
	 */
	protected Object deviceLock = new Object();

	/**
	 * Created at most once per open cycle when the template library is in use, and cleared by
	 * close or destroy.
	 */
	private ZKFPCallBack zkfpCallBack = null;

	/**
	 * Final image size after DPI scaling; zero until open reads the distortion block.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;

	/**
	 * Target size from the EEPROM distortion block at the base 500 DPI, with its flag bits masked
	 * off.
	 */
	private int baseImageWidth=0;
	private int baseImageHeight=0;

	private int lastTempLen = 0;
	private String lastTempBase64 = "";

	/**
	 * Native handle from ZKSensorHelper.openDevice; zero means no encrypted session, and each
	 * release path shown resets it to zero.
	 */
	private long mhDevice = 0;
	
	private int MajorVer = 0;
	private int MinorVer = 0;
	
	/**
	 * 0 for firmware that sends raw CMOS frames corrected on the host, 1 for firmware that sends
	 * finished images; set during open before InitCorrectParam, which depends on it.
	 */
	private int outputMode = 0;
	/**
	 * Parameter code passed to FingerprintService.setParameter to select the template format.
	 */
	private int ParamCodeFmt=5010;
	/**
	 * Template format applied by setTemplateFormat; open reapplies it when the biometric type is
	 * 2.
	 */
	private int nBiometricFmt=1;
	private boolean mbDeviceSupportEncrypted;

	private String strSerialNumber="";
	private int lastQuality=0;
	
	// 0-> none, 1-> fp10, 2-> iso
	private int nBiometricType = 1;
	
    /**
     * Listeners keyed by prefixed sensor index; the map size also bounds which indices
     * startCapture and stopCapture accept.
     */
    private Map<String, FingerprintCaptureListener> fingerprintCaptureListenerList = new HashMap<String, FingerprintCaptureListener>();
    
    public FingerprintSensor(Context context, TransportType transportType, Map<String, Object> params) {
		super(context, transportType, params);
	}


	/**
	 * Rescales the output from the stored base size, resizes the host correction target if one
	 * exists, and sends the sensor the DPI in units of ten. For a 400x500 base and fDpi 1000, the
	 * image becomes 800x1000 and IMAGE_DPI receives 100. Non-positive values are ignored; a failed
	 * register write is only printed, and the host sizes stay changed.
	 */
	public void setImageDPI(int nSensorIndex, float fDpi){
		if (fDpi <= 0){
			return;
		}

		fDPI = fDpi;

		//update target Image size
		imageWidth = (int)(baseImageWidth*(fDPI/SENSOR_BASE_DPI));

		imageHeight = (int)(baseImageHeight*(fDPI/SENSOR_BASE_DPI));

		if (0 != deviceParams.hCorrect) {
			SilkidService.sizeTarget(deviceParams.hCorrect, imageWidth, imageHeight);
		}
		
		int value = (int)(fDpi/10);
		try {
			
			ZKFPI_SetGPIO(nSensorIndex, IMAGE_DPI, value);
		} catch (FingerprintException e) {
			e.printStackTrace();
		}
		
	}
	
	public int getBiometricType(){
		return nBiometricType;
	}
	
    /**
     * Accepts only 0, 1 or 2 and ignores anything else. Types 1 and 2 also select the native
     * finger library name; 0 keeps the previous name. Call this before open, because open uses
     * this value to decide whether to start FingerprintService and whether to apply the template
     * format.
     */
    public void preSetBiometricType(int type){
    	if (0 != type && 1 != type && 2 != type)
    		return;
    	
    	nBiometricType = type;
    	ZKFingerService.setBiometricType(type);
    	if (1 == type){
			ZKFingerLibSetting.sFingerLibName = "zkfinger10";
		} else if (2 == type){
			ZKFingerLibSetting.sFingerLibName = "zkfinger.iso";
		}
    }
    
	/**
	 * Read by open to decide whether to start an encrypted session, so it takes effect only if set
	 * before open. A null argument throws NullPointerException when unboxed.
	 */
	public void setEncryptDevice(Boolean bSupportEncrypt){
		mbDeviceSupportEncrypted = bSupportEncrypt;
	}

	/**
	 * Stores the format and pushes it to FingerprintService under code 5010; open repeats this for
	 * biometric type 2, so a value set before open is kept.
	 */
	public void setTemplateFormat(int format){
		nBiometricFmt = format;
		FingerprintService.setParameter(ParamCodeFmt, format);
	}
	
	public String getSDK_Version(){
		return SDK_Version;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Fake-detection result of the last capture; -1 until a capture sets it. How its bits are
	 * built depends on the device generation, as DetectFinger shows.
	 */
	public int getFakeStatus(){
		return deviceParams.FingerFakeStatus;
	}

	public int getLastTempLen(){
		return lastTempLen;
	}

	/**
	 * Non-zero enables fake checks during capture; on newer devices open also writes this value to
	 * the ANTI_FAKE register, so a later change reaches that register only on the next open.
	 */
	public void setFakeFunOn(int funOn){
		deviceParams.checkFakeFunOn=funOn;
	}

	public int getFakeFunOn(){
		return deviceParams.checkFakeFunOn;
	}

	/**
	 * This class only stores and returns these template values; it never sets them itself.
	 */
	protected void setLastTempLen(int len){
		lastTempLen=len;
	}

	protected void setLastTempBase64(String strTemplate){
		lastTempBase64 = strTemplate;
	}

	public String getLastTempBase64(){
		return lastTempBase64;
	}

	/**
	 * Quality of the last image, as reported by the sensor on newer devices or computed by
	 * silkidComputeMainFIQ on older ones.
	 */
	public int getLastQuality(){
		return lastQuality;
	}

	/**
	 * Queries the transport for device 0 on every call rather than returning strSerialNumber,
	 * whichever sensor index was opened.
	 */
	public String getStrSerialNumber(){
		return transportDevice.getSerialNumber(0);
	}
	
	/**
	 * Built from the two version bytes read during open; bytes {5, 1} give 1.5, and before any
	 * open the result is 0.0.
	 */
	public String getFirmwareVersion() {
		String strVersion = "" + MajorVer + "." + MinorVer;

		return strVersion;
	}

	/**
	 * Returns the live map, so changes made by callers affect the index checks in startCapture and
	 * stopCapture.
	 */
	public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
		return fingerprintCaptureListenerList;
	}
	
	/**
	 * Brings one sensor up in a fixed order: transport init and open, CMD_INIT, a 100 ms pause,
	 * handshake, firmware version, power mode, calibration read, LEDs, exposure, image size and
	 * DPI, then the optional encrypted session and template library, buffers and output mode. The
	 * version must be read before InitCorrectParam because outputMode decides whether a host
	 * correction handle is built. Transport failures are rethrown as openFingerprintSensorFailed
	 * with the internal code.
	 */
	private void tryOpenDevice(int nNextSensorIndex) throws FingerprintException {
		synchronized (deviceLock) {
			LogHelper.d("fingerprintsensor open enter" + "\r\n");
			try {
				transportDevice.init();
				
				transportDevice.open(nNextSensorIndex);
				
				try {
					// If the init command fails, the transport is closed and freed here so that a
					// later open starts from scratch.
					transportDevice.controlEx(nNextSensorIndex, USB_TYPE_VENDOR, CMD_INIT, 0, 0, null, 0, TIME_OUT);
				} catch (BiometricTransportException e) {
					transportDevice.close(nNextSensorIndex);
					transportDevice.free(nNextSensorIndex);

					throw FingerprintException.openFingerprintSensorFailed(e.getInternalErrorCode());
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				ZKFPI_Handeshake(nNextSensorIndex);

				byte[] minorVer = new byte[2];
				// The reply has two bytes, with the minor version first and the major second.
				ZKFPI_GetGPIO(nNextSensorIndex, (byte) GET_VERSION, minorVer, minorVer.length );
				LogHelper.i("major version="+minorVer[1] + ",minor version="+minorVer[0]);

				MajorVer=minorVer[1];
				MinorVer=minorVer[0];

				// outputMode becomes 1 when the minor byte exceeds 4 or the major byte exceeds 1,
				// each tested on its own. So 1.5 and 2.0 give 1, 1.4 gives 0, and 0.9 also gives
				// 1.
				if ((minorVer[0] > 0x4) || (minorVer[1] > 0x1)){
					outputMode = 1;
				} else {
					outputMode = 0;
				}

				ZKFPI_SetGPIO(nNextSensorIndex, POWER_MODE, 1);

				int ret;
				// setCtlRetryFlag(false) holds only around the InitCorrectParam attempts, up to
				// five, and is restored to true once one returns 1. If none succeeds, the
				// transport is closed and freed and SetCorrectParamsFail is thrown.
				transportDevice.setCtlRetryFlag(false);

				int i=0;
				// we try 5 times at most, read correctparam
				for (i = 0; i < 5; i++) {
					ret = InitCorrectParam(nNextSensorIndex);
					if ( 1 == ret ) {
						break;
					}
				}

				// i reaches 5 only when no attempt returned 1.
				if ( i >= 5 ) {
					transportDevice.close(nNextSensorIndex);
					transportDevice.free(nNextSensorIndex);

					throw FingerprintException.SetCorrectParamsFail(0);
				}
				transportDevice.setCtlRetryFlag(true);

				ZKFPI_SetGPIO(nNextSensorIndex, 6, 0x8001);
				ZKFPI_SetGPIO(nNextSensorIndex, 7, 0x8001);

				// Each open resets these to auto capture, valid area and 500, overwriting earlier
				// values.
				deviceParams.captureMode = SENSOR_CAPTURE_MODE_AUTO;

				deviceParams.imageArea = SENSOR_IMAGE_AREA_VALID;

				deviceParams.dpi=500;

				SetLEDParameters(nNextSensorIndex);
				SetExposureParameters(nNextSensorIndex);

				// The base size comes from the distortion block read by InitCorrectParam, so these
				// lines must follow it; a 400-wide base at fDPI 750 becomes 600 wide.
				baseImageWidth=distortionParams.getDstWidth();
				baseImageHeight=distortionParams.getDstHeight();
				
				imageWidth = (int)(baseImageWidth*(fDPI/SENSOR_BASE_DPI));

				imageHeight = (int)(baseImageHeight*(fDPI/SENSOR_BASE_DPI));

				// Only older devices have a correction handle; resizing it keeps the host
				// correction output equal to imageWidth x imageHeight.
				if (0 != deviceParams.hCorrect) {
					SilkidService.sizeTarget(deviceParams.hCorrect, imageWidth, imageHeight);
				}
				
				int value;
				value=(int)(fDPI/10);

				// A failed DPI register write here is ignored, and open continues.
				try {
					ZKFPI_SetGPIO(nNextSensorIndex, IMAGE_DPI, value);
				} catch (FingerprintException e) {
					 
				}
				
				if (true == mbDeviceSupportEncrypted ) {
					
					mhDevice=ZKSensorHelper.openDevice(transportDevice.getConnectionService());
				}
				
				// Type 0 skips the template library. The callback is registered only when none
				// exists, and it lets the library query the sensor through ZKFPI_CheckSensor.
				if ( 0 != nBiometricType ) { 

					if ( null == zkfpCallBack ) {
						zkfpCallBack = new ZKFPCallBack(this);
						FingerprintService.SetCallBack(zkfpCallBack);		
					}
    				
    				int[] size = new int[1];
    				LogHelper.d("FingerprintService init enter" + "\r\n");
    				ret = FingerprintService.init(size);
    				LogHelper.d("FingerprintService init leave" + "\r\n");

    				// On init failure the encrypted and correction handles are released and the
    				// transport is closed and freed before throwing.
    				if (ret != 0) {
						LogHelper.e("Init zkfinger10 fail");
						if ( 0 != mhDevice ) {
							ZKSensorHelper.closeDevice(mhDevice);
							mhDevice = 0;
						}
						FreeCorrectParam();
						transportDevice.close(nNextSensorIndex);
						transportDevice.free(nNextSensorIndex);

						throw FingerprintException.initFpServiceFailed(ret);
    				}

    				// Sets library parameter 1 to 30 and reads a version string into a 128-byte
    				// buffer; new String keeps any trailing zero bytes as characters.
    				byte[] byTemp = new byte[128];
    				FingerprintService.setParameter(1, 30);
    				FingerprintService.version(byTemp);
    				
    				String strVersion = new String(byTemp);
    				System.out.println("version=" + strVersion);
				}

				// Both buffers are sized for the sensor's original frame. Older devices read a raw
				// 1600x1200 frame into oriBuffer, and capture copies imageWidth*imageHeight bytes
				// out of it, so orgWidth*orgHeight must be at least both.
				deviceParams.oriBuffer = new byte[distortionParams.getOrgWidth()*distortionParams.getOrgHeight()];

				deviceParams.CorrectUniformBlack = new byte[distortionParams.getOrgWidth()*distortionParams.getOrgHeight()];
				
				// Newer devices get the fake-check switch and output mode 1, and register
				// OPEN_FAKE_LED gets 3 in auto mode or 1 otherwise. Older devices keep all LEDs
				// off in auto mode, because DetectFinger turns the main LED on once it sees a
				// finger, and they use output mode 0.
				if ( 1 == outputMode ) { //new device

					ZKFPI_SetGPIO(nNextSensorIndex, ANTI_FAKE, deviceParams.checkFakeFunOn);
					
					ZKFPI_SetGPIO(nNextSensorIndex, OUTPUT_MODE, 1);

					if ( deviceParams.captureMode == SENSOR_CAPTURE_MODE_AUTO ) {
						ZKFPI_SetGPIO(nNextSensorIndex, OPEN_FAKE_LED, 0x03);
					} else {
						ZKFPI_SetGPIO(nNextSensorIndex, OPEN_FAKE_LED, 0x01);
					}
				} else { //old device
					
					if (deviceParams.captureMode == SENSOR_CAPTURE_MODE_AUTO ) {
						ZKFPI_SetGPIO(nNextSensorIndex, REG_LED, CLOSE_ALL_LED);
					} else {
						ZKFPI_SetGPIO(nNextSensorIndex, REG_LED, OPEN_MAIN_LED);
					}
					ZKFPI_SetGPIO(nNextSensorIndex, OUTPUT_MODE, 0);
				}

				// The format is pushed only for type 2, after the library has been initialised
				// above.
				if ( 2 == nBiometricType ) { 
					setTemplateFormat(nBiometricFmt);
				}

				LogHelper.d("fingerprintsensor open leave" + "\r\n");
			} catch (BiometricTransportException e) {
				LogHelper.e("Open fingerprint sensor " + nNextSensorIndex + " failed!Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				throw FingerprintException.openFingerprintSensorFailed(e.getInternalErrorCode());
			}
		}
	}

	@Override
	public void open(int sensorIndex) throws FingerprintException {
		tryOpenDevice(sensorIndex);
	}

	@Override
	public void close(int sensorIndex) throws FingerprintException {
		synchronized (deviceLock) {
			
			try {
				if ( 1 == outputMode ) {
					try {
						ZKFPI_SetGPIO(sensorIndex, OPEN_FAKE_LED, 0x00);
					} catch (FingerprintException e) {
						 
					}
				}
				
				if ( 0 != mhDevice ) {
					ZKSensorHelper.active(mhDevice, 0);
					ZKSensorHelper.closeDevice(mhDevice);
					
					mhDevice = 0;
				}

				transportDevice.close(sensorIndex);
				transportDevice.free(sensorIndex);
				FreeCorrectParam();

				if ( 0 != nBiometricType ) {

					// Clean Call Back
					FingerprintService.ResetCallBack(zkfpCallBack);
					FingerprintService.close();
					zkfpCallBack = null;
				}
			} catch (BiometricTransportException e) {
				LogHelper.e("Close fingerprint sensor " + sensorIndex + " failed!Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				throw FingerprintException.closeFingerprintSensorFailed(e.getInternalErrorCode());
			}
		}
	}

	@Override
	public void setFingerprintCaptureListener(int sensorIndex, FingerprintCaptureListener listener) {
		fingerprintCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + sensorIndex, listener);
	}

	@Override
	public void startCapture(int sensorIndex) throws FingerprintException {
		synchronized (deviceLock) {
			if ( 0 > sensorIndex || 0 >= fingerprintCaptureListenerList.size() || sensorIndex >= fingerprintCaptureListenerList.size() ) {
				LogHelper.e("Start fingerprint capture thread failed!");
				throw FingerprintException.startCaptureThreadFailed();
			}

			FingerprintCaptureThreadPool.start(this, sensorIndex);
			LogHelper.d("Start fingerprint capture thread " + sensorIndex + " OK");
		}
	}

	@Override
	public void destroy() {
		synchronized (deviceLock) {
			// Clean correct param buffer
			FreeCorrectParam();

			// Clean Fp Sdk
			if ( 0 != nBiometricType ) { 
				if ( null != zkfpCallBack ) { 
					FingerprintService.ResetCallBack(zkfpCallBack);					
					zkfpCallBack = null;
				}
				FingerprintService.close();
			}

			// Clean Capture Task
			FingerprintCaptureThreadPool.destroy();
			fingerprintCaptureListenerList.clear();

			// Clean Transport Layer
			transportDevice.destroy();

			// Clean MetaData
			distortionParams = null;
			perspAdjustParams = null;
			fakeDectRect = null;
			ledCfg = null;
			deviceParams = null;
			exposureParams = null;
		}
		// Make the lock object to be null
		deviceLock = null;
	}

	@Override
	public void stopCapture(int sensorIndex) throws FingerprintException {
		if ( 0 > sensorIndex || 0 >= fingerprintCaptureListenerList.size() || sensorIndex >= fingerprintCaptureListenerList.size() ) {
			LogHelper.e("Stop fingerprint capture thread failed!");
			throw FingerprintException.stopCaptureThreadFailed();
		}

		FingerprintCaptureThreadPool.cancel(this, sensorIndex);
	}

	/**
	 * Blocks in DetectFinger until one image is in deviceParams.oriBuffer, then copies
	 * imageWidth*imageHeight bytes into abImage, which must be at least that long. Requires a
	 * prior open, because open allocates oriBuffer. When an encrypted session exists, it is
	 * activated after each image.
	 */
	public void capture(int nSensorIndex, byte[] abImage) throws FingerprintException{
		// block get image one by one
		try {
			DetectFinger(nSensorIndex, deviceParams.oriBuffer, imageWidth, imageHeight, deviceParams.captureMode);
			System.arraycopy(deviceParams.oriBuffer, 0, abImage, 0, imageWidth * imageHeight);

			if ( 0 != mhDevice ) {
				ZKSensorHelper.active(mhDevice, 1);
			}
		} catch (FingerprintException e) {
			throw e;
		}
	}

	/**
	 * Sends a vendor IN request CMD_GET_GPIO with the register in the index field; fills data with
	 * iDataLen bytes or throws GetGPIOFail.
	 */
	private void ZKFPI_GetGPIO(int sensorIndex, byte gpio_addr, byte[] data, int iDataLen)
			throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(sensorIndex, REQUEST_TYPE_IN, CMD_GET_GPIO, 0, gpio_addr, data, iDataLen, TIME_OUT);

			} catch (BiometricTransportException e) {
				LogHelper.e("Get GPIO " + sensorIndex + " failed!Reason: " + e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.GetGPIOFail(e.getInternalErrorCode());
			}
		}
	}

	/**
	 * Splits CheckCode across the two 16-bit setup fields, with the high half as value and the low
	 * half as index, and assembles the 4-byte reply little-endian; reply {0x01, 0, 0, 0} gives 1.
	 * A transport failure returns -1 instead of throwing, and ZKFPCallBack passes that on
	 * unchanged.
	 */
	protected int ZKFPI_CheckSensor(int sensorIndex, int CheckCode) {
		int iRet = -1;
		try {
			byte[] result = new byte[4];

			LogHelper.d("ZKFPI_CheckSensor code=" + CheckCode);

			transportDevice.controlEx(sensorIndex, REQUEST_TYPE_IN, CMD_CHECK_LIC, (CheckCode>>16) & 0xffff, CheckCode & 0xffff, result, 4, TIME_OUT);

			iRet = result[0] & 0xff;
			iRet |= (result[1] << 8) & 0xff00;
			iRet |= (result[2] << 16) & 0xff0000;
			iRet |= (result[3] << 24) & 0xff000000;

		} catch (BiometricTransportException e) {
			
		}

		return iRet;
	}

	/**
	 * Writes one camera register through CMD_SET_CMOS, with data in the value field and the
	 * register in the index field. Unlike ZKFPI_SetGPIO it only logs failures, so exposure setup
	 * cannot abort open.
	 */
	private void ZKFPI_WriteCamera(int sensorIndex, int GPIO_addr, int data) {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(sensorIndex, USB_TYPE_VENDOR, CMD_SET_CMOS, data, GPIO_addr, null, 0, TIME_OUT);

			} catch (BiometricTransportException e) {
				LogHelper.e("Set GPIO " + sensorIndex + " failed!Reason: " + e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
			}
		}
	}

	/**
	 * Vendor OUT request with data in the value field and the register in the index field; a
	 * failure becomes SetGPIOFail.
	 */
	private void ZKFPI_SetGPIO(int sensorindex, int GPIO_addr, int data) throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(sensorindex, USB_TYPE_VENDOR, CMD_SET_GPIO, data, GPIO_addr, null, 0, TIME_OUT);

			} catch (BiometricTransportException e) {
				LogHelper.e("Set GPIO " + sensorindex + " failed!Reason: " + e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.SetGPIOFail(e.getInternalErrorCode());
			}
		}
	}

	/**
	 * Same layout as ZKFPI_SetGPIO but uses CMD_SET_NVM; failures are also reported as
	 * SetGPIOFail.
	 */
	private void ZKFPI_WriteEPRom(int sensorIndex, int eeprom_addr, int data) throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(sensorIndex, USB_TYPE_VENDOR, CMD_SET_NVM, data, eeprom_addr, null, 0, TIME_OUT);

			} catch (BiometricTransportException e) {
				LogHelper.e("Set GPIO " + sensorIndex + " failed!Reason: " + e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.SetGPIOFail(e.getInternalErrorCode());
			}
		}
	}

	/**
	 * Reads one byte from the given EEPROM address into data[0].
	 */
	private void ZKFPI_ReadEeprom(int sensorIndex, byte eeprom_addr, byte[] data) throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(sensorIndex, REQUEST_TYPE_IN, CMD_GET_NVM, 0, eeprom_addr, data, 1, TIME_OUT);

			} catch (BiometricTransportException e) {
				LogHelper.e("read eepron " + sensorIndex + " failed!Reason: " + e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.ReadEepromFail(e.getInternalErrorCode());
			}
		}
	}

	/**
	 * Requests a frame, then reads it in pieces of at most 16 KiB; a raw 1,920,000-byte frame
	 * takes 118 reads, the last of 3,072 bytes. A read returning zero or less ends the loop, and
	 * only an empty result throws DetIMAGEFail(-20009), so a short frame is accepted.
	 */
	private void ZKFPI_GetImage(int sensorIndex, byte[] image, int iLen) throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(sensorIndex, USB_TYPE_VENDOR, CMD_GET_IMAGE, 0, 0, null, 0, TIME_OUT);

				byte[] tmpData = new byte[MAX_DATA_LENGTH];
				int iReadSize = 0;

				for ( int sizeToRead = 0; iReadSize < iLen; iReadSize += sizeToRead) {
					sizeToRead = ( iLen - iReadSize ) > MAX_DATA_LENGTH ? MAX_DATA_LENGTH : ( iLen - iReadSize );
					sizeToRead = transportDevice.read(sensorIndex, tmpData, sizeToRead, 1000);
					if (sizeToRead <= 0) {
						break;
					}
					System.arraycopy(tmpData, 0, image, iReadSize, sizeToRead);
				}
				if (iReadSize <= 0) {
					LogHelper.e("Get Image eepron " + sensorIndex + " failed!Reason: Read Failed");
					throw FingerprintException.DetIMAGEFail(-20009);
				}
				
				LogHelper.i("ZKFPI_GetImage readsize =" + iReadSize);
			} catch (BiometricTransportException e) {
				LogHelper.e("Get Image eepron " + sensorIndex + " failed!Reason: " + e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.GetIMAGEFail(e.getInternalErrorCode());
			}
		}
	}
	
	/**
	 * Asks the sensor whether an image is ready and gets a 10-byte status back. Only status[0] ==
	 * 1 continues, otherwise DetIMAGEFail(-20007) is thrown. Bytes 8 and 9 hold the quality,
	 * little-endian, stored in lastQuality before the image is read in 16 KiB pieces as in
	 * ZKFPI_GetImage.
	 */
	private void ZKFPI_DetImage(int sensorIndex, byte[] image, int iLen) throws FingerprintException {
		LogHelper.e("Det Image eepron " + sensorIndex + "! -lock before--");
		synchronized (deviceLock) {
			try {
				LogHelper.e("Det Image eepron " + sensorIndex + "! -in--");
				
				byte[] status = new byte[10];
				transportDevice.controlEx(sensorIndex, REQUEST_TYPE_IN, CMD_DET_IMAGE, 0, 0, status, 10, TIME_OUT);
				
				LogHelper.e("Det Image eepron " + sensorIndex + " ! -out--, status=" + status[0]);
				
				if ( 1 == status[0] ) {
					lastQuality = byteArray2Short(status, 8);

					byte[] tmpData = new byte[MAX_DATA_LENGTH];
					int readSize = 0;

					while ( readSize < iLen ) {
						int sizeToRead = ( iLen - readSize ) > MAX_DATA_LENGTH ? MAX_DATA_LENGTH : ( iLen - readSize );

						sizeToRead = transportDevice.read(sensorIndex, tmpData, sizeToRead, 1000);
						if ( sizeToRead > 0 ) {
							System.arraycopy(tmpData, 0, image, readSize, sizeToRead);
	
							readSize += sizeToRead;
						} else {
							break;
						}
					} 
	
					if (readSize <= 0) {
						LogHelper.e("Det Image eepron " + sensorIndex + " failed!Reason: Read Failed");
						throw FingerprintException.DetIMAGEFail(-20009);
					}
					
					LogHelper.i("ZKFPI_DetImage readsize =" + readSize);
				} else {
					LogHelper.e("Det Image eepron " + sensorIndex + " failed!Reason: Status =" + status[0]);
					throw FingerprintException.DetIMAGEFail(-20007);	
				}
			} catch (BiometricTransportException e) {
				LogHelper.e("Det Image eepron " + sensorIndex + " failed!Reason: " + e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.DetIMAGEFail(e.getInternalErrorCode());
			}
		}		
	}

	/**
	 * Reads nLen bytes, one control transfer per byte. The address is cast to a byte, which stays
	 * positive only up to 0x7F; the blocks read here end at 0x79 at most.
	 */
	private void ReadEEPROM(int sensorIndex, int nSourceAddr, int nLen, byte[] buf) throws FingerprintException {
		try {
			int i;

			byte[] temp = new byte[1];

			for (i = 0; i < nLen; i++) {

				ZKFPI_ReadEeprom(sensorIndex, (byte) (nSourceAddr + i), temp);
				buf[i] = temp[0];
			}
		} catch (FingerprintException e) {
			LogHelper.e("ReadEEPROM FAIL");
			throw e;
		}
	}

	// from eeprom 0x00
	private int GetDistortionParam(int sensorIndex) {
		// Returns 1 only when both the 30-byte distortion block and the 10-byte perspective block
		// are read in full and pass their checksums; otherwise 0.
		byte[] gDistortionParam = new byte[SILKID_DISTORTION_PARAM_LEN];
		try {
			ReadEEPROM(sensorIndex, SILKID_DISTORTION_PARAM_ADDR, SILKID_DISTORTION_PARAM_LEN, gDistortionParam);
		} catch (FingerprintException e) {
			return 0;
		}
		distortionParams.unPacket(gDistortionParam);

		if (!distortionParams.checkDataSum()) {
			return 0;
		}

		// The top four bits of the stored target width are flags: bit 12 invert, 13 denoise, 14
		// flip, 15 mirror; the low 12 bits are the width. A stored 0x2190 gives denoise 1 and
		// width 400.
		deviceParams.invert = (distortionParams.getDstWidth() & 0x1000) >> 12;
		deviceParams.denoise = (distortionParams.getDstWidth() & 0x2000) >> 13;
		deviceParams.flip = (distortionParams.getDstWidth() & 0x4000) >> 14;
		deviceParams.mirror = (distortionParams.getDstWidth() & 0x8000) >> 15;
		distortionParams.setDstWidth(distortionParams.getDstWidth() & 0xfff);

		byte[] gPersAdjParam = new byte[SILKID_PERSPECTIVE_PARAM_LEN];

		try {
			ReadEEPROM(sensorIndex, SILKID_PERSPECTIVE_PARAM_ADDR, SILKID_PERSPECTIVE_PARAM_LEN, gPersAdjParam);
		} catch (FingerprintException e) {
			return 0;
		}
		perspAdjustParams.unPacket(gPersAdjParam);

		if (!perspAdjustParams.checkDataSum()) {
			return 0;
		}

		return 1;
	}

	/**
	 * Reads the 4-byte block at 0x6A; with no checksum test on this block, only a read failure
	 * returns 0.
	 */
	private int GetFakeDetectRectInfo(int sensorIndex) {
		byte[] fakeDetectRect = new byte[SILKID_FAKE_DETECT_RECT_LEN];
		try {
			ReadEEPROM(sensorIndex, SILKID_FAKE_DETECT_RECT_ADDR, SILKID_FAKE_DETECT_RECT_LEN, fakeDetectRect);
		} catch (FingerprintException e) {
			return 0;
		}
		fakeDectRect.unPacket(fakeDetectRect);

		return 1;
	}

	/**
	 * Returns 1 only if the 10-byte block at 0x70 is read and its checksum matches.
	 */
	private int GetLEDParameters(int sensorIndex) {
		int ret = 0;
		byte[] LED = new byte[SILKID_LED_LEN];
		try {
			ReadEEPROM(sensorIndex, SILKID_LED_ADDR, SILKID_LED_LEN, LED);
		} catch (FingerprintException e) {
			return 0;
		}
		ledCfg.unPacket(LED);

		if ( ledCfg.checkDataSum() ) {
			ret = 1;
		}

		return ret;
	}

	/**
	 * Each LED level goes into the high byte of GPIO registers 0 to 5, with 1 in the low byte, so
	 * a level of 0x40 is written as 0x4001. Zero levels are skipped, a failed write drops the
	 * remaining LEDs without error, and the result is always 1.
	 */
	private int SetLEDParameters(int nSensorIndex) throws FingerprintException {
		try {

			if (ledCfg.getMain1LED() > 0) {
				ZKFPI_SetGPIO(nSensorIndex, 0, (ledCfg.getMain1LED() << 8) + 0x01);
			}

			if (ledCfg.getMain2LED() > 0) {
				ZKFPI_SetGPIO(nSensorIndex, 1, (ledCfg.getMain2LED() << 8) + 0x01);
			}

			if (ledCfg.getSide1LED() > 0) {
				ZKFPI_SetGPIO(nSensorIndex, 2, (ledCfg.getSide1LED() << 8) + 0x01);
			}

			if (ledCfg.getSide2LED() > 0) {
				ZKFPI_SetGPIO(nSensorIndex, 3, (ledCfg.getSide2LED() << 8) + 0x01);
			}

			if (ledCfg.getAnti1LED() > 0) {
				ZKFPI_SetGPIO(nSensorIndex, 4, (ledCfg.getAnti1LED() << 8) + 0x01);
			}

			if (ledCfg.getAnti2LED() > 0) {
				ZKFPI_SetGPIO(nSensorIndex, 5, (ledCfg.getAnti2LED() << 8) + 0x01);
			}
		} catch ( FingerprintException e) {

		}

		return 1;
	}

	/**
	 * Reads the 12-byte exposure block at 0x30; returns 1 only when the read and the checksum both
	 * succeed.
	 */
	private int GetExposureParameters(int nNextSensorIndex) {
		int ret = 0;
		byte[] exposure = new byte[SILKID_EXPOSURE_LEN];
		try {
			ReadEEPROM(nNextSensorIndex, SILKID_EXPOSURE_ADDR, SILKID_EXPOSURE_LEN, exposure);

		} catch (FingerprintException e) {
			return 0;
		}
		exposureParams.unPacket(exposure);

		if ( exposureParams.checkDataSum() ) {
			ret = 1;
		}

		return ret;
	}

	/**
	 * Each non-zero gain is written to a pair of camera registers. A non-zero exposure is split
	 * into high and low bytes for registers 3 and 4, so 0x0123 writes 0x01 and then 0x23. Write
	 * failures are only logged, so the result is always 1.
	 */
	private int SetExposureParameters(int nNextSensorIndex) {

		int SensorExposure = exposureParams.getSensorExposure() & 0xffff;

		if ( exposureParams.getSensorRedGain() > 0 ) {
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xa5, (byte)(exposureParams.getSensorRedGain()&0xff));
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xa6, (byte)(exposureParams.getSensorRedGain()&0xff));
		}

		if ( exposureParams.getSensorGreenGain1() > 0 ) {
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xa3, (byte)(exposureParams.getSensorGreenGain1()&0xff));
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xa4, (byte)(exposureParams.getSensorGreenGain1()&0xff));
		}

		if ( exposureParams.getSensorGreenGain2() > 0 ) {
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xa9, (byte)(exposureParams.getSensorGreenGain2()&0xff));
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xaa, (byte)(exposureParams.getSensorGreenGain2()&0xff));
		}

		if ( exposureParams.getSensorBlueGain() > 0 ) {
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xa7, (byte)(exposureParams.getSensorBlueGain()&0xff));
			ZKFPI_WriteCamera(nNextSensorIndex,	(byte) 0xa8, (byte)(exposureParams.getSensorBlueGain()&0xff));
		}

		if ( SensorExposure > 0 ) {
			 ZKFPI_WriteCamera(nNextSensorIndex, 0x3, (byte)((SensorExposure>>8)&0xff));
			 ZKFPI_WriteCamera(nNextSensorIndex, 0x4, (byte)(SensorExposure&0xff));
		}

		return 1;
	}

	/**
	 * Loads the four EEPROM blocks in order and returns 0 at the first failure. Older devices
	 * (outputMode 0) then build the host correction pipeline from those blocks: anti-fake init at
	 * the stripe reference point, then a correction handle, quality, perspective, options,
	 * original size, grid corners and target size. It returns 1 when sizeTarget returns 0; newer
	 * devices skip the pipeline and return 1 because ret stays 0.
	 */
	private int InitCorrectParam(int sensorIndex) {
		int ret = 0;
		
		int result = GetDistortionParam(sensorIndex);
		if (result < 1) {
			LogHelper.e("GetDistortionParam fail");
			return 0;
		}
		
		result = GetFakeDetectRectInfo(sensorIndex);
		if (result < 1) {
			LogHelper.e("GetFakeDetectRectInfo fail");
			return 0;
		}
		
		result = GetExposureParameters(sensorIndex);
		if (result < 1) {
			LogHelper.e("GetExposureParameters fail");
			return 0;
		}
		
		result = GetLEDParameters(sensorIndex);
		if (result < 1) {
			LogHelper.e("GetLEDParameters fail");
			return 0;
		}
		
		if ( 0 == outputMode ) {
				SilkidService.silkidAntiFakeInit(fakeDectRect.getStripe_Reference_Point_X(), fakeDectRect.getStripe_Reference_Point_Y());
		
				deviceParams.hCorrect = SilkidService.correctInit();
		
				SilkidService.correctQuality(deviceParams.hCorrect, deviceParams.correct_quality);
		
				SilkidService.correctPerspective(deviceParams.hCorrect, perspAdjustParams.getLeft(), perspAdjustParams.getTop(), perspAdjustParams.getRight(), perspAdjustParams.getBottom());
		
				SilkidService.correctOption(deviceParams.hCorrect,
						1, deviceParams.denoise, 1, 0,
						0, 0);
		
				SilkidService.correctSizeorigin(deviceParams.hCorrect, distortionParams.getOrgWidth(), distortionParams.getOrgHeight());
		
				SilkidService.correctGrid(deviceParams.hCorrect, distortionParams.getLeftTopX(),
						distortionParams.getLeftTopY(), distortionParams.getRightTopX(),
						distortionParams.getRightTopY(), distortionParams.getLeftBottomX(),
						distortionParams.getLeftBottomY(), distortionParams.getRightBottomX(),
						distortionParams.getRightBottomY());
		
				ret = SilkidService.sizeTarget(deviceParams.hCorrect, distortionParams.getDstWidth(), distortionParams.getDstHeight());
		}
		
		return ((ret == 0) ? 1 : 0);
	}

	/**
	 * Releases only when an older-device handle exists, then zeroes it so that repeated calls from
	 * close and destroy do nothing; otherwise it returns 1.
	 */
	private int FreeCorrectParam() {
		int ret = 1;
		
		if ( 0 == outputMode && 0 != deviceParams.hCorrect ) {
		
			ret = SilkidService.correctFree(deviceParams.hCorrect);
		
			SilkidService.silkidAntiFakeFree();
		
			deviceParams.hCorrect = 0;
				}
		
		return ret;
	}

	//update target Image size
	private int UpdateTargetSize() {
		// Resets the correction target to the EEPROM size, ignoring DPI; returns 1 on success and
		// 0 when there is no handle or sizeTarget fails.
		int ret = -1;

		if ( 0 != deviceParams.hCorrect ) {
			ret = SilkidService.sizeTarget(deviceParams.hCorrect, distortionParams.getDstWidth(), distortionParams.getDstHeight());
		}

		return ( (ret == 0) ? 1 : 0 );
	}

	// condiction: hCorrect create by correctInit
	private int CorrectFingerImage(byte[] pImage, byte deOutImage[], int outImgLen, int FingerImgwidth, int FingerImgheight) {
		// Returns the number of corrected bytes, width*height, or 0 if the output is too small or
		// correctImage reports a negative result; a successful 400x500 output returns 200,000.
		// Uniform correction with CorrectUniformBlack runs first, but only when bUniform is 1.
		int iRet = 0;

		if (outImgLen < FingerImgwidth * FingerImgheight) {
			return iRet;
		}
		
		if (deviceParams.bUniform == 1) {
			SilkidService.correctUniform(deviceParams.hCorrect, deviceParams.CorrectUniformBlack, null);
		}
		
		iRet = SilkidService.correctImage(deviceParams.hCorrect, pImage, deOutImage);
		
		if (iRet < 0) {
			iRet = 0;
		} else {
			iRet = FingerImgwidth * FingerImgheight;
		}

		return iRet;
	}

    /**
     * Returns 1 for any quality of at least QUALITY_LEVEL_LOW (100) and 0 below it; all three
     * branches give 1, so 99 fails while 100, 250 and 400 pass.
     */
    private int check_quality(int q, int nTimeCost) {
        int ret = 0;

        if (q >= QUALITY_LEVEL_HIGH) {
            ret = 1;
        } else if (q >= QUALITY_LEVEL_MIDDLE) {
            ret = 1;
        } else if (q >= QUALITY_LEVEL_LOW) {
           ret = 1;
        } else {
            ret = 0;
        }

        return ret;
    }

	/**
	 * Loops until one image is ready or an error is thrown. Stream mode and newer devices finish
	 * in one pass. Older devices in auto mode step through stages: 0 checks REG_STATE for a
	 * finger, 1 grabs a raw frame until quality passes, 2 optionally runs the fake test, and 3
	 * copies the corrected image and turns the LEDs off. Returning to stage 0 with len 0 throws,
	 * so with no finger present the call fails at once rather than waiting.
	 */
	private void DetectFinger(int nNextSensorIndex, byte[] abImageBuffer, int width, int height, int mode)
			throws FingerprintException {
		try {
			byte size = 0;
			byte[] status = new byte[1];

			status[0] = 0;
			size = 1;
			
			// Scratch output for host correction, separate from abImageBuffer, which holds raw
			// frames until the result is copied back.
			byte[] oriBuffer = new byte[width * height];

			int stage = 0;
			int len = 0;
			int iTestResult =- 1;

			int[] stdRet = new int[4];
			long timeBg = 0;
			
			// Falls back to HIGH only for values outside 0..2; the default AntiFakeLevel of 0
			// selects LOW.
			int antiFakeLevel = ANTI_FAKE_LEVEL_HIGH;
			if ( deviceParams.AntiFakeLevel >= ANTI_FAKE_LEVEL_LOW && deviceParams.AntiFakeLevel <= ANTI_FAKE_LEVEL_HIGH) {
				antiFakeLevel = deviceParams.AntiFakeLevel;
			}

			while (true) {
				if (mode != SENSOR_CAPTURE_MODE_AUTO) { // SENSOR_CAPTURE_MODE_STREAM == mode
					if ( 1 == outputMode ) { // new device
						ZKFPI_GetImage(nNextSensorIndex, abImageBuffer, width * height);
						len = width * height;
					} else { // old device
						// Stream mode on older devices corrects every frame with no quality or
						// fake check; a failed correction leaves len 0 and ends in an exception
						// below.
						stage = 0;
						ZKFPI_GetImage(nNextSensorIndex, abImageBuffer, CMOS_WIDTH * CMOS_HEIGHT);

						int quality = SilkidService.silkidComputeMainFIQ(abImageBuffer, CMOS_WIDTH, CMOS_HEIGHT);
						deviceParams.lastNFIQ = quality;
						lastQuality=quality;

						SilkidService.silkidBayerSmoothWithGreenOnly(abImageBuffer, CMOS_WIDTH, CMOS_HEIGHT);

						len = CorrectFingerImage(abImageBuffer, oriBuffer, width*height, width, height);

						// copy image
						System.arraycopy(oriBuffer, 0, abImageBuffer, 0, len);
					}
				} else if ( 1 == outputMode ) { // new device
					ZKFPI_DetImage(nNextSensorIndex, abImageBuffer, width*height);
					len = width * height;

					// Reads 24 bytes of fake data. The result starts from -25, whose bits 3 and 4
					// are clear, then copies status bit 2 into bit 4 and status bit 3 into bit 3;
					// status 0x0C gives -1, and status 0 leaves -25.
					if (deviceParams.checkFakeFunOn > 0) {
						byte[] fakeData = new byte[24];

						FakeAntiData fakeAntiStatus = new FakeAntiData();

						ZKFPI_GetGPIO(nNextSensorIndex, (byte) GET_ANTI_FAKE, fakeData, fakeData.length );
						fakeAntiStatus.UnPacket(fakeData);

						// 0 fake, 1 true
						deviceParams.FingerFakeStatus = (-25 );
						deviceParams.FingerFakeStatus |= ((((fakeAntiStatus.getStatus()&0x3F) >> 2) & REAL_FINGER) << 4);
						deviceParams.FingerFakeStatus |= ((((fakeAntiStatus.getStatus()&0x3F) >> 3) & REAL_FINGER) << 3);
					}
				} else { // old device
					switch (stage) {
					case 0: // detect
						ZKFPI_GetGPIO(nNextSensorIndex, (byte) REG_STATE, status, size);
						// With no finger, stage stays 0 and len stays 0, which ends the call with
						// an exception below.
						if (status[0] == 0x00) {
							stage = 0;
							len = 0;
						} else {
							// Turns the main LED on and waits 10 ms before the first frame; the
							// start time limits how long stage 1 waits for quality.
							ZKFPI_SetGPIO(nNextSensorIndex, REG_LED, OPEN_MAIN_LED);

							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							stage = 1;
							deviceParams.FingerFakeStatus = 0;

							timeBg = System.currentTimeMillis();
						}

						break;
					case 1: // image check and antiFake check
						ZKFPI_GetImage(nNextSensorIndex, abImageBuffer, CMOS_WIDTH * CMOS_HEIGHT);

						if (deviceParams.checkFakeFunOn > 0) {
							SilkidService.silkidComputeMainFIQEx(deviceParams.hCorrect,
									abImageBuffer, distortionParams.getOrgWidth(),
									distortionParams.getOrgHeight(), distortionParams.getDstWidth(),
									distortionParams.getDstHeight(), stdRet);
						}

						int quality = SilkidService.silkidComputeMainFIQ(abImageBuffer, CMOS_WIDTH, CMOS_HEIGHT);

						// The frame passes when its quality is at least 100 and, with fake checks
						// on, all four block scores are at least 10.
						iTestResult = check_quality(quality, (int)(System.currentTimeMillis()-timeBg));

						LogHelper.i("check_quality quality="+quality + ",ret="+iTestResult);
						LogHelper.i("std[0]:" + stdRet[0] + ",std[1]:" + stdRet[1] + ",std[2]:" + stdRet[2] + ",std[3]:" + stdRet[3] );

						if ( 1 != iTestResult || ((deviceParams.checkFakeFunOn > 0) &&
							(stdRet[0] < BLOCK_SCORE_MIN || stdRet[1] < BLOCK_SCORE_MIN || stdRet[2] < BLOCK_SCORE_MIN || stdRet[3] < BLOCK_SCORE_MIN))  ) {
							
							// A failing frame repeats stage 1 until more than 2000 ms have passed
							// since detection; then the LEDs go off and the call fails with len 0.
							if ( (int)(System.currentTimeMillis()-timeBg) > 2000 ) {
								// timeout, reset the fingerimage
								len = 0;
								stage = 0;
								ZKFPI_SetGPIO(nNextSensorIndex, REG_LED, CLOSE_ALL_LED);
							}
							break;
						}

						deviceParams.lastNFIQ = quality;
						lastQuality=quality;

						// Switches the LED register to OPEN_FAKE_LED and registers the current
						// frame with ANTI_FAKE_ON; stage 2 registers a second frame with
						// ANTI_FAKE_OFF.
						if (deviceParams.checkFakeFunOn > 0 ) {
							ZKFPI_SetGPIO(nNextSensorIndex, REG_LED, OPEN_FAKE_LED);
							SilkidService.silkidAntiFakeSetImage(abImageBuffer, CMOS_WIDTH, CMOS_HEIGHT, ANTI_FAKE_ON);
						}

						SilkidService.silkidBayerSmoothWithGreenOnly(abImageBuffer, CMOS_WIDTH, CMOS_HEIGHT);

						// The corrected result is kept in the local buffer because stage 2 reuses
						// abImageBuffer; stage 3 copies it back.
						len = CorrectFingerImage(abImageBuffer, oriBuffer, width*height, width, height);
						stage = 2;

						break;
					case 2: // antiFake check
						// With fake checks off, stage 2 goes straight to stage 3, and
						// FingerFakeStatus keeps the 0 set at detection.
						if (deviceParams.checkFakeFunOn > 0) {
							ZKFPI_GetImage(nNextSensorIndex, abImageBuffer, CMOS_WIDTH * CMOS_HEIGHT);
							ZKFPI_SetGPIO(nNextSensorIndex, REG_LED, OPEN_MAIN_LED);

							// 可见光源对抗测试
							int testRet = SilkidService.silkidAntiFakeSetImage(abImageBuffer, CMOS_WIDTH, CMOS_HEIGHT, ANTI_FAKE_OFF);
							// A positive result means both frames are registered. The status at
							// antiFakeLevel is stored, then a fresh frame with quality below 100
							// forces the status to 0.
							if (testRet > 0) {
								int[] antiFake = new int[1];
								SilkidService.silkidAntiFakeGetStatus(antiFake, antiFakeLevel);
								deviceParams.FingerFakeStatus = antiFake[0];

								// test_quality again
								ZKFPI_GetImage(nNextSensorIndex, abImageBuffer, CMOS_WIDTH * CMOS_HEIGHT);
								quality = SilkidService.silkidComputeMainFIQ(abImageBuffer, CMOS_WIDTH, CMOS_HEIGHT);

								iTestResult = check_quality(quality, (int)(System.currentTimeMillis()-timeBg));

								LogHelper.i("check_quality quality 2="+quality + ",ret="+iTestResult);

								if ( 0 == iTestResult) {
									deviceParams.FingerFakeStatus = 0;
								}
							}
						}

						stage = 3;
						break;
					case 3:
						stage = 0;

						// copy image
						System.arraycopy(oriBuffer, 0, abImageBuffer, 0, len);

						ZKFPI_SetGPIO(nNextSensorIndex, REG_LED, CLOSE_ALL_LED);

						break;
					default:
						break;
					}
				}

				// stage 0 means the capture cycle has finished
				if (stage <= 0) {
					if (len <= 0) {
						throw FingerprintException.GetIMAGEFail(-20006);
					}
					return;
				}
			}
		} catch (FingerprintException e) {
			// Every failure, including the -20006 no-image case, is rethrown as DetIMAGEFail with
			// the same internal code.
			LogHelper.e("DetectFinger " + nNextSensorIndex + " failed!Reason: " + e.getMessage()
					+ "Internal error code: " + e.getErrorCode());
			throw FingerprintException.DetIMAGEFail(e.getInternalErrorCode());
		}
	}

	/**
	 * Reads two bytes little-endian as an unsigned value, so {0x34, 0x12} at off gives 0x1234
	 * (4660). A null or too-short array returns 0, the same as a real zero.
	 */
	public static int byteArray2Short(byte byteArray[], int off) {
		if (null==byteArray || byteArray.length < off+2) {
			return 0;
		}

		int result_value = 0;
		result_value |= (byteArray[0 + off] & 0x000000FF);
		result_value |= ( ( (byteArray[1 + off] << 8) & 0x0000FF00 ) & 0x0000FF00 );

		return result_value;
	}

	/**
	 * Splits the value into four bytes, lowest first, so 0x01020304 becomes {4, 3, 2, 1}; each
	 * byte cast keeps only the low eight bits.
	 */
	public static byte[] int2ByteArray(int vlue) {
		byte[] array = new byte[4];
		array[0] = (byte) (vlue & 0x000000FF);
		array[1] = (byte) ((vlue & 0x0000FF00) >> 8);
		array[2] = (byte) ((vlue & 0x00FF0000) >> 16);
		array[3] = (byte) ((vlue & 0xFF000000) >> 24);
		return array;
	}

	/**
	 * Little-endian reverse of int2ByteArray for four bytes at off, so {4, 3, 2, 1} gives
	 * 0x01020304; a null or short array returns 0.
	 */
	public static int byteArray2Int(byte byteArray[], int off) {
		if ( null == byteArray || byteArray.length < 4 + off ) {
			return 0;
		}

		int result_value = 0;
		result_value |= (byteArray[0 + off] & 0x000000FF);
		result_value |= ( ( (byteArray[1 + off] << 8) & 0x0000FF00 ) & 0x0000FF00 );
		result_value |= (((byteArray[2 + off] << 16) & 0x00FF0000) & 0x00FF0000);
		result_value |= (((byteArray[3 + off] << 24) & 0xFF000000) & 0xFF000000);

		return result_value;
	}
	
	/**
	 * Sends CMD_ENCRYPT with a 16-byte buffer, then reads up to 16 KiB. Returns true only when
	 * more than four bytes arrive and the first four, read little-endian, are zero; transport
	 * failures are printed and give false.
	 */
	private boolean ZKFPI_Handeshake(int sensorIndex) {
		boolean bRet=false;
		try {
			byte[] notused=new byte[16];
			
			transportDevice.controlEx(sensorIndex, USB_TYPE_VENDOR, CMD_ENCRYPT, 0, 0, notused, 16, TIME_OUT);
			
			byte[] tmpData = new byte[MAX_DATA_LENGTH];
			int iReadSize = transportDevice.read(sensorIndex, tmpData, MAX_DATA_LENGTH, 1000);
			if ( iReadSize > 4 ) {
				
				int iRet = byteArray2Int(tmpData, 0);
				if ( iRet == 0 ) {
					bRet=true;
				}	
			}
			
		} catch (BiometricTransportException e) {
			e.printStackTrace();			
		}
		
		return bRet;
	}
	
	/**
	 * Lets FingerprintService request a sensor check result; every request goes to sensor 0,
	 * whichever sensor was opened.
	 */
	class ZKFPCallBack implements FingerprintService.CBInterface {

		FingerprintSensor fingerprintSensor = null;

		ZKFPCallBack (FingerprintSensor fingerprintSensor) {
			this.fingerprintSensor = fingerprintSensor;
		}

		@Override
		public int CheckSensor(int checkCode) {
			int iRet = 0;

			LogHelper.d("ZKFPCallBack checksensor, code=" + checkCode);

			iRet = fingerprintSensor.ZKFPI_CheckSensor(0, checkCode);

			LogHelper.d("ZKFPCallBack checksensor, ret="+iRet);

			return iRet;
		}
	}

	/**
	 * Per-open state shared by open, capture and close: EEPROM flags, the correction handle,
	 * capture buffers, and the last fake and quality results.
	 */
	class DeviceParams {
		/**
		 * Zero unless an older device built a correction pipeline in InitCorrectParam;
		 * FreeCorrectParam resets it to zero.
		 */
		public long hCorrect = 0;
		public int checkFakeFunOn = 0;

		public int FingerFakeStatus = -1;
		public int captureMode = SENSOR_CAPTURE_MODE_AUTO;
		public int imageArea = SENSOR_IMAGE_AREA_VALID;

		public float dpi = 500.0f;
		public int correct_quality = 0;

		public int invert = 0;
		public int denoise = 0;
		public int flip = 0;
		public int mirror = 0;

		public byte[] oriBuffer = null;

		public byte[] CorrectUniformBlack = null;

		public int AntiFakeLevel = 0;

		public int bUniform = 0;

		public int lastNFIQ = 0;
	}

	private static final String SDK_Version = "2.1.12\t20180218";

	static final int REG_STATE = 1;

	/**
	 * Standard USB request-type bytes for vendor requests: 0xc0 is device-to-host and 0x40 is
	 * host-to-device.
	 */
	private static final int REQUEST_TYPE_IN = 0xc0;
	private static final int REQUEST_TYPE_OUT = 0x40;

	static final float SENSOR_BASE_DPI = 500;
	
	static final int TIME_OUT = 500;
	
	/**
	 * Raw frame size of older devices; 1600x1200 is 1,920,000 bytes per frame.
	 */
	static final int CMOS_HEIGHT = 1200;
	static final int CMOS_WIDTH = 1600;

	static final int MODE_ORIGIN_IMAGE = 0;
	static final int MODE_CORRECT_IMAGE = 1;

	/**
	 * Minimum for each of the four block scores from silkidComputeMainFIQEx when fake checks are
	 * on.
	 */
	static final int BLOCK_SCORE_MIN = 10;

	static final int IMAGE_DPI = 0x33;

	// work mode
	static final int IDLE_MODE = 0;		// 灯全灭
	static final int MAIN_MODE = 1;		// 开启主光源
	static final int FAKE_MODE = 2;		// 开启辅光源
	static final int DETECT_MODE = 3;	// 检测手指模式
	static final int FAKE_FINGER = 0;	// 假手指
	static final int REAL_FINGER = 1;	// 真手指
	static final int WORK_MODE = 0x30;
	static final int REG_LED = 0x15;

	static final int OUTPUT_MODE = 0x31;
	static final int OPEN_MAIN_LED = 0x0F;
	static final int OPEN_FAKE_LED = 0x30;

	static final int POWER_MODE = 0x53;
	
	static final int ANTI_FAKE = 0x32;
	static final int ANTI_FAKE_OFF = 0;
	static final int ANTI_FAKE_ON = 1;
	static final int ANTI_FAKE_LEVEL_LOW = 0;
	static final int ANTI_FAKE_LEVEL_MID = 1;
	static final int ANTI_FAKE_LEVEL_HIGH = 2;

	static final int GET_ANTI_FAKE = 0x40;

	static final int CLOSE_ALL_LED = 0x00;

	/**
	 * Request-type bits 5 and 6; USB_TYPE_VENDOR is 0x40 and is used for every host-to-device
	 * command here.
	 */
	static final int USB_TYPE_STANDARD = (0x00 << 5);
	static final int USB_TYPE_CLASS = (0x01 << 5);
	static final int USB_TYPE_VENDOR = (0x02 << 5);
	static final int USB_TYPE_RESERVED = (0x03 << 5);

	static final int USB_RECIP_DEVICE = 0x00;
	static final int USB_RECIP_INTERFACE = 0x01;
	static final int USB_RECIP_ENDPOINT = 0x02;
	static final int USB_RECIP_OTHER = 0x03;

	static final int USB_ENDPOINT_IN = 0x80;
	static final int USB_ENDPOINT_OUT = 0x00;

	/**
	 * Largest single bulk read, 16,384 bytes.
	 */
	static final int MAX_DATA_LENGTH = 16 * 1024;

	static final int SENSOR_PARAM_CODE_POWER_LOW = 1;

	static final int SENSOR_PARAM_CODE_IMAGE_ARE = 6;

	static final int SENSOR_CAPTURE_MODE_AUTO = 0;
	static final int SENSOR_CAPTURE_MODE_STREAM = 1;

	static final int SENSOR_IMAGE_AREA_VALID = 0;
	static final int SENSOR_IMAGE_AREA_FULL = 1;
	
	// cmd
	static final int CMD_GET_GPIO = 0xE2;
	static final int CMD_CHECK_LIC = 0xf3;

	static final int CMD_INIT = 0xE0;
	static final int CMD_SET_GPIO = 0xE1;
	static final int CMD_GET_CMOS = 0xE4;
	static final int CMD_SET_CMOS = 0xE3;
	static final int CMD_CLR_IMAGE = 0xEB;
	static final int CMD_DET_IMAGE = 0xEA;
	static final int CMD_GET_IMAGE = 0xE5;
	static final int CMD_GET_IIC = 0xE9;
	static final int CMD_SET_IIC = 0xE8;
	static final int CMD_SET_NVM = 0xE6;
	static final int CMD_GET_NVM = 0xE7;
	static final int CMD_ENCRYPT = 0x80;

	/**
	 * EEPROM block layout: distortion 0x00-0x1D, perspective 0x26-0x2F, exposure 0x30-0x3B, fake
	 * rectangle 0x6A-0x6D, LEDs 0x70-0x79.
	 */
	static final int SILKID_FAKE_DETECT_RECT_ADDR = 0x6A;
	static final int SILKID_FAKE_DETECT_RECT_LEN = 4;

	static final int SILKID_DISTORTION_PARAM_ADDR = 0x0000;
	static final int SILKID_DISTORTION_PARAM_LEN = 30;

	static final int GET_VERSION = 0x55;

	static final int SILKID_PERSPECTIVE_PARAM_ADDR = 0x26;
	static final int SILKID_PERSPECTIVE_PARAM_LEN = 10;

	static final int SILKID_LED_ADDR = 0x70;
	static final int SILKID_LED_LEN = 10;

	static final int SILKID_EXPOSURE_ADDR = 0x30;
	static final int SILKID_EXPOSURE_LEN = 12;

	/**
	 * check_quality passes any quality at or above the lowest of these three levels.
	 */
	static final int QUALITY_LEVEL_HIGH = 300;
	static final int QUALITY_LEVEL_MIDDLE = 200;
	static final int QUALITY_LEVEL_LOW = 100;
	
}
