/*
 * Holds one row of STRUCTURE_META, the record that describes one data structure of a business
 * entity: its name, description, class name, header flag, and the app and entity it belongs to.
 * Every column is TEXT except TIME_STAMP. Each typed accessor reads or writes one column through
 * the parent's getField and setField by column name, and the header flag is turned from text into
 * a boolean.
 */
package com.cynodex.model;

public class StructureMeta extends DataStructure {

    public static String TABLE_NAME = "STRUCTURE_META";

    public static String STRUCT_NAME = "STRUCT_NAME";
    public static String DESCRIPTION = "DESCRIPTION";
    public static String CLASS_NAME = "CLASS_NAME";
    public static String IS_HEADER = "IS_HEADER";
    public static String APP_NAME = "APP_NAME";
    public static String BE_NAME = "BE_NAME";

    public static final String[] PRIMARY_KEYS = {"LID"};

    /**
     * All three columns together are the GID fields given to the parent constructor.
     */
    public static final String[] GID_FIELDS = {STRUCT_NAME, APP_NAME, BE_NAME};

    public static final String[] FIELD_NAMES = {"LID", "TIME_STAMP", STRUCT_NAME, DESCRIPTION, CLASS_NAME, IS_HEADER, APP_NAME, BE_NAME};

    public static final String[] FIELD_TYPES = {"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};

    public StructureMeta() {
        super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
    }

    public String getStructName() {
        return (String) getField(STRUCT_NAME);
    }

    public void setStructName(String structName) {
        setField(STRUCT_NAME, structName);
    }

    public String getDecsription() {
        return (String) getField(DESCRIPTION);
    }

    public void setDecription(String description) {
        setField(DESCRIPTION, description);
    }

    public String getClassName() {
        return (String) getField(CLASS_NAME);
    }

    public void setClassName(String className) {
        setField(CLASS_NAME, className);
    }

    /**
     * The flag is kept as text. Only a value equal to "true", ignoring case, reads as true, so
     * null, empty or any other text gives false.
     */
    public boolean getIsHeader() {
        String value = (String) getField(IS_HEADER);
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Writes "true" or "false", the form getIsHeader reads back.
     */
    public void setIsHeader(boolean isHeader) {
        setField(IS_HEADER, String.valueOf(isHeader));
    }

    public String getAppName() {
        return (String) getField(APP_NAME);
    }

    public void setAppName(String appName) {
        setField(APP_NAME, appName);
    }

    public String getBeName() {
        return (String) getField(BE_NAME);
    }

    public void setBeName(String beName) {
        setField(BE_NAME, beName);
    }


}
