package com.quanetia.android.biometric.core.device.bluetooth.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * 蓝牙通讯异常
 *
 */
public class BHTTransportException extends BiometricTransportException {

    /**
     * Error codes of the Bluetooth transport; the internal error code carries the failing stage
     * where the caller gives one, else the same code.
     */
    public static final int ERROR_INVALID_PARAMS = -3001;
    public static final int ERROR_OPEN_FAILED = -3002;
    public static final int ERROR_NOT_OPENED = -3003;
    public static final int ERROR_WRITE_FAILED = -3004;

    private BHTTransportException(int errorCode, int internalErrorCode, String message) {
        super(errorCode, internalErrorCode, message);
    }

    public static BHTTransportException invalidBHTDeviceParams() {
        return new BHTTransportException(ERROR_INVALID_PARAMS, ERROR_INVALID_PARAMS, "Invalid bluetooth device params!");
    }

    public static BHTTransportException openBHTDeviceFailed(String msg, int internalErrorCode) {
        return new BHTTransportException(ERROR_OPEN_FAILED, internalErrorCode, "Open bluetooth device failed: " + msg);
    }

    public static BHTTransportException deviceNotOpened() {
        return new BHTTransportException(ERROR_NOT_OPENED, ERROR_NOT_OPENED, "Bluetooth device not opened!");
    }

    public static BHTTransportException writeFailed(String msg) {
        return new BHTTransportException(ERROR_WRITE_FAILED, ERROR_WRITE_FAILED, "Bluetooth write failed: " + msg);
    }
}
