/*
 * Reconciles one business entity header and its child rows, as returned by the server, with the
 * copies already stored on the device. reconcile stores the data manager, both headers and the
 * sync mode in fields, acts on the header according to the stored header's object status and sync
 * status, then matches each incoming item to a stored row by GID and writes, keeps or deletes it.
 * Attachment items take a parallel path of their own. After the walk, the LIDs recorded per table
 * are used to find stored child rows absent from the response, and those are deleted or kept by
 * their statuses. A modified header or item that meets unsent local changes is settled by the
 * conflict rule, and under APP_HANDLED the conflicts are gathered into the ConflictBE that
 * reconcile returns.
 */
package com.cynodex.sync.in;

import com.google.common.base.Strings;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.sync.attachment.Attachment;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds per-instance state that reconcile fills and the private handlers read: the header pair,
 * the sync mode, the LID collections and the conflict object. The two collections and conflictBE
 * are created or set once and never reset, so LIDs and conflicts from an earlier reconcile call on
 * the same instance are still present during a later one. Incoming objects are changed in place
 * (LID, FID, statuses) before they are written, so callers see those changes afterwards.
 */
public class RequestResponseBEReconciler {
	//reference to datamanager, header in database.
	private IDataManager dataManager;
	/**
	 * The stored header. Its LID is the FID written into newly inserted child rows and used to
	 * scope the deletion queries, and its object and sync status choose the header action.
	 */
	private IDataStructure currentDBHeader;
	/**
	 * The header from the response. setHeaderFieldsAndStatuses gives it the stored header's LID,
	 * and matched items then take their FID from it, so the header step must run before the items.
	 */
	private IDataStructure currentIncomingHeader = null;
	/**
	 * Table name mapped to the LIDs of the non-attachment incoming items processed so far.
	 * addItemToCollection fills it, and handleDeletionOfItemsInDBWithoutIncomingItems looks it up
	 * with the stored header's child table names, so the keys must match those names exactly.
	 */
	private Hashtable<String, Vector<String>> incomingItemsCollection = null;
	/**
	 * Same mapping as incomingItemsCollection, but for attachment items only. It is filled by
	 * addAttachmentItemToCollection and read by the attachment deletion pass.
	 */
	private Hashtable<String, Vector<String>> incomingAttachmentItemsCollection = null;

	//conflict object
	private ConflictBE conflictBE = null;
	
	//conflict rule
	private String conflictRule = null;
	
	//to distinguish between full sync and normal sync transaction
	private boolean syncMode;

	/**
	 * A null or empty rule becomes SERVER_WINS. Any other string is kept as given; the conflict
	 * handlers compare it case-sensitively against SERVER_WINS, DEVICE_WINS and APP_HANDLED, and a
	 * string matching none of them makes a conflict do nothing at all.
	 */
	public RequestResponseBEReconciler(String conflictRule) {
		incomingItemsCollection = new Hashtable<String, Vector<String>>();
		incomingAttachmentItemsCollection = new Hashtable<String, Vector<String>>();
		if (Strings.isNullOrEmpty(conflictRule)) {
			this.conflictRule = "SERVER_WINS";
		} else{
			this.conflictRule = conflictRule;
		}
	}
	
	/**
	 * Runs in a fixed order: the header action, then one action per incoming item, then the two
	 * passes that delete stored rows missing from the response. The deletion passes must come last
	 * because they exclude every LID recorded during the item walk. Any DBException or
	 * ApplicationException stops the run where it occurs, so later items and both deletion passes
	 * are skipped. Returns conflictBE, which is null unless an APP_HANDLED conflict was met on
	 * this instance.
	 */
	public ConflictBE reconcile(IDataManager dataManager, IDataStructure currentDBHeader, IDataStructure currentIncomingHeader, Vector<IDataStructure> currentIncomingItems, boolean syncMode) throws DBException, ApplicationException {

		this.dataManager = dataManager;
		this.currentDBHeader = currentDBHeader;
		this.currentIncomingHeader = currentIncomingHeader;
		this.syncMode = syncMode;
		
		// The stored header's object status picks the handler. A null status makes this enum
		// switch throw NullPointerException before anything is written.
		switch(currentDBHeader.getObjectStatus()) {

			case GLOBAL:
				actionHeaderForGlobal();
				break;

			case ADD:
				actionHeaderForAdd();
				break;

			case MODIFY:
				actionHeaderForModify();
				break;

			case DELETE:
				actionHeaderForDelete();
				break;
		}

		// The size is read once, so the loop covers exactly the items present when reconciliation
		// starts.
		int currentIncomingItemsSize = currentIncomingItems.size();
		IDataStructure incomingItemDataStructure = null;
		IDataStructure itemDataStructureInDB = null;

		//Handle incoming items -----------------
		for(int i = 0; i < currentIncomingItemsSize; i++) {

			incomingItemDataStructure = currentIncomingItems.elementAt(i);
			// The incoming structure serves as the GID key for the lookup. A null result is
			// treated as no stored row and leads to an insert.
			itemDataStructureInDB = dataManager.getBasedOnGID(incomingItemDataStructure);

			// Only AttachmentItem instances take the attachment path, and the casts to
			// AttachmentItem inside that path rely on this check.
			if(incomingItemDataStructure instanceof AttachmentItem) {
				handleAttachmentItems(itemDataStructureInDB, incomingItemDataStructure);
			} else {
				handleItems(itemDataStructureInDB, incomingItemDataStructure);
			}
		}

		//Handle items in db which are not part of incoming items
		handleDeletionOfItemsInDBWithoutIncomingItems();

		//Handle attachment items in db which are not part of incoming attachment items
		handleDeletionOfAttachmentItemsInDBWithoutIncomingItems();
		
		// The conflict object is built lazily by the conflict handlers, so it stays null when no
		// APP_HANDLED conflict arose.
		return conflictBE;		
	}
	

	//this method handles case 1--3 which correspond to missing items
	private void handleDeletionOfItemsInDBWithoutIncomingItems() throws DBException, ApplicationException {

		// For each non-attachment child table of the stored header, loads this header's rows whose
		// LIDs were not recorded during the item walk and hands them to
		// actionOnItemsInDBWithoutIncomingItems. A table that got no incoming items has all of its
		// rows for this header loaded.
		String incomingItemLid = null;
		Vector<String> incomingItemLids = null;
		String whereClauseForExcludingIncomingItems = null;
		// Child tables come from the stored header. If there are none, or the list is null, there
		// is nothing to check and the method returns without a query.
		String[] childrenTableNames = currentDBHeader.getChildrenTableNames();
		IDataStructure[] itemsInDBWithoutIncomingItems = null;
		if(childrenTableNames != null && childrenTableNames.length > 0) {

			for(int i = 0; i < childrenTableNames.length; i++) {

				// A table is classed as an attachment table purely by the substring "_ATTACHMENT"
				// in its name. Those tables are left to the attachment pass, so each table is
				// handled by exactly one of the two passes.
				if(!childrenTableNames[i].contains("_ATTACHMENT")) {

					incomingItemLids = incomingItemsCollection.get(childrenTableNames[i]);

					if(incomingItemLids != null && incomingItemLids.size() > 0) {

						// Builds the exclusion clause. For example, with LIDs a1 and a2 and a
						// stored header LID of h9, it becomes LID NOT IN ('a1','a2') AND FID =
						// 'h9'; the comma goes in only between entries.
						whereClauseForExcludingIncomingItems = "LID NOT IN (";

						int incomingItemLidsSize = incomingItemLids.size();
						for(int j = 0; j < incomingItemLidsSize; j++) {

							incomingItemLid = incomingItemLids.elementAt(j);
							whereClauseForExcludingIncomingItems += "'" + incomingItemLid + "'";

							if(j < (incomingItemLidsSize - 1)) {
								whereClauseForExcludingIncomingItems += ",";
							}
						}

						whereClauseForExcludingIncomingItems += ")";

						// The FID condition limits the query to children of this header, so rows
						// that belong to other headers in the same table are never touched.
						whereClauseForExcludingIncomingItems = whereClauseForExcludingIncomingItems + " AND " + "FID" + " = '" + currentDBHeader.getLid() + "'";
						itemsInDBWithoutIncomingItems = dataManager.get(childrenTableNames[i], whereClauseForExcludingIncomingItems);

						if(itemsInDBWithoutIncomingItems != null && itemsInDBWithoutIncomingItems.length > 0) {
							actionOnItemsInDBWithoutIncomingItems(itemsInDBWithoutIncomingItems);
						}

					} else {

						// No LIDs were recorded for this table, so every child row of this header
						// in it is treated as missing from the response.
						itemsInDBWithoutIncomingItems = dataManager.get(childrenTableNames[i], "FID= '" + currentDBHeader.getLid() + "'");

						if(itemsInDBWithoutIncomingItems != null && itemsInDBWithoutIncomingItems.length > 0) {
							actionOnItemsInDBWithoutIncomingItems(itemsInDBWithoutIncomingItems);
						}
					}
				}
			}
		}
	}

	//this method handles case 1--3 which correspond to missing attachment items
	private void handleDeletionOfAttachmentItemsInDBWithoutIncomingItems() throws DBException, ApplicationException {

		// Attachment counterpart of handleDeletionOfItemsInDBWithoutIncomingItems. It uses the
		// attachment LID collection and handles only table names that contain "_ATTACHMENT".
		String incomingAttachmentItemLid = null;
		Vector<String> incomingAttachmentItemLids = null;
		String whereClauseForExcludingIncomingAttachmentItems = null;
		String[] childrenTableNames = currentDBHeader.getChildrenTableNames();
		IDataStructure[] attachmentItemsInDBWithoutIncomingItems = null;
		if(childrenTableNames != null && childrenTableNames.length > 0) {

			for(int i = 0; i < childrenTableNames.length; i++) {

				if(childrenTableNames[i].contains("_ATTACHMENT")) {

					incomingAttachmentItemLids = incomingAttachmentItemsCollection.get(childrenTableNames[i]);

					// Builds the clause in the same way as the item pass, for example LID NOT IN
					// ('x1') AND FID = 'h9' for a single attachment LID.
					if(incomingAttachmentItemLids != null && incomingAttachmentItemLids.size() > 0) {

						whereClauseForExcludingIncomingAttachmentItems = "LID NOT IN (";

						int incomingItemLidsSize = incomingAttachmentItemLids.size();
						for(int j = 0; j < incomingItemLidsSize; j++) {

							incomingAttachmentItemLid = incomingAttachmentItemLids.elementAt(j);
							whereClauseForExcludingIncomingAttachmentItems += "'" + incomingAttachmentItemLid + "'";

							if(j < (incomingItemLidsSize - 1)) {
								whereClauseForExcludingIncomingAttachmentItems += ",";
							}
						}

						whereClauseForExcludingIncomingAttachmentItems += ")";

						whereClauseForExcludingIncomingAttachmentItems = whereClauseForExcludingIncomingAttachmentItems + " AND " + "FID" + " = '" + currentDBHeader.getLid() + "'";
						attachmentItemsInDBWithoutIncomingItems = dataManager.get(childrenTableNames[i], whereClauseForExcludingIncomingAttachmentItems);

						if(attachmentItemsInDBWithoutIncomingItems != null && attachmentItemsInDBWithoutIncomingItems.length > 0) {
							actionOnAttachmentItemsInDBWithoutIncomingItems(attachmentItemsInDBWithoutIncomingItems);
						}

					} else {

						// No attachment arrived for this table, so all of this header's stored
						// attachment rows go to the status-based actions.
						attachmentItemsInDBWithoutIncomingItems = dataManager.get(childrenTableNames[i], "FID= '" + currentDBHeader.getLid() + "'");

						if(attachmentItemsInDBWithoutIncomingItems != null && attachmentItemsInDBWithoutIncomingItems.length > 0) {
							actionOnAttachmentItemsInDBWithoutIncomingItems(attachmentItemsInDBWithoutIncomingItems);
						}
					}
				}
			}
		}
	}


	/**
	 * An item with no stored match is inserted as a new child of the stored header. An item that
	 * has a match is handed to the action for the stored row's object status. Either way the
	 * incoming item's LID is recorded afterwards, so the deletion pass keeps that row.
	 */
	private void handleItems(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException, ApplicationException {

		if(itemDataStructureInDB == null) { //Case 4(for all object status) - Insert incoming items

			// The FID comes from the stored header's LID, so the new row hangs under the header
			// already on the device. Statuses are set to GLOBAL and NONE, so it counts as
			// synchronized.
			incomingItemDataStructure.setFid(currentDBHeader.getLid());
			incomingItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
			incomingItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);

			try {
				dataManager.insert(incomingItemDataStructure);
			} catch(DBException e) {
				// getException only builds and logs the exception; it is thrown here, carrying the
				// item's BE name, table, GIDs and statuses in its message.
				throw (DBException)getException(e.getMessage(), "handleItems", incomingItemDataStructure, true);
			}

		} else { //Items which are present both in message and in db, call action on incoming item for object and sync status

			// Case 5(for all item objectstatus)
			switch(itemDataStructureInDB.getObjectStatus()) {
				case GLOBAL:
					actionOnIncomingItemForGlobal(itemDataStructureInDB, incomingItemDataStructure);
					break;

				case ADD:
					actionOnIncomingItemForAdd(itemDataStructureInDB, incomingItemDataStructure);
					break;

				case MODIFY:
					actionOnIncomingItemForModify(itemDataStructureInDB, incomingItemDataStructure);
					break;

				case DELETE:
					actionOnIncomingItemForDelete(itemDataStructureInDB, incomingItemDataStructure);
					break;
			}
		}

		// Recording happens only after the action succeeds. In branches that call
		// setItemFieldsAndStatuses, the recorded LID is the stored row's LID, which is what keeps
		// that row out of the NOT IN deletion query.
		addItemToCollection(incomingItemDataStructure);
	}

	/**
	 * Same flow as handleItems, with two additions: a new attachment has its file name set through
	 * Attachment.setFileNameWithUid before it is inserted, and every processed attachment is
	 * checked for automatic download after its LID is recorded.
	 */
	private void handleAttachmentItems(IDataStructure attachmentItemDataStructureInDB, IDataStructure incomingAttachmentItemDataStructure) throws DBException, ApplicationException {

		if(attachmentItemDataStructureInDB == null) { //Case 4(for all object status) - Insert incoming items

			incomingAttachmentItemDataStructure.setFid(currentDBHeader.getLid());
			incomingAttachmentItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
			incomingAttachmentItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);

			try {
				AttachmentItem attachmentItem = (AttachmentItem)incomingAttachmentItemDataStructure;
				// The file name is replaced by the value Attachment.setFileNameWithUid returns for
				// this item before the row is written.
				attachmentItem.setFileName(Attachment.setFileNameWithUid(attachmentItem));
				dataManager.insert(attachmentItem);
			} catch(DBException e) {
				throw (DBException)getException(e.getMessage(), "handleAttachmentItems", incomingAttachmentItemDataStructure, true);
			}

		} else { //Item present both in incoming message and in db. Call action method for object status.

			//Case - 5(for all item objectstatus)
			switch(attachmentItemDataStructureInDB.getObjectStatus()) {
				case GLOBAL:
					actionOnIncomingAttachmentItemForGlobal(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
					break;

				case ADD:
					actionOnIncomingAttachmentItemForAdd(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
					break;

				case MODIFY:
					actionOnIncomingAttachmentItemForModify(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
					break;

				case DELETE:
					actionOnIncomingAttachmentItemForDelete(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
					break;

			}
		}

		// Recording comes before the auto-download check, which is also reached for attachments
		// whose stored row was left untouched.
		addAttachmentItemToCollection(incomingAttachmentItemDataStructure);

		//Check for auto download and queue for download.
		Attachment.checkAttachmentAndQueueAutoDownload(incomingAttachmentItemDataStructure);
	}


	//Case 6(GLOBAL) - Update incoming item with data in db
	private void actionOnIncomingAttachmentItemForGlobal(IDataStructure attachmentItemDataStructureInDB, IDataStructure incomingAttachmentItemDataStructure) throws DBException, ApplicationException {

		// A stored GLOBAL attachment is expected to be in sync status NONE, and then it is
		// overwritten with the incoming data while keeping its local file fields. Any other sync
		// status throws ApplicationException without writing anything.
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForGlobal", attachmentItemDataStructureInDB, false);
		}

		switch(syncStatus) {

			case NONE:
				setAttachmentItemFieldsAndStatuses(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
				try {
					dataManager.update(incomingAttachmentItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingAttachmentItemForGlobal", incomingAttachmentItemDataStructure, true);
				}
				break;

			case QUEUED:
			case SENT:
			case ERROR:
				String errorMsg = "Invalid case. Items in this status should have OBJECT_STATUS as ADD, MODIFY or DELETE.";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingAttachmentItemForGlobal", attachmentItemDataStructureInDB, false);

		}
	}

	/**
	 * Copies the identity and local-only state of the stored attachment onto the incoming one: its
	 * LID, the incoming header's LID as FID, the statuses GLOBAL and NONE, a file name derived
	 * from the stored item, its local path and its attachment status. The following write
	 * therefore keeps the device's download state instead of taking the server's.
	 */
	private void setAttachmentItemFieldsAndStatuses(IDataStructure attachmentItemDataStructureInDB, IDataStructure incomingAttachmentItemDataStructure) {
		incomingAttachmentItemDataStructure.setLid(attachmentItemDataStructureInDB.getLid());
		incomingAttachmentItemDataStructure.setFid(currentIncomingHeader.getLid());
		incomingAttachmentItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		incomingAttachmentItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);

		AttachmentItem attachmentItem = (AttachmentItem)incomingAttachmentItemDataStructure;
		attachmentItem.setFileName(Attachment.setFileNameWithUid((AttachmentItem)attachmentItemDataStructureInDB));
		attachmentItem.setLocalPath(((AttachmentItem)attachmentItemDataStructureInDB).getLocalPath());
		attachmentItem.setAttachmentStatus(((AttachmentItem)attachmentItemDataStructureInDB).getAttachmentStatus());
	}

	/**
	 * Handles a stored attachment in status ADD. In full sync mode it is always taken over via
	 * insertOrUpdateBasedOnGID. Otherwise SENT is taken over, NONE leaves the stored row as it is
	 * and writes only a debug log, and QUEUED or ERROR throw.
	 */
	private void actionOnIncomingAttachmentItemForAdd(IDataStructure attachmentItemDataStructureInDB, IDataStructure incomingAttachmentItemDataStructure) throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();
		
		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForAdd", attachmentItemDataStructureInDB, false);
		}

		//Case - 0, Full Sync Mode. Take over the incoming item regardless of the sync status.
		if(syncMode) {
			// Full sync skips the sync-status switch entirely. The null check above still runs
			// first, so a null sync status throws even in full sync.
			setAttachmentItemFieldsAndStatuses(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
			try {
				dataManager.insertOrUpdateBasedOnGID(incomingAttachmentItemDataStructure);
			} catch(DBException e) {
				throw(DBException)getException(e.getMessage(), "actionOnIncomingAttachmentItemForAdd", incomingAttachmentItemDataStructure, true);
			}
			
			return;
		}
		
		switch(syncStatus) {

			case NONE:
				//Case - 0, Do not touch
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					String errorMsg = "Do not touch. Item has been modified after synchronization before getting a response";
					String message = getLoggerMessage(errorMsg, attachmentItemDataStructureInDB);
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingAttachmentItemForAdd", message);
				}
				break;

			case QUEUED:
			case ERROR:
				String errorMsg = "Invalid case. Items in Object Status MODIFY can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingAttachmentItemForAdd", attachmentItemDataStructureInDB, false);

			case SENT:
				//Case - 8, Update with incoming item
				setAttachmentItemFieldsAndStatuses(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
				try {
					dataManager.insertOrUpdateBasedOnGID(incomingAttachmentItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingAttachmentItemForAdd", incomingAttachmentItemDataStructure, true);
				}
				break;
		}
	}


	//Case 10(MODIFY) Update incoming item
	private void actionOnIncomingAttachmentItemForModify(IDataStructure attachmentItemDataStructureInDB, IDataStructure incomingAttachmentItemDataStructure) throws DBException, ApplicationException {

		// Handles a stored attachment in status MODIFY. Full sync mode, and SENT in the normal
		// mode, overwrite it with update. NONE keeps the local change without writing, and QUEUED
		// or ERROR throw ApplicationException.
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();
		
		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForModify", attachmentItemDataStructureInDB, false);
		}

		//Case - 0, Full Sync Mode. Take over the incoming item regardless of the sync status.
		if(syncMode) {
			setAttachmentItemFieldsAndStatuses(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
			try {
				dataManager.update(incomingAttachmentItemDataStructure);
			} catch(DBException e) {
				throw(DBException)getException(e.getMessage(), "actionOnIncomingAttachmentItemForModify", incomingAttachmentItemDataStructure, true);
			}
			
			return;
		}
		
		switch(syncStatus) {

			case NONE:
				//Case - 9, Do not touch.
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					String errorMsg = "Do not touch. Added after the request has been sent to the server. Cannot relate to add objects.";
					String message = getLoggerMessage(errorMsg, attachmentItemDataStructureInDB);
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingAttachmentItemForModify", message);
				}
				break;

			case QUEUED:
			case ERROR:
				String errorMsg = "Invalid case. Items in Object Status MODIFY can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingAttachmentItemForModify", attachmentItemDataStructureInDB, false);

			case SENT:
				//Case - 11
				setAttachmentItemFieldsAndStatuses(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
				try {
					dataManager.update(incomingAttachmentItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingAttachmentItemForModify", incomingAttachmentItemDataStructure, true);
				}

				break;
		}
	}


	//Case 12(DELETE) Update incoming item 
	private void actionOnIncomingAttachmentItemForDelete(IDataStructure attachmentItemDataStructureInDB, IDataStructure incomingAttachmentItemDataStructure) throws DBException, ApplicationException{

		// Handles a stored attachment in status DELETE. There is no full sync branch here, so the
		// sync status decides in both modes: SENT overwrites the row, NONE leaves it, and QUEUED
		// or ERROR throw.
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();
		
		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForDelete", attachmentItemDataStructureInDB, false);
		}
		
		switch(syncStatus) {

			case NONE:
				//Case - 9, Do not touch.
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					String errorMsg = "Do not touch. Added after the request has been sent to the server. Cannot relate to add objects.";
					String message = getLoggerMessage(errorMsg, attachmentItemDataStructureInDB);
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingAttachmentItemForDelete", message);
				}
				break;

			case QUEUED:
			case ERROR:
				String errorMsg = "Invalid case. Items in Object Status MODIFY can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingAttachmentItemForDelete", attachmentItemDataStructureInDB, false);

			// The overwrite sets the object status to GLOBAL, so the row marked for deletion
			// becomes a synchronized row again with the server's data.
			case SENT:
				//Case - 13 - update
				setAttachmentItemFieldsAndStatuses(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
				try {
					dataManager.update(incomingAttachmentItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingAttachmentItemForDelete", incomingAttachmentItemDataStructure, true);
				}

				break;
		}
	}


	//store the items to delete items in db later
	private void addItemToCollection(IDataStructure itemDataStructure) {

		// A null item is ignored. The vector for a table is created on first use, and duplicate
		// LIDs are simply appended, so they only repeat inside the NOT IN list.
		if(itemDataStructure == null) {
			return;
		}

		String itemName = itemDataStructure.getTableName();

		Vector<String> items = incomingItemsCollection.get(itemName);

		if(items == null) {
			items = new Vector<String>();
			incomingItemsCollection.put(itemName, items);
		}

		items.addElement(itemDataStructure.getLid());
	}

	//store the attachment items to delete attachment items in db later
	private void addAttachmentItemToCollection(IDataStructure itemDataStructure) {

		// Same as addItemToCollection, but it fills the attachment collection that the attachment
		// deletion pass reads.
		if(itemDataStructure == null) {
			return;
		}

		String attachmentItemName = itemDataStructure.getTableName();

		Vector<String> attachmentItems = incomingAttachmentItemsCollection.get(attachmentItemName);

		if(attachmentItems == null) {
			attachmentItems = new Vector<String>();
			incomingAttachmentItemsCollection.put(attachmentItemName, attachmentItems);
		}

		attachmentItems.addElement(itemDataStructure.getLid());
	}


	/**
	 * Dispatches each stored row that is missing from the response by its object status. An
	 * exception from one row stops the loop, and later rows in the array are left unprocessed.
	 */
	private void actionOnItemsInDBWithoutIncomingItems(IDataStructure[] itemsInDBWithoutIncomingItems) throws DBException, ApplicationException {

		IDataStructure itemInDB = null;

		for(int i = 0; i<itemsInDBWithoutIncomingItems.length; i++) {

			itemInDB = itemsInDBWithoutIncomingItems[i];

			switch(itemInDB.getObjectStatus()) {

				case GLOBAL:
					actionOnDBItemWithoutIncomingItemForGlobal(itemInDB);
					break;

				case ADD:
					actionOnDBItemWithoutIncomingItemForAdd(itemInDB);
					break;

				case MODIFY:
					actionOnDBItemWithoutIncomingItemForModify(itemInDB);
					break;

				case DELETE:
					actionOnDBItemWithoutIncomingItemForDelete(itemInDB);
					break;
			}
		}
	}

	private void actionOnAttachmentItemsInDBWithoutIncomingItems(IDataStructure[] attachmentItemsInDBWithoutIncomingItems) throws DBException, ApplicationException {

		IDataStructure attachmentItemInDB = null;

		for(int i = 0; i < attachmentItemsInDBWithoutIncomingItems.length; i++) {

			attachmentItemInDB = attachmentItemsInDBWithoutIncomingItems[i];

			// Rows from attachment tables that are not AttachmentItem instances are skipped
			// without any action.
			if(attachmentItemInDB instanceof AttachmentItem) {
				switch(attachmentItemInDB.getObjectStatus()) {

					case GLOBAL:
						actionOnDBAttachmentItemWithoutIncomingItemForGlobal(attachmentItemInDB);
						break;

					case ADD:
						actionOnDBAttachmentItemWithoutIncomingItemForAdd(attachmentItemInDB);
						break;

					case MODIFY:
						actionOnDBAttachmentItemWithoutIncomingItemForModify(attachmentItemInDB);
						break;

					case DELETE:
						actionOnDBAttachmentItemWithoutIncomingItemForDelete(attachmentItemInDB);
						break;
				}
			}
		}
	}



	//Case 1 -- Delete DB Attachment Item
	private void actionOnDBAttachmentItemWithoutIncomingItemForGlobal(IDataStructure attachmentItemInDB) throws DBException, ApplicationException {

		// A missing GLOBAL attachment is deleted only when its sync status is NONE; QUEUED, SENT
		// or ERROR throw. The non-attachment version, by contrast, deletes in every sync status.
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForGlobal", attachmentItemInDB, false);
		}

		switch(syncStatus) {

			case NONE:
				//Case 1
				//Delete Item
				try {
					dataManager.delete(attachmentItemInDB);
				} catch(DBException e) {
					throw (DBException)getException(e.getMessage(), "actionOnDBAttachmentItemWithoutIncomingItemForGlobal", attachmentItemInDB, true);
				}

				break;

			case QUEUED:
			case SENT:
			case ERROR:
				String errorMsg = "Invalid case. Items in this status should have OBJECT_STATUS as ADD, MODIFY or DELETE.";
				throw(ApplicationException)getException(errorMsg, "actionOnDBAttachmentItemWithoutIncomingItemForGlobal", attachmentItemInDB, false);

		}
	}

	//Case 2 & 3 -- Delete a sent DB attachment item, leave an unsent one untouched
	private void actionOnDBAttachmentItemWithoutIncomingItemForAdd(IDataStructure attachmentItemInDB) throws DBException, ApplicationException{

		// A missing attachment in status ADD is kept when it is still NONE, meaning not yet sent,
		// and deleted when it is SENT. QUEUED or ERROR throw ApplicationException.
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForAdd", attachmentItemInDB, false);
		}

		switch(syncStatus) {

			case NONE:
				// Case 2 - Do nothing
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					String errorMsg = "Do not touch. Added after the request has been sent to the server. Cannot relate to add objects.";
					String message = getLoggerMessage(errorMsg, attachmentItemInDB);
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnDBAttachmentItemWithoutIncomingItemForAdd", message);
				}
				break;

			case QUEUED:
			case ERROR:
				String errorMsg = "Invalid case. Items in Object Status MODIFY can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionOnDBAttachmentItemWithoutIncomingItemForAdd", attachmentItemInDB, false);

			case SENT:
				//Case - 1, delete item
				try {
					dataManager.delete(attachmentItemInDB);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnDBAttachmentItemWithoutIncomingItemForAdd", attachmentItemInDB, true);
				}

				break;
		}
	}

	//Case 5,6,7 - Delete DB attachment Item
	private void actionOnDBAttachmentItemWithoutIncomingItemForModify(IDataStructure attachmentItemInDB) throws DBException, ApplicationException {

		// A missing attachment in status MODIFY is deleted whatever its sync status is, including
		// the four listed enum values.
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForModify", attachmentItemInDB, false);
		}

		switch(syncStatus) {

			case NONE:
			case QUEUED:
			case SENT:
			case ERROR:
				try {
					dataManager.delete(attachmentItemInDB);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnDBAttachmentItemWithoutIncomingItemForModify", attachmentItemInDB, true);
				}

				break;
		}
	}

	//Case 8, 9, 10
	private void actionOnDBAttachmentItemWithoutIncomingItemForDelete(IDataStructure attachmentItemInDB) throws DBException, ApplicationException {

		// A missing attachment in status DELETE is deleted in every listed sync status.
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForDelete", attachmentItemInDB, false);
		}

		switch(syncStatus) {

			case NONE:
			case QUEUED:
			case SENT:
			case ERROR:
				try {
					dataManager.delete(attachmentItemInDB);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnDBAttachmentItemWithoutIncomingItemForDelete", attachmentItemInDB, true);
				}

				break;
		}
	}


	//Case 1 – Delete DB Item
	private void actionOnDBItemWithoutIncomingItemForGlobal(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException {

		// A stored GLOBAL item that the response no longer contains is deleted, whatever its sync
		// status.
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForGlobal", itemDataStructureInDB, false);
		}

		switch(syncStatus) {

			case NONE:
			case QUEUED:
			case SENT:
			case ERROR:

				//Case 1
				//Delete Item
				try {
					dataManager.delete(itemDataStructureInDB);
				} catch(DBException e) {
					throw (DBException)getException(e.getMessage(),"actionOnDBItemWithoutIncomingItemForGlobal", itemDataStructureInDB, true);
				}

				break;

		}
	}

	//Case 2 & 3 -- Delete DB Item, a queued item is invalid
	private void actionOnDBItemWithoutIncomingItemForAdd(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException {

		// A missing item in status ADD is deleted when it is NONE, SENT or ERROR. Only QUEUED
		// throws. Unlike the attachment version, an unsent NONE item is removed here.
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForAdd", itemDataStructureInDB, false);
		}

		switch(syncStatus) {

			case NONE: //Case 2
			case SENT:
			case ERROR: //Case 6a

				//Case 2 & 3 - Delete item
				try {
					dataManager.delete(itemDataStructureInDB);
				} catch(DBException e) {
					throw (DBException)getException(e.getMessage(), "actionOnDBItemWithoutIncomingItemForAdd", itemDataStructureInDB, true);
				}

				break;

			case QUEUED: //Case 6b

				//Not possible to queue the same object again
				String errorMsg = "Invalid case. Cannot queue the same object again if the BE is waiting for a response";
				throw(ApplicationException)getException(errorMsg, "actionOnDBItemWithoutIncomingItemForAdd", itemDataStructureInDB, false);
		}
	}

	//Case 5,6,7 - Item not present in message. Delete DB Item
	private void actionOnDBItemWithoutIncomingItemForModify(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException {

		// A missing item in status MODIFY is deleted when it is NONE, SENT or ERROR, and throws
		// when it is QUEUED, which discards a local change that was not yet sent.
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForModify", itemDataStructureInDB, false);
		}

		switch(syncStatus) {

			case NONE: //Case 5
			case SENT:
			case ERROR: //Case 6a

				//Case 5 & 7 - Delete Item
				try {
					dataManager.delete(itemDataStructureInDB);
				} catch(DBException e) {
					throw (DBException)getException(e.getMessage(), "actionOnDBItemWithoutIncomingItemForModify", itemDataStructureInDB, true);
				}

				break;

			case QUEUED: //Case 6b
				//Not possible to queue the same object again
				String errorMsg = "Invalid case. Cannot queue the same object again if the BE is waiting for a response";
				throw(ApplicationException)getException(errorMsg, "actionOnDBItemWithoutIncomingItemForModify", itemDataStructureInDB, false);
		}
	}

	//Case 8,9,10
	private void actionOnDBItemWithoutIncomingItemForDelete(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException {

		// A missing item in status DELETE is removed locally when it is NONE, SENT or ERROR.
		// QUEUED throws ApplicationException.
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForDelete", itemDataStructureInDB, false);
		}

		switch(syncStatus) {

			case NONE: // Case 8
			case SENT:
			case ERROR: //Case 6a

				//Case 8 & 10 - Delete item
				try {
					dataManager.delete(itemDataStructureInDB);
				} catch(DBException e) {
					throw (DBException)getException(e.getMessage(), "actionOnDBItemWithoutIncomingItemForDelete", itemDataStructureInDB, true);
				}

				break;

			case QUEUED: //Case 6b

				//Not possible to queue the same object again
				String errorMsg = "Invalid case. Cannot queue the same object again if the BE is waiting for a response";
				throw(ApplicationException)getException(errorMsg, "actionOnDBItemWithoutIncomingItemForDelete", itemDataStructureInDB, false);
		}
	}

	/**
	 * A stored GLOBAL header is overwritten by the incoming one in full sync mode, or in normal
	 * mode when it is NONE. QUEUED, SENT or ERROR throw. The null check runs before the mode test,
	 * so it applies in both modes.
	 */
	private void actionHeaderForGlobal() throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = currentDBHeader.getSyncStatus();
		
		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionHeaderForGlobal", currentDBHeader, false);
		}
		
		if(syncMode) {
			setHeaderFieldsAndStatuses();
			try {
				dataManager.update(currentIncomingHeader);
			} catch(DBException e) {
				throw(DBException)getException(e.getMessage(), "actionHeaderForGlobal", currentIncomingHeader, true);
			}
			
			return;
		}
		
		switch(syncStatus) {
			case NONE:

				//Case 1 , Update with incoming item
				//set fields and statuses
				setHeaderFieldsAndStatuses();
				//update
				try {
					dataManager.update(currentIncomingHeader);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionHeaderForGlobal", currentIncomingHeader, true);
				}

				break;

			case QUEUED:
			case SENT:
			case ERROR:
				String errorMsg = "Invalid case. Header in Object Status GLOBAL can only be in Sync Status NONE.";
				throw(ApplicationException)getException(errorMsg, "actionHeaderForGlobal", currentDBHeader, false);
		}
	}

	/**
	 * The log line is written before the changes, so it shows the incoming header's original LID
	 * and statuses next to the stored LID. After this call the incoming header carries the stored
	 * LID and the statuses GLOBAL and NONE, which later items pick up as their FID.
	 */
	private void setHeaderFieldsAndStatuses() {
		Logger.i("Request response reconciler. Updating the current incoming header's Lid, Object and Sync status: "+currentDBHeader.getLid()+" --- "+currentIncomingHeader.getLid()+" -- Sync Status: "+currentIncomingHeader.getSyncStatus()+" -- Object Status: "+currentIncomingHeader.getObjectStatus());
		currentIncomingHeader.setLid(currentDBHeader.getLid());
		currentIncomingHeader.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		currentIncomingHeader.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
	}

	/**
	 * A stored header in status ADD is taken over with insertOrUpdateBasedOnGID in full sync mode,
	 * or when its sync status is SENT. In normal mode NONE, QUEUED and ERROR all throw before
	 * anything is written.
	 */
	private void actionHeaderForAdd() throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = currentDBHeader.getSyncStatus();
		
		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionHeaderForAdd", currentDBHeader, false);
		}
		
		if(syncMode) {
			setHeaderFieldsAndStatuses();
			try {
				dataManager.insertOrUpdateBasedOnGID(currentIncomingHeader);
			} catch(DBException e) {
				throw(DBException)getException(e.getMessage(), "actionHeaderForAdd", currentIncomingHeader, true);
			}
			
			return;
		}
		
		switch(syncStatus) {

			case NONE: //Case 2 & 3
			case QUEUED: //Case 2
			case ERROR: //Case 12

				String errorMsg = "Invalid case. Header in Object Status ADD can only be in Sync Status SENT.";
				throw (ApplicationException)getException(errorMsg, "actionHeaderForAdd", currentDBHeader, false);

			case SENT: //Case 10

				//Request response, Update with incoming item

				//set fields and statuses
				setHeaderFieldsAndStatuses();

				//update
				try {
					dataManager.insertOrUpdateBasedOnGID(currentIncomingHeader);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionHeaderForAdd", currentIncomingHeader, true);
				}

				break;
		}
	}

	/**
	 * A stored header in status MODIFY is overwritten in full sync mode or when SENT. NONE means a
	 * local change that was not yet sent and goes to the conflict rule, and QUEUED falls through
	 * to the ERROR throw.
	 */
	private void actionHeaderForModify() throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = currentDBHeader.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionHeaderForModify", currentDBHeader, false);
		}
		
		if(syncMode) {
			setHeaderFieldsAndStatuses();
			try {
				dataManager.update(currentIncomingHeader);
			} catch(DBException e) {
				throw(DBException)getException(e.getMessage(), "actionHeaderForModify", currentIncomingHeader, true);
			}
			
			return;
		}
		
		switch(syncStatus) {
			case NONE:
				//Case 1 - Conflict
				handleHeaderConflict();
				break;
	
			case QUEUED:
	
			case ERROR: //Case 12
	
				String errorMsg = "Invalid case. Header in Object Status MODIFY can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionHeaderForModify", currentDBHeader, false);
	
			case SENT: //Case 10
	
				//Update with incoming item
	
				//set fields and statuses
				setHeaderFieldsAndStatuses();
	
				//update
				try {
					// Logged after setHeaderFieldsAndStatuses, so both LIDs printed are now the
					// stored one and the statuses shown are NONE and GLOBAL.
					Logger.i("actionHeaderForModify: Request response reconciler. Updated current incoming header's Lid, Object and Sync status: "+currentDBHeader.getLid()+" --- "+currentIncomingHeader.getLid()+" -- Sync Status: "+currentIncomingHeader.getSyncStatus()+" -- Object Status: "+currentIncomingHeader.getObjectStatus());
					dataManager.update(currentIncomingHeader);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionHeaderForModify", currentIncomingHeader, true);
				}
	
				break;
		}
	}
	
	/**
	 * SERVER_WINS overwrites the stored header with the incoming one. DEVICE_WINS writes nothing,
	 * so the stored header stays MODIFY and NONE. APP_HANDLED creates the ConflictBE on first use
	 * from both headers and marks the header as conflicting. In all three cases reconcile goes on
	 * to process the items.
	 */
	private void handleHeaderConflict() throws DBException {

		if(Strings.isNullOrEmpty(conflictRule)) {
			return;
		}

		switch (conflictRule) {
		
			case "SERVER_WINS":
				setHeaderFieldsAndStatuses();
				try {
					dataManager.update(currentIncomingHeader);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "handleHeaderConflict", currentIncomingHeader, true);
				}
				break;
			case "DEVICE_WINS":
				break;
			case "APP_HANDLED":
				// The conflict object is created only once per instance, so header and item
				// conflicts share it, and later calls add to it.
				if(conflictBE == null) {
					conflictBE = new ConflictBE(currentDBHeader, currentIncomingHeader);
				}
				conflictBE.setHeaderInConflict();
				break;
		}
		
	}

	/**
	 * Settles one item conflict by the same rule as the header. SERVER_WINS overwrites the stored
	 * item with the incoming one, DEVICE_WINS leaves it, and APP_HANDLED records the pair in the
	 * shared ConflictBE. An unrecognised rule does nothing.
	 */
	private void handleItemConflict(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException {

		if(Strings.isNullOrEmpty(conflictRule)) {
			return;
		}

		switch (conflictRule) {
		
			case "SERVER_WINS":
				setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
				try {
					dataManager.update(incomingItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "handleItemConflict", currentIncomingHeader, true);
				}
				break;
				
			case "DEVICE_WINS":
				break;
				
			case "APP_HANDLED":
				if(conflictBE == null) {
					conflictBE = new ConflictBE(currentDBHeader, currentIncomingHeader);
				}
				conflictBE.setItemInConflict(itemDataStructureInDB, incomingItemDataStructure);
				break;
		}
		
	}

	/**
	 * A stored header in status DELETE is accepted only when SENT, and is then overwritten and set
	 * back to GLOBAL. There is no full sync branch, so NONE, QUEUED or ERROR throw in both modes.
	 */
	private void actionHeaderForDelete() throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = currentDBHeader.getSyncStatus();
		
		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionHeaderForDelete", currentDBHeader, false);
		}
		
		switch(syncStatus) {
			case NONE: //Case 1
			case QUEUED: //Case 2
			case ERROR: //Case 12
	
				String errorMsg = "Invalid case. Header in Object Status DELETE can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionHeaderForDelete", currentDBHeader, false);
	
			case SENT: //Case 10
	
				//Update with incoming item
				//set fields and statuses
				setHeaderFieldsAndStatuses();
	
				//update
				try {
					dataManager.update(currentIncomingHeader);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionHeaderForDelete", currentIncomingHeader, true);
				}
	
				break;
		}

	}
	
	/**
	 * A stored GLOBAL item is overwritten with the incoming one when it is NONE or ERROR, since
	 * NONE falls through into the ERROR branch. QUEUED or SENT throw ApplicationException.
	 */
	private void actionOnIncomingItemForGlobal(IDataStructure itemDataStructureInDB,
			IDataStructure incomingItemDataStructure) throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForGlobal", itemDataStructureInDB, false);
		}

		switch(syncStatus) {

			case NONE: //Case 3 & 5

				//Update with incoming item
			case ERROR: //Case 11

				setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
				try {
					dataManager.update(incomingItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingItemForGlobal", incomingItemDataStructure, true);
				}
				break;

			case QUEUED: //Case 6
			case SENT:
				String errorMsg = "Invalid case. Items in Object Status GLOBAL can only be in Sync Status NONE or ERROR.";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingItemForGlobal", itemDataStructureInDB, false);

		}
	}

	/**
	 * Gives the incoming item the stored row's LID, so the write lands on that row. Its FID is
	 * taken from the incoming header, which the header step has already given the stored LID in
	 * the branches that overwrite the header, and both statuses are set to synchronized.
	 */
	private void setItemFieldsAndStatuses(IDataStructure itemDataStructureInDB,
			IDataStructure incomingItemDataStructure) {

		incomingItemDataStructure.setLid(itemDataStructureInDB.getLid());
		incomingItemDataStructure.setFid(currentIncomingHeader.getLid());
		incomingItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		incomingItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
	}

	/**
	 * A stored item in status ADD is taken over via insertOrUpdateBasedOnGID in full sync mode, or
	 * when SENT. For NONE, QUEUED or ERROR the stored row is deleted first and then an
	 * ApplicationException is thrown, so the delete has already been issued when the exception
	 * ends reconcile.
	 */
	private void actionOnIncomingItemForAdd(IDataStructure itemDataStructureInDB,
			IDataStructure incomingItemDataStructure) throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForAdd", itemDataStructureInDB, false);
		}

		//Case - 0, Full Sync Mode. Take over the incoming item regardless of the sync status.
		if(syncMode) {
			setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
			try {
				dataManager.insertOrUpdateBasedOnGID(incomingItemDataStructure);
			} catch(DBException e) {
				throw(DBException)getException(e.getMessage(), "actionOnIncomingItemForAdd", incomingItemDataStructure, true);
			}
			
			return;
		}
		
		switch(syncStatus) {

			case NONE: //Case 7
			case QUEUED: //Case 6
			case ERROR: //Case 9

				// Delete the device entry
				try {
					dataManager.delete(itemDataStructureInDB);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingItemForAdd", incomingItemDataStructure, true);
				}

				String errorMsg = "Delete Item. Not possible to relate an ADD status to incoming item";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingItemForAdd", itemDataStructureInDB, false);

			case SENT: //Case 8

				//Update with incoming item
				setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
				try {
					dataManager.insertOrUpdateBasedOnGID(incomingItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingItemForAdd", incomingItemDataStructure, true);
				}

				break;

		}
	}

	/**
	 * A stored item in status MODIFY is overwritten in full sync mode or when SENT. NONE is a
	 * local change meeting server data and goes to handleItemConflict, and QUEUED falls through to
	 * the ERROR throw.
	 */
	private void actionOnIncomingItemForModify(IDataStructure itemDataStructureInDB,
			IDataStructure incomingItemDataStructure) throws DBException, ApplicationException {

		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForModify", itemDataStructureInDB, false);
		}

		//Case - 0, Full Sync Mode. Take over the incoming item regardless of the sync status.
		if(syncMode) {
			setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
			try {
				dataManager.update(incomingItemDataStructure);
			} catch(DBException e) {
				throw(DBException)getException(e.getMessage(), "actionOnIncomingItemForModify", incomingItemDataStructure, true);
			}
			
			return;
		}
		
		switch(syncStatus) {

			case NONE: //Case 13
				//Conflict - Similar to header conflict
				handleItemConflict(itemDataStructureInDB, incomingItemDataStructure);
				
				break;

			case QUEUED: //Case 6
	
			case ERROR: //Case 14
				//Both sync status means the same
				String errorMsg = "Invalid case. Items in Object Status MODIFY can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingItemForModify", itemDataStructureInDB, false);

			case SENT: //Case 10

				//Update with incoming item
				setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
				try {
					dataManager.update(incomingItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingItemForModify", incomingItemDataStructure, true);
				}

				break;
		}
	}

	/**
	 * A stored item in status DELETE is overwritten and set back to GLOBAL only when SENT. NONE
	 * keeps the local deletion without writing, QUEUED and ERROR throw, and there is no full sync
	 * override.
	 */
	private void actionOnIncomingItemForDelete(IDataStructure itemDataStructureInDB,
			IDataStructure incomingItemDataStructure) throws DBException, ApplicationException {	

		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();

		if(syncStatus == null) {
			throw(ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForDelete", itemDataStructureInDB, false);
		}
		
		switch(syncStatus) {

			case NONE: //Case 15

				// Do not touch the incoming item
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					String errorMsg = "Do not touch. Item has been modified after synchronization before getting a response";
					String message = getLoggerMessage(errorMsg, itemDataStructureInDB);
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingItemForDelete", message);
				}
				break;

			case QUEUED: //Case 6
			case ERROR: //Case 14

				String errorMsg = "Invalid case. Items in Object Status DELETE can only be in Sync Status SENT.";
				throw(ApplicationException)getException(errorMsg, "actionOnIncomingItemForDelete", itemDataStructureInDB, false);
	
				
			case SENT: //case 10

				//Update with incoming item
				setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
				try {
					dataManager.update(incomingItemDataStructure);
				} catch(DBException e) {
					throw(DBException)getException(e.getMessage(), "actionOnIncomingItemForDelete", incomingItemDataStructure, true);
				}

				break;
		}
	}


	/**
	 * Builds, logs and returns an exception but does not throw it; callers cast the result and
	 * throw it. The GID parts are joined as follows: with names ORDER_NO and POS and values 42 and
	 * 3 they become -ORDER_NO-POS and -42-3, while a single name ORDER_NO with value 42 gives
	 * ORDER_NO and 42. With zero GID fields both parts stay empty.
	 */
	private Exception getException(String message, String methodName, IDataStructure dataStructure, boolean dbException) throws DBException{

		String beName = dataStructure.getBEName();
		String itemName = dataStructure.getTableName();

		String[] gidFieldNames =  dataStructure.getGidFieldNames();
		Object[] gidFieldValues = dataStructure.getGids();

		String concatenatedGIDFieldNames = "";
		String concatenetedGIDFieldValues = "";

		for(int i = 0; i < gidFieldNames.length; i++) {

			if(gidFieldNames.length > 1) {
				concatenatedGIDFieldNames += "-" + gidFieldNames[i];
				concatenetedGIDFieldValues += "-" + gidFieldValues[i];
			} else {
				concatenatedGIDFieldNames = gidFieldNames[i];
				concatenetedGIDFieldValues += gidFieldValues[i];
			}
		}

		message = message + ": " + "BE Name: " + beName + ", Item Name: " + itemName + ", GID Field Names: " + concatenatedGIDFieldNames + ", GID Field Values: " + concatenetedGIDFieldValues + ", Object Status: " + dataStructure.getObjectStatus() + ", Sync Status: " + dataStructure.getSyncStatus();

		Exception exception = null;
		// When the flag is true the result is a DBException and is always logged at error level.
		// Otherwise it is an ApplicationException, logged only when the default log level is
		// debug, so the callers' casts must match the flag they pass.
		if(dbException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), methodName, message);
			exception = new DBException(getClass().getName(), methodName, message);
		} else {
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), methodName, message);
			}
			exception = new ApplicationException(getClass().getName(), methodName, message);
		}

		return exception;

	}
	
	/**
	 * Produces the same detail text as getException for debug-only logging and creates no
	 * exception. The GID parts are joined in the same way, with a leading dash on each part only
	 * when there are several GID fields.
	 */
	private String getLoggerMessage(String message, IDataStructure dataStructure) throws DBException{

		String beName = dataStructure.getBEName();
		String itemName = dataStructure.getTableName();

		String[] gidFieldNames =  dataStructure.getGidFieldNames();
		Object[] gidFieldValues = dataStructure.getGids();

		String concatenatedGIDFieldNames = "";
		String concatenetedGIDFieldValues = "";

		for(int i = 0; i < gidFieldNames.length; i++) {

			if(gidFieldNames.length > 1) {
				concatenatedGIDFieldNames += "-" + gidFieldNames[i];
				concatenetedGIDFieldValues += "-" + gidFieldValues[i];
			} else {
				concatenatedGIDFieldNames = gidFieldNames[i];
				concatenetedGIDFieldValues += gidFieldValues[i];
			}
		}

		message = message + ": " + "BE Name: " + beName + ", Item Name: " + itemName + ", GID Field Names: " + concatenatedGIDFieldNames + ", GID Field Values: " + concatenetedGIDFieldValues + ", Object Status: " + dataStructure.getObjectStatus() + ", Sync Status: " + dataStructure.getSyncStatus();

		return message;
	}

}
