package com.cynodex.model;

/**
 * Defines database table name, field names and its types.
 * 
 */
public class BusinessEntityMeta extends DataStructure {
	public static String TABLE_NAME = "BUSINESS_ENTITY_META";
	public static String APP_NAME = "APP_NAME";
	public static String BE_NAME = "BE_NAME";
	public static String DESCRIPTION = "DESCRIPTION";
	public static String ATTACHMENTS = "ATTACHMENTS";
	public static String CONFLICT_RULE = "CONFLICT_RULE";
	public static String SAVE_BE = "SAVE_BE";

	public static final String[] PRIMARY_KEYS = new String[] { "LID" };
	/**
	 * Application name and entity name together form the GID, while LID stays the primary key.
	 */
	public static final String[] GID_FIELDS = new String[] { APP_NAME, BE_NAME };
	/**
	 * Eight names and eight types, matched by position; only TIME_STAMP is INTEGER.
	 */
	public static final String[] FIELD_NAMES = new String[] { "LID",
			"TIME_STAMP", APP_NAME, BE_NAME, DESCRIPTION, ATTACHMENTS, CONFLICT_RULE, SAVE_BE }; 
	public static final String[] FIELD_TYPES = new String[] { "TEXT", "INTEGER", "TEXT", "TEXT",
			"TEXT", "TEXT", "TEXT", "TEXT" }; 
	public BusinessEntityMeta() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}

	/**
	 * Sets the Application name for this Business Entity.
	 * 
	 * @param appName
	 *            The application name for this Business Entity.
	 */
	public void setAppName(String appName) {
		setField(APP_NAME, appName);
	}

	/**
	 * Returns The application name for this Business Entity.
	 * 
	 * @return appName The application name for this Business Entity.
	 */
	public String getAppName() {
		return (String) getField(APP_NAME);
	}

	/**
	 * Sets the Business entity name.
	 * 
	 * @param beName
	 *            The name of the Business entity.
	 */
	public void setBeName(String beName) {
		setField(BE_NAME, beName);
	}

	/**
	 * Returns The name of the Business entity.
	 * 
	 * @return The name of the Business entity.
	 */
	public String getBeName() {
		return (String) getField(BE_NAME);
	}

	/**
	 * Sets Short description of Business entity.
	 * 
	 * @param description
	 *            The description.
	 */
	public void setDescription(String description) {
		setField(DESCRIPTION, description);
	}

	/**
	 * Returns Short description of Business entity.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return (String) getField(DESCRIPTION);
	}

	/**
	 * Sets attachments support
	 * 
	 * @param attachmentsRequired
	 *            - if attachment is supported.
	 */
	public void setAttachments(boolean attachmentsRequired) {
		// Stored as the text "true" or "false". The reader ignores case, so a row holding "TRUE"
		// still counts as supported.
		String value = "false";
		if (attachmentsRequired)
			value = "true";
		setField(ATTACHMENTS, value);
	}

	/**
	 * Returns True if attachment support is set.
	 * 
	 * @return true , if the string attachment support is "true" else returns
	 *         false.
	 */
	public boolean isAttachmentSupported() {
		String attachmentSupported = (String) getField(ATTACHMENTS);
		return "true".equalsIgnoreCase(attachmentSupported);
	}

	/**
	 * Sets conflict rule.
	 * 
	 * @param conflictRule
	 *            The conflict rule
	 */
	public void setConflictRule(String conflictRule) {
		// A null rule is replaced by SERVER_WINS, so this setter never stores null. The getter
		// still returns null if no rule was ever set.
		if (conflictRule == null)
			conflictRule = "SERVER_WINS";
		setField(CONFLICT_RULE, conflictRule);
	}

	/**
	 * Returns The conflict rule
	 * 
	 * @return The conflict rule
	 */
	public String getConflictRule() {
		return (String) getField(CONFLICT_RULE);
	}

	public void setSAVE_BE(boolean value) {
		setField(SAVE_BE, String.valueOf(value));
	}

	/**
	 * Boolean.valueOf ignores case and maps null or any text other than "true" to false, so an
	 * unset SAVE_BE reads as false.
	 */
	public boolean getSAVE_BE() {
		String be = (String) getField(SAVE_BE);
		return Boolean.valueOf(be);
	}

}
