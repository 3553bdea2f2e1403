package com.quanetia.android.biometric.core.device;

/**
 * 交互设备的连接方式
 *
 */
public enum TransportType {
    USB,
    BLUETOOTH,
    SERIALPORT
}
