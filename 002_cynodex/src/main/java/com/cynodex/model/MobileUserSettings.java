/*
 * Maps a MOBILE_USER_SETTINGS row that describes one user setting: its name, description, default
 * value, current value, and whether it is mandatory or secure. All six data columns are TEXT. The
 * two flags are written as "true" or "false" by their setters and turned back into booleans by
 * their getters. The other accessors pass strings through getField and setField unchanged, and
 * FIELD_NAME is the GID field.
 */
package com.cynodex.model;

public class MobileUserSettings extends DataStructure {
	
	/*
	 * Constants
	 */
    public static final String [] PRIMARY_KEYS = { "LID" };
    /**
     * This literal must stay equal to the FIELD_NAME column name declared below.
     */
    public static final String [] GID_FIELDS = { "FIELD_NAME" };
	public final static String TABLE_NAME = "MOBILE_USER_SETTINGS";
	
	/*
	 * Field Names
	 */
    private static final String FIELD_NAME = "FIELD_NAME";
    private static final String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";
    private static final String FIELD_DEFAULT = "FIELD_DEFAULT";
    private static final String FIELD_CURRENT = "FIELD_CURRENT";
    private static final String FIELD_MANDATORY = "FIELD_MANDATORY";
    private static final String FIELD_SECURE = "FIELD_SECURE";

    public final static String[] FIELD_NAMES = { "LID", "TIME_STAMP", FIELD_NAME, FIELD_DESCRIPTION, FIELD_DEFAULT, FIELD_CURRENT, FIELD_MANDATORY, FIELD_SECURE };
    public final static String[] FIELD_TYPES = { "TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
	
	public MobileUserSettings() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
	
	public String getFieldName() {
		return (String) getField(FIELD_NAME);
	}

	public void setFieldName(String fieldName) {
        setField(FIELD_NAME, fieldName);
	}

	public String getFieldDescription() {
		return (String) getField(FIELD_DESCRIPTION);
	}

	public void setFieldDescription(String fieldDescription) {
        setField(FIELD_DESCRIPTION, fieldDescription);
	}
	
	public String getDefault() {
		return (String) getField(FIELD_DEFAULT);
	}

	public void setDefault(String defaultValue) {
        setField(FIELD_DEFAULT, defaultValue);
	}

	public String getCurrent() {
		return (String) getField(FIELD_CURRENT);
	}

	public void setCurrent(String currentValue) {
        setField(FIELD_CURRENT, currentValue);
	}
	
	/**
	 * Matching is case-insensitive, so "TRUE" or "True" reads as true, while null, an empty string
	 * or any other text reads as false.
	 */
	public boolean getMandatory() {
		String value = (String) getField(FIELD_MANDATORY);
		return "true".equalsIgnoreCase(value) ? true : false;
	}

	public void setMandatory(boolean isMandatory) {
        setField(FIELD_MANDATORY, String.valueOf(isMandatory));
	}
	
	public boolean getSecure() {
		String value = (String) getField(FIELD_SECURE);
		return "true".equalsIgnoreCase(value) ? true : false;
	}

	public void setSecure(boolean isSecure) {
        setField(FIELD_SECURE, String.valueOf(isSecure));
	}
}
