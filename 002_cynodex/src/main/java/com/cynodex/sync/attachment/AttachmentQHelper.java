/*
 * Keeps a queue of attachment downloads in the framework database and reads back the items it
 * names from the application database. add validates a queue object and stores it, and remove or
 * deleteIfQueuedForDownload deletes queue rows by UID. getAllItems walks the queue in priority and
 * time order and loads each item from the structure that its row names. One lazily built instance
 * is shared until destroy drops it.
 */
package com.cynodex.sync.attachment;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.AttachmentQObject;

import java.util.Vector;

/**
 * The attachment download queue: one ATTACHMENT_Q row in the framework database per attachment item waiting to be
 * downloaded. A row names the item's attachment structure and UID; the item itself lives in the application database.
 */
public class AttachmentQHelper {

	/**
	 * Built by the first getInstance call and set back to null by destroy.
	 */
	private static AttachmentQHelper attachmentQHelper = null;

	/**
	 * Cached framework data manager. getFrameworkDataManager fetches it again if it is null.
	 */
	private IDataManager frameworkDataManager = null;

	private AttachmentQHelper() {
		frameworkDataManager = FrameworkManager.getInstance().getDataManager();
	}

	public static AttachmentQHelper getInstance() {

		if (attachmentQHelper == null) {
			attachmentQHelper = new AttachmentQHelper();
		}

		return attachmentQHelper;
	}

	public static void destroy() {

		if (attachmentQHelper != null) {

			// After this, the next getInstance builds a fresh helper that picks up the current
			// framework data manager.
			attachmentQHelper = null;

			Logger.log(Logger.LEVEL_IMPORTANT, AttachmentQHelper.class.getName(), "destroy", "Destroyed");

		} else {

			Logger.log(Logger.LEVEL_IMPORTANT, AttachmentQHelper.class.getName(), "destroy", "Destroy not required. Already null.");

		}

	}

	public void add(AttachmentQObject attachmentQObject) throws DBException, ApplicationException {

		// A null object is only logged. A missing UID or structure name throws instead, so no
		// incomplete row can be queued.
		if (attachmentQObject == null) {

			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "add", "AttachmentQObject cannot be null.");
			return;
		}

		if (attachmentQObject.getUID() == null) {
			throw new ApplicationException(getClass().getName(), "add", "Attachment UID cannot be null");
		}

		if (attachmentQObject.getBEAttachmentStructName() == null) {
			throw new ApplicationException(getClass().getName(), "add", "Attachment structure name cannot be null");
		}

		// A row that matches the object's GID is updated rather than a second one inserted.
		getFrameworkDataManager().insertOrUpdateBasedOnGID(attachmentQObject);
	}

	public void remove(AttachmentItem attachmentItem) throws DBException {

		if (attachmentItem == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "remove", "AttachmentItem cannot be null.");
			return;
		}

		deleteIfQueuedForDownload(attachmentItem.getUid());
	}

	public void deleteIfQueuedForDownload(String uid) throws DBException {

		if (uid == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "deleteIfQueuedForDownload", "UID cannot be null");
			return;
		}

		// The UID is escaped before it is quoted. For example, a'b gives UID = 'a''b'.
		String whereClause = AttachmentQObject.UID + " = '" + escapeSql(uid) + "'";
		getFrameworkDataManager().delete(AttachmentQObject.TABLE_NAME, whereClause);
	}

	/**
	 * Returns the queued attachment items, read from their attachment structures in the application database,
	 * in the order of priority and queueing time.
	 */
	public Vector<AttachmentItem> getAllItems() throws DBException {

		Vector<AttachmentItem> attachmentItems = new Vector<AttachmentItem>();

		// The queue is sorted by PRIORITY first, and rows with equal priority are sorted by
		// TIMESTAMP.
		String[] orderBy = { AttachmentQObject.PRIORITY, AttachmentQObject.TIMESTAMP };

		// A null where clause reads every queue row.
		IDataStructure[] dataStructures = getFrameworkDataManager().get(AttachmentQObject.TABLE_NAME, null,
				orderBy, AttachmentQObject.class);

		if (dataStructures == null || dataStructures.length == 0) {
			return attachmentItems;
		}

		IDataManager applicationDataManager = ApplicationManager.getInstance().getDataManager();

		for (IDataStructure dataStructure : dataStructures) {

			AttachmentQObject attachmentQObject = (AttachmentQObject) dataStructure;
			String uid = attachmentQObject.getUID();
			String whereClause = AttachmentItem.UID + " = '" + escapeSql(uid) + "'";

			// Only the first item found with this UID is used.
			IDataStructure[] items = applicationDataManager.get(attachmentQObject.getBEAttachmentStructName(), whereClause);

			// A missing item, or one that is not an AttachmentItem, is logged and skipped. Its
			// queue row is left in place.
			if (items != null && items.length > 0 && items[0] instanceof AttachmentItem) {
				attachmentItems.addElement((AttachmentItem) items[0]);
			} else {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "getAllItems", "Queued attachment item not found, STRUCTURE: "
						+ attachmentQObject.getBEAttachmentStructName() + ", UID: " + uid);
			}
		}

		return attachmentItems;
	}

	private IDataManager getFrameworkDataManager() {

		if (frameworkDataManager == null) {
			frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		}

		return frameworkDataManager;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null value stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
