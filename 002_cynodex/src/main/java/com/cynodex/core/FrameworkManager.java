/*
 * Holds one framework database handle and builds its schema. The private constructor ties the
 * credential and info-message table names to their model classes in DataStructureTableMapping.
 * initialize picks a Glass-specific or default IDataManager for the framework database path.
 * openOrCreateDatabase then opens that database with a key and, when the file is new, creates
 * every framework table inside one savepoint. initialize must run before openOrCreateDatabase,
 * dropDatabase or resetSyncLayer, because they use dataManager without a null check; destroy
 * clears the singleton so the next getInstance builds a fresh instance.
 */
package com.cynodex.core;

import com.google.common.base.Strings;
import com.cynodex.database.DBException;
import com.cynodex.database.DataManagerImpl;
import com.cynodex.database.DataStructureTableMapping;
import com.cynodex.database.GlassDataManagerImpl;
import com.cynodex.database.IDataManager;
import com.cynodex.logger.Logger;
import com.cynodex.model.ApplicationMeta;
import com.cynodex.model.AttachmentOutObject;
import com.cynodex.model.AttachmentQObject;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.ConflictBEObject;
import com.cynodex.model.FieldMeta;
import com.cynodex.model.FrameworkAttachment;
import com.cynodex.model.FrameworkSettings;
import com.cynodex.model.InObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.LocationTracking;
import com.cynodex.model.MobileAppSettings;
import com.cynodex.model.MobileUserSettings;
import com.cynodex.model.OutObject;
import com.cynodex.model.QueryFunction;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.Settings;
import com.cynodex.model.StructureMeta;
import com.cynodex.model.SystemCredential;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.Utils;

public class FrameworkManager {

	/**
	 * Lazily created by getInstance and set back to null by destroy.
	 */
	private static FrameworkManager frameworkManager = null;
	
	/**
	 * Null until initialize runs. A new instance created after destroy starts with null again.
	 */
	private IDataManager dataManager = null;

	/**
	 * Passed as the schema version to whichever data manager initialize constructs.
	 */
	private static final int FRAMEWORK_DATABASE_VERSION = 1;

	/**
	 * Filled only by getFrameworkSettingsManager; isActive reads this field rather than the
	 * settings singleton itself.
	 */
	private FrameworkSettingsManager frameworkSettingsManager = null;
	
	private FrameworkManager() {
	
		// Runs on every construction, so an instance rebuilt after destroy registers these
		// table-to-class names again before any table is created or read.
		DataStructureTableMapping dataStructureTableMapping = DataStructureTableMapping.getInstance();	
		dataStructureTableMapping.add("CLIENT_CREDENTIAL", SystemCredential.class.getName());
		dataStructureTableMapping.add(InfoMessage.TABLE_NAME, InfoMessage.class.getName());
	}
	
	/**
	 * Returns at once once a data manager exists, so callers such as
	 * FrameworkSettingsManager.getField can invoke it on every read. It only constructs the
	 * manager; the database itself is opened later by openOrCreateDatabase.
	 */
	void initialize() throws DBException {
		
		if(dataManager != null)
			return;
		
		// Decides which IDataManager implementation serves the same framework database path and
		// version.
		boolean runningOnGlass = FrameworkHelper.isRunningOnGlass();
		
		String fwDatabasePath = PathManager.getInstance().getDirectoryPathFor(
				PathManager.PATH_TYPE.FW_DB_FILE);
		
		if(runningOnGlass) {
			
			dataManager = new GlassDataManagerImpl(fwDatabasePath, FRAMEWORK_DATABASE_VERSION);
			
		} else {
			
			dataManager = new DataManagerImpl(fwDatabasePath, FRAMEWORK_DATABASE_VERSION);
		}
	}
	
	public static FrameworkManager getInstance() {

		if (frameworkManager == null)
			frameworkManager = new FrameworkManager();

		return frameworkManager;
	}

	/**
	 * Drops the references without calling close on the data manager; call closeDB first if the
	 * connection should be released.
	 */
	public static void destroy() {

		if (frameworkManager != null) {

			frameworkManager.dataManager = null;
			frameworkManager.frameworkSettingsManager = null;

			frameworkManager = null;

			Logger.i("Destroyed");

		} else {

			Logger.i("Destroy not required. Already null.");
		}
	}

	public IDataManager getDataManager() {
		
		return dataManager;
	}
	
	/**
	 * Each call re-reads the settings singleton and stores it in the field, and only after this
	 * has run can isActive return true.
	 */
	public FrameworkSettingsManager getFrameworkSettingsManager()
			throws DBException {

		this.frameworkSettingsManager = FrameworkSettingsManager.getInstance();

		return frameworkSettingsManager;
	}

	/**
	 * Returns false until getFrameworkSettingsManager has been called at least once. After that it
	 * returns true only when a non-empty ACT_ID setting is stored.
	 */
	public boolean isActive() throws DBException {

		return (this.frameworkSettingsManager != null && !Strings
				.isNullOrEmpty(this.frameworkSettingsManager.getActId()));
	}	

	/**
	 * Requires initialize to have run. An existing database is only opened, with no schema work. A
	 * new one is opened and then filled with every framework table inside a single savepoint.
	 */
	void openOrCreateDatabase(String key) throws DBException {

		boolean databaseExists = dataManager.exists();
		
		if (databaseExists) {
			
			Logger.i("Framework database exists. Opening it.");
			
			dataManager.openOrCreate(key);

		} else {
			
			Logger.i("Framework database does not exists. Creating it.");
			
			dataManager.openOrCreate(key);
			
			String savePointName = Utils.getSavePointName();
			
			// Groups all table creation so a failure part-way can be undone as one unit.
			dataManager.createSavepoint(savePointName);
			
			try {
							
				createFrameworkSettingsTable();
				
				createMetaDataTables();
				
				dataManager.createTable("INFO_MESSAGE",
						InfoMessage.FIELD_NAMES, InfoMessage.FIELD_TYPES,
						InfoMessage.PRIMARY_KEYS, InfoMessage.GID_FIELDS);
					
				createSyncTables();
				
			} catch (Exception e) { 
				
				Logger.e("Exception caught while creating Framework tables",e);
				
				// Undoes every table created since the savepoint and then rethrows, so the caller
				// sees the creation failure.
				dataManager.rollbackToSavepoint(savePointName);
				
				throw e;

			} finally {
				
				// Runs on success and after a rollback alike, so the savepoint never stays open.
				dataManager.releaseSavepoint(savePointName);
			}
		}
	}
	
	public void dropDatabase() throws DBException {
		
		dataManager.dropDatabase();
	}
	
	private void createFrameworkSettingsTable() throws DBException {
		
		dataManager.createTable("FRAMEWORK_SETTINGS",
				FrameworkSettings.FIELD_NAMES, FrameworkSettings.FIELD_TYPES,
				FrameworkSettings.PRIMARY_KEYS, FrameworkSettings.GID_FIELDS);
	}
	
	/**
	 * Creates the metadata, credential, settings, tracking, conflict and attachment tables. The
	 * "CLIENT_CREDENTIAL" literal must stay equal to the name registered in the constructor for
	 * the mapping to apply.
	 */
	private void createMetaDataTables() throws DBException {
		
		dataManager.createTable(ApplicationMeta.TABLE_NAME,
				ApplicationMeta.FIELD_NAMES, ApplicationMeta.FIELD_TYPES,
				ApplicationMeta.PRIMARY_KEYS, ApplicationMeta.GID_FIELDS);
		
		dataManager.createTable(BusinessEntityMeta.TABLE_NAME,
				BusinessEntityMeta.FIELD_NAMES, BusinessEntityMeta.FIELD_TYPES,
				BusinessEntityMeta.PRIMARY_KEYS, BusinessEntityMeta.GID_FIELDS);

		dataManager.createTable(StructureMeta.TABLE_NAME,
				StructureMeta.FIELD_NAMES, StructureMeta.FIELD_TYPES,
				StructureMeta.PRIMARY_KEYS, StructureMeta.GID_FIELDS);

		dataManager.createTable(FieldMeta.TABLE_NAME,
				FieldMeta.FIELD_NAMES, FieldMeta.FIELD_TYPES,
				FieldMeta.PRIMARY_KEYS, FieldMeta.GID_FIELDS);
		
		
		dataManager.createTable("CLIENT_CREDENTIAL",
				SystemCredential.FIELD_NAMES,
				SystemCredential.FIELD_TYPES, SystemCredential.PRIMARY_KEYS,
				SystemCredential.GID_FIELDS);

		dataManager.createTable(QueryFunction.TABLE_NAME,
				QueryFunction.FIELD_NAMES, QueryFunction.FIELD_TYPES,
				QueryFunction.PRIMARY_KEYS, QueryFunction.GID_FIELDS);
		
		dataManager.createTable("MOBILE_APP_SETTINGS",
				MobileAppSettings.FIELD_NAMES, MobileAppSettings.FIELD_TYPES,
				MobileAppSettings.PRIMARY_KEYS, MobileAppSettings.GID_FIELDS);

		dataManager.createTable("MOBILE_USER_SETTINGS",
				MobileUserSettings.FIELD_NAMES, MobileUserSettings.FIELD_TYPES,
				MobileUserSettings.PRIMARY_KEYS, MobileUserSettings.GID_FIELDS);

		dataManager.createTable("LOCATION_TRACKING",
				LocationTracking.FIELD_NAMES, LocationTracking.FIELD_TYPES,
				LocationTracking.PRIMARY_KEYS, LocationTracking.GID_FIELDS);
		
		dataManager.createTable(ConflictBEObject.TABLE_NAME,
				ConflictBEObject.FIELD_NAMES, ConflictBEObject.FIELD_TYPES,
				ConflictBEObject.PRIMARY_KEYS, ConflictBEObject.GID_FIELDS);

		dataManager.createTable(
				"FRAMEWORK_ATTACHMENT",
				FrameworkAttachment.FIELD_NAMES,
				FrameworkAttachment.FIELD_TYPES,
				FrameworkAttachment.PRIMARY_KEYS,
				FrameworkAttachment.GID_FIELDS);
	}
		
	/**
	 * Creates the inbound, outbound and sent-item queues plus the settings and attachment queue
	 * tables. The attachment queue table uses the createTable overload that takes no GID field
	 * list.
	 */
	private void createSyncTables() throws DBException {
		
		dataManager.createTable(InObject.TABLE_NAME,
				InObject.FIELD_NAMES, InObject.FIELD_TYPES,
				InObject.PRIMARY_KEYS, InObject.GID_FIELDS);
		
		dataManager.createTable(OutObject.TABLE_NAME,
				OutObject.FIELD_NAMES, OutObject.FIELD_TYPES,
				OutObject.PRIMARY_KEYS, OutObject.GID_FIELDS);		

		dataManager.createTable(SentItemObject.TABLE_NAME,
				SentItemObject.FIELD_NAMES, SentItemObject.FIELD_TYPES,
				SentItemObject.PRIMARY_KEYS, SentItemObject.GID_FIELDS);
		
		dataManager.createTable("SETTINGS",
				Settings.FIELD_NAMES, Settings.FIELD_TYPES,
				Settings.PRIMARY_KEYS, Settings.GID_FIELDS);
		
		dataManager.createTable(AttachmentQObject.TABLE_NAME,
				AttachmentQObject.FIELD_NAMES, AttachmentQObject.FIELD_TYPES,
				AttachmentQObject.PRIMARY_KEYS);
		
		dataManager.createTable(AttachmentOutObject.TABLE_NAME,
				AttachmentOutObject.FIELD_NAMES, AttachmentOutObject.FIELD_TYPES,
				AttachmentOutObject.PRIMARY_KEYS, AttachmentOutObject.GID_FIELDS);			
	}

	/**
	 * Empties only the outbound, inbound and sent-item tables inside one savepoint; settings and
	 * attachment tables keep their rows. Unlike openOrCreateDatabase, a failure here is logged and
	 * rolled back but not rethrown, so the caller gets no exception.
	 */
	public void resetSyncLayer() throws DBException {

		String savePointName = Utils.getSavePointName();
		
		dataManager.createSavepoint(savePointName);

		try {

			dataManager.delete(OutObject.TABLE_NAME);

			dataManager.delete(InObject.TABLE_NAME);

			dataManager.delete(SentItemObject.TABLE_NAME);

		} catch (Exception e) {

			Logger.e("Exception caught resetting Framework Sync tables",e);

			dataManager.rollbackToSavepoint(savePointName);

		} finally {

			dataManager.releaseSavepoint(savePointName);
		}
	}

	/**
	 * Does nothing when initialize has not run or destroy has cleared the handle.
	 */
	public void closeDB() throws DBException {
		
		if(dataManager != null) {
			
			dataManager.close();
		}
	}
}
