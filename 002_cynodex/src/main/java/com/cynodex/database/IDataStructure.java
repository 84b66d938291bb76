/*
 * Declares the contract for one stored record: its table and BE name, dynamically named fields
 * with their SQL types, the LID, FID and timestamp values, and the object status, sync status and
 * conflict flag. The string constants give the column names and SQL types used for those
 * bookkeeping fields, so each name constant pairs with the FIELD_TYPE_ constant of the same
 * suffix.
 */
package com.cynodex.database;

import com.cynodex.exception.MissingFieldException;
import com.cynodex.exception.MissingFieldTypeException;
import com.cynodex.model.InfoMessage;

import java.util.Enumeration;

public interface IDataStructure {

	public static final String FIELD_LID = "LID";

	public static final String FIELD_FID = "FID";

	public static final String FIELD_TIMESTAMP = "TIME_STAMP";

	public static final String FIELD_OBJECT_STATUS = "OBJECT_STATUS";

	public static final String FIELD_SYNC_STATUS = "SYNC_STATUS";

	public static final String FIELD_HAS_CONFLICT = "HAS_CONFLICT";

	public static final String FIELD_TYPE_LID = "TEXT";

	public static final String FIELD_TYPE_FID = "TEXT";

	public static final String FIELD_TYPE_TIMESTAMP = "INTEGER";

	public static final String FIELD_TYPE_OBJECT_STATUS = "INTEGER";

	public static final String FIELD_TYPE_SYNC_STATUS = "INTEGER";

	/**
	 * HAS_CONFLICT is declared as a TEXT column even though getHasConflict and setHasConflict
	 * expose it as a boolean.
	 */
	public static final String FIELD_TYPE_HAS_CONFLICT = "TEXT";

	public static enum OBJECT_STATUS {
		GLOBAL, ADD, MODIFY, DELETE
	};

	public static enum SYNC_STATUS {
		NONE, QUEUED, SENT, ERROR
	}

	public String getBEName();

	public String getTableName();

	public boolean isHeader();

	public String getLid();

	public void setLid(String lid);

	public String getFid();

	public void setFid(String fid);

	public Long getTimeStamp();

	public void setTimeStamp(Long timeStamp);

	/**
	 * setField takes no type check in its signature, while setFieldBasedOnDataType declares the
	 * missing-field and missing-field-type exceptions.
	 */
	public boolean setField(String name, Object value);

	public boolean setFieldBasedOnDataType(String name, Object value) throws MissingFieldException,
			MissingFieldTypeException;

	public Object getField(String name);

	public String getFieldType(String name);

	public int getFieldCount();

	public Enumeration<String> getFieldNames();

	public String[] getGidFieldNames();

	/**
	 * getGids is declared to throw DBException, unlike getGidFieldNames.
	 */
	public Object[] getGids() throws DBException;

	public boolean isModified();

	public void setModifiedFlag(boolean modifiedStatus);

	public String[] getChildrenTableNames() throws DBException;

	public OBJECT_STATUS getObjectStatus();

	public void setObjectStatus(OBJECT_STATUS status);

	public SYNC_STATUS getSyncStatus();

	public void setSyncStatus(SYNC_STATUS status);

	public boolean getHasConflict();

	public void setHasConflict(boolean flag);

	public InfoMessage[] getInfoMessages() throws DBException;

}
