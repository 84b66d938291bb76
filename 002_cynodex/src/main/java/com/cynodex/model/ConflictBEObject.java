/*
 * Maps one row of the CONFLICT_BE table onto DataStructure, holding a business entity name, the
 * LID of the conflicted entity and that entity's conflicting data as raw bytes; each accessor
 * passes its column name to getField or setField.
 */
package com.cynodex.model;

public class ConflictBEObject extends DataStructure {
	public static String TABLE_NAME = "CONFLICT_BE";
	public static String BE_NAME = "BE_NAME";
	public static String CONFLICTED_BE_LID = "CONFLICTED_BE_LID";
	public static String CONFLICTED_DATA = "CONFLICTED_DATA";

	public static final String[] PRIMARY_KEYS = new String[] { "LID" };
	/**
	 * GID_FIELDS names only CONFLICTED_BE_LID, not this row's own LID.
	 */
	public static final String[] GID_FIELDS = new String[] { CONFLICTED_BE_LID };
	public static final String[] FIELD_NAMES = new String[] { "LID",
			"TIME_STAMP", CONFLICTED_BE_LID, BE_NAME, CONFLICTED_DATA };

	/**
	 * Each type matches FIELD_NAMES by position, so CONFLICTED_DATA is stored as a BLOB.
	 */
	public static final String[] FIELD_TYPES = new String[] { "TEXT",
			"INTEGER", "TEXT", "TEXT", "BLOB" };

	public ConflictBEObject() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}

	public String getBeName() {
		return (String) getField(BE_NAME);
	}

	public void setBeName(String beName) {
		setField(BE_NAME, beName);
	}

	public String getConflictedBeLid() {
		return (String) getField(CONFLICTED_BE_LID);
	}

	public void setConflictedBeLid(String conflictedBeLid) {
		setField(CONFLICTED_BE_LID, conflictedBeLid);
	}

	public byte[] getConflictedData() {
		return (byte[]) getField(CONFLICTED_DATA);
	}

	public void setConflictedData(byte[] conflictedData) {
		setField(CONFLICTED_DATA, conflictedData);
	}

}
