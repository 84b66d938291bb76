/*
 * Stores one framework setting as a name and a text value in a header structure built from fixed
 * arrays, with the setting name as its GID.
 */
package com.cynodex.model;

public class FrameworkSettings extends DataStructure {
	
	public static final String TABLE_NAME = "FRAMEWORK_SETTINGS";
	
	public static final String FIELD_NAME = "FIELD_NAME";
	public static final String FIELD_VALUE = "FIELD_VALUE";
	
	public static final String PRIMARY_KEYS[] = new String[] {"LID"};

	public static final String GID_FIELDS[] = new String[] {FIELD_NAME};
	
	public static final String FIELD_NAMES[] = new String[] {
		"LID", "TIME_STAMP", FIELD_NAME, FIELD_VALUE
	};

	public static final String FIELD_TYPES[] = new String[] {
		"TEXT", "INTEGER", "TEXT", "TEXT"
	};

	/**
	 * Only LID, TIME_STAMP and the two setting columns exist, so setting any other framework field
	 * changes nothing.
	 */
	public FrameworkSettings() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}

	public String getFieldName(){
		return (String) getField(FIELD_NAME);
	}
	
	public void setFieldName(String fieldName){
		setField(FIELD_NAME, fieldName);
	}
	
	public String getFieldValue(){
		return (String) getField(FIELD_VALUE);
	}
	
	public void setFieldValue(String fieldValue){
		setField(FIELD_VALUE, fieldValue);
	}
}
