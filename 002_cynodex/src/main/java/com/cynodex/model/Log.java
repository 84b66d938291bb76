/*
 * Represents one LOG table row holding a level, a source class, a source method and a message,
 * each reached by column name through getField and setField.
 */
package com.cynodex.model;

public class Log extends DataStructure {
	public static String TABLE_NAME = "LOG";
	public static String LOG_ID ="LOG_ID";
	public static String LEVEL="LEVEL";
	public static String SOURCE_CLASS = "SOURCE_CLASS";
	public static String SOURCE_METHOD = "SOURCE_METHOD";
	public static String MESSAGE = "MESSAGE";
	
    public final static String[] PRIMARY_KEYS = {"LID"};
	public final static String[] GID_FIELDS = {};
    public final static String[] FIELD_NAMES = {"LID", "TIME_STAMP", LEVEL, SOURCE_CLASS, SOURCE_METHOD, MESSAGE};
    public final static String[] FIELD_TYPES = {"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT"};
	
	public Log() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}

	public String getLogId() {
		return (String) getField(LOG_ID);
	}

	public void setLogId(String logId) {
        setField(LOG_ID, logId);
	}

	/**
	 * The level is kept in a TEXT column, so the getter parses it back: setLevel(3) stores "3" and
	 * getLevel returns 3. A null or non-numeric stored value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getLevel() {
		return Integer.parseInt((String) getField(LEVEL));
	}

	public void setLevel(int level) {
        setField(LEVEL, String.valueOf(level));
	}
	
	public String getSourceClass() {
		return (String) getField(SOURCE_CLASS);
	}

	public void setSourceClass(String sourceClass) {
        setField(SOURCE_CLASS, sourceClass);
	}

	public String getSourceMethod() {
		return (String) getField(SOURCE_METHOD);
	}

	public void setSourceMethod(String sourceMethod) {
        setField(SOURCE_METHOD, sourceMethod);
	}
	
	public String getMessage() {
		return (String) getField(MESSAGE);
	}

	public void setMessage(String message) {
        setField(MESSAGE, message);
	}
}
