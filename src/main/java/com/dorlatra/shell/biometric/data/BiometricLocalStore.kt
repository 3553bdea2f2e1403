/*
 * Keeps staff rows, fingerprint templates and queued attendance events in a SQLCipher database
 * taken from a shared helper, and hands out unsynced rows for upload. Fingerprint rows are written
 * with sync_status 0 by default, and attendance rows always are; the pending queries read those
 * rows oldest id first in limited batches; the mark methods set sync_status to 1. Attendance
 * events first pass a time-window duplicate check, so repeated scans can collapse into one row.
 * The sync order is: fetch the pending rows, upload them, then pass the same ids or templates to
 * the matching mark method.
 */
package com.dorlatra.shell.biometric.data

import android.content.ContentValues
import android.content.Context
import com.dorlatra.shell.biometric.model.FingerprintTemplate
import net.sqlcipher.database.SQLiteDatabase

/**
 * Each method uses the shared helper's database and leaves it open, since other threads may be
 * using the same database.
 */
class BiometricLocalStore(context: Context) {
    /**
     * Each method asks this one helper for a database handle on every call instead of keeping a
     * handle in a field.
     */
    private val dbHelper = BiometricDatabaseHelper.getInstance(context)

    /**
     * One attendance_logs row as read by pendingAttendanceLogs; id is the value
     * markAttendanceLogsSynced later takes back, and note is the only nullable field.
     */
    data class AttendanceLog(
        val id: Long,
        val localEventUuid: String,
        val staffId: Int,
        val timestampMillis: Long,
        val schoolId: Int,
        val eventType: String,
        val deviceUuid: String,
        val note: String?
    )

    fun upsertStaff(staffId: Int, schoolId: Int, name: String) {
        val db = dbHelper.writableDatabase()
        val values = ContentValues().apply {
            put("id", staffId)
            put("school_id", schoolId)
            put("name", name)
            put("updated_at", System.currentTimeMillis())
        }
        // The staff id is written as the id column, so a second call for the same staff conflicts
        // and REPLACE swaps in a fresh row with updated_at set to now.
        db.insertWithOnConflict("staff", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun upsertTemplate(template: FingerprintTemplate, syncStatus: Int = 0) {
        val db = dbHelper.writableDatabase()
        val values = ContentValues().apply {
            put("staff_id", template.staffId)
            put("school_id", template.schoolId)
            put("template", template.template)
            put("template_version", template.version)
            put("status", template.status)
            put("sync_status", syncStatus)
            put("updated_at", template.updatedAtMillis)
        }
        // REPLACE also overwrites sync_status, so saving a template again with the default
        // argument puts it back in the pending queue.
        db.insertWithOnConflict("fingerprints", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun templatesForSchool(schoolId: Int): List<FingerprintTemplate> {
        val db = dbHelper.readableDatabase()
        // No sync_status filter applies here, so pending and synced templates of the school are
        // both returned.
        val cursor = db.rawQuery(
            "SELECT staff_id, school_id, template, template_version, status, updated_at FROM fingerprints WHERE school_id = ?",
            arrayOf(schoolId.toString())
        )

        val templates = mutableListOf<FingerprintTemplate>()
        while (cursor.moveToNext()) {
            templates += FingerprintTemplate(
                staffId = cursor.getInt(0),
                schoolId = cursor.getInt(1),
                template = cursor.getString(2),
                version = cursor.getInt(3),
                status = cursor.getString(4),
                updatedAtMillis = cursor.getLong(5)
            )
        }

        cursor.close()
        return templates
    }

    /**
     * Queue attendance with simple anti-duplicate guard (same staff/type/school within time window).
     * Returns row id if inserted, or existing row id if deduped.
     */
    fun queueAttendanceLog(
        localEventUuid: String,
        staffId: Int,
        schoolId: Int,
        eventType: String,
        deviceUuid: String,
        note: String?,
        timestampMillis: Long = System.currentTimeMillis(),
        dedupeWindowMillis: Long = 90_000L
    ): Long {
        // Example with the default window: for a call at 1,000,000 ms, a matching row at 920,000
        // ms is 80,000 ms away and is returned, but one at 905,000 ms is 95,000 ms away and is
        // not. Because of ABS, rows stamped later than the new timestamp also count.
        val db = dbHelper.writableDatabase()

        // Bound arguments arrive as text; the window bound is cast so the comparison is numeric.
        val duplicateCursor = db.rawQuery(
            """
            SELECT id
            FROM attendance_logs
            WHERE staff_id = ?
              AND school_id = ?
              AND event_type = ?
              AND ABS(timestamp - ?) <= CAST(? AS INTEGER)
            ORDER BY id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(
                staffId.toString(),
                schoolId.toString(),
                eventType,
                timestampMillis.toString(),
                dedupeWindowMillis.toString()
            )
        )

        // On a match, the existing id is returned and nothing is written. The cursor is closed
        // before the early return.
        if (duplicateCursor.moveToFirst()) {
            val existingId = duplicateCursor.getLong(0)
            duplicateCursor.close()
            return existingId
        }

        duplicateCursor.close()

        // localEventUuid is not part of the duplicate check, so a second event within the window
        // under a different uuid yields the first row's id and its own uuid is never stored.
        val values = ContentValues().apply {
            put("local_event_uuid", localEventUuid)
            put("staff_id", staffId)
            put("timestamp", timestampMillis)
            put("school_id", schoolId)
            put("event_type", eventType)
            put("sync_status", 0)
            put("device_uuid", deviceUuid)
            put("note", note)
            put("created_at", System.currentTimeMillis())
        }
        // With CONFLICT_IGNORE, an insert that breaks a constraint writes nothing, and the call
        // returns -1 rather than the id of the row that blocked it.
        return db.insertWithOnConflict("attendance_logs", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun pendingAttendanceLogs(limit: Int = 200): List<AttendanceLog> {
        val db = dbHelper.readableDatabase()
        // Ordering by id ascending sends the oldest queued events first; the limit is bound as
        // text, like the other arguments.
        val cursor = db.rawQuery(
            """
            SELECT id, local_event_uuid, staff_id, timestamp, school_id, event_type, device_uuid, note
            FROM attendance_logs
            WHERE sync_status = 0
            ORDER BY id ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        )

        val logs = mutableListOf<AttendanceLog>()
        while (cursor.moveToNext()) {
            logs += AttendanceLog(
                id = cursor.getLong(0),
                localEventUuid = cursor.getString(1),
                staffId = cursor.getInt(2),
                timestampMillis = cursor.getLong(3),
                schoolId = cursor.getInt(4),
                eventType = cursor.getString(5),
                deviceUuid = cursor.getString(6),
                note = cursor.getString(7)
            )
        }

        cursor.close()
        return logs
    }

    fun markAttendanceLogsSynced(ids: List<Long>) {
        // An empty list returns before a database handle is fetched.
        if (ids.isEmpty()) {
            return
        }

        val db = dbHelper.writableDatabase()
        // For ids [4, 7, 9] this builds "?,?,?" with the arguments "4", "7" and "9", so each id is
        // bound rather than pasted into the SQL.
        val idPlaceholders = ids.joinToString(",") { "?" }
        val args = ids.map { it.toString() }.toTypedArray()

        db.execSQL("UPDATE attendance_logs SET sync_status = 1 WHERE id IN ($idPlaceholders)", args)
    }

    /**
     * The returned templates carry no row id, so markTemplatesSynced has to find the rows by
     * staff, school and template content.
     */
    fun pendingTemplatesForSync(limit: Int = 200): List<FingerprintTemplate> {
        val db = dbHelper.readableDatabase()
        val cursor = db.rawQuery(
            """
            SELECT staff_id, school_id, template, template_version, status, updated_at
            FROM fingerprints
            WHERE sync_status = 0
            ORDER BY id ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        )

        val rows = mutableListOf<FingerprintTemplate>()
        while (cursor.moveToNext()) {
            rows += FingerprintTemplate(
                staffId = cursor.getInt(0),
                schoolId = cursor.getInt(1),
                template = cursor.getString(2),
                version = cursor.getInt(3),
                status = cursor.getString(4),
                updatedAtMillis = cursor.getLong(5)
            )
        }

        cursor.close()
        return rows
    }

    fun markTemplatesSynced(templates: List<FingerprintTemplate>) {
        if (templates.isEmpty()) {
            return
        }

        val db = dbHelper.writableDatabase()
        // This marks the staff and school pair's row only while it still holds the template sent.
        templates.forEach { template ->
            db.execSQL(
                "UPDATE fingerprints SET sync_status = 1 WHERE staff_id = ? AND school_id = ? AND template = ?",
                arrayOf(template.staffId, template.schoolId, template.template)
            )
        }
    }
}
