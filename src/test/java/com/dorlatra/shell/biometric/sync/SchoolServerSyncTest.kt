/*
 * Runs the biometric sync path from page calls through MainActivity's bridge to
 * SchoolServerStandIn, whose recorded requests and stored items the tests inspect. The bridge
 * registers the device, forwards queued crash reports when a session starts, and starts
 * BiometricSyncWorker on syncNow. setUp saves the server address, launches MainActivity and
 * cancels all WorkManager work, and the server starts when each test instance is built and stops
 * after the test. Credentials and crash reports are read straight from the schoolapp_shell
 * preferences. queueRows must run before startSession, and await polls because the work and the
 * network calls finish on other threads.
 */
package com.dorlatra.shell.biometric.sync

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorlatra.shell.AppServerConfigStore
import com.dorlatra.shell.MainActivity
import com.dorlatra.shell.R
import com.dorlatra.shell.biometric.data.BiometricLocalStore
import com.dorlatra.shell.biometric.model.FingerprintTemplate
import com.dorlatra.shell.host.DeviceHost
import com.dorlatra.shell.host.PageStandIn
import com.dorlatra.shell.host.SchoolServerStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Jobs 7, 9, 12 and 13 through the bridge MainActivity adds, with the server setting at the stand-in.
@RunWith(RobolectricTestRunner::class)
class SchoolServerSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("schoolapp_shell", Context.MODE_PRIVATE)
    private val server = SchoolServerStandIn().start()
    private lateinit var page: PageStandIn

    @Before
    fun setUp() {
        DeviceHost.prepare(app)
        AppServerConfigStore(app).saveWebEntryUrl(server.baseUrl + "/?school=main")
        page = PageStandIn(Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.webView))
        // The launch's periodic run would race the runs each test starts.
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun registerDeviceAnswersThePageAndStoresCredentialsOnlyWhenTheServerAccepts() {
        // The page names onRegistered as its callback, and register checks the answer comes back
        // under that name.
        val answer = register("tab-1", "onRegistered")
        val issued = server.devices.getValue("tab-1")
        assertTrue(answer.getBoolean("ok"))
        assertEquals(200, answer.getInt("status_code"))
        // The answer carries the server's response body, including the issued sync_auth key.
        assertEquals(issued.apiKey, answer.getJSONObject("response").getJSONObject("sync_auth").getString("api_key"))
        assertEquals("tab-1", prefs.getString("bio_device_uuid", null))
        assertEquals(issued.apiKey, prefs.getString("bio_api_key", null))
        // An accepted registration stores the device UUID, the key and the secret in preferences.
        assertEquals(issued.apiSecret, prefs.getString("bio_api_secret", null))

        // From here the server answers every request with 503.
        server.failStatus = 503
        val failed = register("tab-2", "onFailed")
        assertEquals(false, failed.getBoolean("ok"))
        assertEquals(503, failed.getInt("status_code"))
        // The refused registration leaves the earlier device's stored credentials in place.
        assertEquals("tab-1", prefs.getString("bio_device_uuid", null))
        assertEquals(issued.apiSecret, prefs.getString("bio_api_secret", null))
    }

    @Test
    fun setSessionContextSendsQueuedCrashReportsAndKeepsThemWhileTheServerFails() {
        // Calls the installed default handler directly so that a crash report is queued without
        // ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        server.failStatus = 503
        startSession()
        await { server.requests.contains("POST /api/telemetry/crashes 503") }
        // The 503 answer leaves the report queued, still one entry.
        assertEquals(1, JSONArray(prefs.getString("pending_crash_reports", "[]")).length())

        server.failStatus = null
        startSession()
        // Once the server accepts the report, the stored queue becomes an empty JSON array.
        await { server.crashReports.isNotEmpty() && prefs.getString("pending_crash_reports", null) == "[]" }
        val arrived = server.crashReports.single()
        assertEquals("boom", arrived.item.getString("message"))
        assertEquals("main", arrived.schoolSlug)
        // The report goes out with the school slug and bearer token from the session context.
        assertEquals("tok-1", arrived.bearerToken)
    }

    @Test
    fun syncNowRegistersFirstThenUploadsAndMarksPendingRowsSynced() {
        val store = queueRows()
        // No register call is made here, so the worker has to register the device itself before
        // uploading.
        startSession()

        val run = syncNow()

        assertEquals(WorkInfo.State.SUCCEEDED, run.state)
        assertEquals(
            listOf("register", "attendance", "templates"),
            server.requests.filter { it.startsWith("POST /api/biometric") }.map { it.substringAfterLast("/").substringBefore(" ") },
        )
        assertEquals(server.devices.getValue("tab-1").apiKey, prefs.getString("bio_api_key", null))
        assertEquals("ev-1", server.attendanceLogs.single().item.getString("local_event_uuid"))
        // The template uploaded is the one queued for staff 21.
        assertEquals(21, server.templates.single().item.getInt("staff_profile_id"))
        assertTrue(store.pendingAttendanceLogs().isEmpty())
        assertTrue(store.pendingTemplatesForSync().isEmpty())
    }

    @Test
    fun aServerErrorLeavesRowsPendingAndAsksForARetry() {
        val store = queueRows()
        startSession()
        // The device is registered beforehand, so the 503 hits the uploads.
        register("tab-1", "onRegistered")

        server.failStatus = 503
        val run = syncNow()

        // ENQUEUED after one attempt means the worker asked to be retried rather than ending.
        assertEquals(WorkInfo.State.ENQUEUED, run.state)
        assertEquals(1, run.runAttemptCount)
        assertTrue(server.attendanceLogs.isEmpty())
        assertEquals(1, store.pendingAttendanceLogs().size)
        assertEquals(1, store.pendingTemplatesForSync().size)
    }

    @Test
    fun aWrongSignatureIsRefusedAndNothingIsMarkedSynced() {
        val store = queueRows()
        startSession()
        register("tab-1", "onRegistered")
        // commit writes synchronously, so the worker reads the wrong secret.
        prefs.edit().putString("bio_api_secret", "not-the-issued-secret").commit()

        val run = syncNow()

        // The 401 refusal ends the run as SUCCEEDED with no retry, and the rows stay pending.
        assertEquals(WorkInfo.State.SUCCEEDED, run.state)
        assertTrue(server.requests.contains("POST /api/biometric/devices/tab-1/attendance 401"))
        assertTrue(server.attendanceLogs.isEmpty() && server.templates.isEmpty())
        assertEquals(1, store.pendingAttendanceLogs().size)
        assertEquals(1, store.pendingTemplatesForSync().size)
    }

    private fun startSession() =
        page.call("setSessionContext", """{"token":"tok-1","school_slug":"main","school_id":7,"device_uuid":"tab-1"}""")

    // Called before setSessionContext, whose template reload opens the database on another thread.
    private fun queueRows(): BiometricLocalStore {
        val store = BiometricLocalStore(app)
        store.queueAttendanceLog("ev-1", staffId = 21, schoolId = 7, eventType = "sign_in", deviceUuid = "tab-1", note = null)
        store.upsertTemplate(FingerprintTemplate(staffId = 21, schoolId = 7, template = "AQID"))
        return store
    }

    // Runs the worker through the bridge and waits until it has ended or is waiting to retry.
    private fun syncNow(): WorkInfo {
        // The worker is found by its class name, which WorkManager adds as a tag to its work.
        page.call("syncNow")
        var run: WorkInfo? = null
        await {
            run = WorkManager.getInstance(app).getWorkInfosByTag(BiometricSyncWorker::class.java.name).get()
                .firstOrNull {
                    // A run counts as done once it has finished, or once it is enqueued again
                    // after at least one attempt, meaning it is waiting to retry.
                    it.state == WorkInfo.State.SUCCEEDED || it.state == WorkInfo.State.FAILED ||
                        (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0)
                }
            run != null
        }
        return run!!
    }

    // The page asks to register; the bridge answers it under the callback name it gave.
    private fun register(deviceUuid: String, callback: String): JSONObject {
        val answer = page.call("registerDevice", """{"device_uuid":"$deviceUuid","callback":"$callback"}""", 10_000)!!
        // The bridge answers under the callback name that the page sent.
        assertEquals(callback, answer.name)
        return answer.payload
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time, and fails with the list
     * of requests the server has seen.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out; server saw ${server.requests}" }
            Thread.sleep(20)
        }
    }
}
