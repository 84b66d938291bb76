/*
 * Describes an INFO_MESSAGE table row that records a message with a type, subtype and category,
 * optionally tied to another row through BE_NAME and BE_LID, and carrying a binary payload in
 * MESSAGE_BLOB. Each accessor reads or writes one column by name through the superclass getField
 * and setField. The constructor registers the column layout and passes LID as the GID field.
 */
package com.cynodex.model;

public class InfoMessage extends DataStructure {
	/*
	 * Constants
	 */
    public static final String [] PRIMARY_KEYS = { "LID" };
    public static final String [] GID_FIELDS = { "LID" };
    public static final String TABLE_NAME = "INFO_MESSAGE";
    public static final String INFO_MESSAGE_BE_NAME = "INFO_MESSAGE";
	public static final String INFO_MESSAGE_BE_HEADER_NAME = "INFO_MESSAGE";
	/**
	 * These are the values meant for the CATEGORY column, but setCategory stores whatever string
	 * it is given, so nothing here restricts CATEGORY to these five.
	 */
	public static final String CATEGORY_INFO = "INFO";
	public static final String CATEGORY_WARNING = "WARNING";
	public static final String CATEGORY_SUCCESS = "SUCCESS";
	public static final String CATEGORY_FAILURE = "FAILURE";
	public static final String CATEGORY_FAILURE_N_PROCESS = "FAILURE_N_PROCESS";
    
	/*
	 * Field Names
	 */
    public static final String TYPE = "TYPE";
    public static final String SUB_TYPE = "SUB_TYPE";
    public static final String CATEGORY = "CATEGORY";
    public static final String MESSAGE = "MESSAGE";
    public static final String BE_NAME = "BE_NAME";
    public static final String BE_LID = "BE_LID";
    public static final String MESSAGE_BLOB = "MESSAGE_BLOB";
    
    /**
     * Parallel to FIELD_TYPES by index: MESSAGE_BLOB is the ninth name and BLOB the ninth type,
     * and TIME_STAMP is the only INTEGER column.
     */
    public final static String[] FIELD_NAMES = { "LID", "TIME_STAMP", TYPE, SUB_TYPE, CATEGORY, MESSAGE, BE_NAME, BE_LID, MESSAGE_BLOB };
    public final static String[] FIELD_TYPES = { "TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "BLOB" };

	public InfoMessage() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
	
	public String getType() {
		return (String) getField(TYPE);
	}

	public void setType(String type) {
        setField(TYPE, type);
	}

	public String getSubType() {
		return (String) getField(SUB_TYPE);
	}

	public void setSubType(String subType) {
        setField(SUB_TYPE, subType);
	}

	public String getCategory() {
		return (String) getField(CATEGORY);
	}

	public void setCategory(String category) {
        setField(CATEGORY, category);
	}

	public String getMessage() {
		return (String) getField(MESSAGE);
	}

	public void setMessage(String message) {
        setField(MESSAGE, message);
	}
	
	public byte[] getMessageBlob() {
		return (byte[]) getField(MESSAGE_BLOB);
	}

	public void setMessageBlob(byte[] messageBlob) {
        setField(MESSAGE_BLOB, messageBlob);
	}

	public String getBeName() {
		return (String) getField(BE_NAME);
	}

	public void setBeName(String beName) {
        setField(BE_NAME, beName);
	}

	/**
	 * Stored and returned as plain text, with no check that the value matches any existing row.
	 */
	public String getBeLid() {
		return (String) getField(BE_LID);
	}

	public void setBeLid(String lid) {
        setField(BE_LID, lid);
	}	

}
