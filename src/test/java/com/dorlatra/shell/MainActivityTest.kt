/*
 * Drives MainActivity under Robolectric to check its launch, deep links, server-settings dialog,
 * WebView clients, page permission prompts and back navigation. Each test builds a fresh activity
 * through launch() after setUp has run DeviceHost.prepare. Results are read through Robolectric
 * shadows: the WebView's last loaded URL and extra headers, the latest dialog and toast, started
 * intents and requested permissions. The helpers open the settings dialog, type into its first
 * text field and press a button, and they idle the main looper after each step so that posted work
 * has run before the assertions. Tests whose result waits on a network round trip poll for the
 * expected toast instead of idling once.
 */
package com.dorlatra.shell

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
import com.dorlatra.shell.biometric.AndroidBiometricBridge
import com.dorlatra.shell.host.DeviceHost
import com.dorlatra.shell.host.SchoolServerStandIn
import com.dorlatra.shell.host.scanner.ScannerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The URL the activity is expected to load when no other server address has been saved, and
     * again after a reset.
     */
    private val entry = "https://school-portal.example/?school=main"

    @Before
    fun setUp() = DeviceHost.prepare(app)

    /**
     * setup() takes the activity through create, start and resume, so the WebView, its clients and
     * the other views exist before a test reads them.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.web() = findViewById<WebView>(R.id.webView)

    /**
     * Runs the tasks that are due on the paused main looper, where clicks, dialogs, toasts and
     * permission callbacks post their work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launchLoadsTheSavedServerWithSchoolAndAddsTheBridge() {
        val defaultWeb = launch().get().web()
        // With nothing saved, the first launch loads entry unchanged.
        assertEquals(entry, shadowOf(defaultWeb).lastLoadedUrl)

        // No permission PendingIntent exists before a scanner is plugged in, so a non-null result
        // after the second launch shows that the launch itself asked for USB access.
        assertNull(usbPermissionAsked())
        AppServerConfigStore(app).saveWebEntryUrl("https://portal.test/")
        ScannerStandIn.plugIn(app, 0x1B55, 0x0120, 1, 5)
        val activity = launch().get()
        assertNotNull(usbPermissionAsked())
        val web = activity.web()
        assertEquals("https://portal.test/?school=main", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" SchoolAppShell/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(web).getJavascriptInterface("Android") is AndroidBiometricBridge)
        // The launch has enqueued unique work under PERIODIC_SYNC.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork(PERIODIC_SYNC).get().isEmpty())
    }

    // The manager makes its permission PendingIntent only when it asks for USB access.
    private fun usbPermissionAsked() = PendingIntent.getBroadcast(
        app, 0, Intent("com.dorlatra.shell.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
    )

    @Test
    fun deepLinksOpenOnlyTheAppServerHost() {
        val link = "https://school-portal.example/news/7"
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // A link on the entry host is loaded exactly as given.
        assertEquals(link, shadowOf(controller.get().web()).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.test/x")))
        // A link on any other host is not loaded, and the activity falls back to entry.
        assertEquals(entry, shadowOf(controller.get().web()).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://school-portal.example/a")))
        // An http link on the entry host is still loaded, so the check compares hosts and ignores
        // the scheme.
        assertEquals("http://school-portal.example/a", shadowOf(controller.get().web()).lastLoadedUrl)
    }

    /**
     * Clicks the settings button, idles so the dialog is shown, and returns it; the cast fails if
     * the latest dialog is not an AlertDialog.
     */
    private fun openSettings(activity: MainActivity): AlertDialog {
        activity.findViewById<View>(R.id.serverSettingsButton).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * A null text leaves the field as it is, which is how the negative button is pressed without
     * typing anything.
     */
    private fun AlertDialog.press(button: Int, text: String? = null) {
        if (text != null) firstEditText(window!!.decorView)!!.setText(text)
        getButton(button).performClick()
        idle()
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if the
     * tree has none.
     */
    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun settingsDialogSavesTestsAndResetsTheServerAddress() {
        val server = SchoolServerStandIn().start()
        try {
            val activity = launch().get()
            // Input made only of spaces is refused with the invalid-URL toast.
            openSettings(activity).press(AlertDialog.BUTTON_POSITIVE, "   ")
            assertEquals(app.getString(R.string.server_invalid_url), ShadowToast.getTextOfLatestToast())

            openSettings(activity).press(AlertDialog.BUTTON_POSITIVE, "portal.test/?school=north")
            assertEquals("https://portal.test/?school=north", shadowOf(activity.web()).lastLoadedUrl)
            assertEquals(app.getString(R.string.server_saved), ShadowToast.getTextOfLatestToast())
            openSettings(activity).press(AlertDialog.BUTTON_POSITIVE, "portal.test/?term=spring%202026#top")
            // When the query lacks school, "&school=main" is added after the existing query and
            // before the fragment, and the percent-encoding is kept as typed.
            assertEquals("https://portal.test/?term=spring%202026&school=main#top", shadowOf(activity.web()).lastLoadedUrl)

            val dialog = openSettings(activity)
            // The neutral button tests the typed address while this same dialog object stays in
            // use for the later presses.
            dialog.press(AlertDialog.BUTTON_NEUTRAL, server.baseUrl)
            awaitToast { it == app.getString(R.string.server_test_ok, 200) }
            dialog.press(AlertDialog.BUTTON_NEUTRAL, "${server.baseUrl}/missing")
            awaitToast { it == app.getString(R.string.server_test_fail, 404) }
            // The base URL is captured before the server stops, so the third test reaches an
            // address where nothing is listening.
            val stopped = server.baseUrl.also { server.stop() }
            dialog.press(AlertDialog.BUTTON_NEUTRAL, stopped)
            // Formatting server_test_error with an empty argument gives only its fixed prefix; the
            // error text itself follows that prefix.
            awaitToast { it.startsWith(app.getString(R.string.server_test_error, "")) }

            dialog.press(AlertDialog.BUTTON_NEGATIVE)
            // The negative button resets the saved address, so entry is loaded again.
            assertEquals(entry, shadowOf(activity.web()).lastLoadedUrl)
            assertEquals(app.getString(R.string.server_reset_done), ShadowToast.getTextOfLatestToast())
        } finally {
            server.stop()
        }
    }

    /**
     * Polls every 20 ms for up to 15 s and idles the looper each time so that a toast posted after
     * a background check shows up; a missing toast is read as "".
     */
    private fun awaitToast(expected: (String) -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (expected(ShadowToast.getTextOfLatestToast().orEmpty())) return
            Thread.sleep(20)
        }
        // The message names the last toast seen, which helps tell a wrong result from no result.
        throw AssertionError("unexpected toast '${ShadowToast.getTextOfLatestToast()}'")
    }

    @Test
    fun pullToRefreshReloadsWithTheNgrokHeader() {
        AppServerConfigStore(app).saveWebEntryUrl("https://demo.ngrok-free.app/?school=main")
        val activity = launch().get()
        val web = activity.web()
        // The page has moved within the saved host, so the refresh should reload this URL and not
        // the entry.
        web.loadUrl("https://demo.ngrok-free.app/timetable")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Reflection reaches the listener the activity installed, so a refresh can be fired
        // without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("https://demo.ngrok-free.app/timetable", shadowOf(web).lastLoadedUrl)
        // The reload carries ngrok-skip-browser-warning: true, since the saved host is an
        // ngrok-free.app address.
        assertEquals("true", shadowOf(web).lastAdditionalHttpHeaders["ngrok-skip-browser-warning"])
    }

    /**
     * A minimal main-frame GET request carrying the given request headers, enough to call
     * shouldOverrideUrlLoading directly.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun navigationHeadersOtherSchemesProgressAndBack() {
        AppServerConfigStore(app).saveWebEntryUrl("https://demo.ngrok-free.app/?school=main")
        val activity = launch().get()
        val web = activity.web()
        val client = shadowOf(web).webViewClient
        // A same-host request without the header is taken over (true) and loaded again with the
        // header added.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://demo.ngrok-free.app/next")))
        assertEquals("true", shadowOf(web).lastAdditionalHttpHeaders["ngrok-skip-browser-warning"])
        // A request that already carries the header returns false and is left to the WebView, so
        // it is not loaded a second time.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://demo.ngrok-free.app/n", mapOf("ngrok-skip-browser-warning" to "true"))))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.test/page")))
        // A link to another host is handed to an ACTION_VIEW activity, while the WebView keeps the
        // last URL it loaded itself.
        assertEquals("https://elsewhere.test/page", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("https://demo.ngrok-free.app/next", shadowOf(web).lastLoadedUrl)

        // A non-web scheme is also taken over and sent out as ACTION_VIEW with the link as its
        // data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+15550100")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:+15550100", started.action to started.dataString)

        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        // Below 100 the bar is shown with the reported progress; at 100 it is hidden.
        assertEquals(View.VISIBLE to 40, progress.visibility to progress.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)

        shadowOf(web).setCanGoBack(true)
        // Back goes back in the WebView while it can; once it cannot, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Records whether the page's request was granted, and with which resources, or denied; the
     * origin defaults to the entry host.
     */
    private class PageRequest(private val wanted: Array<String>, private val origin: String = "https://school-portal.example") : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pagePermissionsGoThroughTheRuntimeFlow() {
        val camera = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // A camera request from the entry host asks Android for CAMERA, and granting it grants the
        // page the video resource.
        assertEquals(listOf(Manifest.permission.CAMERA), askAndAnswer(PackageManager.PERMISSION_GRANTED) { it.onPermissionRequest(camera) })
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted?.toList())

        val microphone = PageRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // Denying RECORD_AUDIO makes the bridge deny the page's request and grant nothing.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), askAndAnswer(PackageManager.PERMISSION_DENIED) { it.onPermissionRequest(microphone) })
        assertTrue(microphone.denied && microphone.granted == null)

        var geo: Boolean? = null
        askAndAnswer(PackageManager.PERMISSION_GRANTED) {
            it.onGeolocationPermissionsShowPrompt("https://school-portal.example", GeolocationPermissions.Callback { _, allow, _ -> geo = allow })
        }
        // Geolocation follows the same flow, and the callback receives true once Android grants
        // the permission.
        assertEquals(true, geo)

        // Pages from other hosts get nothing, even with the permissions already held.
        val chrome = shadowOf(launch().get().web()).webChromeClient
        val elsewhere = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "https://elsewhere.test")
        chrome.onPermissionRequest(elsewhere)
        idle()
        assertTrue(elsewhere.denied && elsewhere.granted == null)
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.test", GeolocationPermissions.Callback { _, allow, _ -> geo = allow })
        // A geolocation prompt from another origin is answered false straight away.
        assertEquals(false, geo)
    }

    /** The page asks through a fresh activity; Android answers the runtime permission dialog. */
    private fun askAndAnswer(result: Int, ask: (android.webkit.WebChromeClient) -> Unit): List<String> {
        val activity = launch().get()
        ask(shadowOf(activity.web()).webChromeClient)
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        // Answers every permission Android was asked for with result, then returns the asked
        // permissions so the caller can check which ones a page resource maps to.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        idle()
        return asked.requestedPermissions.toList()
    }

    companion object {
        /**
         * Unique work name that the launch test expects the activity to enqueue.
         */
        const val PERIODIC_SYNC = "biometric_sync_periodic"
    }
}
