/*
 * Models a queued outgoing message in the OUTBOX table, holding the function and record it
 * concerns, its message type and subtype, request and sync type, conversation id, send status,
 * lock state and an attachment-bypass flag. Most accessors read or write one column by name
 * through getField and setField. The message body setter instead writes to the outbox folder
 * through FrameworkHelper, using the row's LID as the key. The lock state is kept as the enum
 * constant's name in a TEXT column and reads back as NONE when the column is null.
 */
package com.cynodex.model;

import com.cynodex.utils.FrameworkHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class OutObject extends DataStructure{
	
	public static String TABLE_NAME = "OUTBOX";
	public static String BE_NAME = "BE_NAME";
	public static String CONVERSATION_ID ="CONVERSATION_ID";
	public static String BE_HEADER_LID = "BE_HEADER_LID";
	public static String MESSAGE_TYPE = "MESSAGE_TYPE";
	public static String FUNCTION_NAME = "FUNCTION_NAME";
	public static String MESSAGE_SUB_TYPE = "MESSAGE_SUB_TYPE";	
	public static String REQUEST_TYPE = "REQUEST_TYPE";
	public static String SYNC_TYPE = "SYNC_TYPE";
	public static String MESSAGE_XML = "MESSAGE_XML";
	public static String COMPANY_NAMESPACE = "COMPANY_NAMESPACE";
	public static String SEND_STATUS = "SEND_STATUS";
	
	public static String FIELD_OUT_OBJECT_STATUS = "OUT_OBJECT_STATUS";
	public static String BYPASS_ATTACHMENTS = "BYPASS_ATTACHMENTS";
	

    /**
     * These lock states are stored by name in OUT_OBJECT_STATUS, so renaming a constant breaks
     * reading rows saved under the old name, because valueOf needs an exact match.
     */
    public enum OUT_OBJECT_STATUS {
    	NONE, LOCKED_FOR_MODIFY, LOCKED_FOR_SENDING
    };

    public final static String[] PRIMARY_KEYS = {"LID"};
    public final static String[] GID_FIELDS = {"LID"};
    public final static String[] FIELD_NAMES = {"LID", "TIME_STAMP", FUNCTION_NAME, BE_NAME, BE_HEADER_LID, MESSAGE_TYPE, MESSAGE_SUB_TYPE, REQUEST_TYPE, SYNC_TYPE, CONVERSATION_ID, 
												MESSAGE_XML, COMPANY_NAMESPACE, SEND_STATUS, FIELD_OUT_OBJECT_STATUS, BYPASS_ATTACHMENTS};
    public final static String[] FIELD_TYPES = {"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", 
												"TEXT", "TEXT", "TEXT", "BLOB", "TEXT", "TEXT", "TEXT", "TEXT"};

	public OutObject() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
		// A new object starts with the status column set to NONE rather than left empty.
		setOutObjectStatus(OUT_OBJECT_STATUS.NONE);
	}
	
	public String getFunctionName() {
		return (String) getField(FUNCTION_NAME);
	}

	public void setFunctionName(String functionName) {
        setField(FUNCTION_NAME, functionName);
	}
	
	@Override
	public String getBEName() {
		return (String) getField(BE_NAME);
	}

	public void setBEName(String beName){
        setField(BE_NAME, beName);
	}
	public String getBELid() {
		return (String) getField(BE_HEADER_LID);
	}

	public void setBELid(String lid) {
        setField(BE_HEADER_LID, lid);
	}
	
	/**
	 * MESSAGE_TYPE is stored as text but returned as an int, so setMessageType("2") reads back as
	 * 2; a null or non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	public int getMessageType() {
		return Integer.parseInt((String) getField(MESSAGE_TYPE));
	}

	public void setMessageType(String messageType) {
        setField(MESSAGE_TYPE, messageType);
	}
	
	public String getRequestType() {
		return (String) getField(REQUEST_TYPE);
	}

	public void setRequestType(String requestType) {
        setField(REQUEST_TYPE, requestType);
	}

	public String getConversationId() {
		return (String) getField(CONVERSATION_ID);	
	}
		
	/**
	 * Parsed the same way as getMessageType, and it throws the same NumberFormatException on null
	 * or non-numeric text.
	 */
	public int getMessageSubType() {
		return Integer.parseInt((String) getField(MESSAGE_SUB_TYPE));
	}

	public void setMessageSubType(String messageSubType) {
        setField(MESSAGE_SUB_TYPE, messageSubType);
	}
	
	public String getSyncType() {
		return (String) getField(SYNC_TYPE);
	}

	public void setSyncType(String syncType) {
        setField(SYNC_TYPE, syncType);
	}
	
	public byte[] getMessageXml() {
		return (byte[]) getField(MESSAGE_XML);
	}
	
	/**
	 * Wraps the array in a stream so the private overload can copy it. The LID must already be
	 * set, because that overload calls toString on it.
	 */
	public void setMessageXml(byte[] messageXml) {
		 ByteArrayInputStream messageByteArrayInputStream = new ByteArrayInputStream(
				messageXml);
		
		setMessageXml(messageByteArrayInputStream);
	}
	
	// The message body is stored in the outbox folder under this object's LID, not in the table
	private void setMessageXml(InputStream messageXml) {
		FrameworkHelper.copyOutgoingDataToOutboxFolder(messageXml, this.
									getLid().toString());
	}
	
	public void setConversationId(String conversationId) {
        setField(CONVERSATION_ID, conversationId);
	}	
		
	public String getSendStatus() {
		return (String) getField(SEND_STATUS);
	}

	public void setSendStatus(String sendStatus) {
        setField(SEND_STATUS, sendStatus);
	}
	
	public OUT_OBJECT_STATUS getOutObjectStatus(){
		String outObjectStatusString = (String) getField(FIELD_OUT_OBJECT_STATUS);
		// A null column maps to NONE below. Text that names no constant makes valueOf throw
		// IllegalArgumentException: "LOCKED" fails, while "LOCKED_FOR_SENDING" returns that
		// constant.
		OUT_OBJECT_STATUS outObjectStatus = outObjectStatusString == null ? null : OUT_OBJECT_STATUS.valueOf(outObjectStatusString);
		if (outObjectStatus == null) {
			return OUT_OBJECT_STATUS.NONE;
		}
		return outObjectStatus;
	}
	
	public void setOutObjectStatus(OUT_OBJECT_STATUS outObjectStatus){
		// Passing null clears the column, which getOutObjectStatus then reports as NONE.
		String outObjStatus = null;
		if(outObjectStatus != null){
			outObjStatus = outObjectStatus.toString();
		}
		setField(FIELD_OUT_OBJECT_STATUS, outObjStatus);
	}	
	
	public void setByPassAttachment(String byPassAttachment){
		setField(BYPASS_ATTACHMENTS, byPassAttachment);
	}
	
	/**
	 * Only a case-insensitive "true" turns on the bypass; null or any other value, such as "yes",
	 * reads as false.
	 */
	public boolean  isAttachmentByPassRequired(){
		String byPassAttachments = (String) getField(BYPASS_ATTACHMENTS);
		return "true".equalsIgnoreCase(byPassAttachments) ? true : false;		
	}
}
