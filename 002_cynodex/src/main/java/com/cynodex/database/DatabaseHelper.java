/*
 * Static file operations on the application and framework database files, at paths supplied by
 * PathManager. It deletes the app database or, when a full reset is requested, the whole active
 * account. It also creates, checks and deletes byte-for-byte backup copies; these backup paths are
 * the files DatabaseRestore opens. The backup methods report failure by returning false rather
 * than throwing.
 */
package com.cynodex.database;

import com.cynodex.logger.Logger;
import com.cynodex.utils.PathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DatabaseHelper {

	public static void deleteDatabases(boolean isFrameworkDBResetRequired) throws DBException {

		PathManager pathManager = PathManager.getInstance();

		// A framework reset is delegated to the active account's deleteAccount; otherwise only the
		// application database file is removed.
		if(isFrameworkDBResetRequired) {
			pathManager.getActiveAccount().deleteAccount();
		} else {
			boolean applicationDatabaseFileDeleteSuccess = false;
			// Application db file path
			String appDBPath = pathManager.getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE);
			File applicationDatabaseFile = new File(appDBPath);
			try {
				// Delete application database file
				if (applicationDatabaseFile.exists())
					applicationDatabaseFileDeleteSuccess = applicationDatabaseFile
							.delete();
				// A missing file leaves the flag false, so it is logged as a failure even though
				// there was nothing to delete.
				if (applicationDatabaseFileDeleteSuccess)
					Logger.log(
							7,
							DatabaseHelper.class.getName(),
							"deleteDatabaseFiles",
							"Application database file delete success");
				else
					Logger.log(
							8,
							DatabaseHelper.class.getName(),
							"deleteDatabaseFiles",
							"Application database file delete failure");
			} catch (Exception e) {
				Logger.e("Exception caught while deleting framework database file.", e);
				// Only an exception thrown during the delete reaches this point; a plain false
				// from delete() is logged but not thrown.
				throw new DBException(DatabaseHelper.class.getName(),
						"deleteDatabaseFiles",
						"Exception caught while deleting framework database file.");
			}
		}
	}
	
	/**
	 * Any exception while resolving the path is reported as no backup.
	 */
	public static boolean isBackupAppDBExists() {
		try {
			File file = new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE_BACKUP));
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Copies the app database file to the backup path, replacing any existing backup. Any
	 * exception, including a missing source file, makes it return false; true is returned only
	 * after both streams are closed.
	 */
	public static boolean backupAppDB() {
		
		try {
			String inFileName = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE);
			File dbFile = new File(inFileName);
			FileInputStream fis = new FileInputStream(dbFile);

			String outFileName = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE_BACKUP);

			// Open the empty db as the output stream
			OutputStream output = new FileOutputStream(outFileName);

			// Transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, and the > 0 test ends the loop there; a 2500-byte
			// file is copied as 1024 + 1024 + 452.
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			// Close the streams
			output.flush();
			output.close();
			fis.close();

		} catch (Exception e) {
			return false;
		}
		
		Logger.i("App Db backup created");
		return true;
	}
	
	/**
	 * Returns false when the backup is absent, cannot be deleted or its path cannot be resolved.
	 */
	public static boolean deleteBackupAppDB() {
		
		try {
			File file = new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE_BACKUP));
			return (file.delete());
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isBackupFWDBExists() {
		try {
			File file = new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.FW_DB_FILE_BACKUP));
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same chunked copy as backupAppDB, from the framework database file to its backup path.
	 */
	public static boolean backupFWDB() {
		
		try {
			
			String inFileName = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.FW_DB_FILE);
			File dbFile = new File(inFileName);

			FileInputStream fis = new FileInputStream(dbFile);

			String outFileName = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.FW_DB_FILE_BACKUP);

			// Open the empty db as the output stream
			OutputStream output = new FileOutputStream(outFileName);

			// Transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			// Close the streams
			output.flush();
			output.close();
			fis.close();

		} catch (Exception e) {
			return false;
		}
		
		Logger.i("FW DB Backup created");
		return true;
		
	}
	
	/**
	 * Returns false when the framework backup is absent, cannot be deleted or its path cannot be
	 * resolved.
	 */
	public static boolean deleteBackupFWDB() {
		
		try {
			File file = new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.FW_DB_FILE_BACKUP));
			return (file.delete());
		} catch (Exception e) {
			return false;
		}
	}
}
