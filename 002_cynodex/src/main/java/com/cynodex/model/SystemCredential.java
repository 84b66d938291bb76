/*
 * Models one row of the CLIENT_CREDENTIAL table: a port's name, type and description, a system
 * description, and a user id and password, all as text. Each accessor reads or writes one column
 * through the parent's getField and setField. The show-password flag is kept as text and turned
 * into a boolean on read.
 */
package com.cynodex.model;

public class SystemCredential extends DataStructure {

    public static final String TABLE_NAME = "CLIENT_CREDENTIAL";

    public static final String PORT_NAME = "PORT_NAME";
    public static final String PORT_TYPE = "PORT_TYPE";
    public static final String PORT_DESC = "PORT_DESC";
    public static final String SYSTEM_DESC = "SYSTEM_DESC";
    public static final String USER_ID = "USER_ID";
    public static final String PASSWORD = "PASSWORD";
    public static final String SHOW_PASSWORD = "SHOW_PASSWORD";

    public static final String[] PRIMARY_KEYS = {"LID"};
    public static final String[] GID_FIELDS = {PORT_NAME};

    /**
     * Each position here pairs with the same position in FIELD_TYPES, as the trailing comments
     * there show.
     */
    public static final String[] FIELD_NAMES = {
        "LID",
        "TIME_STAMP",
        PORT_NAME,
        PORT_TYPE,
        PORT_DESC,
        SYSTEM_DESC,
        USER_ID,
        PASSWORD
    };

    public static final String[] FIELD_TYPES = {
        "TEXT", //LID
        "INTEGER", //TIME_STAMP
        "TEXT", //PORT_NAME
        "TEXT", //PORT_TYPE
        "TEXT", //PORT_DESC
        "TEXT", //SYSTEM_DESC
        "TEXT", //USER_ID
        "TEXT" //PASSWORD
    };

    /**
     * Passes the table name, column and type arrays, and the single GID field list to the parent,
     * which builds the record from them.
     */
    public SystemCredential() {
        super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
    }

    public String getPortName() {
        return (String) getField(PORT_NAME);
    }

    public void setPortName(String portName) {
        setField(PORT_NAME, portName);
    }

    public String getPortType() {
        return (String) getField(PORT_TYPE);
    }

    public void setPortType(String portType) {
        setField(PORT_TYPE, portType);
    }

    public String getPortDesc() {
        return (String) getField(PORT_DESC);
    }

    public void setPortDesc(String portDesc) {
        setField(PORT_DESC, portDesc);
    }

    public String getSystemDesc() {
        return (String) getField(SYSTEM_DESC);
    }

    public void setSystemDesc(String systemDesc) {
        setField(SYSTEM_DESC, systemDesc);
    }

    public String getUserId() {
        return (String) getField(USER_ID);
    }

    public void setUserId(String userId) {
        setField(USER_ID, userId);
    }

    public String getPassword() {
        return (String) getField(PASSWORD);
    }

    public void setPassword(String password) {
        setField(PASSWORD, password);
    }

    /**
     * Null and empty values return false before the text test. Otherwise only "true" in any letter
     * case gives true: "TRUE" gives true and "yes" gives false.
     */
    public boolean isShowPassword() {
        String isShowPassword = (String) getField(SHOW_PASSWORD);
        if (isShowPassword != null && isShowPassword.length() > 0) {
            return "true".equalsIgnoreCase(isShowPassword);
        } else {
            return false;
        }
    }

    /**
     * Stores the flag as the text "true" or "false", which isShowPassword parses back.
     */
    public void setShowPassword(boolean isShowPassword) {
        setField(SHOW_PASSWORD, String.valueOf(isShowPassword));
    }
}
