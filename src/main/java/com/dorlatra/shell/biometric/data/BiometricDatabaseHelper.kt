/*
 * Opens one SQLCipher-encrypted database that holds staff, fingerprint templates, attendance logs
 * and device registrations, each tagged with a school id. getInstance returns a single helper for
 * the process. Callers open the database through writableDatabase or readableDatabase, which load
 * the native libraries and then fetch the passphrase. The passphrase is generated at random once
 * and kept in EncryptedSharedPreferences under a master key, so later opens reuse the same value.
 * SQLiteOpenHelper runs onCreate or onUpgrade inside those open calls.
 */
package com.dorlatra.shell.biometric.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

class BiometricDatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Holding the application context instead of the given one keeps the singleton from retaining
     * a shorter-lived context.
     */
    private val appContext = context.applicationContext

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE staff (
                id INTEGER NOT NULL,
                name TEXT NOT NULL,
                school_id INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY (id, school_id)
            );
            """.trimIndent()
        )

        // Each staff member has at most one fingerprint row per school. A fresh database already
        // has sync_status, which matches the column that version 2 adds on upgrade.
        db.execSQL(
            """
            CREATE TABLE fingerprints (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                staff_id INTEGER NOT NULL,
                school_id INTEGER NOT NULL,
                template TEXT NOT NULL,
                template_version INTEGER NOT NULL DEFAULT 1,
                status TEXT NOT NULL DEFAULT 'enrolled',
                sync_status INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL,
                UNIQUE(staff_id, school_id)
            );
            """.trimIndent()
        )

        // local_event_uuid is unique, so the constraint rejects a second row for the same event.
        db.execSQL(
            """
            CREATE TABLE attendance_logs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                local_event_uuid TEXT NOT NULL UNIQUE,
                staff_id INTEGER NOT NULL,
                timestamp INTEGER NOT NULL,
                school_id INTEGER NOT NULL,
                event_type TEXT NOT NULL,
                sync_status INTEGER NOT NULL DEFAULT 0,
                device_uuid TEXT NOT NULL,
                note TEXT NULL,
                created_at INTEGER NOT NULL
            );
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE device_registry (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                school_id INTEGER NOT NULL,
                device_uuid TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'pending',
                updated_at INTEGER NOT NULL,
                UNIQUE(school_id, device_uuid)
            );
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only databases created at version 1 lack fingerprints.sync_status. Fresh installs get
        // the column from onCreate and never reach this step.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE fingerprints ADD COLUMN sync_status INTEGER NOT NULL DEFAULT 0;")
        }
    }

    fun writableDatabase(): SQLiteDatabase {
        // loadLibs is called before every open because SQLCipher needs its native libraries loaded
        // before any database call.
        SQLiteDatabase.loadLibs(appContext)
        val passphrase = SQLiteDatabase.getBytes(resolvePassphrase().toCharArray())
        return super.getWritableDatabase(passphrase)
    }

    fun readableDatabase(): SQLiteDatabase {
        SQLiteDatabase.loadLibs(appContext)
        val passphrase = SQLiteDatabase.getBytes(resolvePassphrase().toCharArray())
        return super.getReadableDatabase(passphrase)
    }

    // One passphrase even when the first opens come from two threads at once.
    @Synchronized
    private fun resolvePassphrase(): String {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        val prefs = EncryptedSharedPreferences.create(
            appContext,
            PREF_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        val existing = prefs.getString(PREF_DB_KEY, null)
        if (!existing.isNullOrBlank()) return existing

        // Two random UUIDs with their dashes removed give 64 hex characters.
        val generated = UUID.randomUUID().toString().replace("-", "") +
            UUID.randomUUID().toString().replace("-", "")

        // apply writes to disk in the background, and the new value is returned at once for this
        // open.
        prefs.edit().putString(PREF_DB_KEY, generated).apply()
        return generated
    }

    companion object {
        private const val DB_NAME = "biometric_secure.db"
        private const val DB_VERSION = 2
        private const val PREF_FILE = "biometric_secure_prefs"
        private const val PREF_DB_KEY = "biometric_db_passphrase"

        @Volatile
        private var instance: BiometricDatabaseHelper? = null

        fun getInstance(context: Context): BiometricDatabaseHelper {
            // The volatile field is read without a lock, and only the first creation takes the
            // lock, so concurrent first calls still build a single instance.
            return instance ?: synchronized(this) {
                instance ?: BiometricDatabaseHelper(context).also { instance = it }
            }
        }
    }
}
