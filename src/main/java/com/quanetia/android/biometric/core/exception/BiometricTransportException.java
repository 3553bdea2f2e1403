package com.quanetia.android.biometric.core.exception;

/**
 * 交互设备异常
 *
 */
public class BiometricTransportException extends Exception {

    private int errorCode = 0;
    private int internalErrorCode = 0;

    /**
     * @param errorCode
     *            what failed, set by the transport
     * @param internalErrorCode
     *            the lower layer's own result, such as a transfer's return value
     */
    public BiometricTransportException(int errorCode, int internalErrorCode, String message) {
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
}
