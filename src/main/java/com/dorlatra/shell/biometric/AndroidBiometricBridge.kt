/*
 * Exposes fingerprint enrollment, scanning, device registration and session setup to JavaScript in
 * a WebView. Each request runs on an IO coroutine and answers through a named JS callback. Session
 * and scanner settings sent by the page are kept in SharedPreferences, where apiClient and the
 * verification path read them later. Enrollment captures samples through the SDK adapter, merges
 * three into one template, stores it locally and in the vendor database, then triggers sync.
 * Scanning reloads the school's enrolled templates into the vendor database, identifies a capture,
 * checks it against the local store and queues an attendance log.
 */
package com.dorlatra.shell.biometric

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorlatra.shell.BuildConfig
import com.dorlatra.shell.biometric.data.BiometricLocalStore
import com.dorlatra.shell.biometric.model.FingerprintScanResult
import com.dorlatra.shell.biometric.model.FingerprintTemplate
import com.dorlatra.shell.biometric.sdk.ZkFingerSdkAdapter
import com.dorlatra.shell.biometric.sync.BiometricApiClient
import com.dorlatra.shell.biometric.sync.BiometricSyncScheduler
import com.dorlatra.shell.telemetry.CrashTelemetryReporter
import com.quanetia.android.biometric.module.fingerprintreader.ZKFingerService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * baseUrlProvider is called on every apiClient() call, so a provider that returns a different URL
 * takes effect on the next request without rebuilding the bridge.
 */
class AndroidBiometricBridge(
    private val context: Context,
    private val webView: WebView,
    private val baseUrlProvider: () -> String = { BuildConfig.APP_BASE_URL },
) {
    // This one preferences file holds the session token, school context, device UUID, sync
    // credentials and scanner profile that every method below reads.
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val localStore = BiometricLocalStore(context)
    // One adapter instance is shared by enrollment, scanning and setScannerProfile, so closing it
    // in one place affects the others until it is initialized again.
    private val sdkAdapter = ZkFingerSdkAdapter(context)
    // SupervisorJob keeps one failed launch from cancelling sibling requests, and Dispatchers.IO
    // keeps blocking captures and storage work off the caller's thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Runs synchronously on the thread WebView uses for JavaScript calls. A blank or malformed
    // payload saves nothing, because the JSONObject parse failure is swallowed by runCatching.
    @JavascriptInterface
    fun setSessionContext(sessionJson: String?) {
        runCatching {
            if (sessionJson.isNullOrBlank()) {
                return
            }
            val payload = JSONObject(sessionJson)
            // Missing keys overwrite earlier values with their defaults, so a payload without
            // "token" stores an empty token rather than keeping the old one. school_id 0 counts as
            // no school everywhere else.
            prefs.edit()
                .putString(PREF_AUTH_TOKEN, payload.optString("token", ""))
                .putString(PREF_SCHOOL_SLUG, payload.optString("school_slug", ""))
                .putInt(PREF_SCHOOL_ID, payload.optInt("school_id", 0))
                .putString(PREF_DEVICE_UUID, payload.optString("device_uuid", resolveDeviceUuid()))
                .apply()

            // Templates are reloaded into the vendor database only for a real school id; school_id
            // 0 or a missing key skips this.
            val bridgeSchoolId = payload.optInt("school_id", 0)
            if (bridgeSchoolId > 0) {
                scope.launch {
                    rehydrateVendorTemplates(bridgeSchoolId)
                }
            }

            // Pending crash reports are sent using the credentials just saved.
            scope.launch {
                CrashTelemetryReporter.flushPending(context, apiClient())
            }
        }
    }

    // Stored vendor and product ids fall back to the companion defaults when the profile omits
    // them.
    @JavascriptInterface
    fun setScannerProfile(profileJson: String?) {
        runCatching {
            if (profileJson.isNullOrBlank()) {
                return
            }
            val payload = JSONObject(profileJson)
            prefs.edit()
                .putInt(PREF_USB_VENDOR_ID, payload.optInt("vendor_id", DEFAULT_USB_VENDOR_ID))
                .putInt(PREF_USB_PRODUCT_ID, payload.optInt("product_id", DEFAULT_USB_PRODUCT_ID))
                .putString(PREF_USB_MODEL_NAME, payload.optString("device_model", ""))
                .apply()
            // Closed after the new profile is saved; enrollment and scanning call initialize
            // whenever isReady reports false.
            sdkAdapter.close()
        }
    }

    // The callback is emitted whether or not registration succeeded, carrying the HTTP status and
    // the parsed response so the page can decide what to do.
    @JavascriptInterface
    fun registerDevice(requestJson: String?) {
        scope.launch {
            val payload = parseJsonOrDefault(requestJson)
            val callback = payload.optString("callback", DEFAULT_CALLBACK)
            val api = apiClient()

            val requestPayload = JSONObject()
                .put("device_uuid", payload.optString("device_uuid", resolveDeviceUuid()))
                .put("device_name", payload.optString("device_name", Build.MODEL ?: "Android Device"))
                .put("platform", "android")
                .put("os_version", Build.VERSION.RELEASE ?: "unknown")
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("hardware_model", Build.MODEL ?: "")
                .put("fingerprint_sdk", payload.optString("fingerprint_sdk", "quanetia-zkfinger"))

            // The call runs inside the IO coroutine, so a slow network blocks only this launch.
            val response = api.registerDevice(requestPayload)
            val body = safeJson(response.body)

            // Nothing is saved on failure, so an earlier device UUID and sync credentials stay in
            // place.
            if (response.ok) {
                val device = body.optJSONObject("device")
                // Falls back to the request's UUID only when the response has no device object.
                val resolvedDeviceUuid = device?.optString("device_uuid") ?: requestPayload.optString("device_uuid")
                val syncAuth = body.optJSONObject("sync_auth")
                val apiKey = syncAuth?.optString("api_key", "") ?: ""
                val apiSecret = syncAuth?.optString("api_secret", "") ?: ""
                val editor = prefs.edit()
                    .putString(PREF_DEVICE_UUID, resolvedDeviceUuid)
                // Both values must be present. A response with only a key leaves the previously
                // stored pair untouched, so the key and secret are never mixed from two
                // registrations.
                if (apiKey.isNotBlank() && apiSecret.isNotBlank()) {
                    editor.putString(PREF_BIO_API_KEY, apiKey)
                    editor.putString(PREF_BIO_API_SECRET, apiSecret)
                }
                editor.apply()
            }

            // body is never null: safeJson wraps a non-JSON response as {"raw": ...}.
            emit(
                callback,
                JSONObject()
                    .put("ok", response.ok)
                    .put("status_code", response.statusCode)
                    .put("response", body),
            )
        }
    }

    // Results are reported in order invalid_payload, sdk_unavailable, capture_failed,
    // merge_failed, enrolled, and each failure returns before anything is stored. A missing
    // school_id in the request falls back to the one saved by setSessionContext.
    @JavascriptInterface
    fun enrollFingerprint(requestJson: String?) {
        scope.launch {
            val payload = parseJsonOrDefault(requestJson)
            val callback = payload.optString("callback", DEFAULT_CALLBACK)
            val staffId = payload.optInt("staff_id", 0)
            val schoolId = payload.optInt("school_id", prefs.getInt(PREF_SCHOOL_ID, 0))
            val staffName = payload.optString("staff_name", "Staff $staffId")
            // Clamped to 3..5, so a request of 9 becomes 5 and 1 becomes 3. Each capture waits up
            // to one second.
            val attempts = payload.optInt("attempts", 3).coerceIn(3, 5)

            // Zero or negative ids are rejected here. parseJsonOrDefault turns malformed input
            // into an empty object, so that input ends here too.
            if (staffId <= 0 || schoolId <= 0) {
                emit(
                    callback,
                    JSONObject()
                        .put("ok", false)
                        .put("code", "invalid_payload")
                        .put("message", "staff_id and school_id are required for enrollment."),
                )
                return@launch
            }

            // One initialize attempt is made. The second isReady check decides whether to give up.
            if (!sdkAdapter.isReady()) {
                sdkAdapter.initialize()
            }

            if (!sdkAdapter.isReady()) {
                emit(
                    callback,
                    JSONObject()
                        .put("ok", false)
                        .put("code", "sdk_unavailable")
                        .put("message", "Fingerprint SDK is unavailable. Install vendor SDK and connect scanner."),
                )
                return@launch
            }

            // Failed or undecodable captures are skipped, not retried. With 5 attempts, 2 failures
            // still leave the 3 samples needed. With 3 attempts, any failure ends enrollment.
            val captures = mutableListOf<ByteArray>()
            var quality = 0
            repeat(attempts) {
                val capture = sdkAdapter.captureTemplate(timeoutSeconds = 1)
                val bytes = decodeTemplate(capture.template)
                // quality ends up as the value of the last usable capture, not an average.
                if (capture.success && bytes.isNotEmpty()) {
                    captures.add(bytes)
                    quality = capture.quality
                }
            }

            // Extra samples beyond three are captured but never merged.
            if (captures.size < 3) {
                emit(
                    callback,
                    JSONObject()
                        .put("ok", false)
                        .put("code", "capture_failed")
                        .put("message", "Unable to capture 3 usable fingerprint samples."),
                )
                return@launch
            }

            // The first three samples are merged into a single enrollment template.
            val model = ByteArray(2048)
            // The merge result is the number of bytes written into model. An exception is mapped
            // to -1 so it is reported as merge_failed.
            val mergeLength = runCatching {
                ZKFingerService.merge(captures[0], captures[1], captures[2], model)
            }.getOrDefault(-1)

            // Zero is treated as failure as well as negative lengths.
            if (mergeLength <= 0) {
                emit(
                    callback,
                    JSONObject()
                        .put("ok", false)
                        .put("code", "merge_failed")
                        .put("message", "Fingerprint samples could not be merged."),
                )
                return@launch
            }

            // The staff row is written before its template, so the template always has a matching
            // staff entry.
            localStore.upsertStaff(staffId, schoolId, staffName)
            // Only the merged length is kept. A 600-byte result stores 600 bytes, not the
            // 2048-byte buffer. NO_WRAP gives a single-line string, which decodeTemplate's DEFAULT
            // mode still accepts.
            val encoded = Base64.encodeToString(model.copyOf(mergeLength), Base64.NO_WRAP)
            localStore.upsertTemplate(
                FingerprintTemplate(
                    staffId = staffId,
                    schoolId = schoolId,
                    template = encoded,
                    version = payload.optInt("template_version", 1),
                    status = "enrolled",
                ),
            )

            // The vendor database keys templates by the staff id as a string.
            // verifyFromLocalTemplates parses it back with toIntOrNull.
            sdkAdapter.saveTemplateToVendorDb(model.copyOf(mergeLength), staffId = staffId.toString())

            // The page is told of success before the vendor database is rebuilt and sync is
            // triggered.
            emit(
                callback,
                JSONObject()
                    .put("ok", true)
                    .put("code", "enrolled")
                    .put("message", "Fingerprint enrolled locally and queued for sync.")
                    .put("staff_id", staffId)
                    .put("quality", quality),
            )

            // A separate launch, so the reload does not delay the sync trigger below.
            scope.launch {
                rehydrateVendorTemplates(schoolId)
            }

            BiometricSyncScheduler.triggerNow(context)
        }
    }

    // A missing event_type defaults to "sign_in", and a blank note becomes null.
    @JavascriptInterface
    fun scanFingerprint(requestJson: String?) {
        scope.launch {
            val payload = parseJsonOrDefault(requestJson)
            val callback = payload.optString("callback", DEFAULT_CALLBACK)
            val eventType = payload.optString("event_type", "sign_in")
            val schoolId = payload.optInt("school_id", prefs.getInt(PREF_SCHOOL_ID, 0))
            val note = payload.optString("note", "").ifBlank { null }

            // Runs on the IO coroutine because the capture blocks for up to three seconds.
            val result = verifyFromLocalTemplates(
                schoolId = schoolId,
                eventType = eventType,
                note = note,
            )
            emit(
                callback,
                JSONObject()
                    .put("ok", result.success)
                    .put("code", result.code)
                    .put("message", result.message)
                    .put("staff_id", result.matchedStaffId)
                    .put("quality", result.quality),
            )
        }
    }

    // Runs on the JavaScript interface thread; the scheduler only queues the work.
    @JavascriptInterface
    fun syncNow() {
        BiometricSyncScheduler.triggerNow(context)
    }

    // Not a JavaScript method. The host calls it to release the scanner.
    fun close() {
        sdkAdapter.close()
    }

    // Two stores must agree. The vendor database identifies the finger, then the local store must
    // hold an enrolled template for that staff id in this school. A staff member enrolled only
    // under another school is therefore reported as no_match.
    private fun verifyFromLocalTemplates(
        schoolId: Int,
        eventType: String,
        note: String?,
    ): FingerprintScanResult {
        if (schoolId <= 0) {
            return FingerprintScanResult(
                success = false,
                code = "missing_school_context",
                message = "Missing school context for biometric verification.",
            )
        }

        if (!sdkAdapter.isReady()) {
            sdkAdapter.initialize()
        }

        if (!sdkAdapter.isReady()) {
            return FingerprintScanResult(
                success = false,
                code = "sdk_unavailable",
                message = "Fingerprint SDK unavailable on this build.",
            )
        }

        // Reloaded before every scan so that templates enrolled or synced since the last scan are
        // identifiable.
        rehydrateVendorTemplates(schoolId)

        // A single capture with a three-second timeout, longer than the one second used per
        // enrollment sample.
        val capture = sdkAdapter.captureTemplate(timeoutSeconds = 3)
        val capturedTemplate = capture.template
        if (!capture.success || capturedTemplate.isNullOrBlank()) {
            return FingerprintScanResult(
                success = false,
                code = "capture_failed",
                message = capture.message.ifBlank { "Unable to capture fingerprint." },
            )
        }

        // A capture whose Base64 fails to decode is passed on as an empty array.
        val matched = sdkAdapter.identifyTemplate(decodeTemplate(capturedTemplate))
            ?: return FingerprintScanResult(
                success = false,
                code = "no_match",
                message = "Fingerprint not recognized on this device.",
            )

        // A non-numeric vendor id such as "abc" becomes null and is reported as invalid_match.
        val staffId = matched.staffId.toIntOrNull()
        if (staffId == null) {
            return FingerprintScanResult(
                success = false,
                code = "invalid_match",
                message = "Fingerprint matched but staff id could not be resolved.",
            )
        }

        // The first enrolled template is used. Its version is returned to the page.
        val template = localStore
            .templatesForSchool(schoolId)
            .firstOrNull { it.status == "enrolled" && it.staffId == staffId }
            ?: return FingerprintScanResult(
                success = false,
                code = "no_match",
                message = "Fingerprint not recognized on this school profile.",
            )

        // A fresh random id is generated per scan, so each queued log can be told apart during
        // sync.
        val eventId = UUID.randomUUID().toString()
        // Falls back to a freshly resolved id when no UUID has been stored yet.
        val deviceUuid = prefs.getString(PREF_DEVICE_UUID, resolveDeviceUuid()) ?: ""

        localStore.queueAttendanceLog(
            localEventUuid = eventId,
            staffId = template.staffId,
            schoolId = schoolId,
            eventType = eventType,
            deviceUuid = deviceUuid,
            note = note,
            timestampMillis = System.currentTimeMillis(),
        )
        BiometricSyncScheduler.triggerNow(context)

        return FingerprintScanResult(
            success = true,
            code = "matched",
            message = "Fingerprint verified. Attendance queued for sync.",
            matchedStaffId = template.staffId,
            quality = capture.quality,
            templateVersion = template.version,
        )
    }

    // A new client is built on every call. Its providers read preferences at request time, so
    // credentials saved after construction are still used.
    private fun apiClient(): BiometricApiClient {
        return BiometricApiClient(
            baseUrl = baseUrlProvider(),
            authTokenProvider = { prefs.getString(PREF_AUTH_TOKEN, null) },
            schoolSlugProvider = { prefs.getString(PREF_SCHOOL_SLUG, null) },
            apiKeyProvider = { prefs.getString(PREF_BIO_API_KEY, null) },
            apiSecretProvider = { prefs.getString(PREF_BIO_API_SECRET, null) },
        )
    }

    // A blank name falls back to DEFAULT_CALLBACK. SchoolAppAndroid[name] is tried before a global
    // function of the same name; if neither exists, the result is silently dropped.
    private fun emit(callback: String, payload: JSONObject) {
        val callbackReference = if (callback.isBlank()) DEFAULT_CALLBACK else callback
        // The callback name is emitted as a quoted JS string literal so it cannot alter the script.
        val callbackKey = JSONObject.quote(callbackReference)
        // The payload is passed as a quoted JSON string and parsed in the page, not spliced in as
        // code.
        val escaped = JSONObject.quote(payload.toString())
        val script = """
            (function () {
                if (window.SchoolAppAndroid && typeof window.SchoolAppAndroid[$callbackKey] === 'function') {
                    window.SchoolAppAndroid[$callbackKey](JSON.parse($escaped));
                } else if (typeof window[$callbackKey] === 'function') {
                    window[$callbackKey](JSON.parse($escaped));
                }
            })();
        """.trimIndent()

        // WebView methods must run on its UI thread, and emit is called from IO coroutines, hence
        // post.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    // Null, blank or malformed input all yield an empty object, so every optX call falls back to
    // its default.
    private fun parseJsonOrDefault(json: String?): JSONObject {
        return runCatching {
            if (json.isNullOrBlank()) {
                JSONObject()
            } else {
                JSONObject(json)
            }
        }.getOrDefault(JSONObject())
    }

    // A body that is not a JSON object is kept under "raw" instead of being lost.
    private fun safeJson(raw: String): JSONObject {
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("raw", raw) }
    }

    // Only enrolled rows with a non-blank template are sent. The adapter receives the complete
    // list for the school each time.
    private fun rehydrateVendorTemplates(schoolId: Int) {
        val templates = localStore.templatesForSchool(schoolId)
            .filter { it.status == "enrolled" && !it.template.isNullOrBlank() }
            .map {
                ZkFingerSdkAdapter.StoredVendorTemplate(
                    staffId = it.staffId,
                    templateBase64 = it.template,
                )
            }

        sdkAdapter.rehydrateVendorDb(templates)
    }

    // Null, blank or invalid Base64 all yield an empty array, which callers treat as an unusable
    // capture.
    private fun decodeTemplate(template: String?): ByteArray {
        if (template.isNullOrBlank()) {
            return ByteArray(0)
        }
        return runCatching { Base64.decode(template, Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    }

    // Returns "android-" plus ANDROID_ID when available. Otherwise it returns "device-" plus a
    // random UUID, which differs on each call.
    private fun resolveDeviceUuid(): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        return if (androidId.isNullOrBlank()) {
            "device-${UUID.randomUUID()}"
        } else {
            "android-$androidId"
        }
    }

    private fun isoNow(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return formatter.format(Date())
    }

    // These keys and defaults are shared by every bridge method that reads or writes the
    // preferences file.
    companion object {
        private const val PREFS_NAME = "schoolapp_shell"
        private const val DEFAULT_CALLBACK = "onFingerprintResult"
        private const val PREF_AUTH_TOKEN = "bio_auth_token"
        private const val PREF_SCHOOL_SLUG = "bio_school_slug"
        private const val PREF_SCHOOL_ID = "bio_school_id"
        private const val PREF_DEVICE_UUID = "bio_device_uuid"
        private const val PREF_BIO_API_KEY = "bio_api_key"
        private const val PREF_BIO_API_SECRET = "bio_api_secret"
        private const val PREF_USB_VENDOR_ID = "bio_usb_vendor_id"
        private const val PREF_USB_PRODUCT_ID = "bio_usb_product_id"
        private const val PREF_USB_MODEL_NAME = "bio_usb_model_name"
        /**
         * Used only when a scanner profile omits vendor_id or product_id.
         */
        private const val DEFAULT_USB_VENDOR_ID = 0x1b55
        private const val DEFAULT_USB_PRODUCT_ID = 0x0120
    }
}
