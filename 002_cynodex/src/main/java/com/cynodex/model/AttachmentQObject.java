package com.cynodex.model;

/**
 * A utility class to represent the attachment queue object.
 * 
 * 
 */
public class AttachmentQObject extends DataStructure {

	public static String TABLE_NAME = "ATTACHMENT_Q";
	public static String UID = "UID";
	public static String BE_NAME = "BE_NAME";
	public static String BE_HEADER_NAME = "BE_HEADER_NAME";
	public static String BE_ATTACHMENT_STRUCT_NAME = "BE_ATTACHMENT_STRUCT_NAME";
	public static String PRIORITY = "PRIORITY";
	/**
	 * TIMESTAMP is its own INTEGER column, separate from the TIME_STAMP column at index 1 of the
	 * field list.
	 */
	public static String TIMESTAMP = "TIMESTAMP";
	
	/**
	 * UID serves as both primary key and GID field, unlike the LID keys of the other tables here.
	 */
	public static final String[] PRIMARY_KEYS = new String[] { UID };
	public static final String[] GID_FIELDS = new String[] { UID };
	public static final String[] FIELD_NAMES = new String[] { "LID",
			"TIME_STAMP", UID, BE_NAME, BE_HEADER_NAME, BE_ATTACHMENT_STRUCT_NAME,
			PRIORITY, TIMESTAMP };

	public static final String[] FIELD_TYPES = new String[] { "TEXT",
			"INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER", "INTEGER" };

	/**
	 * Constructor
	 */
	public AttachmentQObject() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}

	/**
	 * Returns Business Entity header name.
	 * 
	 * @return The header name.
	 */
	public String getBEHeaderName() {
		return (String) getField(BE_HEADER_NAME);
	}

	/**
	 * Sets Business Entity header name.
	 * 
	 * @param beHeaderName
	 *            The header name.
	 */
	public void setBEHeaderName(String beHeaderName) {
		setField(BE_HEADER_NAME, beHeaderName);
	}

	/**
	 * Gets Business entity name.
	 * 
	 * @return Business entity name.
	 */
	@Override
	public String getBEName() {
		return (String) getField(BE_NAME);
	}

	/**
	 * Sets business entity name.
	 * 
	 * @param beName
	 *            : Business entity name.
	 */
	public void setBEName(String beName) {
		setField(BE_NAME, beName);
	}

	/**
	 * Returns Attachment Struct Name.
	 * 
	 * @return Attachment Struct Name.
	 */
	public String getBEAttachmentStructName() {
		return (String) getField(BE_ATTACHMENT_STRUCT_NAME);
	}

	/**
	 * Sets Attachment Struct Name.
	 * 
	 * @param attachmentStructName
	 *            Attachment Struct Name.
	 */
	public void setBEAttachmentStructName(String attachmentStructName) {
		setField(BE_ATTACHMENT_STRUCT_NAME, attachmentStructName);
	}

	/**
	 * Gets PRIORITY.
	 * 
	 * @return PRIORITY
	 */
	public int getPRIORITY() {
		// PRIORITY is written as text through setPRIORITY and parsed here. For example, "5" gives
		// 5, while a null or non-numeric value such as "high" makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt((String)getField(PRIORITY));
	}

	/**
	 * Sets PRIORITY
	 * 
	 * @param priority
	 *            PRIORITY
	 */
	public void setPRIORITY(String priority) {
		setField(PRIORITY, priority);
	}
	
	/**
	 * Returns UID.
	 * 
	 * @return UID
	 */
	public String getUID() {
		return (String) getField(UID);
	}

	/**
	 * Sets UID
	 * 
	 * @param uid
	 *            UID
	 */
	public void setUID(String uid) {
		setField(UID, uid);
	}
	
	/**
	 * Returns Timestamp.
	 * 
	 * @return Timestamp
	 */
	public Long getTimestamp() {
		// Returns null when no timestamp has been set.
		return (Long) getField(TIMESTAMP);
	}

	/**
	 * Sets Timestamp
	 * 
	 * @param timestamp
	 *            Timestamp
	 */
	public void setTimestamp(Long timestamp) {
		setField(TIMESTAMP, timestamp);
	}

}
