package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * 指纹传感器工厂
 *
 */
public class FingerprintFactory {

    /**
     * The params go to the transport; USB reads "param.key.vid" and "param.key.pid".
     */
    public static FingerprintSensor createFingerprintSensor(Context context, TransportType transportType, Map<String, Object> params) {
        return new FingerprintSensor(context, transportType, params);
    }
}
