/*
 * Persists and reads data structures in an Android SQLite database. SQL text for schema changes,
 * writes and selects is built from table names, column arrays and where clauses supplied by the
 * caller, and all of it runs through the single SQLiteDatabase held in the database field. Writes
 * take field names and values from an IDataStructure, build a parameterized INSERT, REPLACE or
 * UPDATE, and bind each value by its Java type, gzip-compressing byte arrays. Reads do the
 * reverse: each row becomes a new instance of the class mapped to the table, and every BLOB column
 * is decompressed. openOrCreate must run before any method that uses the database field. Deleting
 * rows first removes the attachment items of matched header rows; the JSON-oriented methods return
 * null or do nothing.
 */
package com.cynodex.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.JSDataStructure;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.attachment.Attachment;
import com.cynodex.sync.attachment.AttachmentQHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlassDataManagerImpl implements IDataManager
{
	/**
	 * Null until openOrCreate assigns it; every query, statement, transaction and savepoint method
	 * dereferences it.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Built once in the constructor; getWritableDatabase on it opens or creates the file named
	 * databaseName at the given version.
	 */
	private CynodexSQLiteOpenHelper sqliteOpenHelper = null;
	private String databaseName = null;
	private int version;
	/**
	 * Supplies the class name for a table when a read is given no class.
	 */
	private DataStructureTableMapping dataStructureTableMapping = null;
	private RuntimeEngine runtimeEngine = null;
	/**
	 * Fetched lazily on the first delete, by delete or by
	 * checkIfTableSupportsAttachmentsAndDelete, and then reused.
	 */
	private ApplicationManager applicationManager = null;
	
	/**
	 * Set once at construction and read only by openOrCreate.
	 */
	private boolean isEmulator;
	
	/**
	 * A null or empty name is rejected before any field is set. Only the open helper is built
	 * here; the database file is not touched until openOrCreate.
	 * FrameworkHelper.applicationContext must already be set.
	 */
	public GlassDataManagerImpl(String databaseName, int version) throws DBException
	{
		if(databaseName == null || databaseName.length() <= 0) 
			throw new DBException(Class.class.getName(),"Constructor","Database name is invalid: " + databaseName);
		
		this.databaseName = databaseName;
		this.version = version;
		dataStructureTableMapping = DataStructureTableMapping.getInstance();
		runtimeEngine = RuntimeEngine.getInstance();
		isEmulator = NetworkUtil.isEmulator();
		sqliteOpenHelper = new CynodexSQLiteOpenHelper(FrameworkHelper.applicationContext,databaseName,this.version);
	}

	@Override
	public void openOrCreate(String key) throws DBException
	{	
		
		if(isEmulator) key = "";
		
		try {
			database = sqliteOpenHelper.getWritableDatabase();
			
			// Turn ON Foreign keys.
			execute("PRAGMA foreign_keys=ON;");
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(),"openOrCreate","Database open exception: "+e.getMessage());
			throw new DBException(getClass().getName(),"openOrCreate",e.getMessage());
		}
		
	}

	@Override
	public boolean exists() throws DBException
	{
		// Resolves the same path the open helper uses, so this checks for the file without opening
		// it.
		File dbFile = FrameworkHelper.applicationContext.getDatabasePath(databaseName);
		try	{	return dbFile.exists();}
		catch (SecurityException securityException) {throw new DBException(Class.class.getName(),"exists","SecurityException caught while doing database file exist or not, "+securityException.getMessage());}
	}
	
	@Override
	public void close() throws DBException
	{
		// Does nothing if openOrCreate never ran. The field still refers to the closed connection
		// afterwards, so openOrCreate must run again before further queries.
		if(database!=null)
			database.close();
	}

	@Override
	public void beginTransaction() throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"beginTransaction","Transaction started.");
		// Android transactions nest, and each call must be paired with endTransaction on the same
		// thread.
		database.beginTransaction();		
	}

	@Override
	public void endTransaction() throws DBException
	{	
		// The transaction is marked successful and then ended, so it commits. If marking fails,
		// the finally block still ends it; with no success mark the work rolls back, and the
		// DBException is thrown. There is no rollback path here apart from savepoints.
		try
		{
			database.setTransactionSuccessful(); 
		} 
		catch (Exception setTransactionSuccessfulException) {throw new DBException(Class.class.getName(),"commitTransaction","Exception caught while commiting the transaction, "+setTransactionSuccessfulException.getMessage());}  
		finally {database.endTransaction();}
		
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"commitTransaction","Transaction commited.");
	}

	@Override
	public void dropDatabase() throws DBException
	{
		// Deletes the file directly and ignores the boolean result, so a missing file or a failed
		// delete passes silently. The database field is neither closed nor cleared.
		File dbFile  = FrameworkHelper.applicationContext.getDatabasePath(databaseName);
		
		try {
			dbFile.delete();
			} catch (Exception databasePathException) {throw new DBException(Class.class.getName(),"dropDatabase","DatabasePathException - "+databasePathException.getMessage());}
	}

	@Override
	public void dropTable(String tableName) throws DBException
	{
		// The table name goes into the DROP statement unquoted, so it must be a plain identifier.
		String query = prepareDropTableQuery(tableName);
		
		Logger.log(Logger.LEVEL_DEBUG, Class.class.getName(), "dropTable", "Query: "+query);
		execute(query);
	}
	
	@Override
	public void dropIndex(String indexName) throws DBException
	{
		String query = prepareDropIndexQuery(indexName);
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "dropIndex", "Query: "+query);
		execute(query);
		
	}
	
	@Override
	public void createTable(final String tableName, final String[] tableColumnNames, final String[] tableColumnTypes, final String[] primaryKeys) throws DBException
	{
		// Passes null for unique keys, mandatory flags and foreign keys, so the table gets only
		// columns and an optional primary key.
		createTable(tableName, tableColumnNames, tableColumnTypes, primaryKeys, null, null, null, null, null);
	}

	@Override
	public void createTable(final String tableName, final String[] tableColumnNames, final String[] tableColumnTypes, final String[] primaryKeys, final String[] uniqueKeys) throws DBException
	{
		// Adds a UNIQUE constraint but no NOT NULL or foreign-key clauses.
		createTable(tableName, tableColumnNames, tableColumnTypes, primaryKeys, uniqueKeys, null, null, null, null);
	}
	
	@Override
	public void createTable(final String tableName, final String[] tableColumnNames, final String[] tableColumnTypes, final String[] primaryKeys, final String[] uniqueKeys, final boolean[] mandatoryFields, final String[] foreignKeys, 
			final String foreignKeyTableName, final String[] foreignKeyTableKeys) throws DBException
	{
		// Arrays are matched by index: names[i] with types[i] and mandatoryFields[i].
		String query = prepareCreateQuery(tableName, tableColumnNames, tableColumnTypes, primaryKeys, uniqueKeys, mandatoryFields, foreignKeys, foreignKeyTableName, foreignKeyTableKeys);
		
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"createTable", "Query: "+query);
		execute(query);
	}
	@Override
	public void createIndex(String indexName, String structureName, String[] fieldNames) throws DBException
	{
		// Column names are joined with ", " inside the parentheses, unquoted.
		String query = prepareCreateIndexQuery(indexName, structureName, fieldNames);
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"createIndex", "Query: "+query);
		execute(query);
	}
	
	/**
	 * Builds an AND-joined equality clause from the GID names and values, quoting each value as
	 * text. For names {A,B} and values {1,x} it produces " A = '1' AND  B = 'x'". getGids must
	 * return at least as many values as there are names. The result is the first matching row, or
	 * null.
	 */
	@Override
	public IDataStructure  checkDuplicateGID(IDataStructure dataStructure)throws DBException 	
	{
		String tableName = dataStructure.getTableName();
		Object[] gidValues = dataStructure.getGids();
		String[] gidFieldNames = dataStructure.getGidFieldNames();
		String whereClauseForDuplicate = "";
		String gids = "";
		
		for(int i =0;i< gidFieldNames.length;i++)
		{
			if(i == gidFieldNames.length-1)
				whereClauseForDuplicate = whereClauseForDuplicate +" "+ gidFieldNames[i]+" = "+"'"+gidValues[i]+"'";
			else
				whereClauseForDuplicate = whereClauseForDuplicate +" "+ gidFieldNames[i]+" = "+"'"+gidValues[i]+"'"+" AND ";

			gids = gids +" - "+gidValues[i];
		}
		
		// get returns null, not an empty array, when no row matches; the null check covers that
		// case.
		IDataStructure[] duplicateDataStructures = get(tableName,whereClauseForDuplicate);
		
		if(duplicateDataStructures!=null && duplicateDataStructures.length>0)
			return duplicateDataStructures[0];
		
		return null;
	}
	
	@Override
	public void insert(IDataStructure dataStructure) throws DBException
	{
		String tableName = dataStructure.getTableName();
		// The time is stamped on the structure before its fields are read.
		dataStructure.setTimeStamp(System.currentTimeMillis());
		
		Enumeration<String> keysForParameters = dataStructure.getFieldNames();
		Vector<String> fieldNames = new Vector<String>();
		
		// Column names and values come from the same enumeration pass, so the i-th ? in the query
		// lines up with values[i].
		while (keysForParameters.hasMoreElements())
        {
			fieldNames.addElement(keysForParameters.nextElement());
        }
		
		int fieldCount = fieldNames.size();
		Object[] values = new Object[fieldCount];
		
		for(int i =0;i<fieldCount;i++)
		{
			String fieldName =  fieldNames.get(i);
			values[i] = dataStructure.getField(fieldName);
		}
		
		// The statement names only the columns the structure holds, so columns it omits take their
		// table defaults.
		String query = prepareInsertBindQuery(tableName, fieldNames);
		executeBindQuery(query,values);
	}
	
	@Override
	public void delete(IDataStructure dataStructure) throws DBException
	{
		String tableName = dataStructure.getTableName();
		String LID = dataStructure.getLid();
		// The LID is compared as quoted text. Routing through delete(table, where) means
		// attachment cleanup happens here too.
		final String whereClause = "LID = '"+LID+"'";
		
		delete(tableName, whereClause); 
	}
	
	@Override
	public void delete(String tableName) throws DBException
	{
		// The cast selects the String overload; a null clause omits WHERE and deletes every row of
		// the table.
		delete(tableName, (String)null);
	}
	
	@Override
	public void delete(String tableName, String whereClause) throws DBException
	{
		// The query is built first, but attachment cleanup runs before execute. It has to read the
		// rows the same clause matches while those rows still exist.
		String query = prepareDeleteQuery(tableName,whereClause);
		if (applicationManager == null){
			applicationManager = ApplicationManager.getInstance();
		}
		checkIfTableSupportsAttachmentsAndDelete(tableName, whereClause);
		execute(query);
	}

	/**
	 * REPLACE INTO relies on SQLite conflict handling: a row that clashes on a PRIMARY KEY or
	 * UNIQUE constraint is deleted and the new row inserted. Matching by GID therefore works only
	 * if the GID columns carry such a constraint, for example through createTable's uniqueKeys.
	 */
	@Override
	public void insertOrUpdateBasedOnGID(IDataStructure dataStructure) throws DBException
	{
		String tableName = dataStructure.getTableName();
		dataStructure.setTimeStamp(System.currentTimeMillis());
		
		Enumeration<String> keysForParameters = dataStructure.getFieldNames();
		Vector<String> fieldNames = new Vector<String>();
		
		while (keysForParameters.hasMoreElements())
        {
			fieldNames.addElement(keysForParameters.nextElement());
        }
		
		int fieldCount = fieldNames.size();
		Object[] values = new Object[fieldCount];
		
		for(int i =0;i<fieldCount;i++)
		{
			String fieldName =  fieldNames.get(i);
			values[i] = dataStructure.getField(fieldName);
		}
		
		String query = prepareReplaceBindQuery(tableName, fieldNames);
		executeBindQuery(query,values);
	}
	
	/**
	 * The row is chosen by LID. Every other field the structure holds is written, including the
	 * new timestamp.
	 */
	@Override
	public void update(IDataStructure dataStructure) throws DBException
	{
		dataStructure.setTimeStamp(System.currentTimeMillis());
		
		
		String tableName = dataStructure.getTableName();
		String lid = dataStructure.getLid();
		final String whereClause = "LID = '"+lid+"'";
		
		Enumeration<String> keysForParameters = dataStructure.getFieldNames();
		Vector<String> fieldNames = new Vector<String>();
		
		while (keysForParameters.hasMoreElements())
        {
			String fieldName = keysForParameters.nextElement(); // Skip the primary LID field for update.
			// The check ignores case, so a field named "lid" or "Lid" is also never written, and
			// the key column keeps its value.
			if("LID".equalsIgnoreCase(fieldName)) continue; //Dont update lid even if it is touched by the bl
			
			fieldNames.addElement(fieldName);
        }
		
		int fieldCount = fieldNames.size();
		String[] columnNames = new String[fieldCount];
		Object[] columnValues = new Object[fieldCount];
		
		for(int i =0;i<fieldCount;i++)
		{
			String fieldName =  fieldNames.get(i);
			columnNames[i] = fieldName;
			columnValues[i] = dataStructure.getField(fieldName);
		}
		
		update(tableName, columnNames, columnValues, whereClause);
	}

	/**
	 * columnValues must match columnNames in count and order; placeholders are bound 1..n in that
	 * order. A null or empty whereClause updates every row.
	 */
	@Override
	public void update(String tableName, String[] columnNames, Object[] columnValues, String whereClause) throws DBException
	{
		String query = prepareUpdateBindQuery(tableName, columnNames, whereClause);
		executeBindQuery(query, columnValues);
	}
	
	@Override
	public IDataStructure[] get(String tableName) throws DBException
	{
		// An empty clause makes prepareSelectQuery omit WHERE, so all rows are returned, or null
		// for an empty table.
		return get(tableName,"");
	}
	
	@Override
	public IDataStructure[] get(String tableName, String whereClause) throws DBException
	{
		
		// Passing null as className makes the row mapping look up the class from
		// dataStructureTableMapping.
		String query = prepareSelectQuery(tableName, whereClause, null, null);
	    Cursor cursorToFormDataStructure = executeQuery(query); 
		IDataStructure[] dataStructure = getDataStructuresFromCursor(tableName, cursorToFormDataStructure,null);
	    return dataStructure;
	}
	
	@Override
	public IDataStructure[] get(String tableName, Class className) throws DBException
	{
		return get(tableName,null,null,className);
	}
	
	@Override
	public IDataStructure[] get(String tableName, String whereClause, Class className) throws DBException
	{
		return get(tableName,whereClause,null,className);
	}
	
	@Override
	public IDataStructure[] get(String tableName,String whereClause,String[] orderByFields, Class className) throws DBException
	{
		// With a null orderType any ORDER BY ends in ASC.
		String query = prepareSelectQuery(tableName, whereClause, orderByFields, null);
	    Cursor cursorToFormDataStructure = executeQuery(query); 
		IDataStructure[] dataStructures = getDataStructuresFromCursor(tableName, cursorToFormDataStructure,className);
		return dataStructures;
	}
	
	@Override
	public IDataStructure[] get(String tableName, String[] orderByFields) throws DBException
	{
		// The five-argument overload below serves every variant that takes an orderType.
		return get(tableName,null,orderByFields,null,null);
	}
	
	@Override
	public IDataStructure[] get(String tableName, String[] orderByFields, ORDER_TYPE orderType) throws DBException
	{
		return get(tableName,null,orderByFields,null,orderType);
	}
	
	@Override
	public IDataStructure[] get(String tableName, String whereClause, String[] orderByFields) throws DBException
	{
		return get(tableName,whereClause,orderByFields, null, null);
	}
	
	@Override
	public IDataStructure[] get(String tableName, String whereClause, String[] orderByFields, ORDER_TYPE orderType) throws DBException
	{
		return get(tableName, whereClause,orderByFields, null, orderType);
	}
	
	@Override
	public IDataStructure[] get(String tableName, String[] orderByFields, Class className) throws DBException
	{
		return get(tableName,null,orderByFields,className);
	}
	
	public IDataStructure[] get(String tableName,String whereClause,String[] orderByFields, Class className, ORDER_TYPE orderType) throws DBException
	{		
		String query = prepareSelectQuery(tableName, whereClause, orderByFields,orderType);
		
		Cursor cursorToFormDataStructure = executeQuery(query); 
		IDataStructure[] dataStructures = getDataStructuresFromCursor(tableName, cursorToFormDataStructure,className);
		return dataStructures;
	}
		
	/**
	 * Builds the same quoted, AND-joined GID clause as checkDuplicateGID and returns the first
	 * match, or null.
	 */
	@Override
	public IDataStructure getBasedOnGID(IDataStructure dataStructure) throws DBException
	{
		String tableName = dataStructure.getTableName();
		Object[] gidValues = dataStructure.getGids();
		String[] gidFieldNames = dataStructure.getGidFieldNames();
		String whereClauseForDataStructureBasedOnGID = "";
		String gids = "";
		
		for(int i=0;i<gidFieldNames.length;i++)
		{
			if(i==gidFieldNames.length-1)
				whereClauseForDataStructureBasedOnGID = whereClauseForDataStructureBasedOnGID +" "+ gidFieldNames[i]+" = "+"'"+gidValues[i]+"'";
			else
				whereClauseForDataStructureBasedOnGID = whereClauseForDataStructureBasedOnGID +" "+ gidFieldNames[i]+" = "+"'"+gidValues[i]+"'"+" AND ";

			gids = gids +" - "+gidValues[i];
		}
		
		IDataStructure[] dataStructuresBasedOnGID = get(tableName, whereClauseForDataStructureBasedOnGID);
		if(dataStructuresBasedOnGID!=null && dataStructuresBasedOnGID.length > 0)
			return dataStructuresBasedOnGID[0];
		else return null;
	}
	
	@Override
	public IDataStructure[] getChildren(String tableName, IDataStructure headerDataStructure) throws DBException
	{
		// Child rows link to their header through the FID column holding the header's LID.
		String whereClause = "FID = '"+headerDataStructure.getLid()+"'";
		IDataStructure[] children = get(tableName,whereClause);
		return children;
	}
	
	@Override
	public IDataStructure[] getChildren(String tableName, String whereClause,String[] orderByFields,IDataStructure headerDataStructure) throws DBException
	{
		// A caller's clause is joined to the FID filter with AND. For example, "STATUS = 'A'" with
		// LID 7 becomes "STATUS = 'A' AND FID = '7'".
		if (Strings.isNullOrEmpty(whereClause))
			whereClause = "FID = '" + headerDataStructure.getLid() + "'";
		else
			whereClause = whereClause + " AND " + "FID" + " = '" + headerDataStructure.getLid() + "'";

		IDataStructure[] children = get(tableName, whereClause, orderByFields);
		return children;
	}
		
	@Override
	public IDataStructure[] getChildren(String tableName, String[] orderByFields, IDataStructure headerDataStructure) throws DBException
	{
		
		String whereClause = "FID = '"+headerDataStructure.getLid()+"'";
		
		IDataStructure[] children = get(tableName,whereClause,orderByFields);
		return children;
	}
		
	
	/**
	 * Queries every child table the header names. Tables with no rows are left out of the map, so
	 * a missing key means no children. Hashtable rejects null values, so the length check also
	 * keeps put from throwing.
	 */
	@Override
	public Hashtable<String, IDataStructure[]> getAllChildren(IDataStructure headerDataStructure)	throws DBException 
	{
		Hashtable<String,IDataStructure[]> allChildren = new Hashtable<String,IDataStructure[]>();
		IDataStructure[] children = null;
		String[] childrenTableNames = headerDataStructure.getChildrenTableNames();
		
		for (int i = 0; i < childrenTableNames.length; i++) 
		{
			children = getChildren(childrenTableNames[i], headerDataStructure);
			if (children != null && children.length > 0) 
			{
				allChildren.put(childrenTableNames[i], children);
			}
		}
		
		return allChildren;
	}
	
	@Override
	public int count(String tableName, String whereClause) throws DBException
	{
		String query = null;
		// A null or empty clause counts the whole table.
		if(whereClause != null && whereClause.length()>0)
			query = "SELECT COUNT(*) FROM " + tableName + " WHERE " + whereClause;
		else
			query = "SELECT COUNT(*) FROM " + tableName;
			
		Cursor cursor = executeQuery(query);
	
		try {
			cursor.moveToFirst();
			// COUNT(*) always yields exactly one row, so moveToFirst always lands on a value. The
			// cursor is closed in finally on every path.
			return cursor.getInt(0);
		} 
		catch (SQLException sqlException) {throw new DBException(Class.class.getName(),"count","SQLException caught while getting count of rows from cursor, "+sqlException.getMessage());
		} catch (Exception exception) {throw new DBException(Class.class.getName(),"count","Exception caught while getting count of rows from cursor, "+exception.getMessage());} 
		finally {cursor.close();}
	}
	
	 /**
	  * Like count, but the value passes through getAggregateValue, so the result may be an
	  * Integer, Long or Double.
	  */
	 @Override
	 public Object max(String tableName,String fieldName, String whereClause)throws DBException
	 {
		 String query = null;
			if(Strings.isNullOrEmpty(whereClause))
				query = "SELECT MAX("+fieldName+") FROM " + tableName;
			else
				query = "SELECT MAX("+fieldName+") FROM " + tableName + " WHERE " + whereClause;
				Cursor cursor = executeQuery(query);
		
			try {
				cursor.moveToFirst();
				return getAggregateValue(cursor);
			} 
			catch (SQLException sqlException) {throw new DBException(Class.class.getName(),"max","SQLException caught while getting max count, "+sqlException.getMessage());
			} catch (Exception exception) {throw new DBException(Class.class.getName(),"max","Exception caught while getting max count, "+exception.getMessage());} 
			finally {cursor.close();}
	 }
	 
	 @Override
	 public Object min(String tableName,String fieldName, String whereClause)throws DBException
	 {
		 String query = null;
		 if(Strings.isNullOrEmpty(whereClause))
			query = "SELECT MIN("+fieldName+") FROM " + tableName;
		 else
			query = "SELECT MIN("+fieldName+") FROM " + tableName + " WHERE " + whereClause;
			
		 Cursor cursor = executeQuery(query);
	
			try {
				cursor.moveToFirst();
				return getAggregateValue(cursor);
			} 
			catch (SQLException sqlException) {throw new DBException(Class.class.getName(),"min","SQLException caught while getting minimum count, "+sqlException.getMessage());
			} catch (Exception exception) {throw new DBException(Class.class.getName(),"min","SQLException caught while getting minimum count, "+exception.getMessage());} 
			finally {cursor.close();}
	 }
	 
	 /**
	  * SQLite's TOTAL always returns a floating value, and 0.0 when no row matches.
	  * getAggregateValue turns 0.0 into Integer 0.
	  */
	 @Override
	 public Object total(String tableName,String fieldName, String whereClause)throws DBException
	 {
		String query = null;
			if(Strings.isNullOrEmpty(whereClause))
				query = "SELECT TOTAL("+fieldName+") FROM " + tableName;
			else
				query = "SELECT TOTAL("+fieldName+") FROM " + tableName + " WHERE " + whereClause;
			
			Cursor cursor = executeQuery(query);
	
		try {
			cursor.moveToFirst();
			return getAggregateValue(cursor);
		} 
		catch (SQLException sqlException) {throw new DBException(Class.class.getName(),"total","SQLException caught while getting total count, "+sqlException.getMessage());
		} catch (Exception exception) {throw new DBException(Class.class.getName(),"total","SQLException caught while getting total count, "+exception.getMessage());} 
		finally {cursor.close();}
	 }
	 
	/**
	 * Returns the narrowest boxed type that holds the value exactly. For a float column, 42.0
	 * becomes Integer 42, 2.5 stays Double 2.5, and 3e10 stays Double. Every other column type is
	 * read with getLong, so 7 becomes Integer 7 and 5000000000 becomes Long.
	 */
	@SuppressLint("NewApi")
	private Object getAggregateValue(Cursor cursor)
	{
		if (cursor.getType(0) == Cursor.FIELD_TYPE_FLOAT) {
			double d = cursor.getDouble(0);
			if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE)
				return (int) d;
			return d;
		}
		long l = cursor.getLong(0);
		if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
			return (int) l;
		return l;
	}

	/**
	 * Runs statements that return no rows. Any failure is rethrown with the full query text in the
	 * message.
	 */
	@Override
	public void execute(String query) throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "execute", "Query: "+query);
		try { database.execSQL(query);} 
		catch (Exception sqlException) {throw new DBException(Class.class.getName(),"execute","Exception caught while executing the query, QUERY: "
				+query+", "+sqlException.getMessage());
		} 
	}
	
	/**
	 * SQLite placeholders are 1-based, hence i + 1. Integer and Long both bind as long, and Float
	 * widens to double. A byte[] is gzip-compressed before binding, which populateDataStructure
	 * reverses on read. A value of any other type gets no bind call, and SQLite treats an unbound
	 * parameter as NULL.
	 */
	@Override
	public void executeBindQuery(String query, Object[] columnValues) throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"executeBindQuery","Query: "+query);
		SQLiteStatement statement = null;
		// Compiling sits outside the try, so a compile failure throws straight from
		// compileStatement without an info message, and the finally block closes only a compiled
		// statement.
		statement = compileStatement(query);
		try 
		{
			for (int i = 0; i < columnValues.length; i++) 
			{
				if (columnValues[i] == null) {
					statement.bindNull(i + 1);
				} else if (columnValues[i] instanceof String) {
					statement.bindString(i + 1, (String) columnValues[i]);
				} else if (columnValues[i] instanceof Integer) {
					statement.bindLong(i + 1,(Integer) columnValues[i]);
				} else if (columnValues[i] instanceof Long) {
					statement.bindLong(i + 1,(Long) columnValues[i]);
				} else if (columnValues[i] instanceof Float) {
					statement.bindDouble(i + 1, (Float) columnValues[i]);
				} else if (columnValues[i] instanceof Double) {
					statement.bindDouble(i + 1, (Double) columnValues[i]);
				} else if (columnValues[i] instanceof byte[]) {
					byte[] bytes = (byte[]) columnValues[i];
					byte[] compressedBytes = compressBytes(bytes);
					statement.bindBlob(i + 1, compressedBytes);	
				}
			}
			statement.execute();
			// Clearing the bindings before close leaves the statement holding no references to the
			// bound values.
			statement.clearBindings();
		}
		catch (Exception sqlException) 
		{
			// Records the failure as an InfoMessage through FrameworkManager's data manager before
			// rethrowing. If saving that message fails, the failure is only logged.
			createAndSaveInfoMessage("Exception caught while binding data, "+sqlException.getMessage());
			throw new DBException(Class.class.getName(),"executeBindQuery","Exception caught while binding data, "+sqlException.getMessage());
		}
		
		finally
		{
			if(statement!=null)
				statement.close();
		}
	}
	
	@Override
	public Cursor executeQuery(String sqlStatement) throws DBException
	{
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "executeQuery", "Query: "+sqlStatement);
		// Passing null selection arguments means the query is used as literal text. The returned
		// cursor is open and the caller owns it; the readers in this class close theirs in finally
		// blocks.
		try{ return database.rawQuery(sqlStatement, null);} 
		catch (Exception sqlException) {throw new DBException(Class.class.getName(),"executeQuery","Exception caught while executing raw query, "+sqlException.getMessage());}
	}
	
	private SQLiteStatement compileStatement(String query) throws DBException
	{
		try{ return database.compileStatement(query);} 
		catch (Exception sqlException) {throw new DBException(Class.class.getName(),"compileStatement","Exception caught while compiling statement, "+sqlException.getMessage());} 
	}
	
	/**
	 * Assembles a CREATE TABLE statement. Table T, columns {A,B}, types {TEXT,INTEGER}, primary
	 * keys {A} and mandatory {true,false} give "CREATE TABLE 'T' ('A' TEXT NOT NULL, 'B' INTEGER,
	 * PRIMARY KEY(A))". Table and column names are single-quoted in the column list, but key names
	 * are not.
	 */
	private String prepareCreateQuery(String tableName, String[] tableColumnNames, Object[] tableColumnTypes, String[] primaryKeys, String[] uniqueKeys,boolean mandatoryFields[], String foreignKeys[],String foreignKeyTableName,String foreignKeyTableKeys[]) 
	{
		String query = "";
		String primaryKey = "";
		String uniqueKey = "";
		String foreignKey = "";
		String foreignKeyTableKey = "";
		
		// Key names are joined with ", " and an empty result later suppresses the clause.
		if(primaryKeys!=null)
		{
			for(int i =0;i<primaryKeys.length;i++)
			{
				if(i==0)
				{
					primaryKey = primaryKey + primaryKeys[i];
				}
				else
				{
					primaryKey = primaryKey + ", "+ primaryKeys[i];
				}
			}
		}
		
		if(uniqueKeys!=null)
		{
			for(int i =0;i<uniqueKeys.length;i++)
			{
				if(i==0)
				{
					uniqueKey = uniqueKey + uniqueKeys[i];
				}
				else
				{
					uniqueKey = uniqueKey + ", "+ uniqueKeys[i];
				}
			}
		}
		
		int noOfColumns = 0;
		
		// The foreign-key lists are built only when a referenced table is named; foreignKeys and
		// foreignKeyTableKeys must then both be non-null.
		if(foreignKeyTableName != null){
			for(int i = 0; i < foreignKeys.length; i++)
			{
				if(i == 0)
					foreignKey += foreignKeys[i];
				else
					foreignKey += ", "+ foreignKeys[i];
			}
			for(int i = 0; i < foreignKeyTableKeys.length; i++)
			{
				if(i == 0)
					foreignKeyTableKey += foreignKeyTableKeys[i];
				else
					foreignKeyTableKey += ", "+ foreignKeyTableKeys[i];
			}
		}
		
		// With a null names array, noOfColumns stays 0 and the column list is empty.
		if(tableColumnNames!=null)
		noOfColumns = tableColumnNames.length;
		
		query = "CREATE TABLE '"+tableName +  "' (";
		
		for(int i = 0; i<noOfColumns; i++)
		{
			if(i == 0)
			    query = query + "'" + tableColumnNames[i] + "' ";
			else
				query = query + ", '" + tableColumnNames[i] + "' "; 
			
			if(tableColumnTypes != null)
			{
				try
				{
					// Each type is appended directly after its quoted column name, so types must
					// be SQL type words.
					query = query + tableColumnTypes[i];
				}
				catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {new DBException(Class.class.getName(),"prepareCreateQuery : CreateTable","ArrayIndexOutOfBoundsException - "+arrayIndexOutOfBoundsException.getMessage());}
			}

			if(mandatoryFields!=null)
			{
				// mandatoryFields must have at least as many entries as there are columns.
				boolean isMandatory = mandatoryFields[i];					
				if(isMandatory)
				{
					query = query +" NOT NULL";
				}
			}
		}
		
		if(!Strings.isNullOrEmpty(primaryKey))
		{
			query = query + ", PRIMARY KEY(" + primaryKey +")";
		}
		
		if(!Strings.isNullOrEmpty(uniqueKey))
		{
			query = query + ", UNIQUE(" + uniqueKey +")";
		}
		
		if(!Strings.isNullOrEmpty(foreignKeyTableName)){
			query = query + ", FOREIGN KEY(" + foreignKey + ") REFERENCES " + foreignKeyTableName + "("+foreignKeyTableKey+")"
					+"ON UPDATE CASCADE ON DELETE CASCADE";
		}
		query = query + ")";
		
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "prepareCreateQuery", query);
		return query;		

	}

	private String  prepareCreateIndexQuery(final String indexName, final String structureName, final String[] fieldNames)
	{
		String query = "";
		// Index, table and field names are inserted unquoted.
		query = "CREATE INDEX " + indexName + " ON " + structureName + "(";
		for(int i=0; i < fieldNames.length; i++)
		{
			if(i == 0)
				query += fieldNames[i];
			else
				query += ", " + fieldNames[i];
		}
		query += ")";
		return query;
	}
	
	/**
	 * Builds "INSERT INTO T (A,B) VALUES (?, ?)" for names {A,B}, one placeholder per column, in
	 * name order.
	 */
	private String prepareInsertBindQuery(String tableName, Vector<String> tableColumnNames) 
	{
		String query = "";
		int noOfColumns = 0;
		
		if(tableColumnNames!=null)
		noOfColumns = tableColumnNames.size();
		
		query = "INSERT INTO " + tableName + " (";
		
		for(int i = 0; i<noOfColumns; i++)
		{
			    String key =  tableColumnNames.elementAt(i);
			    query = query + key + ",";
		}
		
		// Replace the trailing comma with the closing parenthesis.
		int queryLength = query.length();
		char[] queryChar = query.toCharArray();
		// The loop leaves a comma after every name, and overwriting the last character turns
		// "INSERT INTO T (A,B," into "INSERT INTO T (A,B)". This relies on at least one column.
		queryChar[queryLength-1] = ')';
		query = String.valueOf(queryChar);
		query = query + " VALUES (";
		
		String value = "";
		// The first placeholder has no separator and later ones add ", ", so three columns give
		// "?, ?, ?".
		for(int i = 0; i<noOfColumns; i++)
		{
			if(Strings.isNullOrEmpty(value))
				value = value + "?";
			else
				value = value + ", " + "?";
		}
		query = query + value + ")";
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "prepareInsertBindQuery", query);
		return query;
	}
	
	private String prepareDropTableQuery(String tableName) 
	{
		String query = "DROP TABLE " + tableName;

		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "prepareDropTableQuery", query);
		return query;
	}
	
	private String prepareDropIndexQuery(String indexName)
	{
		String query = "";
		query = query + "DROP INDEX " + indexName;
		return query;
	}
	
	/**
	 * With table T, clause "X = 1", order {A,B} and a null type, the result is "SELECT * FROM T
	 * WHERE X = 1 ORDER BY A, B COLLATE NOCASE ASC ". The collation and direction are appended
	 * once, after the last field, so in SQLite they apply only to that field; earlier fields sort
	 * ascending with the default collation.
	 */
	private String prepareSelectQuery(String tableName,String whereClause,String[] orderByFields, ORDER_TYPE orderType) 
	{
		String query = "SELECT * FROM " + tableName + " ";
		
		if(!Strings.isNullOrEmpty(whereClause))
			query = query + "WHERE " + whereClause;

		if(orderByFields!=null && orderByFields.length > 0)
		{
			query = query + " ORDER BY ";
			for(int i =0; i < orderByFields.length;i++)
			{
				if(i==(orderByFields.length-1))
					query = query + orderByFields[i];
				else
					query = query + orderByFields[i] + ", ";
			}
			
			// Any non-null value other than ASC gives DESC.
			if(orderType!=null && !orderType.equals(IDataManager.ORDER_TYPE.ASC))
			{
				query = query + " COLLATE NOCASE DESC ";
			}
			else
			{
				query = query + " COLLATE NOCASE ASC ";
			}
			
		}
		
		return query;
	}

	private String prepareDeleteQuery(String tableName,String whereClause) 
	{
		String query = "DELETE FROM " + tableName + " ";
		
		// A null or empty clause leaves "DELETE FROM T ", which empties the table.
		if(!Strings.isNullOrEmpty(whereClause))
			query = query + "WHERE " + whereClause;

		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "prepareDeleteQuery", query);
		return query;
	}
	
	/**
	 * For columns {A,B} and clause "LID = '5'" this yields "UPDATE T SET A = ?  , B = ?  WHERE LID
	 * = '5'". The extra spaces are harmless to SQLite.
	 */
	private String prepareUpdateBindQuery(String tableName, String[] tableColumnNames, String whereClause) 
	{
		String query = "";
		int noOfColumns = 0;
		
		if(tableColumnNames!=null)
		noOfColumns = tableColumnNames.length;
		
		query = "UPDATE " + tableName +" SET ";
		
		for(int i = 0; i<noOfColumns; i++)
		{
			if(i == 0)
			    query = query + tableColumnNames[i] + " = ? ";
			else
				query = query + " , " + tableColumnNames[i] + " = ? "; 
		}
		if(!Strings.isNullOrEmpty(whereClause))
			query = query + " WHERE " + whereClause;

		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "prepareUpdateBindQuery", query);
		return query;
	}
	
	/**
	 * Same shape as prepareInsertBindQuery with REPLACE INTO in place of INSERT INTO, including
	 * the trailing-comma overwrite that needs at least one column.
	 */
	private String prepareReplaceBindQuery(String tableName, Vector<String> tableColumnNames) {
		String query = "";
		int noOfColumns = 0;
		
		if(tableColumnNames!=null)
		noOfColumns = tableColumnNames.size();
		
		query = "REPLACE INTO " + tableName + " (";
		
		for(int i = 0; i<noOfColumns; i++)
		{
			    String key =  tableColumnNames.elementAt(i);
			    query = query + key + ",";
		}
		
		// Replace the trailing comma with the closing parenthesis.
		int queryLength = query.length();
		char[] queryChar = query.toCharArray();
		queryChar[queryLength-1] = ')';
		query = String.valueOf(queryChar);
		query = query + " VALUES (";
		
		String value = "";
		for(int i = 0; i<noOfColumns; i++)
		{
			if(Strings.isNullOrEmpty(value))
				value = value + "?";
			else
				value = value + ", " + "?";
		}
		query = query + value + ")";
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "prepareReplaceBindQuery", query);
		return query;
	}
	
	/**
	 * Maps each cursor row to a new instance of the structure class. When className is null, it is
	 * resolved from the table mapping on the first row and reused for later rows. The cursor is
	 * always closed in finally. A DBException thrown inside the loop is caught by the general
	 * catch and rewrapped. No rows yields null, not an empty array.
	 */
	@SuppressLint("NewApi") 
	private IDataStructure[] getDataStructuresFromCursor(String tableName, Cursor cursor, Class className) throws DBException 
	{
		Vector<IDataStructure> tempDataStructures = new Vector<IDataStructure>();
		IDataStructure tempDataStructure = null;
		
		Cursor sqliteCursor = cursor;
		
		try 
		{
			while(sqliteCursor.moveToNext())
			{
				if(className == null)
				{
					// Resolve the data structure class mapped to the table.
					String tempClassName = dataStructureTableMapping.getClassName(tableName);
					className = (Class<IDataManager>)Class.forName(tempClassName);	
				}
		
				// Each row needs a fresh instance, so the class must have an accessible
				// no-argument constructor.
				tempDataStructure = (IDataStructure) Class.forName(className.getName()).newInstance();
				String[] columnNames = sqliteCursor.getColumnNames();
				Object[] columnValues = new Object[columnNames.length];
				
				String tempColumnName = "";
				for(int i =0;i < columnNames.length;i++)
				{
					tempColumnName = columnNames[i];
					// The read type comes from the structure's declared field type, not from
					// SQLite. Because the query is SELECT *, every table column must be declared
					// on the class, or the whole read fails.
					String sqlType = tempDataStructure.getFieldType(tempColumnName);
					
					if(sqlType!=null && sqlType.length()>0)
					{
						// INTEGER columns are read as Long and REAL columns as Double, whatever
						// numeric type the field was written with. A NULL BLOB comes back as null
						// and is stored as null.
						if(sqlType.equalsIgnoreCase("BLOB"))
							columnValues[i] = sqliteCursor.getBlob(i);
						else if(sqlType.equalsIgnoreCase("INTEGER"))
							columnValues[i] = sqliteCursor.getLong(i);
						else if(sqlType.equalsIgnoreCase("REAL"))
							columnValues[i] = sqliteCursor.getDouble(i);
						else if(sqlType.equalsIgnoreCase("TEXT"))
							columnValues[i] = sqliteCursor.getString(i);
						else throw new DBException(getClass().getName(),"getDataStructuresFromCursor" , "INVALID SQLTYPE FOUND : TABLE-NAME: "+tableName+", COLUMN-NAME: "+columnNames[i]);
						
					}
					else
					{
						throw new DBException(getClass().getName(),"getDataStructuresFromCursor" , "NO SQLTYPE FOUND : TABLE-NAME: "+tableName+", COLUMN-NAME: "+columnNames[i]);
					}
						
				}
				
				// Values are set only after the whole row has been read, so a type error on any
				// column leaves no partial structure in the result.
				populateDataStructure(tempDataStructure,columnNames,columnValues);
				tempDataStructures.addElement(tempDataStructure);
			}
		} 
		catch (SQLException sqlException) {throw new DBException(Class.class.getName(),"getDataStructuresFromCursor","SQLException caught while creating datastructure, "+sqlException.getMessage());} 
		catch (Exception exception) {	throw new DBException(Class.class.getName(),"getDataStructuresFromCursor","Exception caught while creating datastructure, "+exception.getMessage());}
		finally{cursor.close();}
		
		
		int size = tempDataStructures.size();
		if(size == 0)
			return null;
		IDataStructure[] dataStructures = new IDataStructure[size];
		for (int i = 0; i < size; i++) 
			dataStructures[i] = tempDataStructures.elementAt(i);
		return dataStructures;
	}
	
	/**
	 * Every byte[] value is gunzipped before being set, so BLOB columns must hold data written
	 * through executeBindQuery. Non-gzip bytes make uncompressBytes throw.
	 */
	private void populateDataStructure(IDataStructure dataStructure, String[] columnNames, Object[] columnValues) throws DBException {
		int noOfColumns = columnNames.length;
		for(int i = 0; i<noOfColumns; i++)
		{
			if(columnValues[i] instanceof byte[]) {
				byte[] bytes = (byte[]) columnValues[i];
				byte[] uncompressed = uncompressBytes(bytes);
				dataStructure.setField(columnNames[i], uncompressed);
			}
			else
			  dataStructure.setField(columnNames[i], columnValues[i]);
		}
	}
	

	// Blobs are stored gzip-compressed.
	protected byte[] compressBytes(byte[] data) {
		// Closing the gzip stream in finally writes its trailer, which is why toByteArray is
		// called only afterwards. An empty input still yields a valid gzip stream of zero bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzipStream = null;

		try {
			gzipStream = new GZIPOutputStream(baos);
			gzipStream.write(data);
		} catch (IOException e) {
			new DBException(Class.class.getName(),"compressBlob","IOException caught while compressing data, "+e.getMessage());
		} finally {
			try {
				gzipStream.close();
			} catch (IOException c) {
				new DBException(Class.class.getName(),"compressBlob","IOException caught while closing the GZIPOutputStream , "+c.getMessage());
			}
		}
		return baos.toByteArray();
	}
	
	private byte[] uncompressBytes(byte[] data) throws DBException {
		GZIPInputStream gin = null;
		try {
			// The GZIPInputStream constructor reads the gzip header at once, so bytes that are not
			// gzip fail here rather than during the read.
			gin = new GZIPInputStream(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new DBException(Class.class.getName(),"uncompressBytes","IOException caught while creating GZIPInputStream object, "+e.getMessage());
		}
		try {
			return FrameworkHelper.getBytes(gin);
		} catch (ApplicationException e) {
			throw new DBException(Class.class.getName(),"uncompressBytes","Exception caught while reading GZIPInputStream, "+e.getMessage());
		}
	}

	/**
	 * Reads the stream line by line and appends '\n' after each line, so "a\r\nb" becomes "a\nb\n"
	 * and an empty stream gives "". The stream is closed in finally even when reading fails, and
	 * an error on close also throws.
	 */
	public static String getString(InputStream inputStream) throws DBException  {
		if (inputStream == null)
			throw new DBException(Class.class.getName(),
					"getString", "InputStream found as null.");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + '\n');
			}
		} catch (IOException i) {
			throw new DBException(
					com.cynodex.utils.FrameworkHelper.class.getName(),
					"getString",
					"IOException caught while reading input stream, "
							+ i.getMessage());
		}
		finally {
			try {
				inputStream.close();
			} catch (IOException i) {
				throw new DBException(
						com.cynodex.utils.FrameworkHelper.class.getName(),
						"getString",
						"IOException caught while closing input stream, "
								+ i.getMessage());
			}
		}
		return sb.toString();
	}
		
	/**
	 * Passes a null cursor factory so the default cursors are used. Both callbacks are empty, so
	 * neither a first open nor a version change alters the schema.
	 */
	private class CynodexSQLiteOpenHelper extends SQLiteOpenHelper
	{
		CynodexSQLiteOpenHelper(Context context,String name, int version)
		{
			super(context,name,null,version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}

	/**
	 * In SQLite, rolling back to a savepoint undoes work since it was created but leaves the
	 * savepoint open, so it still needs releaseSavepoint.
	 */
	@Override
	public void rollbackToSavepoint(String savePointName) throws DBException {
		String query = "ROLLBACK TRANSACTION TO SAVEPOINT " + savePointName; 

		Logger.log(Logger.LEVEL_DEBUG, Class.class.getName(), "rollbackToSavepoint", "Query: "+query);
		execute(query);
	}
	
	@Override
	public void releaseSavepoint(String savePointName) throws DBException {
		// Releasing merges the savepoint's work into the enclosing transaction, or commits it if
		// none is open.
		String query = "RELEASE SAVEPOINT " + savePointName; 

		Logger.log(Logger.LEVEL_DEBUG, Class.class.getName(), "releaseSavepoint", "Query: "+query);
		execute(query);
	}
	
	@Override
	public void createSavepoint(String savePointName) throws DBException {
		// The name is inserted raw, so it must be a plain identifier.
		String query = "SAVEPOINT " + savePointName; 

		Logger.log(Logger.LEVEL_DEBUG, Class.class.getName(), "createSavepoint", "Query: "+query);
		execute(query);
	}
	
	/**
	 * Acts only on tables that have StructureMeta. For header tables, it reads the rows the delete
	 * clause matches and decides attachment support from the first row's BE name. For every
	 * matched row, it then loads attachment items, drops any queued download for each uid, and
	 * deletes the item. A failed queue removal is only logged, so the item is still deleted.
	 */
	private void checkIfTableSupportsAttachmentsAndDelete(String tableName, String whereClause) throws DBException {
		if (applicationManager == null){
			applicationManager = ApplicationManager.getInstance();
		}
		
		StructureMeta structureMeta = applicationManager.getStructureMeta(tableName);
		if (structureMeta != null) {
			// The same where clause as the pending delete, so exactly the rows about to go are
			// inspected.
			IDataStructure[] headerDataStructures = get(tableName, whereClause);
			IDataStructure header = null;
			if (structureMeta.getIsHeader()) {
				if (headerDataStructures != null && headerDataStructures.length > 0) {
					header = headerDataStructures[0];

					String beName = header.getBEName();
					
					try {
						// An ApplicationException here is treated like no support: cleanup is
						// skipped and the row delete still proceeds.
						if (!applicationManager
								.isAttachmentSupported(beName)) {
							return;
						}
					} catch (ApplicationException e) {
						Logger.log(
								8,
								getClass().getName(),
								"checkIsTableSupportsAttaqchmentsAnddelete",
								"ApplicationException while checking is bename "
										+ beName	+ " supports attachments"
										+ e.getMessage());
						return; //no attachment table for this header
					}
					for (int i = 0; i < headerDataStructures.length; i++) {
						header = headerDataStructures[i];
						AttachmentItem[] items = getAttachments(header);
						if (items != null) {
							for (AttachmentItem attachmentItem : items) {
								try {
									String uid = attachmentItem.getUid();
									AttachmentQHelper.getInstance()
											.deleteIfQueuedForDownload(uid);
								} catch (DBException e) {
									Logger.log(
											8,
											Attachment.class.getName(),
											"checkIsTableSupportsAttaqchmentsAnddelete",
											"DBException while deleting it from the attachment q: "
													+ e.getMessage());
								}
								attachmentItem.delete();
							}
						}
					}
				}
			} else {
				if (headerDataStructures != null && headerDataStructures.length > 0) {
					AttachmentItem attachmentItem = null;
					if (attachmentItem instanceof AttachmentItem) {
						attachmentItem = (AttachmentItem) headerDataStructures[0];
						attachmentItem.delete();
					}
				}
			}
		}
	}
	
	
	/**
	 * The attachment table name is the BE name plus "_ATTACHMENT", so "ORDER" gives
	 * "ORDER_ATTACHMENT". Queries run through the application's data manager, which need not be
	 * this instance. A DBException is logged, and null is returned when nothing is found.
	 */
	private AttachmentItem[] getAttachments(IDataStructure header) {
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		IDataStructure[] dataStructures = null;
		try {
			IDataManager applicationDataManager = applicationManager
					.getDataManager();
			
			String beName = header.getBEName();
			String attachmentStructName = beName + "_ATTACHMENT";

			dataStructures = applicationDataManager.getChildren(
					attachmentStructName, null, null, header);

			// When the children lookup returns null, a second lookup runs with an explicit FID
			// clause.
			if (dataStructures == null) {
				String whereClause = "FID = '" + header.getLid() + "'";
				dataStructures = applicationDataManager.get(
						attachmentStructName, whereClause);
			}
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "getAttachments",
					"DBException while getting attachment items of a business header: "
							+ e.getMessage());
		}
		if(dataStructures==null || dataStructures.length==0){
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "getAttachments", "dataStructures is null, while checking if the IdataStructure in question supports attachments and if it has one");
			return null;
		}
		AttachmentItem[] items = new AttachmentItem[dataStructures.length];
		// System.arraycopy checks each element's runtime type and throws ArrayStoreException if a
		// row is not an AttachmentItem.
		System.arraycopy(dataStructures, 0, items, 0, dataStructures.length);
		return items;
	}
	
	/**
	 * Stores the text under category "FAILURE", prefixed with "Message:". A failed insert is only
	 * logged, so the caller's original exception still propagates.
	 */
	protected void createAndSaveInfoMessage(String message) 
	{
		InfoMessage infoMessage = new InfoMessage();
		infoMessage.setCategory("FAILURE");
		infoMessage.setMessage("Message:"+message);
		try {
			FrameworkManager.getInstance().getDataManager().insert(infoMessage);
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(),"createAndSaveInfoMessage","DBException caught while inserting Info Message: "+e.getMessage());
		}
	}
	//JS - JSON


	@Override
	public <T> List<T> getTypedDS(String tableName, String whereClause,
			String[] orderByFields, Class className) throws DBException {
		// Returns null for every call without querying the table.
		return null;
	}

	/**
	 * Has an empty body and does nothing.
	 */
	@Override
	public void printDBSize() {
		
	}

	/**
	 * Ignores both arguments; no row is written.
	 */
	@Override
	public void insertJSON(String tableName, JSONObject jobject)
			throws DBException {
		
	}



	@Override
	public JSONArray getJSON(String tableName, String whereClause)
			throws DBException {
		// Returns null without reading the table.
		return null;
	}



	@Override
	public JSONArray getChildren(String tableName,
			JSDataStructure headerDataStructure) throws DBException {
		// Returns null whatever the header holds.
		return null;
	}



	@Override
	public Hashtable<String, JSONArray> getAllChildren(
			JSDataStructure headerDataStructure) throws DBException {
		// Returns null rather than an empty map.
		return null;
	}

	/**
	 * Ignores its arguments; nothing is updated.
	 */
	@Override
	public void updateJSON(String tableName, JSONObject jdata,
			String whereClause) throws DBException {
		
	}

	/**
	 * Writes nothing.
	 */
	@Override
	public void insertOrUpdateBasedOnGIDJSON(String tableName, JSONObject jobject)
			throws DBException {
		
	}

	@Override
	public JSONArray getJSONDataStructuresFromCursor(Cursor cursor)
			throws DBException {
		// Returns null and leaves the given cursor open.
		return null;
	}

}
