/*
 * Manages a queue of outgoing attachment records, stored in a table of the framework database and
 * reached through a lazily created singleton. add finds the entity's header row in the application
 * database, marks it QUEUED, writes the attachment record and then starts the AttachmentSender.
 * getNext and the lookup methods read records back, and the remove methods delete them by record
 * LID, by header LID or all at once. Every caller-supplied value passes through escapeSql before
 * it is placed in a WHERE clause.
 */
package com.cynodex.sync.out;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentOutObject;
import com.cynodex.model.StructureMeta;

public class AttachmentOutbox {

	/**
	 * Shared instance. It is null until getInstance first runs, and destroy sets it back to null.
	 */
	private static AttachmentOutbox attachmentOutbox = null;
	
	/**
	 * Data manager that owns the attachment table. It is captured in the constructor, and add
	 * fetches it again if it is still null.
	 */
	private IDataManager frameworkDataManager = null;

	
	private AttachmentOutbox() {
		frameworkDataManager = FrameworkManager.getInstance().getDataManager();
	}

	public static AttachmentOutbox getInstance() {

		if (attachmentOutbox == null) {
			attachmentOutbox = new AttachmentOutbox();
		}

		return attachmentOutbox;
	}

	/**
	 * Only clears the static reference, so callers that already hold the old instance keep using
	 * it, while the next getInstance builds a fresh one.
	 */
	public static void destroy() {

		if (attachmentOutbox != null) {

			attachmentOutbox = null;

			Logger.log(Logger.LEVEL_IMPORTANT, AttachmentOutbox.class.getName(), "destroy", "Destroyed");

		} else {

			Logger.log(Logger.LEVEL_IMPORTANT, AttachmentOutbox.class.getName(), "destroy", "Destroy not required. Already null.");

		}

	}

	/**
	 * A null argument is only logged and ignored, but a missing entity name or header LID throws
	 * ApplicationException. When no header row matches, nothing is queued and the sender is not
	 * started; only a debug line is logged.
	 */
	public void add(AttachmentOutObject attachmentOutObject) throws DBException, ApplicationException {

		if (attachmentOutObject == null) {

			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "add", "AttachmentOutObject cannot be null.");
			return;
		}

		String beName = attachmentOutObject.getBEName();
		String beLid = attachmentOutObject.getBEHeaderLid();

		if (beName == null) {
			throw new ApplicationException(getClass().getName(), "add", "BE cannot be null");
		}

		if (beLid == null) {
			throw new ApplicationException(getClass().getName(), "add", "BE LID cannot be null");
		}

		IDataStructure[] dataStructures = null;

		try {
			ApplicationManager applicationManager = ApplicationManager.getInstance();
			IDataManager dataManager = applicationManager.getDataManager();

			// The header structure meta gives the name of the table that holds the entity's header
			// row.
			StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(beName);
			String structureName = structureMeta.getStructName();

			// For example, an LID of ab'c produces the clause LID='ab''c'.
			String whereClause = "LID='" + escapeSql(beLid) + "'";

			dataStructures = dataManager.get(structureName, whereClause);

		} catch (DBException dbe) {

			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "sendToServerAsync",
					"DBException caught while getting business entity from database, BE-NAME: "
							+ beName + ", BE-LID: " + beLid + ", " + dbe.getMessage());

			throw dbe;
		}

		if (dataStructures != null && dataStructures.length > 0) {

			// Only the first matching header row is used, even if several match.
			IDataStructure dataStructure = dataStructures[0];
			// The status is set before the attachment record is written. If this update throws,
			// the method exits before anything is inserted and before the sender is started.
			dataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.QUEUED);

			try {

				IDataManager applicationDataManager = ApplicationManager.getInstance().getDataManager();
				applicationDataManager.update(dataStructure);

			} catch (DBException dbe) {

				Logger.log(Logger.LEVEL_ERROR,
						getClass().getName(),
						"sendToServerAsync",
						"DBException caught while updating data structure status to waiting to be sent, "
								+ dbe.getMessage());

				throw dbe;
			}

			AttachmentOutObject attachmentOutObj = attachmentOutObject;

			// Fetches the data manager again in case it was null when the constructor ran.
			if (frameworkDataManager == null) {
				frameworkDataManager = FrameworkManager.getInstance().getDataManager();
			}

			frameworkDataManager.insertOrUpdateBasedOnGID(attachmentOutObj);
			
			// The sender is started only after the record has been written to the framework table.
			AttachmentSender attachmentSender = AttachmentSender.getInstance();
			attachmentSender.start();

		} else {

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
						"sendToServerAsync",
						"No Business Entity got from database, BE-NAME: " + beName + ", BE-LID: "
								+ beLid);
			}
		}
	}
	
	/**
	 * Deletes by the attachment record's own LID, not by the header LID of its entity.
	 */
	public void remove(AttachmentOutObject attachmentOutObject) throws DBException {
		if (attachmentOutObject == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "remove",
					"AttachmentOutObject cannot be null.");
			return;
		}

		String lid = attachmentOutObject.getLid();
		remove(lid);
	}

	/**
	 * Deletes every attachment row for the given header LID, whatever its status. A null or empty
	 * LID is logged and skipped.
	 */
	public void removeBELid(String beLid) throws DBException {
		if (Strings.isNullOrEmpty(beLid)) {
			Logger.e("BE Lid cannot me null/empty");
			return;
		}

		String whereClause = AttachmentOutObject.BE_HEADER_LID + " = "
				+ "'" + escapeSql(beLid) + "'";
		frameworkDataManager.delete(AttachmentOutObject.TABLE_NAME, whereClause);

	}
	
	/**
	 * Only null is rejected. Any other value is escaped and used as an exact LID match.
	 */
	public void remove(String lid) throws DBException {
		
		if (lid == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "remove",
					"LID cannot be null");
			return;
		}
		
		String whereClause = "LID = '" + escapeSql(lid) + "'";
		frameworkDataManager.delete(AttachmentOutObject.TABLE_NAME, whereClause);
	}
	
	/**
	 * Deletes every row in the attachment table without a WHERE clause, whatever the status of
	 * each row.
	 */
	public void resetAll() throws DBException {
		frameworkDataManager.delete(AttachmentOutObject.TABLE_NAME);
	}
	
	/**
	 * Returns the first row, ordered by TIME_STAMP, whose status is NONE, or null when no such row
	 * exists. Rows whose status is anything other than NONE are never returned here.
	 */
	public AttachmentOutObject getNext() throws DBException {

		String[] orderBy = { "TIME_STAMP" };

		String whereClause = AttachmentOutObject.FIELD_ATTACHMENT_OUT_OBJECT_STATUS + "='"
				+ AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.NONE + "'";

		IDataStructure[] dataStructures = frameworkDataManager.get(AttachmentOutObject.TABLE_NAME,
				whereClause, orderBy, AttachmentOutObject.class);

		if (dataStructures == null || dataStructures.length == 0) {

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "getNext",
						"No attachmentOutobjects in database");
			}

			return null;
		}

		AttachmentOutObject attachmentOutObject = (AttachmentOutObject) dataStructures[0];

		return attachmentOutObject;
	}
	
	/**
	 * Counts rows of any status for the header LID and returns true when the count is not zero. A
	 * null LID returns false without querying.
	 */
	public boolean isInQueue(String beLid) throws DBException {
		
		if(beLid == null) {
			return false;
		}
		
		String whereClause = AttachmentOutObject.BE_HEADER_LID + " = "
				+ "'" + escapeSql(beLid) + "'";
		
		int presentOrNot = frameworkDataManager.count(AttachmentOutObject.TABLE_NAME, whereClause);
		
		if(presentOrNot == 0) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "isInQueue",
						"No such attachmentOutobject present in database, BE LID: " + beLid);
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Applies the same header-LID and NONE-status filter as getAttachmentOutObjects(String), but
	 * returns only the first row by TIME_STAMP. A null beLid becomes the literal text null inside
	 * the quotes, because escapeSql returns null and string concatenation turns it into that text.
	 */
	public AttachmentOutObject getAttachmentOutObject(String beLid) throws DBException {

		String[] orderBy = { "TIME_STAMP" };

		String whereClause = AttachmentOutObject.BE_HEADER_LID + "='"
				+ escapeSql(beLid) + "' AND " + AttachmentOutObject.FIELD_ATTACHMENT_OUT_OBJECT_STATUS + "='"
				+ AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.NONE + "'";

		IDataStructure[] dataStructures = frameworkDataManager.get(AttachmentOutObject.TABLE_NAME,
				whereClause, orderBy, AttachmentOutObject.class);

		if (dataStructures == null || dataStructures.length == 0) {

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.d("No attachmentOutObjects in database for BeLid : "
						+ beLid);
			}

			return null;
		}

		AttachmentOutObject attachmentOutObject = (AttachmentOutObject) dataStructures[0];

		return attachmentOutObject;
	}
	
	/**
	 * Returns every NONE-status row for the header LID, ordered by TIME_STAMP. It returns null
	 * rather than an empty array when no row matches.
	 */
	public AttachmentOutObject[] getAttachmentOutObjects(String beLid) throws DBException {
		
		String[] orderBy = { "TIME_STAMP" };

		String whereClause = AttachmentOutObject.BE_HEADER_LID + "='"
				+ escapeSql(beLid) + "' AND " + AttachmentOutObject.FIELD_ATTACHMENT_OUT_OBJECT_STATUS + "='"
				+ AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.NONE + "'";

		IDataStructure[] dataStructures = frameworkDataManager.get(AttachmentOutObject.TABLE_NAME,
				whereClause, orderBy, AttachmentOutObject.class);
		
		if (dataStructures == null || dataStructures.length == 0) {

			Logger.d("No attachmentOutObjects in database for BeLid : "
					+ beLid);

			return null;
		}

		AttachmentOutObject[] attachmentOutObjects = attachmentOutObjectArrayCopy(dataStructures);
		
		return attachmentOutObjects;
	}
	
	/**
	 * Returns all rows regardless of status. It returns null both when the table is empty and when
	 * the framework data manager is null.
	 */
	public AttachmentOutObject[] getAttachmentOutObjects() throws DBException {
		
		IDataStructure[] dataStructures = null;
		
		if (frameworkDataManager != null) {
			dataStructures = frameworkDataManager.get(AttachmentOutObject.TABLE_NAME, AttachmentOutObject.class);
		}
		
		AttachmentOutObject[] attachmentOutObjects = attachmentOutObjectArrayCopy(dataStructures);
		
		if (attachmentOutObjects == null || attachmentOutObjects.length == 0) {

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "getAllAttachmentOutObjects",
						"No such attachmentOutobject present in database.");
			}

			return null;
		}
		
		return attachmentOutObjects;
	}
	
	/**
	 * Returns true when the table holds at least one row of any status. Since no class is passed
	 * to get, an element that is not an AttachmentOutObject makes the copy throw DBException.
	 */
	public boolean hasAnyAttachmentOutObject() throws DBException {
		
		IDataStructure[] dataStructures = frameworkDataManager.get(AttachmentOutObject.TABLE_NAME);
		AttachmentOutObject[] attachmentOutObjects = attachmentOutObjectArrayCopy(dataStructures);
		
		if(attachmentOutObjects == null) {
			
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "hasAnyAttachmentOutObject",
						"No attachmentOutobjects present in database.");
			}
			
			return false;
		}
		
		return true;
	}
	
	public int count() throws DBException {
		return frameworkDataManager.count(AttachmentOutObject.TABLE_NAME, "");
	}
	
	/**
	 * Retypes the array with System.arraycopy and returns null for a null or empty input.
	 * arraycopy throws ArrayStoreException when an element is not an AttachmentOutObject; that
	 * exception and the other two caught ones are logged and rethrown as DBException.
	 */
	private AttachmentOutObject[] attachmentOutObjectArrayCopy(IDataStructure[] dataStructures) throws DBException {

		if (dataStructures == null || dataStructures.length == 0) {
			return null;
		}

		AttachmentOutObject[] attachmentOutObjects = new AttachmentOutObject[dataStructures.length];

		try {

			System.arraycopy(dataStructures, 0, attachmentOutObjects, 0, dataStructures.length);

		} catch (IndexOutOfBoundsException indexOutOfBoundsException) {

			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "attachmentOutObjectArrayCopy",
					indexOutOfBoundsException.getMessage());
			
			throw new DBException(getClass().getName(), "attachmentOutObjectArrayCopy", indexOutOfBoundsException.getMessage());

		} catch (ArrayStoreException arrayStoreException) {

			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "attachmentOutObjectArrayCopy",
					arrayStoreException.getMessage());
			
			throw new DBException(getClass().getName(), "attachmentOutObjectArrayCopy", arrayStoreException.getMessage());

		} catch (NullPointerException nullPointerException) {

			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "attachmentOutObjectArrayCopy",
					nullPointerException.getMessage());
			
			throw new DBException(getClass().getName(), "attachmentOutObjectArrayCopy", nullPointerException.getMessage());
		}

		return attachmentOutObjects;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

}
