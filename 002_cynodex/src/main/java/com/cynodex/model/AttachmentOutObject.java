package com.cynodex.model;

/**
 * A utility class to represent the Attachment Out object.
 * 
 * 
 */
public class AttachmentOutObject extends DataStructure {

	public static String TABLE_NAME = "ATTACHMENT_OUTBOX";
	public static String BE_NAME = "BE_NAME";
	public static String BE_HEADER_LID = "BE_HEADER_LID";
	public static String FUNCTION_NAME = "FUNCTION_NAME";
	public static String SEND_STATUS = "SEND_STATUS";
	
	/**
	 * The status is stored as the enum constant's name in a TEXT column, so renaming a constant
	 * makes saved rows fail in the getter.
	 */
	public static String FIELD_ATTACHMENT_OUT_OBJECT_STATUS = "ATTACHMENT_OUT_OBJECT_STATUS";

	public static final String[] PRIMARY_KEYS = new String[] { "LID" };
	public static final String[] GID_FIELDS = new String[] { "LID" };
	/**
	 * Seven names and seven types, matched by position; LID is also the only GID field.
	 */
	public static final String[] FIELD_NAMES = new String[] { "LID",
			"TIME_STAMP", FUNCTION_NAME, BE_NAME, BE_HEADER_LID, SEND_STATUS,
			FIELD_ATTACHMENT_OUT_OBJECT_STATUS };

	public static final String[] FIELD_TYPES = new String[] { "TEXT",
			"INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };

	public enum ATTACHMENT_OUT_OBJECT_STATUS {
		NONE, LOCKED_FOR_MODIFY, LOCKED_FOR_SENDING
	}

	/**
	 * Constructor
	 */
	public AttachmentOutObject() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
		// Sets NONE in the constructor so a new object carries a status value from the start.
		setAttachmentOutObjectStatus(ATTACHMENT_OUT_OBJECT_STATUS.NONE);
	}

	/**
	 * Returns the function name.
	 * 
	 * @return The function name.
	 */
	public String getFunctionName() {
		return (String) getField(FUNCTION_NAME);
	}

	/**
	 * Sets the function name.
	 * 
	 * @param functionName
	 *            The function name.
	 */
	public void setFunctionName(String functionName) {
		setField(FUNCTION_NAME, functionName);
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
	 * Returns Business Entity Header LID.
	 * 
	 * @return Business Entity Header LID.
	 */
	public String getBEHeaderLid() {
		return (String) getField(BE_HEADER_LID);
	}

	/**
	 * Sets Business Entity Header LID.
	 * 
	 * @param lid
	 *            Business Entity Header LID.
	 */
	public void setBEHeaderLid(String lid) {
		setField(BE_HEADER_LID, lid);
	}

	/**
	 * Returns String defining whether to upload attachment or not.
	 * 
	 * @return SEND_STATUS
	 */
	public String getSendStatus() {
		return (String) getField(SEND_STATUS);
	}

	/**
	 * Sets String defining whether to upload attachment or not.
	 * 
	 * @param sendStatus
	 *            SEND_STATUS
	 */
	public void setSendStatus(String sendStatus) {
		setField(SEND_STATUS, sendStatus);
	}
	
	public ATTACHMENT_OUT_OBJECT_STATUS getAttachmentOutObjectStatus() {
		// A missing value reads as NONE. Text that matches no constant, including a difference in
		// case, makes valueOf throw IllegalArgumentException.
		String val = (String) getField(FIELD_ATTACHMENT_OUT_OBJECT_STATUS);
		if (val == null) {
			return ATTACHMENT_OUT_OBJECT_STATUS.NONE;
		}
		ATTACHMENT_OUT_OBJECT_STATUS attachOutObjectStatus = ATTACHMENT_OUT_OBJECT_STATUS
				.valueOf(val);
		if (attachOutObjectStatus == null) {
			return ATTACHMENT_OUT_OBJECT_STATUS.NONE;
		}
		return attachOutObjectStatus;
	}

	public void setAttachmentOutObjectStatus(
			ATTACHMENT_OUT_OBJECT_STATUS attachmentOutObjectStatus) {
		// Passing null clears the stored status, and the getter then reports NONE.
		String status = null;
		if (attachmentOutObjectStatus != null) {
			status = attachmentOutObjectStatus.toString();
		}
		setField(FIELD_ATTACHMENT_OUT_OBJECT_STATUS, status);
	}
}
