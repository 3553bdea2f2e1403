package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

/**
 * 指纹传感器接口
 *
 */
public interface FingerprintInterface {

    void open(int sensorIndex) throws FingerprintException;

    void close(int sensorIndex) throws FingerprintException;

    void setFingerprintCaptureListener(int sensorIndex, FingerprintCaptureListener listener);

    void startCapture(int sensorIndex) throws FingerprintException;

    void stopCapture(int sensorIndex) throws FingerprintException;

    void destroy();
}
