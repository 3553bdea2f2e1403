package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.bluetooth.BHTTransportDevice;
import com.quanetia.android.biometric.core.device.serialport.SerialPortTransportDevice;
import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;

import java.util.Map;

/**
 * A biometric device over one transport; the transport is made for the type and given the params.
 *
 */
public class BiometricDevice {

    protected TransportDevice transportDevice = null;

    public BiometricDevice(Context context, TransportType transportType, Map<String, Object> params) {
        switch (transportType) {
            case BLUETOOTH:
                transportDevice = new BHTTransportDevice(context);
                break;
            case SERIALPORT:
                transportDevice = new SerialPortTransportDevice(context);
                break;
            default:
                transportDevice = new USBTransportDevice(context);
                break;
        }
        transportDevice.addParameters(params);
    }
}
