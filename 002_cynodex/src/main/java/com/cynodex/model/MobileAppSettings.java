/*
 * Holds one setting per MOBILE_APP_SETTINGS row as a FIELD_NAME and FIELD_VALUE pair of TEXT
 * columns, with FIELD_NAME given as the GID field.
 */
package com.cynodex.model;

public class MobileAppSettings extends DataStructure {
	
	/*
	 * Constants
	 */
    public static final String [] PRIMARY_KEYS = { "LID" };
    /**
     * This literal must stay equal to the private FIELD_NAME constant below, because the GID list
     * has to name a column in FIELD_NAMES.
     */
    public static final String [] GID_FIELDS = { "FIELD_NAME" };
	public final static String TABLE_NAME = "MOBILE_APP_SETTINGS";
	
	/*
	 * Field Names
	 */
    private static final String FIELD_NAME = "FIELD_NAME";
    private static final String FIELD_VALUE = "FIELD_VALUE";

    public final static String[] FIELD_NAMES = { "LID", "TIME_STAMP", FIELD_NAME, FIELD_VALUE };
    public final static String[] FIELD_TYPES = { "TEXT", "INTEGER", "TEXT", "TEXT" };
	
	public MobileAppSettings() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
	
	public String getFieldName() {
		return (String) getField(FIELD_NAME);
	}

	public void setFieldName(String fieldName) {
        setField(FIELD_NAME, fieldName);
	}

	public String getFieldValue() {
		return (String) getField(FIELD_VALUE);
	}

	public void setFieldValue(String fieldValue) {
        setField(FIELD_VALUE, fieldValue);
	}
}
