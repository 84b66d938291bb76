// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook: called around keying the
// database (here there is no cipher; the calls come when the database is opened).
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
