/*
 * Opens an encrypted SQLCipher backup copy of either the framework or the application database and
 * checks its integrity. It then rebuilds a data-structure object from every row of the selected
 * tables and writes each one into the live database through the matching data manager, matched by
 * GID. All writes happen inside one savepoint, so a failure rolls back everything restored in that
 * call. Construct the object, then call restoreData; restoreData closes the backup in its finally
 * block, so each instance serves a single restore.
 */
package com.cynodex.database;

import android.content.Context;
import android.database.Cursor;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.database.IDataStructure.OBJECT_STATUS;
import com.cynodex.database.IDataStructure.SYNC_STATUS;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.ApplicationMeta;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.FieldMeta;
import com.cynodex.model.JSDataStructure;
import com.cynodex.model.StructureMeta;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.ModelHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.sqlcipher.DefaultDatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseRestore {
	/**
	 * Selects both the backup file that init opens and the data manager that receives the rows.
	 */
	public enum DB_TYPE {
		FW_DB, APP_DB
	}

	private DB_TYPE db_type = null;
	private String dbName = "";
	/**
	 * The backup database opened in init, read by the restore methods and closed at the end of
	 * restoreData.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Opens and verifies the backup at once, so a missing, unreadable or failing backup makes
	 * construction throw DBException.
	 */
	public DatabaseRestore(DB_TYPE type, int oldVersion, String key)
			throws DBException {
		this.db_type = type;

		init(oldVersion, key);
	}

	private void init(int oldVersion, String key) throws DBException {
		// Get database name
		switch (db_type) {
		case FW_DB:
			dbName = PathManager.getInstance().getDirectoryPathFor(
					PathManager.PATH_TYPE.FW_DB_FILE_BACKUP);
			break;
		case APP_DB:
			dbName = PathManager.getInstance().getDirectoryPathFor(
					PathManager.PATH_TYPE.APP_DB_FILE_BACKUP);
			break;
		}

		// Check if such a database exist
		File file = new File(dbName);
		// Checked before opening, because an open helper would otherwise create a new empty
		// database at a missing path.
		if (file.exists() == false) {
			throw new DBException(Class.class.getName(), "init",
					"Backup database do not exist : " + dbName);
		}

		CynodexSQLiteOpenHelper sqLiteOpenHelper = new CynodexSQLiteOpenHelper(FrameworkHelper.getApplicationContext(), dbName, oldVersion);
		Cursor c = null;
		try {
			// The native SQLCipher libraries must be loaded before any database can be opened.
			SQLiteDatabase.loadLibs(FrameworkHelper.getApplicationContext());
			database = sqLiteOpenHelper.getReadableDatabase(key);

			// Enable Foreign key constraints by default
			execute("PRAGMA foreign_keys=ON;");

			// Verify database integrity
			c = database.rawQuery("PRAGMA quick_check", null);
			while (c.moveToNext()) {
				String s = c.getString(0);
				if (!("ok".equalsIgnoreCase(s))) {
					Logger.e("Exception caught while openOrCreate database : execute : "+ s);
					throw new DBException(getClass().getName(), "execute", s);
				}
			}
		} catch (Exception e) {
			Logger.e("Exception caught while openOrCreate database : "+ dbName, e);

			throw new DBException(getClass().getName(), "openOrCreate", e.getMessage());
		} finally {
			if(c != null) {
				c.close();
			}
		}
	}

	public void restoreData() throws DBException {
		if (DB_TYPE.FW_DB == db_type) {
			this.restoreFWData();
		} else {
			this.restoreAppData();
		}
	}

	// ================ PRIVATE ================
	private void restoreFWData() throws DBException {
		// Copies each framework table listed by ModelHelper that also exists in the backup into
		// the live framework database. The meta tables and the framework attachment table are left
		// as they are.
		List<String> tableNames = null;

		Cursor cursor = null;
		// One savepoint on the framework data manager covers every table, so a failure on any
		// table undoes all rows written earlier in this call.
		String savePoint = Utils.getSavePointName();

		try {
			FrameworkManager.getInstance().getDataManager().createSavepoint(savePoint);

			tableNames = ModelHelper.getFrameworkTableNames();			

			for (String tableName : tableNames) {
				
				// Skip the meta tables and the framework attachment table
				if (StructureMeta.TABLE_NAME.equals(tableName)
						|| FieldMeta.TABLE_NAME.equals(tableName)
						|| BusinessEntityMeta.TABLE_NAME.equals(tableName)
						|| ApplicationMeta.TABLE_NAME.equals(tableName)
						|| "FRAMEWORK_ATTACHMENT".equals(tableName)) {
					// These tables are not copied from the backup; their live contents stay
					// unchanged.
					continue;
				}
					

				// check whether this table exists or not if not ignore this
				String countQuery = "SELECT COUNT(*) FROM sqlite_master WHERE name='"
						+ tableName + "'";
				// A count of 0 means the backup has no such table, and it is skipped; the
				// remaining tables are still restored.
				cursor = database.rawQuery(countQuery, null);
				cursor.moveToFirst();
				if (cursor.getInt(0) == 0) {
					cursor.close();
					continue;
				}
				cursor.close();

				// Get all data from this table
				String query = "SELECT * FROM " + tableName;
				cursor = database.rawQuery(query, null);
				// Column names are in cursor order, and restoreFWTable reads the values at the
				// same positions.
				String[] columnNames = cursor.getColumnNames();

				// Restore this table
				restoreFWTable(tableName, columnNames, cursor);

				cursor.close();
			}
		} catch (DBException | RuntimeException e) {
			// Both DBException and RuntimeException trigger the rollback; the exception is then
			// rethrown unchanged.
			FrameworkManager.getInstance().getDataManager().rollbackToSavepoint(savePoint);
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// Runs on success and after a rollback alike. RELEASE removes the savepoint in both
			// cases, and after ROLLBACK TO nothing restored is left to keep.
			FrameworkManager.getInstance().getDataManager().releaseSavepoint(savePoint);			

			// Close old database
			if (database != null && database.isOpen()) {
				// Closing the backup here ends this instance's use.
				database.close();
			}
		}
	}

	/**
	 * Restores application tables in two passes over the same StructureMeta rows, which are read
	 * from the framework database. Every header table is written before any detail table.
	 * Structures whose business entity has getSAVE_BE() false are skipped, and so are tables
	 * absent from the backup.
	 */
	private void restoreAppData() throws DBException {
		Cursor cursor = null;
		String savePoint = Utils.getSavePointName();

		try {
			// This savepoint belongs to the application data manager, while the structure metadata
			// below comes from the framework data manager.
			ApplicationManager.getInstance().getDataManager().createSavepoint(savePoint);

			// Restore header tables data
			IDataStructure[] structureMetas = FrameworkManager.getInstance()
					.getDataManager().get(StructureMeta.TABLE_NAME,
							StructureMeta.class);
			for (IDataStructure structMeta : structureMetas) {
				StructureMeta structureMeta = (StructureMeta) structMeta;

				// Get BEMeta to check if this is a header or detail
				BusinessEntityMeta businessEntityMeta = ApplicationManager
						.getInstance().getBusinessEntityMeta(
								structureMeta.getBeName());

				// Ignore this table if the BE is a non persistent
				if (businessEntityMeta.getSAVE_BE() == false) {
					// Entities marked as not saved have no rows to restore.
					continue;
				}

				// Restore header table
				if (businessEntityMeta.isHeader() == true) {
					String tableName = structureMeta.getStructName();

					// check whether this table exists or not if not ignore this
					String countQuery = "SELECT COUNT(*) FROM sqlite_master WHERE name='"
							+ tableName + "'";
					// The same existence check as in restoreFWData; a count of 0 means the backup
					// lacks this table.
					cursor = database.rawQuery(countQuery, null);
					cursor.moveToFirst();
					if (cursor.getInt(0) == 0) {
						cursor.close();
						continue;
					}
					cursor.close();

					// Get all data from this table
					String query = "SELECT * FROM " + tableName;
					cursor = database.rawQuery(query, null);
					String[] columnNames = cursor.getColumnNames();

					// Restore this table
					restoreAppTable(tableName, columnNames, cursor);

					cursor.close();
				}
			}

			// Restore detail tables data
			for (IDataStructure structMeta : structureMetas) {
				StructureMeta structureMeta = (StructureMeta) structMeta;

				// Get BEMeta to check if this is a header or detail
				BusinessEntityMeta businessEntityMeta = ApplicationManager
						.getInstance().getBusinessEntityMeta(
								structureMeta.getBeName());

				// Ignore this table if the BE is a non persistent
				if (businessEntityMeta.getSAVE_BE() == false) {
					continue;
				}

				// Restore detail table
				if (businessEntityMeta.isHeader() == false) {

					String tableName = structureMeta.getStructName();

					// check whether this table exists or not if not ignore this
					String countQuery = "SELECT COUNT(*) FROM sqlite_master WHERE name='"	+ tableName + "'";
					cursor = database.rawQuery(countQuery, null);
					cursor.moveToFirst();
					if (cursor.getInt(0) == 0) {
						cursor.close();
						continue;
					}
					cursor.close();

					// Get all data from this table
					String query = "SELECT * FROM " + tableName;
					cursor = database.rawQuery(query, null);
					String[] columnNames = cursor.getColumnNames();

					// Restore this table
					restoreAppTable(tableName, columnNames, cursor);
					cursor.close();
				}
			}
		} catch (DBException e) {
			// Only DBException leads to the rollback here; the exception is rethrown after it.
			ApplicationManager.getInstance().getDataManager().rollbackToSavepoint(savePoint);
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// Released in every case, and then the backup is closed.
			ApplicationManager.getInstance().getDataManager().releaseSavepoint(savePoint);
			// Close database
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	private void restoreFWTable(String tableName, String[] columnNames,
			Cursor cursor) throws DBException {
		// The cursor starts before its first row, so moveToNext visits every row once; an empty
		// table inserts nothing.
		while (cursor.moveToNext()) {
			Object[] columnValues = new Object[columnNames.length];
			
			for (int i = 0; i < columnNames.length; i++) {
				// columnNames comes from this cursor's getColumnNames, so for distinct names index
				// and i refer to the same column.
				int index = cursor.getColumnIndex(columnNames[i]);
				int type = cursor.getType(index);
				switch (type) {
				case Cursor.FIELD_TYPE_INTEGER:
					columnValues[i] = cursor.getLong(i);
					
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					columnValues[i] = cursor.getDouble(i);
					break;
				case Cursor.FIELD_TYPE_BLOB:
					columnValues[i] = cursor.getBlob(i);
					break;
				case Cursor.FIELD_TYPE_STRING:
				// FIELD_TYPE_NULL also falls through to here, and getString returns null for it,
				// so an SQL NULL becomes a null value.
				default:
					columnValues[i] = cursor.getString(i);
				}
			}

			IDataManager iDataManager = FrameworkManager.getInstance().getDataManager();

			// Create object of data structure class
			try {
				Class className = Class.forName(ModelHelper.getClassnameForTable(tableName));
				// A fresh object is built for each row through the class's public no-argument
				// constructor. The three reflection failures become DBException, which makes
				// restoreFWData roll back.
				IDataStructure tempDataStructure = (IDataStructure) Class.forName(className.getName()).newInstance();
				populateDataStructure(tempDataStructure, columnNames, columnValues);
				// An existing row with the same GID is updated; otherwise a new row is inserted.
				iDataManager.insertOrUpdateBasedOnGID(tempDataStructure);
			} catch (ClassNotFoundException e) {
				Logger.e(e.getMessage());
				throw new DBException(getClass().getName(), "restoreFWTable","ClassNotFoundException : " + e.getMessage());
			} catch (IllegalAccessException e) {
				Logger.e(e.getMessage());
				throw new DBException(getClass().getName(), "restoreFWTable", "IllegalAccessException : " + e.getMessage());
			} catch (InstantiationException e) {
				Logger.e(e.getMessage());
				throw new DBException(getClass().getName(), "restoreFWTable","InstantiationException : " + e.getMessage());
			}
		}
	}

	private void restoreAppTable(String tableName, String[] columnNames,
			Cursor cursor) throws DBException {
		
		// Same per-row type handling as restoreFWTable; only the object source and the target data
		// manager differ.
		while (cursor.moveToNext()) {
			Object[] columnValues = new Object[columnNames.length];

			for (int i = 0; i < columnNames.length; i++) {
				int index = cursor.getColumnIndex(columnNames[i]);
				int type = cursor.getType(index);
				switch (type) {
				case Cursor.FIELD_TYPE_INTEGER:
					columnValues[i] = cursor.getLong(i);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					columnValues[i] = cursor.getDouble(i);
					break;
				case Cursor.FIELD_TYPE_BLOB:
					columnValues[i] = cursor.getBlob(i);
					break;
				case Cursor.FIELD_TYPE_STRING:
				default:
					columnValues[i] = cursor.getString(i);
				}
			}

			IDataManager iDataManager = ApplicationManager.getInstance().getDataManager();

			// A new object is built for each row, so no state carries over between rows.
			IDataStructure tempDataStructure = getDataStructure(tableName);
			
			populateDataStructure(tempDataStructure, columnNames, columnValues);
			iDataManager.insertOrUpdateBasedOnGID(tempDataStructure);
			
		}		
	}
	
	/**
	 * In HTML5 framework mode, rows become generic structures built from the table name. Otherwise
	 * the class registered for the table in DataStructureTableMapping is instantiated
	 * reflectively.
	 */
	private IDataStructure getDataStructure(String tableName) throws DBException {
		IDataStructure dataStructure;
		
		if (RuntimeEngine.getInstance().isHTML5Framework()) {
			StructureMeta structureMeta = ApplicationManager.getInstance().getStructureMeta(tableName);
			
			// The suffix test ignores case, so ORDER_ATTACHMENT and order_attachment both become
			// AttachmentItem.
			if(tableName.toLowerCase().endsWith("_attachment")) {
				dataStructure = new AttachmentItem(tableName);
			} else {
				// Takes the header flag from the application's StructureMeta for this table.
				dataStructure = new JSDataStructure(tableName, structureMeta.getIsHeader());
			}
			
		} else {
			String tempClassName = DataStructureTableMapping.getInstance().getClassName(tableName);
			try {
				Class className = Class.forName(tempClassName);
				dataStructure = (IDataStructure) Class.forName(className.getName()).newInstance();
			} catch (ClassNotFoundException e) {
				Logger.e(e.getMessage());
				throw new DBException(getClass().getName(), "restoreFWTable", "ClassNotFoundException : " + e.getMessage());
			} catch (IllegalAccessException e) {
				Logger.e(e.getMessage());
				throw new DBException(getClass().getName(), "restoreFWTable", "IllegalAccessException : " + e.getMessage());
			} catch (InstantiationException e) {
				Logger.e(e.getMessage());
				throw new DBException(getClass().getName(), "restoreFWTable", "InstantiationException : " + e.getMessage());
			}
		}
		return dataStructure;
	}

	/**
	 * Sets every column of one row on the structure, then clears the modified flag, so the object
	 * reaches insertOrUpdateBasedOnGID unmodified.
	 */
	private void populateDataStructure(IDataStructure dataStructure,
			String[] columnNames, Object[] columnValues) throws DBException {
		
		int noOfColumns = columnNames.length;
		for (int i=0; i< noOfColumns; i++) {
			if ("LID".equals(columnNames[i])
					|| "FID".equals(columnNames[i])) {
				// LID and FID are always set as text: a Long 12 becomes "12", and a null value
				// becomes the string "null".
				dataStructure.setField(columnNames[i], String.valueOf(columnValues[i]));
			} else if ("SYNC_STATUS".equals(columnNames[i])) {
				// The slot is overwritten with its text form so that one value can be compared
				// against both the constant's name and its ordinal; an integer column holding 2
				// becomes "2".
				columnValues[i] = String.valueOf(columnValues[i]);
				// A value that matches no constant leaves the structure's sync status unchanged.
				if (SYNC_STATUS.NONE.toString().equals(columnValues[i])
						|| String.valueOf(SYNC_STATUS.NONE.ordinal()).equals(columnValues[i])) {
					dataStructure.setSyncStatus(SYNC_STATUS.NONE);
				} else if (SYNC_STATUS.QUEUED.toString().equals(columnValues[i])
						|| String.valueOf(SYNC_STATUS.QUEUED.ordinal()).equals(columnValues[i])) {
					dataStructure.setSyncStatus(SYNC_STATUS.QUEUED);
				} else if (SYNC_STATUS.SENT.toString().equals(columnValues[i])
						|| String.valueOf(SYNC_STATUS.SENT.ordinal()).equals(columnValues[i])) {
					dataStructure.setSyncStatus(SYNC_STATUS.SENT);
				} else if (SYNC_STATUS.ERROR.toString().equals(columnValues[i])
						|| String.valueOf(SYNC_STATUS.ERROR.ordinal()).equals(columnValues[i])) {
					dataStructure.setSyncStatus(SYNC_STATUS.ERROR);
				}
			} else if ("OBJECT_STATUS".equals(columnNames[i])) {
				columnValues[i] = String.valueOf(columnValues[i]);
				// Accepts either form as well: a stored "MODIFY" and the text of MODIFY's ordinal
				// both select MODIFY. A value that matches no constant leaves the status
				// unchanged.
				if (OBJECT_STATUS.GLOBAL.toString().equals(columnValues[i])
						|| String.valueOf(OBJECT_STATUS.GLOBAL.ordinal()).equals(columnValues[i])) {
					dataStructure.setObjectStatus(OBJECT_STATUS.GLOBAL);
				} else if (OBJECT_STATUS.ADD.toString().equals(columnValues[i])
						|| String.valueOf(OBJECT_STATUS.ADD.ordinal()).equals(columnValues[i])) {
					dataStructure.setObjectStatus(OBJECT_STATUS.ADD);
				} else if (OBJECT_STATUS.MODIFY.toString().equals(columnValues[i])
						|| String.valueOf(OBJECT_STATUS.MODIFY.ordinal()).equals(columnValues[i])) {
					dataStructure.setObjectStatus(OBJECT_STATUS.MODIFY);
				} else if (OBJECT_STATUS.DELETE.toString().equals(columnValues[i])
						|| String.valueOf(OBJECT_STATUS.DELETE.ordinal()).equals(columnValues[i])) {
					dataStructure.setObjectStatus(OBJECT_STATUS.DELETE);
				}
			} else {
				// Every blob column is expected to hold GZIP data; anything else makes
				// uncompressBytes throw DBException, and the restore rolls back.
				if (columnValues[i] instanceof byte[]) {
					byte[] bytes = (byte[])columnValues[i];
					bytes = uncompressBytes(bytes);
					dataStructure.setField(columnNames[i], bytes);
				} else {
					dataStructure.setField(columnNames[i], columnValues[i]);
				}
				
				
			}
		}
		dataStructure.setModifiedFlag(false);
	}

	private byte[] uncompressBytes(byte[] data) throws DBException {
		
		GZIPInputStream gin = null;
		try {
			// GZIPInputStream's constructor reads the GZIP header, so data that isn't GZIP already
			// fails here with an IOException.
			gin = new GZIPInputStream(new ByteArrayInputStream(data));
		} catch (IOException ioException) {
			String error = "IOException caught while uncompressing bytes. Exception: "+ ioException.getMessage();

			Logger.e(error, ioException);
			throw new DBException(Class.class.getName(), "uncompressBytes",
					"IOException caught while creating GZIPInputStream object, "
							+ ioException.getMessage());
		}

		try {
			// FrameworkHelper.getBytes reads the stream to its end, yielding the decompressed
			// bytes; its ApplicationException is rewrapped as DBException.
			return FrameworkHelper.getBytes(gin);
		} catch (ApplicationException e) {
			throw new DBException(Class.class.getName(), "uncompressBytes",
					"Exception caught while reading GZIPInputStream, " + e.getMessage());
		}
	}

	/**
	 * Runs a statement with no result on the backup database and logs it at debug level. Any
	 * failure is rethrown as DBException carrying the statement text.
	 */
	private void execute(String sqlStatement) throws DBException {
		if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
			Logger.d(sqlStatement);
		}
		
		try {
			database.execSQL(sqlStatement);
			System.out.println("\n"+sqlStatement);
		} catch (Exception sqlException) {
			String error = "Exception caught while executing SQLStatement: "+ sqlStatement + " Exception: "+ sqlException.getMessage();

			Logger.e(error, sqlException);

			throw new DBException(Class.class.getName(), "execute", error);
		}		
	}
	
	/**
	 * Open helper with no schema logic: onCreate and onUpgrade are empty, so opening only reads
	 * the existing file and changes no tables.
	 */
	private class CynodexSQLiteOpenHelper extends SQLiteOpenHelper {

		CynodexSQLiteOpenHelper(Context context, String name, int version) {
			super(context, name, null, version, new SQLiteDatabaseHook() {
				
				@Override
				public void preKey(SQLiteDatabase database) {
				}
				
				@Override
				public void postKey(SQLiteDatabase database) {
						// postKey runs once the key has been applied, which is the point at which
						// the hook issues cipher_migrate.
						String ss = "PRAGMA cipher_migrate;";
						database.rawQuery(ss, null);
				}
			}, new DefaultDatabaseErrorHandler());
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
		
	}
}
