/*
 * Checks BiometricLocalStore's attendance queue and template table against the database that
 * DeviceHost.prepare sets up, with a fresh store for each test. queue fills the fixed fields
 * (school 2, device "dev", no note), so each test varies only the UUID, the time, the staff and
 * the event type. The tests cover duplicate suppression, a reader of the shared helper's database
 * while the store writes, and which rows stay pending after they are marked synced or after an
 * upsert.
 */
package com.dorlatra.shell.biometric.data

import com.dorlatra.shell.biometric.model.FingerprintTemplate
import com.dorlatra.shell.host.DeviceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BiometricLocalStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: BiometricLocalStore

    @Before
    fun setUp() {
        DeviceHost.prepare(app)
        store = BiometricLocalStore(app)
    }

    /**
     * Returns the row id the store gives back, which for a suppressed duplicate is the id of the
     * earlier row.
     */
    private fun queue(uuid: String, at: Long, staffId: Int = 5, eventType: String = "sign_in") =
        store.queueAttendanceLog(uuid, staffId, 2, eventType, "dev", null, timestampMillis = at)

    @Test
    fun attendanceWithinNinetySecondsIsQueuedOnce() {
        val first = queue("a", 1_000_000)
        // 1,090,000 is exactly 90,000 ms after 1,000,000, and it still returns the first row, so
        // the window includes its edge.
        assertEquals(first, queue("b", 1_090_000))
        // 910,000 is 90,000 ms earlier and is also folded into the first row, so the window
        // reaches both before and after.
        assertEquals(first, queue("c", 910_000))
        // 1 ms past the window gives a new row.
        val later = queue("d", 1_090_001)
        val otherType = queue("e", 1_000_000, eventType = "sign_out")
        val otherStaff = queue("f", 1_000_000, staffId = 6)
        // A different event type or a different staff id at the same moment is not merged, which
        // gives four distinct ids.
        assertEquals(4, setOf(first, later, otherType, otherStaff).size)
        // Only the rows actually inserted are pending, in insertion order; b and c left no row.
        assertEquals(listOf("a", "d", "e", "f"), store.pendingAttendanceLogs().map { it.localEventUuid })
    }

    @Test
    fun queueingLeavesTheSharedDatabaseOpenForASyncStillReadingIt() {
        // Opens the singleton helper's database before queuing, the way a running sync would.
        val syncing = BiometricDatabaseHelper.getInstance(app).readableDatabase()
        queue("a", 1_000)
        val cursor = syncing.rawQuery("SELECT local_event_uuid FROM attendance_logs", null)
        // The earlier handle still works after queueAttendanceLog and sees the new row, so queuing
        // leaves the shared database open.
        assertEquals(1, cursor.count)
        cursor.close()
    }

    @Test
    fun syncedRowsLeaveThePendingSetAndAnUpsertPutsATemplateBack() {
        queue("a", 1_000)
        queue("b", 500_000)
        val logs = store.pendingAttendanceLogs()
        // Marks only the first log, so b stays pending.
        store.markAttendanceLogsSynced(listOf(logs[0].id))
        assertEquals(listOf("b"), store.pendingAttendanceLogs().map { it.localEventUuid })
        // limit caps how many pending rows come back.
        assertEquals(1, store.pendingAttendanceLogs(limit = 1).size)

        val template = FingerprintTemplate(staffId = 5, schoolId = 2, template = "AAEC")
        store.upsertTemplate(template)
        store.upsertTemplate(template.copy(staffId = 6, schoolId = 3))
        // Marking every pending template clears the pending set for both schools.
        store.markTemplatesSynced(store.pendingTemplatesForSync())
        assertTrue(store.pendingTemplatesForSync().isEmpty())
        store.upsertTemplate(template.copy(template = "AAED"))
        // An upsert for the same staff and school replaces the template and makes it pending
        // again; only the new value is listed.
        assertEquals(listOf("AAED"), store.pendingTemplatesForSync().map { it.template })
        // templatesForSchool returns only school 2's row, not the one stored for school 3.
        assertEquals(listOf(5), store.templatesForSchool(2).map { it.staffId })
    }
}
