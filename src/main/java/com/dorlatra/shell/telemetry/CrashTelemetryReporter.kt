/*
 * Stores uncaught-exception reports in shared preferences as a JSON array and later sends them
 * through BiometricApiClient. install puts a handler in front of the existing default handler, so
 * each crash is written synchronously before the process goes down. flushPending sends the whole
 * array and empties it only when the response is ok. At most 30 reports are kept, and the oldest
 * are dropped first.
 */
package com.dorlatra.shell.telemetry

import android.content.Context
import android.os.Build
import com.dorlatra.shell.BuildConfig
import com.dorlatra.shell.biometric.sync.BiometricApiClient
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CrashTelemetryReporter {
  private const val PREFS_NAME = "schoolapp_shell"
  private const val PREF_PENDING_CRASHES = "pending_crash_reports"
  private const val MAX_STORED_REPORTS = 30

  /**
   * Volatile lets the unlocked check in install see a value set under the lock by another thread.
   * The second check inside the lock keeps two racing calls from installing two handlers.
   */
  @Volatile
  private var installed = false

  fun install(context: Context) {
    if (installed) return
    synchronized(this) {
      if (installed) return
      val appContext = context.applicationContext
      val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
      // Failures while recording are swallowed, so the previous handler, if any, still runs and
      // ends the crash as it would have without this one.
      Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        runCatching { enqueueCrashReport(appContext, thread, throwable) }
        previousHandler?.uncaughtException(thread, throwable)
      }
      installed = true
    }
  }

  fun flushPending(context: Context, apiClient: BiometricApiClient): Boolean {
    val pending = pendingReports(context)
    // An empty queue counts as success and makes no network call. Returning false leaves the
    // reports stored for the next attempt.
    if (pending.length() == 0) return true
    val response = apiClient.sendCrashTelemetry(pending)
    if (response.ok) {
      clearPendingReports(context)
      return true
    }
    return false
  }

  private fun enqueueCrashReport(context: Context, thread: Thread, throwable: Throwable) {
    val stackTrace = StringWriter().also { writer ->
      throwable.printStackTrace(PrintWriter(writer))
    }.toString()

    val entry = JSONObject()
      .put("crash_id", UUID.randomUUID().toString())
      .put("happened_at", isoNow())
      .put("crash_class", throwable.javaClass.name)
      .put("message", throwable.message ?: "")
      .put("thread_name", thread.name)
      .put("stack_trace", stackTrace)
      .put("app_version", BuildConfig.VERSION_NAME)
      .put("os_version", Build.VERSION.RELEASE ?: "unknown")
      .put("device_model", Build.MODEL ?: "unknown")

    val pending = pendingReports(context)
    pending.put(entry)
    // With 30 stored, a new entry makes 31, and one pass removes index 0, the oldest.
    while (pending.length() > MAX_STORED_REPORTS) {
      pending.remove(0)
    }
    savePendingReports(context, pending)
  }

  private fun pendingReports(context: Context): JSONArray {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString(PREF_PENDING_CRASHES, "[]").orEmpty()
    // A missing key yields "[]", and unparsable text yields an empty array, so the next save
    // replaces it.
    return runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
  }

  // commit() writes the file before the previous handler ends the process.
  private fun savePendingReports(context: Context, reports: JSONArray) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(PREF_PENDING_CRASHES, reports.toString())
      .commit()
  }

  private fun clearPendingReports(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(PREF_PENDING_CRASHES, "[]")
      .apply()
  }

  private fun isoNow(): String {
    // Uses the default time zone and prints its offset, such as +02:00, or Z for UTC. A new
    // formatter per call means no instance is shared between the crashing thread and others.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    return sdf.format(Date())
  }
}
