/*
 * Uploads locally stored biometric attendance logs and fingerprint template changes to the server
 * as a background WorkManager job. doWork reads session values from shared preferences and builds
 * an API client from them. It makes sure signed sync credentials exist, registering the device if
 * they don't, then uploads up to 250 pending logs followed by up to 250 pending templates. Each
 * batch is marked synced only when its upload succeeds. Missing session data or a failed
 * registration ends the job as success, while a failed upload with status 500 or above asks
 * WorkManager to retry.
 */
package com.dorlatra.shell.biometric.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.dorlatra.shell.AppServerConfigStore
import com.dorlatra.shell.BuildConfig
import com.dorlatra.shell.biometric.data.BiometricLocalStore
import com.dorlatra.shell.biometric.model.FingerprintTemplate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BiometricSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Keys for the session values this worker reads and writes, all kept in one private
     * preferences file.
     */
    companion object {
        const val PREFS_NAME = "schoolapp_shell"
        const val PREF_AUTH_TOKEN = "bio_auth_token"
        const val PREF_SCHOOL_SLUG = "bio_school_slug"
        const val PREF_DEVICE_UUID = "bio_device_uuid"
        const val PREF_SCHOOL_ID = "bio_school_id"
        const val PREF_BIO_API_KEY = "bio_api_key"
        const val PREF_BIO_API_SECRET = "bio_api_secret"
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(PREF_AUTH_TOKEN, null)
        val slug = prefs.getString(PREF_SCHOOL_SLUG, null)
        // Without a device UUID the job reports success, so WorkManager does not retry it.
        val deviceUuid = prefs.getString(PREF_DEVICE_UUID, null) ?: return Result.success()
        // A missing school ID reads as 0, which fails the check below just as a blank token or
        // slug does.
        val schoolId = prefs.getInt(PREF_SCHOOL_ID, 0)
        if (token.isNullOrBlank() || slug.isNullOrBlank() || schoolId <= 0) return Result.success()

        val store = BiometricLocalStore(ctx)
        // The key and secret lambdas read preferences each time they are invoked instead of
        // capturing values now, so credentials stored later in this run are visible to them.
        val api = BiometricApiClient(
            baseUrl = AppServerConfigStore(ctx).effectiveApiBaseUrl(),
            authTokenProvider = { token },
            schoolSlugProvider = { slug },
            apiKeyProvider = { prefs.getString(PREF_BIO_API_KEY, null) },
            apiSecretProvider = { prefs.getString(PREF_BIO_API_SECRET, null) },
        )
        // A failed registration also reports success rather than retry.
        if (!ensureSignedSyncCredentials(prefs, api, deviceUuid)) return Result.success()

        val logs = store.pendingAttendanceLogs(limit = 250)
        if (logs.isNotEmpty()) {
            val payloadLogs = JSONArray()
            logs.forEach { row ->
                payloadLogs.put(
                    JSONObject()
                        .put("local_event_uuid", row.localEventUuid)
                        .put("staff_profile_id", row.staffId)
                        .put("event_type", row.eventType)
                        .put("captured_at", isoFromMillis(row.timestampMillis))
                        .put("note", row.note)
                )
            }
            val syncRes = api.syncAttendance(deviceUuid, payloadLogs)
            // Only failures with status 500 or above retry, and they return before templates are
            // tried. Any other failure leaves these logs pending and moves on to templates.
            if (!syncRes.ok && syncRes.statusCode >= 500) return Result.retry()
            if (syncRes.ok) {
                // Rows are marked by id only after an ok response, so unsent logs are picked up
                // again on a later run.
                store.markAttendanceLogsSynced(logs.map { it.id })
            }
        }

        val templates = store.pendingTemplatesForSync(limit = 250)
        if (templates.isNotEmpty()) {
            val payloadTemplates = JSONArray()
            templates.forEach { t ->
                payloadTemplates.put(
                    JSONObject()
                        .put("staff_profile_id", t.staffId)
                        .put("action", if (t.status == "revoked") "revoke" else "enroll")
                        .put("template_version", t.version)
                        .put("synced_at", isoFromMillis(t.updatedAtMillis))
                )
            }
            val syncRes = api.syncTemplates(deviceUuid, payloadTemplates)
            if (!syncRes.ok && syncRes.statusCode >= 500) return Result.retry()
            if (syncRes.ok) {
                store.markTemplatesSynced(templates)
            }
        }

        return Result.success()
    }

    // Registers the device to obtain sync API credentials when none are stored yet.
    private fun ensureSignedSyncCredentials(
        prefs: SharedPreferences,
        api: BiometricApiClient,
        deviceUuid: String,
    ): Boolean {
        val hasKey = !prefs.getString(PREF_BIO_API_KEY, null).isNullOrBlank()
        val hasSecret = !prefs.getString(PREF_BIO_API_SECRET, null).isNullOrBlank()
        // Both values must be non-blank. If either is missing, the device registers again and both
        // are overwritten.
        if (hasKey && hasSecret) return true

        val payload = JSONObject()
            .put("device_uuid", deviceUuid)
            .put("device_name", Build.MODEL ?: "Android Device")
            .put("platform", "android")
            .put("os_version", Build.VERSION.RELEASE ?: "unknown")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("hardware_model", Build.MODEL ?: "")
            .put("fingerprint_sdk", "quanetia-zkfinger")
        val res = api.registerDevice(payload)
        if (!res.ok) return false

        // An unparsable body becomes an empty object, which has no sync_auth, so the method
        // returns false.
        val json = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        val syncAuth = json.optJSONObject("sync_auth")
        val key = syncAuth?.optString("api_key", "") ?: ""
        val secret = syncAuth?.optString("api_secret", "") ?: ""
        return if (key.isNotBlank() && secret.isNotBlank()) {
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so the providers above see the new values right away.
            prefs.edit()
                .putString(PREF_BIO_API_KEY, key)
                .putString(PREF_BIO_API_SECRET, secret)
                .apply()
            true
        } else {
            false
        }
    }

    private fun isoFromMillis(ts: Long): String {
        // The formatter uses the device's default time zone. For example, 0 ms on a device set to
        // UTC formats as 1970-01-01T00:00:00Z, because XXX writes Z for a zero offset.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return fmt.format(Date(ts))
    }
}
