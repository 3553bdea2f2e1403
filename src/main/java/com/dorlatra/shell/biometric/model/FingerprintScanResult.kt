package com.dorlatra.shell.biometric.model

/**
 * Result of a fingerprint scan attempt
 */
data class FingerprintScanResult(
    val success: Boolean,
    val code: String,
    val message: String,
    val matchedStaffId: Int? = null,
    val quality: Int? = null,
    val templateVersion: Int? = null
)
