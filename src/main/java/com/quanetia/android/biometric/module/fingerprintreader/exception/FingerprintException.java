package com.quanetia.android.biometric.module.fingerprintreader.exception;

/**
 * 指纹传感器异常. The error code tells what failed; the internal error code is the lower layer's
 * own code (a transport error, the algorithm's result, or the sensor's image status).
 */
public class FingerprintException extends Exception {

    public static final int ERROR_OPEN_FAILED = -1001;
    public static final int ERROR_CLOSE_FAILED = -1002;
    public static final int ERROR_START_CAPTURE_FAILED = -1003;
    public static final int ERROR_STOP_CAPTURE_FAILED = -1004;
    public static final int ERROR_INIT_FP_SERVICE_FAILED = -1005;
    public static final int ERROR_SET_CORRECT_PARAMS_FAILED = -1006;
    public static final int ERROR_GET_GPIO_FAILED = -1007;
    public static final int ERROR_SET_GPIO_FAILED = -1008;
    public static final int ERROR_READ_EEPROM_FAILED = -1009;
    public static final int ERROR_GET_IMAGE_FAILED = -1010;
    public static final int ERROR_DET_IMAGE_FAILED = -1011;

    private int errorCode = 0;
    private int internalErrorCode = 0;

    private FingerprintException(int errorCode, int internalErrorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return internalErrorCode;
    }

    public static FingerprintException openFingerprintSensorFailed(int internalErrorCode) {
        return new FingerprintException(ERROR_OPEN_FAILED, internalErrorCode, "Open fingerprint sensor failed!");
    }

    public static FingerprintException closeFingerprintSensorFailed(int internalErrorCode) {
        return new FingerprintException(ERROR_CLOSE_FAILED, internalErrorCode, "Close fingerprint sensor failed!");
    }

    public static FingerprintException startCaptureThreadFailed() {
        return new FingerprintException(ERROR_START_CAPTURE_FAILED, 0, "Start fingerprint capture thread failed!");
    }

    public static FingerprintException stopCaptureThreadFailed() {
        return new FingerprintException(ERROR_STOP_CAPTURE_FAILED, 0, "Stop fingerprint capture thread failed!");
    }

    public static FingerprintException initFpServiceFailed(int internalErrorCode) {
        return new FingerprintException(ERROR_INIT_FP_SERVICE_FAILED, internalErrorCode, "Init fingerprint algorithm failed!");
    }

    public static FingerprintException SetCorrectParamsFail(int internalErrorCode) {
        return new FingerprintException(ERROR_SET_CORRECT_PARAMS_FAILED, internalErrorCode, "Read correct params failed!");
    }

    public static FingerprintException GetGPIOFail(int internalErrorCode) {
        return new FingerprintException(ERROR_GET_GPIO_FAILED, internalErrorCode, "Get GPIO failed!");
    }

    public static FingerprintException SetGPIOFail(int internalErrorCode) {
        return new FingerprintException(ERROR_SET_GPIO_FAILED, internalErrorCode, "Set GPIO failed!");
    }

    public static FingerprintException ReadEepromFail(int internalErrorCode) {
        return new FingerprintException(ERROR_READ_EEPROM_FAILED, internalErrorCode, "Read EEPROM failed!");
    }

    public static FingerprintException GetIMAGEFail(int internalErrorCode) {
        return new FingerprintException(ERROR_GET_IMAGE_FAILED, internalErrorCode, "Get image failed!");
    }

    public static FingerprintException DetIMAGEFail(int internalErrorCode) {
        return new FingerprintException(ERROR_DET_IMAGE_FAILED, internalErrorCode, "Detect image failed!");
    }
}
