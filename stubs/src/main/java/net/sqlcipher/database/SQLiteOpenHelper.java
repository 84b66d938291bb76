// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: hands on to
// android.database.sqlite.SQLiteOpenHelper. The password is accepted and not used (no cipher can be had here).
package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;

	public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
			int version, final SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version, errorHandler) {

			@Override
			public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
				// Here the two hook calls run back to back with no key applied between them, while
				// SQLCipher calls preKey before keying the database and postKey after it.
				if (hook != null) {
					hook.preKey(new SQLiteDatabase(db));
					hook.postKey(new SQLiteDatabase(db));
				}
			}

			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
			}
		};
	}

	public SQLiteDatabase getReadableDatabase(String password) {
		return new SQLiteDatabase(helper.getReadableDatabase());
	}

	public SQLiteDatabase getWritableDatabase(String password) {
		return new SQLiteDatabase(helper.getWritableDatabase());
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
