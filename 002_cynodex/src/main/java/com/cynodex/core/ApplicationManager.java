/*
 * Manages one application's local database and the metadata rows that describe it in the framework
 * database. getInstance hands out a lazily created singleton, and initialize must run first: it
 * stores the app name that checkInitialization requires and opens the app database once.
 * deployApplication then works in a fixed order. If no version is recorded, it parses the metadata
 * XML, registers the app, saves business entity, structure and field rows, builds tables from
 * those saved rows and creates indexes. On every call it finally maps structure names to class
 * names. Lookups query the framework data manager, and three of them keep per-instance caches that
 * destroy clears.
 */
package com.cynodex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Strings;
import com.cynodex.database.DBException;
import com.cynodex.database.DataManagerImpl;
import com.cynodex.database.DataStructureTableMapping;
import com.cynodex.database.GlassDataManagerImpl;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.ApplicationMeta;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.FieldMeta;
import com.cynodex.model.IndexMeta;
import com.cynodex.model.StructureMeta;
import com.cynodex.parser.ApplicationMetaDataParser;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.Utils;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class ApplicationManager
{

	/**
	 * The one shared instance; getInstance creates it on first use and destroy sets it back to
	 * null, so the next getInstance builds a fresh object with empty caches and no open database
	 * reference.
	 */
	private static ApplicationManager applicationManager = null;

	/**
	 * Handle to the application's own database. A non-null value makes initialize return early, so
	 * the first successful call fixes the path, key and version for the life of this instance.
	 */
	private IDataManager applicationDataManager = null;

	/**
	 * Set only by initialize; checkInitialization rejects null or empty, and it is the key used to
	 * find this app's ApplicationMeta row.
	 */
	private String appName = null;
	private String appBuildNo = null;

	/**
	 * Field lists keyed by structure name, filled by getFieldsMeta on the first non-empty result;
	 * lookups that find nothing are not stored, so they hit the database again next time.
	 */
	private Hashtable<String, FieldMeta[]> fieldMetasCache = new Hashtable<String, FieldMeta[]>();
	/**
	 * Business entity rows keyed by BE name, filled by getBusinessEntityMeta only on a hit and
	 * cleared by destroy.
	 */
	private Hashtable<String, BusinessEntityMeta> businessEntityMetaCache = new Hashtable<String, BusinessEntityMeta>();
	/**
	 * Structure rows keyed by structure name alone, filled by the one-argument getStructureMeta
	 * only on a hit.
	 */
	private Hashtable<String, StructureMeta> structureMetaCache = new Hashtable<String, StructureMeta>();
	
	/**
	 * Context resolved by isRunnable and used there to start the first activity again.
	 */
	private static Context applicationContext = null;

	/**
	 * Ensures the three caches exist before any lookup uses them.
	 */
	private ApplicationManager()
	{
		if (fieldMetasCache == null)
		{
			fieldMetasCache = new Hashtable<String, FieldMeta[]>();
		}

		if (businessEntityMetaCache == null)
		{
			businessEntityMetaCache = new Hashtable<String, BusinessEntityMeta>();
		}

		if (structureMetaCache == null)
		{
			structureMetaCache = new Hashtable<String, StructureMeta>();
		}
	}
	
	/**
	 * Returns the same object on every call until destroy clears it; after destroy the new
	 * instance needs initialize again.
	 */
	public static ApplicationManager getInstance()
	{
		if (applicationManager == null)
		{
			applicationManager = new ApplicationManager();
		}
		
		return applicationManager;
	}
	
	
	/**
	 * This method is to check for a condition when the app was forced to close by the android OS, 
	 * and has been open again through one of the options available to restart it (recent apps or launcher).
	 * In this case the framework would not be loaded, and hence this method checks for that condition and 
	 * does a restart of the application. 
	 * @param currentActivity
	 * @param applicationStartActivityClass
	 * @return boolean
	 * 
	 */
	public static boolean isRunnable(Activity currentActivity, Class applicationStartActivityClass)
	{
		// When the framework is already loaded this returns true at once; every other path returns
		// false, telling the caller not to continue its own setup.
		boolean isFrameworkInitialized = RuntimeEngine.isFrameworkInitialized();
		
		 if (isFrameworkInitialized)
		 {
			 return true;
		 }
		 else
		 {
			 if (currentActivity != null)
					{
						try
						{
							// Prefers the context the framework already holds; otherwise takes the
							// activity's application context and stores it in FrameworkHelper so
							// later code sees the same one.
							if (FrameworkHelper.applicationContext != null)
							{
								applicationContext = FrameworkHelper.applicationContext;			
							}
							else
							{
								applicationContext = currentActivity.getApplicationContext();
								FrameworkHelper.setApplicationContext(applicationContext);
							}
						}
						catch (Exception exception)
						{
							Logger.e("Exception caught while getting Application Context.", exception);
							return false;
						}
						
						// The stale activity is finished before the start activity is launched, so
						// the user lands on the restarted flow rather than the broken screen.
						currentActivity.finish();
						
						Logger.i("Applications stopped by Android. Stopped the current activity: " + currentActivity);
						
						Intent intent = new Intent(applicationContext, applicationStartActivityClass);
						// Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called
						// from a non-Activity context such as the application context used here.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						applicationContext.startActivity(intent);
						
						Logger.i("Applications stopped by Android. Started the base / first activity: " + applicationStartActivityClass.getName());
					}
					else
					{
						Logger.i("Applications stopped by Android. Current activity NULL");
					}
			 
			 // Reached both after a restart was launched and when the current activity was null
			 // and nothing could be restarted.
			 return false;
		 }
	}
	
	/**
	 * Drops the singleton, its fields and its caches; it does not call close on the app database,
	 * which closeDB does, so call that first if the file must be released.
	 */
	public static void destroy()
	{
		if(applicationManager != null)
		{
			applicationManager.appBuildNo = null;
			applicationManager.applicationDataManager = null;
			applicationManager.appName = null;

			if(applicationManager.fieldMetasCache != null)
			{
				applicationManager.fieldMetasCache.clear();
			}

			if(applicationManager.businessEntityMetaCache != null)
			{
				applicationManager.businessEntityMetaCache.clear();
			}

			if(applicationManager.structureMetaCache != null)
			{
				applicationManager.structureMetaCache.clear();
			}

			applicationManager = null;
			Logger.i("Destroyed");
		}
		else
		{
			Logger.i("Destroy not required. Already null.");
		}
	}

	public void setAppBuild(String appBuildNo)
	{
		this.appBuildNo = appBuildNo;
	}
	public String getAppBuild(){
	    return this.appBuildNo;
	}
	
	/**
	 * A repeated call returns before touching anything, so it also does not change appName. On the
	 * first call the database type depends on the platform: GlassDataManagerImpl on Glass,
	 * DataManagerImpl otherwise. Both use the APP_DB_FILE path from PathManager, and the result is
	 * opened or created with the given key.
	 */
	public void initialize(String appName, String key, int version) throws DBException
	{		
		if (applicationDataManager != null)
		{
			return;
		}
		
		this.appName = appName;
		
		if (applicationDataManager == null)
		{
			boolean runningOnGlass = FrameworkHelper.isRunningOnGlass();
			String appDatabasePath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE);
			
			if (runningOnGlass)
			{
				applicationDataManager = new GlassDataManagerImpl(appDatabasePath, version);
			}
			else
			{
				applicationDataManager = new DataManagerImpl(appDatabasePath, version);
			}
			
			applicationDataManager.openOrCreate(key);
		}
		
		
	}

	/**
	 * Only the app name is checked, so a method guarded by this still runs when appName is set but
	 * the data manager is not.
	 */
	private void checkInitialization() throws DBException 
	{
		if (Strings.isNullOrEmpty(appName))
		{
			throw new DBException(getClass().getName(), "checkInitialization", "Application Name not initialized");
		}
	}

	/**
	 * Doubles single quotes so a value can sit inside a '...' SQL literal, e.g. O'Neil becomes
	 * O''Neil; null stays null, which string concatenation then renders as the text null.
	 */
	private static String escapeLiteral(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}

	/**
	 * Throws DBException until initialize has set a non-empty app name.
	 */
	public IDataManager getDataManager() throws DBException
	{
		checkInitialization();
		
		return applicationDataManager;
	}	

	/**
	 * Deployment runs only when there is no ApplicationMeta row for appName or that row has no
	 * version. An installed app skips straight to the structure mapping, so deploying again with
	 * the same XML does not recreate metadata or tables.
	 */
	void deployApplication(String metaDataXml) throws DBException
	{
		ApplicationMeta applicationMeta = getApplicationMeta(appName);

		if ((applicationMeta == null) || (applicationMeta.getVersion() == null))
		{
			ApplicationMetaDataParser applicationMetaDataHandler = null;
			try
			{
				applicationMetaDataHandler = new ApplicationMetaDataParser(metaDataXml);
			}
			catch (ApplicationException ae)
			{
				Logger.e("ApplicationException caught while parsing MetaData", ae);
				throw new DBException(getClass().getName(), "initializeApplication", "ApplicationException caught while parsing MetaData, " + ae.getMessage());
			}
			
			applicationMeta = applicationMetaDataHandler.getApplicationMeta();
			
			String tempAppName = applicationMeta.getName();
			// Metadata for a different app is rejected before anything is written; the comparison
			// ignores case, so "Demo" matches "DEMO".
			if (!appName.equalsIgnoreCase(tempAppName))
			{
				throw new DBException(getClass().getName(), "deployApplication", "Application does not match with the name in meta xml. App Name: " + appName + " Meta App Name: " + tempAppName);
			}

			Vector<BusinessEntityMeta> businessEntityMetas = applicationMetaDataHandler.getBusinessEntityMetas();
			Vector<StructureMeta> structureMetas = applicationMetaDataHandler.getStructureMetas();
			Vector<FieldMeta> fieldMetas = applicationMetaDataHandler.getFieldMetas();
			Vector<IndexMeta> indexMetas = applicationMetaDataHandler.getIndexMetas();

			// Registration comes first so the row exists when the version UPDATE below runs; it
			// inserts only when no row with that name exists.
			registerApplication(applicationMeta);

			try
			{
				IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
				// This UPDATE has no WHERE clause, so it writes the version into every
				// ApplicationMeta row. A failure here is logged and swallowed, and deployment
				// continues without the version.
				frameworkDataManager.execute("UPDATE " + ApplicationMeta.TABLE_NAME + " SET " + ApplicationMeta.VERSION + "= '" + escapeLiteral(applicationMeta.getVersion()) + "'");
			}
			catch (DBException dbe)
			{
				Logger.e("DBException caught while updating App version in ApplicationMeta.", dbe);
			}

			// createDatabase reads structure and field rows back from the framework database, so
			// these rows must be saved first.
			createMetaData(businessEntityMetas, structureMetas, fieldMetas);

			createDatabase();

			// Indexes need the tables created by the previous step.
			createIndex(indexMetas);
		}

		// Runs on every deploy call, including when the app was already deployed, so the
		// name-to-class mapping is rebuilt at each start.
		mapApplicationTablesToStructures();
	}
	
	
	/**
	 * Map every registered structure of the application to its respective class name.
	 */
	private void mapApplicationTablesToStructures() throws DBException
	{
		 // Fetches every structure row in the table; a null result, meaning no rows, leaves the
		 // mapping untouched.
		 StructureMeta[] structureMetas = getStructureMeta();
		 DataStructureTableMapping dataStructureTableMapping = DataStructureTableMapping.getInstance();
		 
		 if (structureMetas != null)
		 {
			 for (int i = 0; i < structureMetas.length; i++)
			 {
				  StructureMeta structureMeta = structureMetas[i];
				  String structureName = structureMeta.getStructName();
				  String structureClassName = structureMeta.getClassName();
				  
				  dataStructureTableMapping.add(structureName, structureClassName);
			 }
		 }
	}

	
	/**
	 * An app counts as active when its stored ID is non-empty (see isActive), so this writes the
	 * given ID into the app's ApplicationMeta row.
	 */
	public void activateApplication(String appId) throws DBException
	{
		checkInitialization();

		ApplicationMeta applicationMeta = getApplicationMeta(appName);

		applicationMeta.setID(appId);

		updateApplicationMeta(applicationMeta);
	}

	
	public void deactivateApplication(String appId) throws DBException
	{
		checkInitialization();

		ApplicationMeta applicationMeta = getApplicationMeta(appName);

		// Clearing the ID to an empty string is what makes isActive return false.
		applicationMeta.setID("");

		updateApplicationMeta(applicationMeta);
	}

	
	/**
	 * True only when the stored ID is neither null nor empty; equalsIgnoreCase("") is just an
	 * emptiness test.
	 */
	public boolean isActive() throws DBException
	{
		checkInitialization();

		ApplicationMeta applicationMeta = getApplicationMeta(appName);
		String appId = applicationMeta.getID();

		if ((appId != null) && (!appId.equalsIgnoreCase("")))
		{
			return true;
		}

		return false;
	}

	
	/**
	 * Looks up by the name inside the parsed metadata, which deployApplication has already matched
	 * against appName, and inserts only when absent, so repeated deploys never add a second row.
	 */
	private void registerApplication(ApplicationMeta applicationMeta) throws DBException
	{
		checkInitialization();

		String name = applicationMeta.getName();

		ApplicationMeta appMeta = getApplicationMeta(name);

		if (appMeta == null)
		{
			createApplicationMeta(applicationMeta);
		}
	}

	
	/**
	 * Inserts into the framework database, not the application database.
	 */
	void createApplicationMeta(ApplicationMeta applicationMeta) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		frameworkDataManager.insert(applicationMeta);
	}

	
	/**
	 * Writes the whole row back through the framework data manager.
	 */
	void updateApplicationMeta(ApplicationMeta applicationMeta) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		frameworkDataManager.update(applicationMeta);
	}

	
	public String getApplicationName()
	{
		return appName;
	}

	/**
	 * Returns the Application ID. The application need not be active!
	 * 
	 * @return String: Application ID
	 */
	public String getApplicationId()
	{
		try
		{
			// Uses the lookup keyed by the stored appName; a database error is logged and reported
			// as null rather than thrown.
			ApplicationMeta applicationMeta = getApplicationMeta();
			return applicationMeta.getID();
		}
		catch (DBException exception)
		{
			Logger.e("Exception caught while retrieving application id from ApplicationMeta table", exception);

			return null;
		}
	}
	
	/**
	 * Method to check if the application is running in demo mode or not.
	 * @return boolean
	 * @throws DBException
	 */
	public boolean isInDemoMode() throws DBException
	{
		// Reads the flag from the user settings singleton; nothing here depends on the application
		// metadata.
		UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
		return userSettingsManager.getDemoMode();
	}

	
	/**
	 * Same query as the one-argument form but keyed by the stored appName; returns the first
	 * matching row, or null when appName is unset or no row matches.
	 */
	public ApplicationMeta getApplicationMeta() throws DBException
	{
		if ((appName != null) && (appName.compareTo("") != 0))
		{
			String whereClause = ApplicationMeta.APP_NAME + "= '" + escapeLiteral(appName) + "'";

			IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
			IDataStructure[] applicationMetas = frameworkDataManager.get(ApplicationMeta.TABLE_NAME, whereClause, ApplicationMeta.class);

			if( (applicationMetas != null) && (applicationMetas.length > 0) )
			{
				return (ApplicationMeta) applicationMetas[0];
			}
		}

		return null;
	}

	
	/**
	 * Takes the name explicitly so deployApplication and registerApplication can look up a row
	 * before or without relying on the stored state.
	 */
	public ApplicationMeta getApplicationMeta(String appName) throws DBException
	{
		if ((appName != null) && (appName.compareTo("") != 0))
		{
			String whereClause = ApplicationMeta.APP_NAME + " = '" + escapeLiteral(appName) + "'";
			IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

			IDataStructure[] applicationMetas = frameworkDataManager.get(ApplicationMeta.TABLE_NAME, whereClause, ApplicationMeta.class);

			if( (applicationMetas != null) && (applicationMetas.length > 0) )
			{
				return (ApplicationMeta) applicationMetas[0];
			}
		}

		return null;
	}

	
	/**
	 * This method returns all BusinessEntities of an App
	 * 
	 * @return BusinessEntityMeta[]
	 * @throws DBException
	 */
	public BusinessEntityMeta[] getBusinessEntitiesMeta() throws DBException
	{
		// Not cached; the untyped rows are copied into a typed array, and an empty table yields
		// null rather than an empty array.
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		IDataStructure[] dataStructures = frameworkDataManager.get(BusinessEntityMeta.TABLE_NAME, BusinessEntityMeta.class);

		if( (dataStructures == null) || (dataStructures.length == 0) )
		{
			return null;
		}

		BusinessEntityMeta[] businessEntityMetas = new BusinessEntityMeta [dataStructures.length];		
		System.arraycopy(dataStructures, 0, businessEntityMetas, 0, dataStructures.length);

		return businessEntityMetas;
	}

	
	public BusinessEntityMeta getBusinessEntityMeta(String beName) throws DBException
	{
		// A null name returns null without a query and is logged only at debug level.
		if (beName == null)
		{
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
			{
				Logger.d("BE NAME is null");
			}

			return null;
		}

		if (businessEntityMetaCache == null)
		{
			businessEntityMetaCache = new Hashtable<String, BusinessEntityMeta>();
		}

		// containsKey is used because only hits are stored, so a present key always holds a row.
		if (businessEntityMetaCache.containsKey(beName))
		{
			return businessEntityMetaCache.get(beName);
		}

		String whereClause = BusinessEntityMeta.BE_NAME + " = '" + escapeLiteral(beName) + "'";

		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		IDataStructure[] dataStructures = frameworkDataManager.get(BusinessEntityMeta.TABLE_NAME, whereClause, BusinessEntityMeta.class);

		if( (dataStructures == null) || (dataStructures.length == 0) )
		{
			return null;
		}

		BusinessEntityMeta businessEntityMeta = (BusinessEntityMeta) dataStructures[0];		

		businessEntityMetaCache.put(beName, businessEntityMeta);

		return businessEntityMeta;
	}

	
	/**
	 * This method can be used to check whether attachments are supported for a particular business entity
	 * 
	 * @param beName
	 * @return attachmentSupported
	 * @throws DBException
	 * @throws ApplicationException
	 */
	public boolean isAttachmentSupported(String beName) throws DBException, ApplicationException
	{
		// An unknown business entity counts as not supporting attachments rather than raising an
		// error.
		BusinessEntityMeta businessEntityMeta = getBusinessEntityMeta(beName);

		if (businessEntityMeta == null)
		{
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
			{
				Logger.d("Invalid BE: " + beName);
			}

			return false;
		}

		return businessEntityMeta.isAttachmentSupported();
	}


	/**
	 * This method return the header structure meta data for a particular business entity
	 * 
	 * @param beName
	 * @return StructureMeta
	 * @throws DBException
	 */
	public StructureMeta getHeaderStructureMeta(String beName) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

		// IS_HEADER is stored as text, so the filter compares against the literal 'true'; only the
		// first matching row is returned.
		String whereClause = StructureMeta.BE_NAME + " = '" + escapeLiteral(beName) + "' AND " + StructureMeta.IS_HEADER + " = 'true'";
		IDataStructure[] dataStructures = frameworkDataManager.get(StructureMeta.TABLE_NAME, whereClause, StructureMeta.class);

		if( (dataStructures == null) || (dataStructures.length == 0) )
		{
			return null;
		}

		StructureMeta structureMeta = (StructureMeta) dataStructures[0];		

		return structureMeta;
	}

	/**
	 * This method gets the Structure Meta Data of a Business Entity based on the Structure Name 
	 * 
	 * @param beName
	 * @param structureName
	 * @return StructureMeta
	 * @throws DBException
	 */
	public StructureMeta getStructureMeta(String beName, String structureName) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

		// Not cached; matches on both BE and structure name and returns the first row or null.
		String whereClause = StructureMeta.BE_NAME + " = '" + escapeLiteral(beName) + "' AND " + StructureMeta.STRUCT_NAME + " = '" + escapeLiteral(structureName) + "'";
		IDataStructure[] structureMetas = frameworkDataManager.get(StructureMeta.TABLE_NAME, whereClause, StructureMeta.class);

		if( ( structureMetas != null ) && (structureMetas.length > 0) )
		{
			return (StructureMeta) structureMetas[0];
		}

		return null;
	}

	/**
	 * Keyed by structure name alone, so if two business entities share a structure name, the first
	 * row the query returns is cached and served for both.
	 */
	public StructureMeta getStructureMeta(String structureName) throws DBException
	{
		if (structureMetaCache == null)
		{
			structureMetaCache = new Hashtable<String, StructureMeta>();
		}

		if (structureMetaCache.containsKey(structureName))
		{
			return structureMetaCache.get(structureName);
		}

		String whereClause = StructureMeta.STRUCT_NAME + " = '" + escapeLiteral(structureName) + "'";

		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		IDataStructure[] structureMetas = frameworkDataManager.get(StructureMeta.TABLE_NAME, whereClause, StructureMeta.class);

		if( (structureMetas == null) || (structureMetas.length == 0) )
		{
			return null;
		}

		StructureMeta structureMeta = (StructureMeta) structureMetas[0];		

		structureMetaCache.put(structureName, structureMeta);

		return structureMeta;
	}

	/**
	 * Every structure of one business entity, header and items alike, or null when there are none.
	 */
	public StructureMeta[] getStructureMetas(String beName) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

		String whereClause = StructureMeta.BE_NAME + " = '" + escapeLiteral(beName) + "'";
		IDataStructure[] dataStructures = frameworkDataManager.get(StructureMeta.TABLE_NAME, whereClause, StructureMeta.class);

		if( (dataStructures == null) || (dataStructures.length == 0) )
		{
			return null;
		}

		StructureMeta[] structureMetas = new  StructureMeta [dataStructures.length];
		System.arraycopy(dataStructures, 0, structureMetas, 0, dataStructures.length);

		return structureMetas;
	}

	/**
	 * All structure rows across business entities, used by mapApplicationTablesToStructures; null
	 * when the table is empty.
	 */
	private StructureMeta[] getStructureMeta() throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		IDataStructure[] dataStructures = frameworkDataManager.get(StructureMeta.TABLE_NAME, StructureMeta.class);

		if( (dataStructures == null) || (dataStructures.length == 0) )
		{
			return null;
		}

		StructureMeta[] structureMetas = new  StructureMeta [dataStructures.length];
		System.arraycopy(dataStructures, 0, structureMetas, 0, dataStructures.length);

		return structureMetas;
	}


	/**
	 * Once a non-empty list is cached, later calls return the same array object, so callers that
	 * modify it change the cached copy.
	 */
	public FieldMeta[] getFieldsMeta(String structureName) throws DBException
	{
		if (fieldMetasCache == null)
		{
			fieldMetasCache = new Hashtable<String, FieldMeta[]>();
		}

		FieldMeta[] fieldMetas = fieldMetasCache.get(structureName);

		if ( fieldMetas != null )
		{
			return fieldMetas;
		}		

		String whereClause = FieldMeta.STRUCT_NAME + " = '" + escapeLiteral(structureName) + "'";

		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		IDataStructure[] dataStructures = frameworkDataManager.get(FieldMeta.TABLE_NAME, whereClause, FieldMeta.class);

		if( (dataStructures == null) || (dataStructures.length == 0) )
		{
			return null;
		}

		fieldMetas = new FieldMeta[dataStructures.length];
		System.arraycopy(dataStructures, 0, fieldMetas, 0, dataStructures.length);

		if ( fieldMetas != null )
		{
			fieldMetasCache.put(structureName, fieldMetas);
		}		

		return fieldMetas;
	}

	public FieldMeta getFieldMeta(String structureName, String fieldName) throws DBException
	{
		// Not cached; matches structure and field name and returns the first row or null.
		String whereClause = FieldMeta.STRUCT_NAME + " = '" + escapeLiteral(structureName) + "' AND " + FieldMeta.FIELD_NAME + " = '" + escapeLiteral(fieldName) + "'";

		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		IDataStructure[] fieldMeta = frameworkDataManager.get(FieldMeta.TABLE_NAME, whereClause, FieldMeta.class);

		if( (fieldMeta == null) || (fieldMeta.length == 0) )
		{
			return null;
		}

		return (FieldMeta) fieldMeta[0];
	}

	public String[] getGIDFields(String structureName) throws DBException 
	{
		// IS_GID is stored as text and compared to 'true'. With fields A (GID), B and C (GID), the
		// result is {"A", "C"} in the order the query returns them; null when no GID field exists.
		final String whereClause = FieldMeta.STRUCT_NAME + " = '" + escapeLiteral(structureName) + "'" + " AND " + FieldMeta.IS_GID + " = '" + "true" + "'";

		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		IDataStructure[] fieldMetas = frameworkDataManager.get(FieldMeta.TABLE_NAME, whereClause, FieldMeta.class);

		if((fieldMetas != null) && (fieldMetas.length > 0))
		{
			final String[] fieldNames = new String[ fieldMetas.length ];

			for(int i = 0; i < fieldMetas.length; i++)
			{
				fieldNames[i] = ((FieldMeta) fieldMetas[i]).getFieldName();
			}

			return fieldNames;
		}

		return null;
	}

	
	/**
	 * Deletes the row from the framework database only; the in-memory caches are not touched, so a
	 * cached entry for that name remains until destroy.
	 */
	void removeBusinessEntity(String beName) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

		String whereClause = BusinessEntityMeta.BE_NAME + " = '" + escapeLiteral(beName) + "'";
		frameworkDataManager.delete(BusinessEntityMeta.TABLE_NAME, whereClause);
	}

	
	/**
	 * All three keys must match, so only that one field row of that structure is removed.
	 */
	void removeFieldMeta(String beName, String structureName, String fieldName) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

		String whereClause = FieldMeta.BE_NAME + " = '" + escapeLiteral(beName) + "' AND " + FieldMeta.STRUCT_NAME + " = '" + escapeLiteral(structureName) + "' AND " + FieldMeta.FIELD_NAME + " = '" + escapeLiteral(fieldName) + "'";
		frameworkDataManager.delete(FieldMeta.TABLE_NAME, whereClause);
	}

	
	/**
	 * Removes the structure row only; its field rows and its table are left as they are.
	 */
	void removeStructureMeta(String beName, String structureName) throws DBException
	{
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

		String whereClause = StructureMeta.BE_NAME + " = '" + escapeLiteral(beName) + "' AND " + StructureMeta.STRUCT_NAME + " = '" + escapeLiteral(structureName) + "'";
		frameworkDataManager.delete(StructureMeta.TABLE_NAME, whereClause);
	}


	/**
	 * Everything is written inside one savepoint on the framework database, in the order business
	 * entities, structures, then fields. Any failure rolls back to the savepoint and is rethrown
	 * as DBException, including a null vector, whose size() call throws inside the try. The
	 * savepoint is released in finally on both paths.
	 */
	void createMetaData(Vector<BusinessEntityMeta> businessEntityMetas, Vector<StructureMeta> structureMetas, Vector<FieldMeta> fieldMetas) throws DBException
	{
		final IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		final Vector<BusinessEntityMeta> beMetas = businessEntityMetas;
		final Vector<StructureMeta> strMetas = structureMetas;
		final Vector<FieldMeta> fldMetas = fieldMetas;

		final String savePointName = Utils.getSavePointName();

		frameworkDataManager.createSavepoint(savePointName);

		int size = 0;

		BusinessEntityMeta businessEntityMeta = null;
		StructureMeta structureMeta = null;
		FieldMeta fieldMeta = null;

		try
		{
			size = beMetas.size();
			for(int i = 0; i < size; i++)
			{
				businessEntityMeta = beMetas.elementAt(i);
				frameworkDataManager.insert(businessEntityMeta);
			}

			size = strMetas.size();
			for(int i = 0; i < size; i++)
			{
				structureMeta = strMetas.elementAt(i);
				frameworkDataManager.insert(structureMeta);
			}

			size = fldMetas.size();
			for(int i = 0; i < size; i++)
			{
				fieldMeta = fldMetas.elementAt(i);
				frameworkDataManager.insert(fieldMeta);
			}
		}
		catch(Exception exception)
		{
			Logger.e("Exception caught while saving BE/Structure/Field meta", exception);

			frameworkDataManager.rollbackToSavepoint(savePointName);

			throw new DBException(getClass().getName(), "createMetaData", "Exception caught while saving BE/Structure/Field meta, " + exception.getMessage());
		}		
		finally
		{
			frameworkDataManager.releaseSavepoint(savePointName);
		}
	}

	
	/**
	 * The savepoint is taken on the application database, so it covers the tables created here.
	 * The attachment metadata rows inserted into the framework database below are outside it and
	 * are not undone by the rollback.
	 */
	private void createDatabase() throws DBException
	{
		checkInitialization();

		String savePointName = Utils.getSavePointName();
		applicationDataManager.createSavepoint(savePointName);

		try
		{
			final IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();

			// Reads all structure rows just saved by createMetaData; a null result makes the
			// length access throw, which the catch turns into a DBException after rollback.
			IDataStructure[] structureMetas = frameworkDataManager.get(StructureMeta.TABLE_NAME, StructureMeta.class);

			final int noOfStructureMetas = structureMetas.length;
			StructureMeta structureMeta = null;			

			// Every item table, and the attachment table, gets an FID column that refers to the
			// LID column of its header table.
			String[] foreignKeysForItemStructure = {"FID"};
			String[] parentsForForeignKeysInHeaderStructure = {"LID"};

			for (int i = 0; i < noOfStructureMetas; i++)
			{
				structureMeta = (StructureMeta) structureMetas[i];
				// Structures whose business entity has SAVE_BE false get no table; a structure
				// whose BE row is missing throws here and rolls the whole run back.
				final BusinessEntityMeta businessEntityMeta = getBusinessEntityMeta(structureMeta.getBeName());
				if(!businessEntityMeta.getSAVE_BE()){
					continue;
				}
				String whereClause = FieldMeta.APP_NAME + " = '" + escapeLiteral(structureMeta.getAppName()) + "' AND " + FieldMeta.BE_NAME + " = '" + escapeLiteral(structureMeta.getBeName()) + "' AND " + FieldMeta.STRUCT_NAME + " = '" + escapeLiteral(structureMeta.getStructName()) + "'";
				IDataStructure[] fieldMetas = frameworkDataManager.get(FieldMeta.TABLE_NAME, whereClause, FieldMeta.class);

				int noOfFields = 0;
				int columnIndex = 0;

				String[] columnNames = null; 
				String[] columnTypes = null; 
				boolean[] mandatoryFields = null;
				// LID is the primary key of every table created here.
				String[] primaryKeys = {"LID"};
				Vector<String> gidsVector = new Vector<String>();

				final boolean structureIsHeader = structureMeta.getIsHeader();

				// Header tables start with five system columns: LID, TIME_STAMP, OBJECT_STATUS,
				// SYNC_STATUS and HAS_CONFLICT. A header with 3 fields therefore gets 8 columns,
				// with the fields at indices 5 to 7.
				if (structureIsHeader)
				{
					noOfFields = fieldMetas.length + 5;
					columnNames = new String[noOfFields]; 
					columnTypes = new String[noOfFields]; 
					mandatoryFields = new boolean[noOfFields];

					columnNames[0] = "LID"; 
					columnTypes[0] = "TEXT";
					mandatoryFields[0] = true;

					columnNames[1] = "TIME_STAMP";
					columnTypes[1] = "INTEGER";
					mandatoryFields[1] = true;

					columnNames[2] = "OBJECT_STATUS"; 
					columnTypes[2] = "INTEGER";
					mandatoryFields[2] = false;

					columnNames[3] = "SYNC_STATUS";
					columnTypes[3] = "INTEGER";
					mandatoryFields[3] = false;

					columnNames[4] = "HAS_CONFLICT";
					columnTypes[4] = "TEXT"; 
					mandatoryFields[4] = false;

					columnIndex = 5;
				}
				else
				{
					/*
					 * Attachment structures are skipped here; their table and
					 * meta data are created together with the header structure.
					 */
					
					if( structureMeta.getStructName().toLowerCase().endsWith("_attachment") )
					{
						continue;
					}
					
					// Item tables also have five system columns, but FID replaces HAS_CONFLICT and
					// sits at index 1, so field columns again start at index 5.
					noOfFields = fieldMetas.length + 5;
					columnNames = new String[noOfFields]; 
					columnTypes = new String[noOfFields]; 
					mandatoryFields = new boolean[noOfFields];

					columnNames[0] = "LID"; 
					columnTypes[0] = "TEXT";
					mandatoryFields[0] = true;

					columnNames[1] = "FID";
					columnTypes[1] = "TEXT";
					mandatoryFields[1] = true;

					columnNames[2] = "TIME_STAMP";
					columnTypes[2] = "INTEGER";
					mandatoryFields[2] = true;

					columnNames[3] = "OBJECT_STATUS"; 
					columnTypes[3] = "INTEGER";
					mandatoryFields[3] = false;

					columnNames[4] = "SYNC_STATUS"; 
					columnTypes[4] = "INTEGER";
					mandatoryFields[4] = false;

					columnIndex = 5;
				}

				FieldMeta fieldMeta = null;

				// Fields are appended in the order the query returned them; each GID field is also
				// collected so it becomes a unique key of the table.
				for (int j=0; j<fieldMetas.length; j++)
				{
					fieldMeta = (FieldMeta) fieldMetas[j];

					columnNames[columnIndex] = fieldMeta.getFieldName();
					columnTypes[columnIndex] = fieldMeta.getSqlType();

					if (fieldMeta.isGid())
					{
						gidsVector.addElement(fieldMeta.getFieldName());
					}

					mandatoryFields[columnIndex] = fieldMeta.isMandatory();

					columnIndex++;
				}

				final int noOfGids = gidsVector.size();
				final String[] uniqueKeys = new String[noOfGids];
				for(int j = 0; j < noOfGids; j++)
				{
					uniqueKeys[j] = gidsVector.elementAt(j);
				}

				if (structureIsHeader)
				{
					// Header tables are created with no foreign key.
					applicationDataManager.createTable(structureMeta.getStructName(), columnNames, columnTypes, primaryKeys, uniqueKeys, mandatoryFields, null, null, null);

					if (businessEntityMeta.isAttachmentSupported())
					{
						// The attachment table is named after the business entity plus
						// _ATTACHMENT, takes its columns from AttachmentItem and links FID to the
						// header's LID.
						applicationDataManager.createTable(businessEntityMeta.getBeName() + "_ATTACHMENT", AttachmentItem.FIELD_NAMES, AttachmentItem.FIELD_TYPES, AttachmentItem.PRIMARY_KEYS, AttachmentItem.GID_FIELDS, AttachmentItem.MANDATORY_FIELDS, foreignKeysForItemStructure, structureMeta.getStructName(), parentsForForeignKeysInHeaderStructure);

						// Make StructureMeta and FieldMeta Data items for Attachment
						// so that the attachment is handled like other structures

						StructureMeta attStrMeta = new StructureMeta();	
						attStrMeta.setAppName(appName);
						attStrMeta.setBeName(businessEntityMeta.getBeName());
						// Replaces every _HEADER in the class name, so ORDER_HEADER becomes
						// ORDER_ATTACHMENT; a class name without _HEADER is kept unchanged.
						attStrMeta.setClassName(structureMeta.getClassName().replace("_HEADER", "_ATTACHMENT"));
						attStrMeta.setIsHeader(false);
						attStrMeta.setStructName(businessEntityMeta.getBeName() + "_ATTACHMENT");
						attStrMeta.setDecription(structureMeta.getDecsription());

						// The row goes into the framework database so structure lookups and the
						// later name-to-class mapping find it; the array being looped over was
						// read earlier, so this loop does not visit it again.
						frameworkDataManager.insert(attStrMeta);

						FieldMeta attFldMeta = null;
						for( String fldName : AttachmentItem.FIELD_NAMES )
						{
							attFldMeta = new FieldMeta();
							attFldMeta.setAppName(appName);		
							attFldMeta.setBeName(businessEntityMeta.getBeName());
							attFldMeta.setDescription(fldName);
							attFldMeta.setFieldName(fldName);
							// Each attachment field's GID flag, mandatory flag and SQL type come
							// from AttachmentItem, matched by the field's position in FIELD_NAMES.
							// The mandatory flag is stored as the text true or false, and the
							// length is fixed at 32.
							attFldMeta.setIsGid(Arrays.asList(AttachmentItem.GID_FIELDS).contains(fldName));
							attFldMeta.setLength(32);
							attFldMeta.setMandatory(new Boolean(AttachmentItem.MANDATORY_FIELDS[Arrays.asList(AttachmentItem.FIELD_NAMES).indexOf(fldName)]).toString().toLowerCase());
							attFldMeta.setSqlType(AttachmentItem.FIELD_TYPES[Arrays.asList(AttachmentItem.FIELD_NAMES).indexOf(fldName)]);
							attFldMeta.setStructName(businessEntityMeta.getBeName() + "_ATTACHMENT");

							frameworkDataManager.insert(attFldMeta);
						}
					}
				}
				else
				{					
					// An item table needs the header of its own business entity; if that BE has no
					// header row, this throws and the whole run is rolled back.
					StructureMeta headerStructure = getHeaderStructureMeta(structureMeta.getBeName()); 
					applicationDataManager.createTable(structureMeta.getStructName(), columnNames, columnTypes, primaryKeys, uniqueKeys, mandatoryFields, foreignKeysForItemStructure, headerStructure.getStructName(), parentsForForeignKeysInHeaderStructure);
				}
			}
		}
		catch(Exception exception)
		{
			// Rolls back the table creation before the exception is wrapped; the finally block
			// then releases the savepoint.
			applicationDataManager.rollbackToSavepoint(savePointName);

			Logger.e("Exception caught while creating database tables.", exception);

			throw new DBException(getClass().getName(), "createDatabase", "Exception caught while creating database tables, " + exception.getMessage());
		}
		finally
		{
			applicationDataManager.releaseSavepoint(savePointName);
		}
	}

	
	/**
	 * A null vector is logged and ignored. Each index is created on the application database with
	 * no savepoint, so a failure part-way leaves the earlier indexes in place.
	 */
	private void createIndex(Vector<IndexMeta> indexMetas) throws DBException
	{
		if (indexMetas == null) 
		{
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
			{
				Logger.d("No index metas found in application meta data.");
			}
			return;
		}

		final int noOfIndexs = indexMetas.size();
		IndexMeta indexMeta;

		for(int i = 0; i < noOfIndexs; i++)
		{
			indexMeta = indexMetas.elementAt(i);

			final String indexName = indexMeta.getIndexName();
			final String structureName = indexMeta.getStructureName();
			final String[] fieldNames = indexMeta.getFieldName();

			applicationDataManager.createIndex(indexName, structureName, fieldNames);
		}
	}


	public void closeDB() throws DBException
	{
		// Does nothing when initialize never ran.
		if (applicationDataManager != null)
		{
			applicationDataManager.close();
		}
	}

	
	public void dropDatabase() throws DBException 
	{
		// Delegates to the application data manager, so initialize must have run first.
		applicationDataManager.dropDatabase();		
	}
	
	/**
	 * The savepoint is on the application database. Delete is called with each structure name
	 * listed in the framework metadata, including the attachment structures added by
	 * createDatabase. The metadata rows themselves are left intact, and an empty or null structure
	 * table makes this return without any change.
	 */
	public void reset() throws DBException
	{
		final IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		final IDataStructure[] dataStructures = frameworkDataManager.get(StructureMeta.TABLE_NAME, StructureMeta.class);
		if (dataStructures == null) 
		{
			return;
		}

		final int noOfDataStructures = dataStructures.length;

		if(noOfDataStructures <= 0)
		{
			return;
		}

		StructureMeta[] structureMetas = new StructureMeta [noOfDataStructures];

		try 
		{
			// An ArrayStoreException here would mean a returned row is not a StructureMeta; each
			// of the three failures is logged and rethrown as DBException.
			System.arraycopy(dataStructures, 0, structureMetas, 0, noOfDataStructures);
		}
		catch (IndexOutOfBoundsException indexOutOfBoundsException) 
		{
			Logger.e("rest", indexOutOfBoundsException);
			throw new DBException(getClass().getName(), "reset", indexOutOfBoundsException.getMessage());
		}
		catch (ArrayStoreException arrayStoreException) 
		{
			Logger.e("rest", arrayStoreException);
			throw new DBException(getClass().getName(), "reset", arrayStoreException.getMessage());
		}
		catch (NullPointerException nullPointerException) 
		{
			Logger.e("rest", nullPointerException);
			throw new DBException(getClass().getName(), "reset", nullPointerException.getMessage());
		}

		final int noOfStructureMetas = structureMetas.length ;

		final String savePointName = Utils.getSavePointName();
		applicationDataManager.createSavepoint(savePointName);

		try
		{
			for (int i = 0; i < noOfStructureMetas; i++)
			{
				// Any failure rolls back to the savepoint, so the delete calls already made in
				// this loop are undone together.
				applicationDataManager.delete(structureMetas[i].getStructName());
			}
		}
		catch(Exception exception)
		{
			Logger.e("Exception caught while reseting application tables", exception);

			applicationDataManager.rollbackToSavepoint(savePointName);

			throw new DBException(getClass().getName(), "reset", "Exception caught while reseting application tables, " + exception.getMessage());
		}
		finally
		{
			applicationDataManager.releaseSavepoint(savePointName);
		}
	}
}
