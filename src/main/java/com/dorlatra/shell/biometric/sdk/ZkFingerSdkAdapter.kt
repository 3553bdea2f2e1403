/*
 * Wraps a USB fingerprint reader from the vendor SDK behind FingerprintSdkAdapter, and adds access
 * to the SDK's own template database for one-to-many identification. initialize builds the sensor
 * once, using USB vendor and product ids read from shared preferences. captureTemplate retries
 * captureOnce, which opens the sensor, registers a listener, starts capture and blocks on a latch
 * until a callback fires or the timeout passes. Templates leave as Base64 strings. Saving,
 * identifying and clearing go through the static ZKFingerService, and rehydrateVendorDb reloads it
 * from stored Base64 templates. close tears the sensor down and clears the ready flag, so the next
 * capture initializes again.
 */
package com.dorlatra.shell.biometric.sdk

import android.content.Context
import android.util.Base64
import com.quanetia.android.biometric.core.device.TransportType
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintCaptureListener
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintFactory
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintSensor
import com.quanetia.android.biometric.module.fingerprintreader.ZKFingerService
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ZkFingerSdkAdapter(private val context: Context) : FingerprintSdkAdapter {
    /**
     * Result of identifyTemplate: staffId is the first text field of the SDK output, and score is
     * the second field, or the positive return code when that field is missing or not a number.
     */
    data class IdentifiedTemplate(
        val staffId: String,
        val score: Int,
    )
    /**
     * staffId is numeric here but is handed to the vendor database as its decimal string, the same
     * string form saveTemplateToVendorDb takes.
     */
    data class StoredVendorTemplate(
        val staffId: Int,
        val templateBase64: String,
    )

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var fingerprintSensor: FingerprintSensor? = null
    /**
     * Volatile so that isReady sees a current value from other threads; fingerprintSensor itself
     * is a plain field.
     */
    @Volatile
    private var initialized = false

    /**
     * Reuses an existing sensor and only sets the flag. If the factory throws, the field stays
     * unassigned and initialized is false, so a later call retries.
     */
    override fun initialize(): Boolean {
        return try {
            if (fingerprintSensor != null) {
                initialized = true
                return true
            }

            val params = HashMap<String, Any>().apply {
                put("param.key.vid", resolveVendorId())
                put("param.key.pid", resolveProductId())
            }

            fingerprintSensor = FingerprintFactory.createFingerprintSensor(
                context,
                TransportType.USB,
                params
            )
            initialized = fingerprintSensor != null
            initialized
        } catch (_: Throwable) {
            initialized = false
            false
        }
    }

    override fun isReady(): Boolean = initialized && fingerprintSensor != null

    /**
     * Makes sure the sensor is ready first, then tries at least once even when maxAttempts is 0 or
     * negative. An attempt counts only if it succeeded with a non-blank template. Otherwise the
     * last non-blank failure message is kept: three timeouts return the timeout message.
     */
    override fun captureTemplate(maxAttempts: Int, timeoutSeconds: Long): FingerprintSdkAdapter.CaptureResult {
        if (!isReady()) {
            if (!initialize()) {
                return FingerprintSdkAdapter.CaptureResult(
                    success = false,
                    message = "QuaneTia fingerprint SDK is not initialized."
                )
            }
        }

        val attempts = maxAttempts.coerceAtLeast(1)
        var lastFailureMessage = "Unable to capture fingerprint template."
        repeat(attempts) {
            val result = captureOnce(timeoutSeconds)
            if (result.success && !result.template.isNullOrBlank()) {
                return result
            }
            lastFailureMessage = result.message.ifBlank { lastFailureMessage }
        }
        return FingerprintSdkAdapter.CaptureResult(
            success = false,
            message = lastFailureMessage
        )
    }

    /**
     * Each teardown call is wrapped on its own so one failure does not skip the rest. The field
     * and flag are reset regardless, so isReady turns false.
     */
    override fun close() {
        runCatching { fingerprintSensor?.stopCapture(0) }
        runCatching { fingerprintSensor?.close(0) }
        runCatching { fingerprintSensor?.destroy() }
        fingerprintSensor = null
        initialized = false
    }

    fun saveTemplateToVendorDb(templateBytes: ByteArray, staffId: String): Boolean {
        // An exception maps to -1, and only a positive id counts as saved, so a returned 0 is a
        // failure.
        val savedId = runCatching { ZKFingerService.save(templateBytes, staffId) }.getOrElse { -1 }
        return savedId > 0
    }

    fun identifyTemplate(templateBytes: ByteArray): IdentifiedTemplate? {
        val output = ByteArray(256)
        val returnCode = runCatching {
            ZKFingerService.identify(templateBytes, output, 55, 1)
        }.getOrElse { -1 }

        // A thrown exception or a return code of zero or below means no match.
        if (returnCode <= 0) {
            return null
        }

        // The output buffer holds "<staffId>\t<score>", padded with NUL bytes.
        val text = String(output, Charsets.UTF_8).trim().trim('\u0000')
        if (text.isBlank()) {
            return null
        }

        val parts = text.split("\t")
        val staffId = parts.firstOrNull()?.trim().orEmpty()
        // Example: output "42\t87" gives staffId "42" and score 87, while "42" alone gives a score
        // equal to returnCode.
        val score = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: returnCode
        if (staffId.isBlank()) {
            return null
        }

        return IdentifiedTemplate(staffId = staffId, score = score)
    }

    fun clearVendorDb(): Boolean {
        val result = runCatching { ZKFingerService.clear() }.getOrDefault(-1)
        // Here a return of 0 counts as success, unlike save, which needs a value above 0.
        return result >= 0
    }

    /**
     * Clears first so the database ends up holding only this list. Entries whose Base64 does not
     * decode are skipped and failed saves are ignored, so partial loads go unreported.
     */
    fun rehydrateVendorDb(templates: List<StoredVendorTemplate>) {
        runCatching { ZKFingerService.clear() }
        templates.forEach { storedTemplate ->
            val bytes = runCatching {
                Base64.decode(storedTemplate.templateBase64, Base64.DEFAULT)
            }.getOrNull() ?: return@forEach
            runCatching {
                ZKFingerService.save(bytes, storedTemplate.staffId.toString())
            }
        }
    }

    /**
     * Blocks the calling thread for up to timeoutSeconds. Listener callbacks may run on another
     * thread, so the result crosses over through the AtomicReference and the latch.
     */
    private fun captureOnce(timeoutSeconds: Long): FingerprintSdkAdapter.CaptureResult {
        val sensor = fingerprintSensor ?: return FingerprintSdkAdapter.CaptureResult(
            success = false,
            message = "Fingerprint sensor is unavailable."
        )

        val latch = CountDownLatch(1)
        val resultRef = AtomicReference<FingerprintSdkAdapter.CaptureResult>()
        // Set only after open returns, so finally stops and closes only a sensor that was really
        // opened.
        var opened = false

        return try {
            sensor.open(0)
            opened = true
            sensor.setFingerprintCaptureListener(0, object : FingerprintCaptureListener {
                // The raw image is ignored; only the extracted template produces a result.
                override fun captureOK(fpImage: ByteArray?) = Unit

                override fun extractOK(fpTemplate: ByteArray?) {
                    // A null or empty template becomes a failure rather than an empty Base64
                    // string.
                    val templateBytes = fpTemplate ?: ByteArray(0)
                    if (templateBytes.isEmpty()) {
                        resultRef.set(
                            FingerprintSdkAdapter.CaptureResult(
                                success = false,
                                message = "No fingerprint template returned by the scanner."
                            )
                        )
                        latch.countDown()
                        return
                    }

                    val encoded = Base64.encodeToString(templateBytes, Base64.NO_WRAP)
                    // Quality is read from the sensor after extraction, and falls back to 0 if
                    // reading it throws.
                    val quality = runCatching { sensor.lastQuality }.getOrDefault(0)
                    resultRef.set(
                        FingerprintSdkAdapter.CaptureResult(
                            success = true,
                            template = encoded,
                            quality = quality,
                            message = "Fingerprint template captured."
                        )
                    )
                    latch.countDown()
                }

                override fun captureError(e: FingerprintException) {
                    resultRef.set(
                        FingerprintSdkAdapter.CaptureResult(
                            success = false,
                            message = "Capture error: ${e.message ?: e.errorCode}"
                        )
                    )
                    latch.countDown()
                }

                override fun extractError(err: Int) {
                    resultRef.set(
                        FingerprintSdkAdapter.CaptureResult(
                            success = false,
                            message = "Template extraction failed with code $err."
                        )
                    )
                    latch.countDown()
                }
            })

            sensor.startCapture(0)
            val completed = latch.await(timeoutSeconds, TimeUnit.SECONDS)
            // Checks the reference as well as the latch: if a callback stored a result just as the
            // wait timed out, that result is returned instead of the timeout message.
            if (!completed && resultRef.get() == null) {
                FingerprintSdkAdapter.CaptureResult(
                    success = false,
                    message = "Timed out waiting for fingerprint capture."
                )
            } else {
                resultRef.get() ?: FingerprintSdkAdapter.CaptureResult(
                    success = false,
                    message = "Fingerprint capture failed."
                )
            }
        } catch (error: Throwable) {
            FingerprintSdkAdapter.CaptureResult(
                success = false,
                message = error.message ?: "Fingerprint SDK error."
            )
        } finally {
            // Stops and closes on every call, so between captures the sensor stays created but not
            // open.
            if (opened) {
                runCatching { sensor.stopCapture(0) }
                runCatching { sensor.close(0) }
            }
        }
    }

    private fun resolveVendorId(): Int {
        // A stored value of zero or below falls back to the default. For example, a stored 0
        // yields 0x1B55.
        return prefs.getInt(PREF_USB_VENDOR_ID, DEFAULT_USB_VENDOR_ID)
            .takeIf { it > 0 } ?: DEFAULT_USB_VENDOR_ID
    }

    private fun resolveProductId(): Int {
        return prefs.getInt(PREF_USB_PRODUCT_ID, DEFAULT_USB_PRODUCT_ID)
            .takeIf { it > 0 } ?: DEFAULT_USB_PRODUCT_ID
    }

    companion object {
        private const val DEFAULT_USB_VENDOR_ID = 0x1B55
        private const val DEFAULT_USB_PRODUCT_ID = 0x0120
        /**
         * Preference file and keys holding the USB ids; positive stored values override the
         * defaults above.
         */
        private const val PREFS_NAME = "schoolapp_shell"
        private const val PREF_USB_VENDOR_ID = "bio_usb_vendor_id"
        private const val PREF_USB_PRODUCT_ID = "bio_usb_product_id"
    }
}
