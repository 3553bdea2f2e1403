package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

/**
 * Called on the capture thread: captureOK with each image, then extractOK with its template or
 * extractError with the algorithm's code; captureError when taking the image failed.
 */
public interface FingerprintCaptureListener {

    void captureOK(byte[] fpImage);

    void captureError(FingerprintException e);

    void extractOK(byte[] fpTemplate);

    void extractError(int err);
}
