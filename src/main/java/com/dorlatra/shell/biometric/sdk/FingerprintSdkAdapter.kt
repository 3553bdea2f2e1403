package com.dorlatra.shell.biometric.sdk

/**
 * Abstraction layer for fingerprint sensor SDKs.
 * Implement this interface for each sensor vendor.
 */
interface FingerprintSdkAdapter {
    
    /** Initialize the sensor hardware. Returns true if ready. */
    fun initialize(): Boolean
    
    /** Check if sensor is ready for capture */
    fun isReady(): Boolean
    
    /**
     * Capture a fingerprint template from the sensor.
     * @param maxAttempts Maximum number of capture attempts
     * @param timeoutSeconds How long each attempt waits. The timeout applies to each attempt, so
     * three attempts at the default can block the calling thread for up to 75 seconds.
     * @return CaptureResult with template data or error
     */
    fun captureTemplate(maxAttempts: Int = 3, timeoutSeconds: Long = 25): CaptureResult
    
    /** Release sensor resources */
    fun close()
    
    /**
     * Outcome of captureTemplate. Template defaults to null and quality to 0, so a failed capture
     * can be built from success false and a message alone.
     */
    data class CaptureResult(
        val success: Boolean,
        val template: String? = null,
        val quality: Int = 0,
        val message: String = ""
    )
}
