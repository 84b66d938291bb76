/*
 * Reads and writes the rows of a SQLCipher database that must be opened with a key before use. It
 * keeps one open SQLiteDatabase, and the transaction, execute and query methods here run on it.
 * The JSON methods turn each JSONObject into a typed structure through toDataStructure and pass it
 * to the inherited insert, insertOrUpdateBasedOnGID and update. Reads run a SELECT through
 * executeQuery, and getJSONDataStructuresFromCursor turns the cursor into a JSONArray and closes
 * it. openOrCreate must come first, since every other method except close uses the database field
 * without checking it.
 */
package com.cynodex.database;

import android.database.Cursor;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.logger.Logger;
import com.cynodex.model.JSAttachmentItem;
import com.cynodex.model.JSDataStructure;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkUtil;

import net.sqlcipher.DefaultDatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

/**
 * The {@link IDataManager} of every device but Glass: the logic of
 * {@link GlassDataManagerImpl} over a SQLCipher database opened with the key.
 * Query cursors are SQLCipher's {@link net.sqlcipher.CrossProcessCursorWrapper}.
 * The JSON variants (hybrid apps, {@link com.cynodex.core.RuntimeEngine#setApplicationTypeAsHTML5()}) take and give a
 * row as a JSONObject of column name to value: they are written as {@link JSDataStructure}s (or
 * {@link JSAttachmentItem}s), typed by the field metadata, and read back as JSONArrays of rows.
 */
public class DataManagerImpl extends GlassDataManagerImpl
{
	/**
	 * Stays null until openOrCreate succeeds.
	 */
	private SQLiteDatabase database = null;
	private SQLiteOpenHelper sqliteOpenHelper = null;

	public DataManagerImpl(String databaseName, int version) throws DBException
	{
		super(databaseName, version);
		// onCreate and onUpgrade do nothing, so this helper only opens or creates the file: it
		// creates no tables and runs no migration when the version number changes.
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
			// SQLCipher needs its native libraries loaded before any database call, so this must
			// precede getWritableDatabase.
			SQLiteDatabase.loadLibs(FrameworkHelper.applicationContext);
			// Opens the file with the key, or creates it. A failure to open, for example with a
			// key that does not match the file, ends in the catch and is rethrown as DBException.
			database = sqliteOpenHelper.getWritableDatabase(key);

			// Turn ON Foreign keys.
			execute("PRAGMA foreign_keys=ON;");
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(),"openOrCreate","Database open exception: "+e.getMessage());
			throw new DBException(getClass().getName(),"openOrCreate",e.getMessage());
		}
	}

	@Override
	public void close() throws DBException
	{
		// Guarded so that closing before openOrCreate, or after a failed open, does nothing.
		if(database!=null)
			database.close();
	}

	@Override
	public void beginTransaction() throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"beginTransaction","Transaction started.");
		database.beginTransaction();
	}

	@Override
	public void endTransaction() throws DBException
	{
		try
		{
			// Every endTransaction marks the work as successful and so commits it. The finally
			// block ends the transaction even when marking it fails.
			database.setTransactionSuccessful();
		}
		catch (Exception setTransactionSuccessfulException) {throw new DBException(getClass().getName(),"commitTransaction","Exception caught while commiting the transaction, "+setTransactionSuccessfulException.getMessage());}
		finally {database.endTransaction();}

		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"commitTransaction","Transaction commited.");
	}

	@Override
	public void execute(String query) throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "execute", "Query: "+query);
		try { database.execSQL(query);}
		catch (Exception sqlException) {throw new DBException(getClass().getName(),"execute","Exception caught while executing the query, QUERY: "
				+query+", "+sqlException.getMessage());
		}
	}

	@Override
	public void executeBindQuery(String query, Object[] columnValues) throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"executeBindQuery","Query: "+query);

		// Bound as GlassDataManagerImpl binds them: blobs compressed, values of any other type as NULL.
		Object[] bindArgs = new Object[columnValues.length];
		// Example: {"a", 5, true, null} binds as {"a", 5, NULL, NULL}, because Boolean is not one
		// of the kept types and the array slots start as null.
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
			// The failure is saved as an info message before it is thrown, so it is recorded even
			// if the caller swallows the DBException.
			createAndSaveInfoMessage("Exception caught while binding data, "+sqlException.getMessage());
			throw new DBException(getClass().getName(),"executeBindQuery","Exception caught while binding data, "+sqlException.getMessage());
		}
	}

	@Override
	public Cursor executeQuery(String sqlStatement) throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "executeQuery", "Query: "+sqlStatement);
		// The cursor is returned open and the caller must close it.
		// getJSONDataStructuresFromCursor does this for the JSON reads.
		try{ return database.rawQuery(sqlStatement, null);}
		catch (Exception sqlException) {throw new DBException(getClass().getName(),"executeQuery","Exception caught while executing raw query, "+sqlException.getMessage());}
	}

	@Override
	public void insertJSON(String tableName, JSONObject dataStruct) throws DBException
	{
		// The JSON row is typed by toDataStructure first, so the inherited insert sees the same
		// structure a native caller would pass.
		insert(toDataStructure(tableName, dataStruct));
	}

	@Override
	public void insertOrUpdateBasedOnGIDJSON(String tableName, JSONObject dataStruct) throws DBException
	{
		insertOrUpdateBasedOnGID(toDataStructure(tableName, dataStruct));
	}

	@Override
	public void updateJSON(String tableName, JSONObject dataStruct, String where) throws DBException
	{
		IDataStructure dataStructure = toDataStructure(tableName, dataStruct);
		// Builds parallel name and value arrays in the JSONObject's key order. The arrays are
		// sized by length() so that each key is taken from the iterator exactly once.
		String[] fieldNames = new String[dataStruct.length()];
		Object[] fieldValues = new Object[fieldNames.length];
		Iterator<String> keys = dataStruct.keys();
		for (int i = 0; i < fieldNames.length; i++)
		{
			fieldNames[i] = keys.next();
			// The value comes from the typed structure, not from the raw JSON, so it is stored
			// with the type that toDataStructure gave it.
			fieldValues[i] = dataStructure.getField(fieldNames[i]);
		}
		update(tableName, fieldNames, fieldValues, where);
	}

	@Override
	public JSONArray getJSON(String tableName, String whereClause) throws DBException
	{
		// A null or empty whereClause selects every row. For example, ("T", "A = 1") runs "SELECT
		// * FROM T WHERE A = 1".
		return getJSONDataStructuresFromCursor(executeQuery("SELECT * FROM " + tableName + (Strings.isNullOrEmpty(whereClause) ? "" : " WHERE " + whereClause)));
	}

	@Override
	public JSONArray getChildren(String childTableName, JSDataStructure parent) throws DBException
	{
		// Children are the rows whose FID equals the parent's LID. For LID abc the clause is FID =
		// 'abc'.
		return getJSON(childTableName, "FID = '" + parent.getLid() + "'");
	}

	@Override
	public Hashtable<String, JSONArray> getAllChildren(JSDataStructure parentDataStruct) throws DBException
	{
		Hashtable<String, JSONArray> allChildren = new Hashtable<String, JSONArray>();
		for (String childTableName : parentDataStruct.getChildrenTableNames())
		{
			JSONArray children = getChildren(childTableName, parentDataStruct);
			// Child tables with no rows are left out, so the map is empty when the parent has no
			// children.
			if (children.length() > 0)
				allChildren.put(childTableName, children);
		}
		return allChildren;
	}

	@Override
	public JSONArray getJSONDataStructuresFromCursor(Cursor cursor) throws DBException
	{
		JSONArray rows = new JSONArray();
		try
		{
			while (cursor.moveToNext())
			{
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					switch (cursor.getType(i))
					{
						// NULL columns are put as JSONObject.NULL so that the column name still
						// appears in the row. INTEGER columns are read as long and FLOAT columns
						// as double.
						case Cursor.FIELD_TYPE_NULL: row.put(cursor.getColumnName(i), JSONObject.NULL); break;
						case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
						case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
						// Blobs are stored compressed; read back as the other reads do.
						case Cursor.FIELD_TYPE_BLOB: row.put(cursor.getColumnName(i), getString(new GZIPInputStream(new ByteArrayInputStream(cursor.getBlob(i))))); break;
						// Text columns, and any type not listed above, are read as strings.
						default: row.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				rows.put(row);
			}
		}
		catch (Exception exception) {throw new DBException(getClass().getName(),"getJSONDataStructuresFromCursor","Exception caught while reading the rows, "+exception.getMessage());}
		finally {cursor.close();}
		// The cursor has already been closed by the finally block, whether or not reading
		// succeeded.
		return rows;
	}

	/** The row as the structure of its table, each value typed by the field metadata. */
	private IDataStructure toDataStructure(String tableName, JSONObject dataStruct) throws DBException
	{
		// The table name is matched in any case. For example, TASK_ATTACHMENT lowercases to
		// task_attachment and so becomes an attachment item. Other tables get a JSDataStructure
		// whose header flag comes from the structure metadata.
		IDataStructure dataStructure = tableName.toLowerCase().endsWith("_attachment") ? new JSAttachmentItem(tableName)
				: new JSDataStructure(tableName, ApplicationManager.getInstance().getStructureMeta(tableName).getIsHeader());
		try
		{
			for (Iterator<String> keys = dataStruct.keys(); keys.hasNext();)
			{
				String fieldName = keys.next();
				// Both a JSON null and JSONObject.NULL become Java null here.
				Object value = dataStruct.isNull(fieldName) ? null : dataStruct.get(fieldName);
				// When the typed setter does not take the field, the value is stored as it came
				// from the JSON.
				if (!dataStructure.setFieldBasedOnDataType(fieldName, value))
					dataStructure.setField(fieldName, value);
			}
		}
		catch (Exception exception) {throw new DBException(getClass().getName(),"toDataStructure","Exception caught while reading the JSON of "+tableName+", "+exception.getMessage());}
		return dataStructure;
	}
}
