package com.dorlatra.shell.biometric.model

/**
 * Template stored per staff member
 */
data class FingerprintTemplate(
    val staffId: Int,
    val schoolId: Int,
    val template: String,
    val version: Int = 1,
    val status: String = "enrolled",
    val updatedAtMillis: Long = System.currentTimeMillis()
)
