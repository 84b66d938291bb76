/*
 * Maps one row of the INBOX table onto a DataStructure, exposing each column through a typed
 * getter and setter that read or write it by column name via getField and setField. The
 * constructor hands the table name, the parallel FIELD_NAMES and FIELD_TYPES arrays and the GID
 * column list to the superclass, so those arrays define the row layout. Every column is TEXT
 * except TIME_STAMP, which is INTEGER, and XML, which is BLOB.
 */
package com.cynodex.model;

public class InObject extends DataStructure {
		
	public static String TABLE_NAME = "INBOX";
	public static String CONVERSATION_ID ="CONVERSATION_ID";
	public static String SERVER_ID = "SERVER_ID"; 
	public static String MESSAGE_TYPE = "MESSAGE_TYPE";
	public static String MESSAGE_SUB_TYPE = "MESSAGE_SUB_TYPE";
	public static String REQUEST_TYPE = "REQUEST_TYPE";
	public static String APP_ID = "APP_ID";
	public static String APP_NAME = "APP_NAME";
	public static String XML = "XML";
	
    public final static String[] PRIMARY_KEYS = {"LID"};
    /**
     * CONVERSATION_ID is the single entry passed to the superclass as the GID field list.
     */
    public final static String[] GID_FIELDS = {CONVERSATION_ID};
    /**
     * FIELD_NAMES and FIELD_TYPES are matched by position: XML sits at index 9 in both, so its
     * type is BLOB; adding a column means inserting its name and its type at the same index in
     * both arrays.
     */
    public final static String[] FIELD_NAMES = {"LID", "TIME_STAMP", CONVERSATION_ID, SERVER_ID, MESSAGE_TYPE, MESSAGE_SUB_TYPE, REQUEST_TYPE, APP_ID,APP_NAME,XML};
    public final static String[] FIELD_TYPES = {"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT","BLOB"};

	public InObject() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
	
	public String getConversationId() {
		return (String) getField(CONVERSATION_ID);
	}

	public void setConversationId(String conversationId) {
        setField(CONVERSATION_ID, conversationId);
	}

	public String getServerId() {
		return (String) getField(SERVER_ID);
	}

	public void setServerId(String serverId) {
        setField(SERVER_ID, serverId);
	}

	public String getMessageType() {
		return (String) getField(MESSAGE_TYPE);
	}

	public void setMessageType(String messageType) {
        setField(MESSAGE_TYPE, messageType);
	}
	
	public String getMessageSubType() {
		return (String) getField(MESSAGE_SUB_TYPE);
	}

	public void setMessageSubType(String messageSubType) {
        setField(MESSAGE_SUB_TYPE, messageSubType);
	}
	
	public String getRequestType() {
		return (String) getField(REQUEST_TYPE);
	}

	public void setRequestType(String requestType) {
        setField(REQUEST_TYPE, requestType);
	}
	
	public String getAppId() {
		return (String) getField(APP_ID);	
	}

	public void setAppId(String appId) {
        setField(APP_ID, appId);
	}
	public String getAppName() {
		return (String) getField(APP_NAME);	
	}

	public void setAppName(String appName) {
        setField(APP_NAME, appName);
	}
	
	/**
	 * Returns the raw bytes held in the BLOB column; the cast throws ClassCastException if
	 * anything other than a byte array was stored under XML.
	 */
	public byte[] getXml() {
        return (byte[]) getField(XML);
	}

	public void setXml(byte[] xml) {
        setField(XML, xml);
	}	

}
