// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase: hands every call on to
// android.database.sqlite.SQLiteDatabase (plain SQLite; no cipher can be had here, so the key is not used).
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.CrossProcessCursorWrapper;

public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase database;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	/** SQLCipher loads its native libraries here; the SQLite used here is already loaded. */
	public static void loadLibs(Context context) {
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new CrossProcessCursorWrapper(database.rawQuery(sql, selectionArgs));
	}

	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		database.execSQL(sql, bindArgs);
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	public void close() {
		database.close();
	}
}
