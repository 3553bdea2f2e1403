/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (only the members the
 * app calls). SQLCipher's own native library is built for Android's libc and does not load on this
 * JVM, so this hands on to io.github.willena:sqlite-jdbc, an SQLite with SQLCipher encryption.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SQLiteDatabase {

    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;

    private static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    public interface CursorFactory {
    }

    private final Connection connection;

    SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** The JDBC driver carries its own native library and loads it on first use. */
    public static void loadLibs(Context context) {
    }

    public static byte[] getBytes(char[] data) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(data));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        return bytes;
    }

    public synchronized void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public synchronized void execSQL(String sql, Object[] bindArgs) {
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Every row is copied into a MatrixCursor before the statement closes, so the whole result
     * sits in memory at once; SQLCipher's own cursor instead fills windows of rows from the
     * database as it is moved.
     */
    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = prepare(sql, selectionArgs);
             ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = rows.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    /** Returns the new row id, or -1 when the row was not written (as CONFLICT_IGNORE skips it). */
    public synchronized long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        // In this stub nullColumnHack is ignored, so empty ContentValues builds "INSERT INTO t ()
        // VALUES ()", which SQLite rejects with an SQLiteException; SQLCipher, like Android,
        // inserts NULL into the named column instead.
        List<String> columns = new ArrayList<>(initialValues.keySet());
        Object[] args = new Object[columns.size()];
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            args[i] = initialValues.get(columns.get(i));
            marks.append(i == 0 ? "?" : ",?");
        }
        String sql = "INSERT" + CONFLICT_VALUES[conflictAlgorithm] + " INTO " + table
                + " (" + String.join(",", columns) + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = prepare(sql, args)) {
            if (statement.executeUpdate() == 0) {
                return -1;
            }
            try (Statement query = connection.createStatement();
                 ResultSet rowId = query.executeQuery("SELECT last_insert_rowid()")) {
                return rowId.next() ? rowId.getLong(1) : -1;
            }
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public int getVersion() {
        try (Statement statement = connection.createStatement();
             ResultSet version = statement.executeQuery("PRAGMA user_version")) {
            return version.next() ? version.getInt(1) : 0;
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
        }
        return statement;
    }
}
