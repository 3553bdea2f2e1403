/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (only the members
 * the app calls): opens the encrypted database file in the app's database folder with the
 * passphrase given, creating or upgrading its schema by PRAGMA user_version, and hands out that
 * one open database until it is closed.
 */
package net.sqlcipher.database;

import android.content.Context;

import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(byte[] password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db;
        try {
            db = new SQLiteDatabase(SQLiteMCSqlCipherConfig.getV4Defaults()
                    .withKey(new String(password, StandardCharsets.UTF_8))
                    .build()
                    .createConnection("jdbc:sqlite:" + file.getAbsolutePath()));
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
        int current = db.getVersion();
        if (current != version) {
            if (current == 0) {
                onCreate(db);
            } else {
                onUpgrade(db, current, version);
            }
            db.setVersion(version);
        }
        database = db;
        return db;
    }

    public SQLiteDatabase getReadableDatabase(byte[] password) {
        return getWritableDatabase(password);
    }
}
