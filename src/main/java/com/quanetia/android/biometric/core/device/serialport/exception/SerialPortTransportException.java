package com.quanetia.android.biometric.core.device.serialport.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * 串口通讯异常
 *
 */
public class SerialPortTransportException extends BiometricTransportException {

    /**
     * Error codes of the serial port transport; the internal error code is the same code.
     */
    public static final int ERROR_INVALID_PARAMS = -4001;
    public static final int ERROR_OPEN_FAILED = -4002;
    public static final int ERROR_METHOD_NOT_SUPPORT = -4003;
    public static final int ERROR_NOT_OPENED = -4004;
    public static final int ERROR_WRITE_FAILED = -4005;

    private SerialPortTransportException(int errorCode, String message) {
        super(errorCode, errorCode, message);
    }

    public static SerialPortTransportException invalidSerialDeviceParams() {
        return new SerialPortTransportException(ERROR_INVALID_PARAMS, "Invalid serial port params!");
    }

    public static SerialPortTransportException openSerialDeviceFailed(String msg) {
        return new SerialPortTransportException(ERROR_OPEN_FAILED, "Open serial port failed: " + msg);
    }

    public static SerialPortTransportException openSerialDeviceFailed() {
        return new SerialPortTransportException(ERROR_OPEN_FAILED, "Open serial port failed!");
    }

    public static SerialPortTransportException methodNotSupport() {
        return new SerialPortTransportException(ERROR_METHOD_NOT_SUPPORT, "Method not support!");
    }

    public static SerialPortTransportException deviceNotOpened() {
        return new SerialPortTransportException(ERROR_NOT_OPENED, "Serial port not opened!");
    }

    public static SerialPortTransportException writeFailed(String msg) {
        return new SerialPortTransportException(ERROR_WRITE_FAILED, "Serial port write failed: " + msg);
    }
}
