/*
 * Describes one row of the SETTINGS table as a name and value pair of text columns, built on the
 * generic DataStructure record whose getField and setField take a column name. FIELD_NAMES and
 * FIELD_TYPES are parallel arrays, so a new column needs an entry at the same position in both.
 */
package com.cynodex.model;

public class Settings extends DataStructure {

    public static final String TABLE_NAME = "SETTINGS";

    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_VALUE = "FIELD_VALUE";

    public static final String[] PRIMARY_KEYS = {"LID"};
    /**
     * FIELD_NAME is the only column handed to the parent as a GID field.
     */
    public static final String[] GID_FIELDS = {FIELD_NAME};

    public static final String[] FIELD_NAMES = {
        "LID",
        "TIME_STAMP",
        FIELD_NAME,
        FIELD_VALUE
    };

    public static final String[] FIELD_TYPES = {
        "TEXT",         //LID
        "INTEGER",      //TIME_STAMP
        "TEXT",         //FIELD_NAME
        "TEXT"          //FIELD_VALUE
    };

    public Settings() {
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
