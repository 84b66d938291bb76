package com.cynodex.model;

/**
 * Defines database table name, field names and its types
 * 
 */
public class ApplicationMeta extends DataStructure {
	/**
	 * Names and types are matched by position, so both arrays must keep the same length and order.
	 * Here there are 9 of each: TIME_STAMP is INTEGER at index 1, and FW_VERSION is TEXT at the
	 * end. Adding a name without its type shifts the type of every later column.
	 */
	public static String TABLE_NAME = "APPLICATION_META";
	public static String APP_ID = "APP_ID";
	public static String APP_NAME = "APP_NAME";
	public static String DESCRIPTION = "DESCRIPTION";
	public static String VERSION = "VERSION";
	public static String FW_VERSION = "FW_VERSION";
	public static String DB_VERSION = "DB_VERSION";
	public static String INSTALLATION_DATE = "INSTALLATION_DATE";

	public static final String[] PRIMARY_KEYS = new String[] { "LID" };

	/**
	 * The application name alone forms the GID, while LID stays the primary key.
	 */
	public static final String[] GID_FIELDS = new String[] {	APP_NAME };
	public static final String[] FIELD_NAMES = new String[] { "LID",
			"TIME_STAMP", APP_ID, APP_NAME, DESCRIPTION, VERSION, DB_VERSION,
			INSTALLATION_DATE, FW_VERSION };
	public static final String[] FIELD_TYPES = new String[] { "TEXT",
			"INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };

	public ApplicationMeta() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}

	/**
	 * Returns Application Id set for the application.
	 * 
	 * @return The application id.
	 */
	public String getID() {
		return (String) getField(APP_ID);
	}

	/**
	 * Sets Application Id
	 * 
	 * @param id
	 *            The application id.
	 */
	public void setID(String id) {
		setField(APP_ID, id);
	}

	/**
	 * Returns Application name.
	 * 
	 * @return The application name.
	 */
	public String getName() {
		return (String) getField(APP_NAME);
	}

	/**
	 * Sets application name.
	 * 
	 * @param name
	 *            The application name.
	 */
	public void setName(String name) {
		setField(APP_NAME, name);
	}

	/**
	 * Returns the short description set for the application
	 * 
	 * @return The application description.
	 */
	public String getDescription() {
		return (String) getField(DESCRIPTION);
	}

	/**
	 * Sets the short description set for the application
	 * 
	 * @param description
	 *            The application description.
	 */
	public void setDescription(String description) {
		setField(DESCRIPTION, description);
	}

	/**
	 * Returns the Application version.
	 * 
	 * @return The application version.
	 */
	public String getVersion() {
		return (String) getField(VERSION);
	}

	/**
	 * Sets the application version.
	 * 
	 * @param version
	 *            The application version.
	 */
	public void setVersion(String version) {
		setField(VERSION, version);
	}

	/**
	 * All version and date values are TEXT columns read back through a String cast.
	 * INSTALLATION_DATE is kept as plain text and is not parsed here.
	 */
	public String getDBVersion() {
		return (String) getField(DB_VERSION);
	}

	public void setDBVersion(String dbVersion) {
		setField(DB_VERSION, dbVersion);
	}
	
	public String getFrameworkVersion() {
		return (String) getField(FW_VERSION);
	}

	public void setFrameworkVersion(String frameworkVersion) {
		setField(FW_VERSION, frameworkVersion);
	}

	public String getInstallationDate() {
		return (String) getField(INSTALLATION_DATE);
	}

	public void setInstallationDate(String installationDate) {
		setField(INSTALLATION_DATE, installationDate);
	}
}
