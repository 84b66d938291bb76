// Stand-in for SQLCipher for Android's net.sqlcipher.DefaultDatabaseErrorHandler: hands the corruption on to
// android's default handler (which, like SQLCipher's, deletes the corrupt database file).
package net.sqlcipher;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public final class DefaultDatabaseErrorHandler implements DatabaseErrorHandler {

	@Override
	public void onCorruption(SQLiteDatabase database) {
		new android.database.DefaultDatabaseErrorHandler().onCorruption(database);
	}
}
