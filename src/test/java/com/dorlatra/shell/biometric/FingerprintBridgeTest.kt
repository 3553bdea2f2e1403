/*
 * Exercises the fingerprint bridge that MainActivity exposes to its page, from a page call through
 * the scanner and the local store to the school server. Before each test DeviceHost.prepare runs,
 * SchoolServerStandIn starts and its address is saved as the web entry, and ScannerStandIn is
 * reset. After each test the licence flag is cleared, the scanner is reset and the server stops.
 * openPage plugs in and grants a scanner, launches the activity and sets the session context
 * through PageStandIn, and the later calls depend on that context. Each call waits for the
 * bridge's answer, and the tests compare the code field of its payload.
 */
package com.dorlatra.shell.biometric

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.webkit.WebView
import com.dorlatra.shell.AppServerConfigStore
import com.dorlatra.shell.MainActivity
import com.dorlatra.shell.R
import com.dorlatra.shell.biometric.data.BiometricLocalStore
import com.dorlatra.shell.biometric.usb.UsbScannerManager
import com.dorlatra.shell.host.DeviceHost
import com.dorlatra.shell.host.PageStandIn
import com.dorlatra.shell.host.SchoolServerStandIn
import com.dorlatra.shell.host.scanner.ScannerStandIn
import com.quanetia.zkfinger.FingerprintService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FingerprintBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SchoolServerStandIn()
    private lateinit var page: PageStandIn

    @Before
    fun setUp() {
        DeviceHost.prepare(app)
        server.start()
        AppServerConfigStore(app).saveWebEntryUrl("${server.baseUrl}/")
        ScannerStandIn.reset()
    }

    @After
    fun tearDown() {
        FingerprintService.setLicenceAcceptedForTests(false)
        ScannerStandIn.reset()
        server.stop()
    }

    /**
     * Returns the plugged-in device so the broadcast test can put it into its USB intents.
     */
    private fun openPage(vendorId: Int = 0x1B55, productId: Int = 0x0120): UsbDevice {
        val device = ScannerStandIn.plugIn(app, vendorId, productId, 1, 5)
        ScannerStandIn.grantPermission(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        page = PageStandIn(activity.findViewById<WebView>(R.id.webView))
        // school_id 4 here is the school whose templates the bad-request test later finds empty.
        page.call("setSessionContext", """{"token":"tok","school_slug":"main","school_id":4,"device_uuid":"dev-1"}""")
        return device
    }

    /**
     * Waits up to 60 s for the bridge's answer; the !! fails the test if none comes.
     */
    private fun call(method: String, json: String) = page.call(method, json, 60_000)!!.payload

    /**
     * The finger is placed before the call, so the capture the bridge runs reads it; attempts is
     * passed through in the payload.
     */
    private fun enroll(staffId: Int, finger: Int, attempts: Int = 3): String {
        ScannerStandIn.placeFinger(finger)
        return call("enrollFingerprint", """{"staff_id":$staffId,"staff_name":"Staff $staffId","attempts":$attempts}""").getString("code")
    }

    @Test
    fun enrolledStaffAreMatchedOnceWithinTheWindowAndOtherFingersAreNot() {
        // Without this flag, capture fails, as the bad-request test shows.
        FingerprintService.setLicenceAcceptedForTests(true)
        openPage()
        assertEquals("enrolled", enroll(11, finger = 1))
        assertEquals("enrolled", enroll(12, finger = 2, attempts = 2))
        Thread.sleep(500) // the bridge reloads the scanner's template database after answering

        ScannerStandIn.placeFinger(1)
        // Finger 1 was enrolled for staff 11, so the scan reports a match with that id.
        val first = call("scanFingerprint", """{"event_type":"sign_in"}""")
        assertEquals("matched" to 11, first.getString("code") to first.getInt("staff_id"))
        // A second scan of the same finger still answers matched, but the server is expected to
        // receive a single log for it.
        assertEquals("matched", call("scanFingerprint", "{}").getString("code"))
        // Each scan starts a sync, which hands the queued log to the server.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline &&
            (server.attendanceLogs.isEmpty() || BiometricLocalStore(app).pendingAttendanceLogs().isNotEmpty())) Thread.sleep(100)
        Thread.sleep(500)
        // Exactly one log arrives, for staff 11, under the device_uuid from the session context.
        assertEquals(listOf(11 to "dev-1"), server.attendanceLogs.map { it.item.getInt("staff_profile_id") to it.deviceUuid })

        ScannerStandIn.placeFinger(3)
        // Finger 3 was never enrolled, so it matches no one.
        assertEquals("no_match", call("scanFingerprint", "{}").getString("code"))

        val header = app.getDatabasePath("biometric_secure.db").readBytes().copyOf(15)
        // The database file does not start with SQLite's plain file header, so it is not stored as
        // an ordinary SQLite file.
        assertNotEquals("SQLite format 3", String(header))
    }

    @Test
    fun badRequestsAndTheLicenceCheckAreAnsweredToThePage() {
        // The licence flag stays false here, so every capture is expected to fail.
        openPage()
        ScannerStandIn.placeFinger(1)
        // An enroll payload without staff_id is refused before any capture.
        assertEquals("invalid_payload", call("enrollFingerprint", """{"school_id":4}""").getString("code"))
        // An explicit school_id of 0 in the payload is answered missing_school_context, even
        // though the session set school 4.
        assertEquals("missing_school_context", call("scanFingerprint", """{"school_id":0}""").getString("code"))

        assertEquals("capture_failed", enroll(11, finger = 1))
        val scan = call("scanFingerprint", "{}")
        assertEquals("capture_failed", scan.getString("code"))
        assertTrue(scan.getString("message"), scan.getString("message").isNotBlank())
        // A failed enroll stores no template for the session's school.
        assertTrue(BiometricLocalStore(app).templatesForSchool(4).isEmpty())
    }

    @Test
    fun scannerProfileIdsOpenTheScannerAndMatchUsbBroadcasts() {
        FingerprintService.setLicenceAcceptedForTests(true)
        // IDs other than openPage's defaults, so the scanner is found only once the page names
        // them in a profile.
        val device = openPage(vendorId = 0x2AAA, productId = 0x0BBB)
        val events = mutableListOf<String>()
        // A second manager, registered on its own, records which USB broadcasts match the scanner.
        val manager = UsbScannerManager(app, object : UsbScannerManager.Listener {
            override fun onScannerConnected(device: UsbDevice) { events += "attached" }
            override fun onScannerDisconnected(device: UsbDevice) { events += "detached" }
            override fun onUsbPermissionResult(device: UsbDevice, granted: Boolean) { events += "permission $granted" }
        })
        manager.register()
        fun broadcast(action: String) {
            // The permission extra is true, so a permission broadcast should report granted;
            // setPackage addresses the broadcast to this app.
            app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).setPackage(app.packageName))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // Before setScannerProfile the bridge does not open a device with these IDs, so capture
        // fails even with the licence accepted.
        assertEquals("capture_failed", enroll(11, finger = 1))

        page.call("setScannerProfile", """{"vendor_id":${0x2AAA},"product_id":${0x0BBB},"device_model":"Desk"}""")
        assertEquals("enrolled", enroll(11, finger = 1))
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        broadcast("com.dorlatra.shell.USB_PERMISSION")
        // The attach broadcast sent before the profile was set is not reported, so the list holds
        // one attached followed by detached and permission true.
        assertEquals(listOf("attached", "detached", "permission true"), events)
        manager.unregister()
    }
}
