/*
 * Describes one column of an application structure, identified by app, BE, structure and field
 * name, with its SQL type, length, mandatory flag and GID flag. It is built from fixed field
 * arrays instead of a metadata lookup, and DataStructure's metadata constructor reads its field
 * name, SQL type, GID flag and BE name to set up other structures. All values, length and flags
 * included, are stored as text and parsed on read.
 */
package com.cynodex.model;

import com.cynodex.logger.Logger;

public class FieldMeta extends DataStructure{

	public static String TABLE_NAME = "FIELD_META";

	public static String APP_NAME = "APP_NAME";
	public static String BE_NAME = "BE_NAME";
	public static String STRUCT_NAME = "STRUCT_NAME";
	public static String FIELD_NAME = "FIELD_NAME";
	public static String DESCRIPTION = "DESCRIPTION";
	public static String LENGTH = "LENGTH";
	public static String MANDATORY = "MANDATORY";
	public static String SQL_TYPE = "SQL_TYPE";
	public static String IS_GID = "IS_GID";
	
	public static final String PRIMARY_KEYS[] = new String[] {"LID"};

	public static final String GID_FIELDS[] = new String[] {APP_NAME, BE_NAME, STRUCT_NAME, FIELD_NAME};

	/**
	 * Paired by index with FIELD_TYPES; LID and TIME_STAMP are the only framework columns, so the
	 * status fields do not exist on this structure.
	 */
	public static final String FIELD_NAMES[] = new String[] {
		"LID", "TIME_STAMP", APP_NAME, BE_NAME, STRUCT_NAME, FIELD_NAME, DESCRIPTION, LENGTH, MANDATORY, SQL_TYPE, IS_GID
	};

	public static final String FIELD_TYPES[] = new String[] {
		"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"
	};
	
	public static final String PRIMARY_KEY[] = new String[] {APP_NAME, BE_NAME, STRUCT_NAME, FIELD_NAME};
	
	/**
	 * COLUMN_TYPES pairs with these by index; LID and TIME_STAMP are left out.
	 */
	public static final String COLUMN_NAMES[] = new String[] { 
		APP_NAME, BE_NAME, STRUCT_NAME, FIELD_NAME, DESCRIPTION, LENGTH, MANDATORY, SQL_TYPE, IS_GID
	};

	public static final String COLUMN_TYPES[] = new String[] {
		"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"
	};

	public FieldMeta() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
	
	public String getFieldName(){
		return (String) getField(FieldMeta.FIELD_NAME);
	}
	
	public void setFieldName(String fieldName){
		setField(FieldMeta.FIELD_NAME, fieldName);
	}
	
	public String getDescription(){
		return (String) getField(FieldMeta.DESCRIPTION);
	}
	
	public void setDescription(String description){
		setField(FieldMeta.DESCRIPTION, description);
	}
	
	/**
	 * Unset or non-numeric text is logged and gives 0; Integer.parseInt rejects null with a
	 * NumberFormatException too, so that case lands in the same catch.
	 */
	public int getLength(){
		String length = (String) getField(FieldMeta.LENGTH);
	    int len = 0;

        try {
	        len = Integer.parseInt(length);
        } catch (NumberFormatException e) {
        	Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "getLength", e.getMessage());
	        return 0;
        }

		return len;
	}
	
	public void setLength(int length){
		String len = String.valueOf(length);
		setField(FieldMeta.LENGTH, len);
	}
	
	/**
	 * Accepts true in any case; setMandatory stores whatever text it is given.
	 */
	public boolean isMandatory(){
		String mandatory = (String) getField(FieldMeta.MANDATORY);
		return getBoolean(mandatory);
	}
	
	public void setMandatory(String mandatory){
		setField(FieldMeta.MANDATORY, mandatory);
	}
	
	public String getSqlType(){
		return (String) getField(FieldMeta.SQL_TYPE);
	}
	
	public void setSqlType(String sqlType){
		setField(FieldMeta.SQL_TYPE, sqlType);
	}
	
	public boolean isGid(){
		String isGid = (String) getField(FieldMeta.IS_GID);
		return "true".equalsIgnoreCase(isGid);
	}
	
	/**
	 * Stores true or false as text, which isGid reads back.
	 */
	public void setIsGid(boolean isGid){
		setField(FieldMeta.IS_GID, String.valueOf(isGid));
	}
	
	public String getAppName(){
		return (String) getField(FieldMeta.APP_NAME);
	}
	
	public void setAppName(String appName){
		setField(FieldMeta.APP_NAME, appName);
	}
	
	public String getBeName(){
		return (String) getField(FieldMeta.BE_NAME);
	}
	
	public void setBeName(String beName){
		setField(FieldMeta.BE_NAME, beName);
	}
	
	public String getStructName(){
		return (String) getField(FieldMeta.STRUCT_NAME);
	}
	
	public void setStructName(String structName){
		setField(FieldMeta.STRUCT_NAME, structName);
	}
}
