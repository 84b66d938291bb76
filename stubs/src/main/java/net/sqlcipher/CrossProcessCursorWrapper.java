// Stand-in for SQLCipher for Android's net.sqlcipher.CrossProcessCursorWrapper, the cursor its
// SQLiteDatabase.rawQuery returns: here it wraps the cursor of android.database.sqlite.
package net.sqlcipher;

import android.database.Cursor;

public class CrossProcessCursorWrapper extends android.database.CrossProcessCursorWrapper {

	public CrossProcessCursorWrapper(Cursor cursor) {
		super(cursor);
	}
}
