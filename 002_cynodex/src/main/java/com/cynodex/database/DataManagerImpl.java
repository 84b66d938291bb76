package com.cynodex.database;

import android.database.Cursor;

import com.cynodex.logger.Logger;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkUtil;

import net.sqlcipher.DefaultDatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The {@link IDataManager} of every device but Glass: the logic of
 * {@link GlassDataManagerImpl} over a SQLCipher database opened with the key.
 * Query cursors are SQLCipher's {@link net.sqlcipher.CrossProcessCursorWrapper}.
 */
public class DataManagerImpl extends GlassDataManagerImpl
{
	private SQLiteDatabase database = null;
	private SQLiteOpenHelper sqliteOpenHelper = null;

	public DataManagerImpl(String databaseName, int version) throws DBException
	{
		super(databaseName, version);
		sqliteOpenHelper = new SQLiteOpenHelper(FrameworkHelper.applicationContext, databaseName, null, version, null, new DefaultDatabaseErrorHandler())
		{
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	@Override
	public void openOrCreate(String key) throws DBException
	{
		if(NetworkUtil.isEmulator()) key = "";

		try {
			SQLiteDatabase.loadLibs(FrameworkHelper.applicationContext);
			database = sqliteOpenHelper.getWritableDatabase(key);

			// Turn ON Foreign keys.
			execute("PRAGMA foreign_keys=ON;");
		} catch (Exception e) {
			Logger.log(8, getClass().getName(),"openOrCreate","Database open exception: "+e.getMessage());
			throw new DBException(getClass().getName(),"openOrCreate",e.getMessage());
		}
	}

	@Override
	public void close() throws DBException
	{
		if(database!=null)
			database.close();
	}

	@Override
	public void beginTransaction() throws DBException
	{
		Logger.log(9, getClass().getName(),"beginTransaction","Transaction started.");
		database.beginTransaction();
	}

	@Override
	public void endTransaction() throws DBException
	{
		try
		{
			database.setTransactionSuccessful();
		}
		catch (Exception setTransactionSuccessfulException) {throw new DBException(getClass().getName(),"commitTransaction","Exception caught while commiting the transaction, "+setTransactionSuccessfulException.getMessage());}
		finally {database.endTransaction();}

		Logger.log(9, getClass().getName(),"commitTransaction","Transaction commited.");
	}

	@Override
	public void execute(String query) throws DBException
	{
		Logger.log(9, getClass().getName(), "execute", "Query: "+query);
		try { database.execSQL(query);}
		catch (Exception sqlException) {throw new DBException(getClass().getName(),"execute","Exception caught while executing the query, QUERY: "
				+query+", "+sqlException.getMessage());
		}
	}

	@Override
	public void executeBindQuery(String query, Object[] columnValues) throws DBException
	{
		Logger.log(9, getClass().getName(),"executeBindQuery","Query: "+query);

		// Bound as GlassDataManagerImpl binds them: blobs compressed, values of any other type as NULL.
		Object[] bindArgs = new Object[columnValues.length];
		for (int i = 0; i < columnValues.length; i++)
		{
			Object value = columnValues[i];
			if (value instanceof byte[])
				bindArgs[i] = compressBytes((byte[]) value);
			else if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double)
				bindArgs[i] = value;
		}

		try { database.execSQL(query, bindArgs);}
		catch (Exception sqlException)
		{
			createAndSaveInfoMessage("Exception caught while binding data, "+sqlException.getMessage());
			throw new DBException(getClass().getName(),"executeBindQuery","Exception caught while binding data, "+sqlException.getMessage());
		}
	}

	@Override
	public Cursor executeQuery(String sqlStatement) throws DBException
	{
		Logger.log(9, getClass().getName(), "executeQuery", "Query: "+sqlStatement);
		try{ return database.rawQuery(sqlStatement, null);}
		catch (Exception sqlException) {throw new DBException(getClass().getName(),"executeQuery","Exception caught while executing raw query, "+sqlException.getMessage());}
	}
}
