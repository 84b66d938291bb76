/*
 * Holds one row of the VERSION table, whose DB_VERSION text column carries the stored version,
 * read and written through the parent's getField and setField.
 */
package com.cynodex.model;

public class Version extends DataStructure {

    public static String TABLE_NAME = "VERSION";

    public static String VERSION_NO = "DB_VERSION";

    public static final String[] PRIMARY_KEYS = {"LID"};

    public static final String[] GID_FIELDS = {VERSION_NO};

    public static final String[] FIELD_NAMES = {"LID", "TIME_STAMP", VERSION_NO};

    public static final String[] FIELD_TYPES = {"TEXT", "INTEGER", "TEXT"};

    public Version() {
        super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
    }

    public String getVersion() {
        return (String) getField(VERSION_NO);
    }

    /**
     * String.valueOf turns a null argument into the four-letter text "null" rather than storing
     * null.
     */
    public void setVersion(String version) {
        setField(VERSION_NO, String.valueOf(version));
    }

}
