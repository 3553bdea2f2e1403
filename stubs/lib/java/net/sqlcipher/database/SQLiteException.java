/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: an SQL error, or a
 * database that does not open with the key given.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
