/*
 * Maps a SENT_ITEMS row that stores a conversation id together with BE_NAME and BE_HEADER_LID
 * values, an entry date and an attachment flag. All data columns are TEXT, and every accessor
 * passes strings through getField and setField unchanged. ENTRY_DATE and ATTACHMENT_FLAG are
 * therefore neither parsed nor checked here.
 */
package com.cynodex.model;

public class SentItemObject extends DataStructure {

	public static String TABLE_NAME = "SENT_ITEMS";
	public static String CONVERSATION_ID ="CONVERSATION_ID";
	public static String BE_NAME = "BE_NAME";
	public static String BE_HEADER_LID = "BE_HEADER_LID";
	public static String ENTRY_DATE = "ENTRY_DATE";
	public static String ATTACHMENT_FLAG = "ATTACHMENT_FLAG";
	

    public final static String[] PRIMARY_KEYS = {"LID"};
    /**
     * CONVERSATION_ID is the GID field, the same choice InObject makes for the INBOX table.
     */
    public final static String[] GID_FIELDS = {CONVERSATION_ID};
    public final static String[] FIELD_NAMES = {"LID", "TIME_STAMP", CONVERSATION_ID, BE_NAME, BE_HEADER_LID, ENTRY_DATE, ATTACHMENT_FLAG};
    public final static String[] FIELD_TYPES = {"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};
	
	public SentItemObject() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
	
	public String getConversationId() {
		return (String) getField(CONVERSATION_ID);
	}

	public void setConversationId(String conversationId) {
        setField(CONVERSATION_ID, conversationId);
	}
		
	public String getBeName() {
		return (String) getField(BE_NAME);
	}

	public void setBeName(String beName) {
        setField(BE_NAME, beName);
	}	
	
	public String getEntryDate() {
		return (String) getField(ENTRY_DATE);
	}

	public void setEntryDate(String entryDate) {
        setField(ENTRY_DATE, entryDate);
	}
	
	public String getBeHeaderLid() {
		return (String) getField(BE_HEADER_LID);
	}

	public void setBeHeaderLid(String beHeaderLid) {
        setField(BE_HEADER_LID, beHeaderLid);
	}
	
	public String getAttachmentFlag() {
		return (String) getField(ATTACHMENT_FLAG);
	}

	public void setAttachmentFlag(String attachmentFlag) {
        setField(ATTACHMENT_FLAG, attachmentFlag);
	}
}
