/*
 * Declares the columns of the framework attachment table and passes them to its superclass
 * constructor as a header structure whose GID is UID.
 */
package com.cynodex.model;

import com.cynodex.database.DBException;

public class FrameworkAttachment extends AttachmentItem {
	
	public static final String TABLE_NAME = "FRAMEWORK_ATTACHMENT";
	
	public static final String UID = "UID";
	public static final String MIME_TYPE = "MIME_TYPE";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String LOCAL_PATH = "LOCAL_PATH";
	/**
	 * The column is named STATUS and typed TEXT, so setField's Long conversion for the name
	 * ATTACHMENT_STATUS does not apply to it.
	 */
	public static final String ATTACHMENT_STATUS = "STATUS";

	public static final String PRIMARY_KEYS[] = new String[]{"LID"};

	public static final String GID_FIELDS[] = new String[]{UID};
	
	public static final String FIELD_NAMES[] = new String[] {
		"LID", "TIME_STAMP", UID, MIME_TYPE, FILE_NAME, LOCAL_PATH, ATTACHMENT_STATUS
	};

	public static final String FIELD_TYPES[] = new String[] {
		"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"
	};

	public FrameworkAttachment() throws DBException {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
}
