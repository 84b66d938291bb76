/*
 * Reconciles one incoming header record and its child items against the local database, choosing
 * for each record whether to insert, update, delete, leave it alone or register a conflict.
 * reconcile stores the data manager, the local reconcile object and the incoming header in fields,
 * dispatches the header on its local object status, then looks up each incoming child by GID and
 * routes attachment and plain items to separate handlers. Those handlers record each processed LID
 * per table name in two hashtables. Two sweeps then query every child table for rows under the
 * header's LID that were not recorded, and act on them by object and sync status. The conflict
 * rule fixed at construction settles header and item conflicts, and under APP_HANDLED a ConflictBE
 * is built lazily and returned from reconcile.
 */
package com.cynodex.sync.in;

import com.google.common.base.Strings;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.ReconcileObject;
import com.cynodex.sync.attachment.Attachment;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances hold per-call state in fields, and the two LID hashtables are created only in the
 * constructor and are not emptied by any method here, so LIDs recorded by an earlier reconcile on
 * the same instance stay in the exclusion lists.
 */
public class PullPushQueryBEReconciler
{	
	/**
	 * Set at the start of each reconcile; every lookup, insert, update and delete in the helpers
	 * goes through it.
	 */
	private IDataManager 							dataManager;
	/**
	 * Local view of the header being reconciled: its object and sync status choose the header
	 * branch, and its LID becomes the FID of inserted children and the FID filter of both sweeps.
	 */
	private ReconcileObject 						reconcileObject;
	/**
	 * The incoming header; it supplies the child table names for the sweeps and its table name for
	 * the APP_HANDLED lookup, and it is rewritten with the local LID and GLOBAL/NONE when the
	 * server side is applied.
	 */
	private IDataStructure 			 				currentIncomingHeader		= null;
	/**
	 * Maps a child table name to the LIDs of plain items handled in this pass; the deletion sweep
	 * turns each list into a NOT IN filter so those rows are left out.
	 */
	private Hashtable<String, Vector<String>> 		incomingItemsCollection		= null;
	/**
	 * Same mapping for attachment items; when a local row exists, its LID rather than the incoming
	 * one is stored here.
	 */
	private Hashtable<String, Vector<String>> 		incomingAttachmentItemsCollection = null;
	/**
	 * Stays null unless a conflict is reached under APP_HANDLED; created once and then shared by
	 * header and item conflicts, and returned by reconcile.
	 */
	private ConflictBE 								conflictBE					= null;
	/**
	 * One of DEVICE_WINS, SERVER_WINS or APP_HANDLED as far as the conflict handlers react; any
	 * other text makes them do nothing.
	 */
	private String 									conflictRule				= null;
	
	public PullPushQueryBEReconciler(String conflictRule)
	{
		incomingItemsCollection = new Hashtable<String, Vector<String>>();
		incomingAttachmentItemsCollection = new Hashtable<String, Vector<String>>();
		
		// A null or empty rule falls back to SERVER_WINS, and the field is assigned only here, so
		// the empty checks in the conflict handlers cannot fire for instances built through this
		// constructor.
		if(Strings.isNullOrEmpty(conflictRule))
		{
			this.conflictRule = "SERVER_WINS";
		}
		else
		{
			this.conflictRule = conflictRule;
		}
	}
	
	/**
	 * Runs one full reconcile pass: header first, then each incoming child in list order, then the
	 * two sweeps over local children that had no incoming match. currentIncomingItems must not be
	 * null; an empty list skips straight to the sweeps, which then see every local child of the
	 * header as unmatched. Returns the shared ConflictBE, or null when no APP_HANDLED conflict
	 * occurred.
	 */
	public ConflictBE reconcile(IDataManager dataManager, ReconcileObject reconcileObject, IDataStructure currentIncomingHeader, Vector<IDataStructure> currentIncomingItems) throws DBException, ApplicationException
	{
		// These fields must be set before any helper runs, since every helper reads them instead
		// of taking parameters.
		this.dataManager					= dataManager;
		this.reconcileObject 				= reconcileObject;
		this.currentIncomingHeader 			= currentIncomingHeader;
		
		// The header is handled before any child, so an exception here, such as the one every ADD
		// header raises, aborts the pass before any item is inserted, updated or deleted.
		switch(reconcileObject.getObjectStatus())
		{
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
		// Object statuses outside the four listed skip header handling, but the children are still
		// reconciled.
		default:
			break;
		}
		
		int							currentIncomingItemsSize	= currentIncomingItems.size();
		IDataStructure 				incomingItemDataStructure 	= null;
		IDataStructure 				itemDataStructureInDB 		= null;
		
		for (int i=0; i < currentIncomingItemsSize; ++i)
		{
			incomingItemDataStructure = currentIncomingItems.elementAt(i);
			// A null result means no local row shares the incoming item's GID, which the handlers
			// treat as a new record to insert.
			itemDataStructureInDB = dataManager.getBasedOnGID(incomingItemDataStructure);
			
			// The runtime type, not the table name, decides which handler and which LID collection
			// an incoming child uses; the sweeps, by contrast, split tables by name.
			if(incomingItemDataStructure instanceof AttachmentItem)
			{
				handleAttachmentItems(itemDataStructureInDB, incomingItemDataStructure);
			}
			else
			{
				handleItems(itemDataStructureInDB, incomingItemDataStructure);
			}
		}
		
		// The sweeps must come after the loop because they exclude exactly the LIDs the loop
		// recorded; running them earlier would treat every local child as unmatched.
		handleDeletionOfItemsInDBWithoutIncomingItems();
		handleDeletionOfAttachmentItemsInDBWithoutIncomingItems();
		return conflictBE;
	}
	
	/**
	 * For each child table of the incoming header whose name lacks "_ATTACHMENT", fetches local
	 * rows under the header that were not recorded in the plain-item collection and hands them to
	 * the per-status action. A null or empty table-name array does nothing.
	 */
	private void handleDeletionOfItemsInDBWithoutIncomingItems() throws DBException, ApplicationException
	{
		String[]						childrenTableNames						= currentIncomingHeader.getChildrenTableNames();
		
		if (childrenTableNames != null && childrenTableNames.length > 0)
		{
			Vector<String> 					incomingItemLids						= null;
			IDataStructure[] 				itemsInDBWithoutIncomingItems			= null;
			String 							whereClauseForExcludingIncomingItems	= null;
			int								incomingItemLidsSize					= 0;
			String 							lid										= null;
			
			for (int i=0;i < childrenTableNames.length;i++)
			{
				// The name test splits the child tables between this sweep and the attachment
				// sweep, so each table is swept by exactly one of them.
				if(!childrenTableNames[i].contains("_ATTACHMENT"))
				{
					incomingItemLids = incomingItemsCollection.get(childrenTableNames[i]);
					
					// With recorded LIDs a and b and header LID h, the loop below builds "LID NOT
					// IN ('a','b') AND FID = 'h'"; the comma is appended only between entries.
					if (incomingItemLids != null && incomingItemLids.size() > 0)
					{
						whereClauseForExcludingIncomingItems = "LID NOT IN (";
						incomingItemLidsSize = incomingItemLids.size();
						
						for (int j=0;j < incomingItemLidsSize;j++) 
						{
							lid = incomingItemLids.elementAt(j);
							whereClauseForExcludingIncomingItems += "'" + lid + "'";
							if (j < incomingItemLidsSize - 1)
								whereClauseForExcludingIncomingItems += ",";
						}
						
						whereClauseForExcludingIncomingItems += ")";
						whereClauseForExcludingIncomingItems += " AND " + "FID" + " = '" + reconcileObject.getLid() + "'";
						
						itemsInDBWithoutIncomingItems = dataManager.get(childrenTableNames[i], whereClauseForExcludingIncomingItems);
						
						if(itemsInDBWithoutIncomingItems != null && itemsInDBWithoutIncomingItems.length > 0)
							actionOnItemsInDBWithoutIncomingItems(itemsInDBWithoutIncomingItems);
					}
					else 
					{
						// No LIDs were recorded for this table, so every local row under the
						// header is fetched and goes through the per-status action.
						itemsInDBWithoutIncomingItems = dataManager.get(childrenTableNames[i], "FID= '" + reconcileObject.getLid()+"'");
						
						if(itemsInDBWithoutIncomingItems != null && itemsInDBWithoutIncomingItems.length > 0)
							actionOnItemsInDBWithoutIncomingItems(itemsInDBWithoutIncomingItems);
					}
				}
			}
		}
	}
	
	/**
	 * Mirror of the plain-item sweep for child tables whose name contains "_ATTACHMENT", excluding
	 * the LIDs recorded in the attachment collection.
	 */
	private void handleDeletionOfAttachmentItemsInDBWithoutIncomingItems() throws DBException,ApplicationException
	{
		String[] 									childrenTableNames							= currentIncomingHeader.getChildrenTableNames();
		
		if(childrenTableNames != null && childrenTableNames.length > 0)
		{
			Vector<String> 								incomingAttachmentItemLids					= null;
			IDataStructure[]							 attachmentItemsInDBWithoutIncomingItems		= null;
			String 									whereClauseForExcludingIncomingAttachmentItems	= null;
			int											incomingItemLidsSize						= 0;
			String 									lid											= null;
			
			for(int i=0;i<childrenTableNames.length;i++)
			{
				if(childrenTableNames[i].contains("_ATTACHMENT"))
				{
					incomingAttachmentItemLids  = incomingAttachmentItemsCollection.get(childrenTableNames[i]);
					
					// With recorded LIDs x and y and header LID h, the filter becomes "LID NOT IN
					// ('x','y') AND FID = 'h'", so only unrecorded local attachments under this
					// header come back.
					if(incomingAttachmentItemLids != null && incomingAttachmentItemLids.size() > 0)
					{
						whereClauseForExcludingIncomingAttachmentItems = "LID NOT IN (";
						incomingItemLidsSize = incomingAttachmentItemLids.size();
						
						for(int j=0;j < incomingItemLidsSize;++j)
						{
							lid = incomingAttachmentItemLids.elementAt(j);
							whereClauseForExcludingIncomingAttachmentItems += "'" + lid + "'";
							
							if(j < incomingItemLidsSize - 1)
								whereClauseForExcludingIncomingAttachmentItems += ",";
						}
						
						whereClauseForExcludingIncomingAttachmentItems += ")";
						whereClauseForExcludingIncomingAttachmentItems += " AND " + "FID" + " = '" + reconcileObject.getLid() + "'";
						
						attachmentItemsInDBWithoutIncomingItems = dataManager.get(childrenTableNames[i], whereClauseForExcludingIncomingAttachmentItems);
						
						if(attachmentItemsInDBWithoutIncomingItems != null && attachmentItemsInDBWithoutIncomingItems.length > 0)
							actionOnAttachmentItemsInDBWithoutIncomingItems(attachmentItemsInDBWithoutIncomingItems);
					}
					else
					{
						// No attachment LIDs were recorded for this table, so every local
						// attachment under the header is a candidate for the per-status action.
						attachmentItemsInDBWithoutIncomingItems	= dataManager.get(childrenTableNames[i], "FID= '" + reconcileObject.getLid() + "'");
						
						if(attachmentItemsInDBWithoutIncomingItems != null && attachmentItemsInDBWithoutIncomingItems.length > 0)
							actionOnAttachmentItemsInDBWithoutIncomingItems(attachmentItemsInDBWithoutIncomingItems);
					}
				}
			}
		}
	}
	
	/**
	 * Inserts a plain item that has no local counterpart, otherwise dispatches on the local row's
	 * object status. Afterwards it records whatever LID the incoming object carries, so only
	 * branches that copied the local row's LID into it make the sweep skip that local row.
	 */
	private void handleItems(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException, ApplicationException
	{
		if (itemDataStructureInDB == null)
		{
			// The FID must be the header's LID, or the sweep's FID filter would not find this row
			// under the header.
			incomingItemDataStructure.setFid(reconcileObject.getLid());
			incomingItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
			incomingItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
			
			try 
			{
				dataManager.insert(incomingItemDataStructure);
			}
			catch(DBException e)
			{
				// The database failure is rethrown with the item's table name, GID fields and
				// statuses added to the message, and logged at error level.
				throw (DBException)getException(e.getMessage(), "handleItems", incomingItemDataStructure, true);
			}
		}
		else
		{
			switch(itemDataStructureInDB.getObjectStatus())
			{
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
				
			default:
				break;
			}
		}
		
		addItemToCollection(incomingItemDataStructure);
	}
	
	/**
	 * Inserts a new attachment or dispatches on the local row's object status, records the LID,
	 * then runs the auto-download check on the incoming attachment. An exception from any earlier
	 * step skips both the recording and the download check.
	 */
	private void handleAttachmentItems(IDataStructure attachmentItemDataStructureInDB, IDataStructure  incomingAttachmentItemDataStructure) throws DBException, ApplicationException
	{
		if(attachmentItemDataStructureInDB == null)
		{
			incomingAttachmentItemDataStructure.setFid(reconcileObject.getLid());
			incomingAttachmentItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
			incomingAttachmentItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
			
			try 
			{
				AttachmentItem attachmentItem = (AttachmentItem)incomingAttachmentItemDataStructure;
				// The file name is replaced by the value Attachment.setFileNameWithUid computes
				// from the item before the row is stored.
				attachmentItem.setFileName(Attachment.setFileNameWithUid(attachmentItem));
				dataManager.insert(attachmentItem);
			}
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "handleAttachmentItems", incomingAttachmentItemDataStructure, true);
			}
		}
		else
		{
			switch(attachmentItemDataStructureInDB.getObjectStatus())
			{
			case GLOBAL:
				actionOnIncomingAttachmentItemForGlobal(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
				break;
				
			case ADD:
				actionOnIncomingAttachmentItemForAdd(attachmentItemDataStructureInDB);
				break;
				
			case MODIFY:
				actionOnIncomingAttachmentItemForModify(attachmentItemDataStructureInDB);
				break;
				
			case DELETE:
				actionOnIncomingAttachmentItemForDelete(attachmentItemDataStructureInDB);
				break;
				
			default:
				break;
			}
		}
		
		// When a local row exists its LID is recorded, whether or not the branch copied it into
		// the incoming object, so the attachment sweep skips that local row in every branch.
		addAttachmentItemToCollection(attachmentItemDataStructureInDB != null ? attachmentItemDataStructureInDB : incomingAttachmentItemDataStructure);
		// Called with the incoming object even when the local row was left untouched.
		Attachment.checkAttachmentAndQueueAutoDownload(incomingAttachmentItemDataStructure);
	}

	/**
	 * An unchanged local attachment (GLOBAL with NONE) takes the incoming data under its own
	 * identity; any other sync status contradicts GLOBAL and raises an ApplicationException.
	 */
	private void actionOnIncomingAttachmentItemForGlobal(IDataStructure attachmentItemDataStructureInDB,IDataStructure incomingAttachmentItemDataStructure) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForGlobal", attachmentItemDataStructureInDB, false);
		}

		// Sync status values not listed fall through without any action or error.
		switch(syncStatus)
		{
		case NONE: 
			setAttachmentItemFieldsAndStatuses(attachmentItemDataStructureInDB, incomingAttachmentItemDataStructure);
			
			try 
			{
				dataManager.update(incomingAttachmentItemDataStructure);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnIncomingAttachmentItemForGlobal", incomingAttachmentItemDataStructure, true);
			}
			break;
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Invalid case. Items in this status should have OBJECT_STATUS as ADD, MODIFY or DELETE.";
			throw (ApplicationException)getException(errorMsg, "actionOnIncomingAttachmentItemForGlobal", attachmentItemDataStructureInDB, false);
		}
	}

	/**
	 * Makes the incoming attachment overwrite the local row: it takes the local LID so the update
	 * hits that row, the header's FID, GLOBAL/NONE, a file name computed from the local row, and
	 * the local row's local path instead of the incoming one.
	 */
	private void setAttachmentItemFieldsAndStatuses(IDataStructure attachmentItemDataStructureInDB, IDataStructure incomingAttachmentItemDataStructure) 
	{
		incomingAttachmentItemDataStructure.setLid((attachmentItemDataStructureInDB.getLid()));
		incomingAttachmentItemDataStructure.setFid(reconcileObject.getLid());
		incomingAttachmentItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		incomingAttachmentItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
		
		AttachmentItem attachmentItem = (AttachmentItem)incomingAttachmentItemDataStructure;
		
		attachmentItem.setFileName(Attachment.setFileNameWithUid((AttachmentItem) attachmentItemDataStructureInDB));
		attachmentItem.setLocalPath(((AttachmentItem)attachmentItemDataStructureInDB).getLocalPath());
	}

	/**
	 * A locally added attachment is left as it is in every listed sync status; only a debug line
	 * is logged and the incoming data is not written.
	 */
	private void actionOnIncomingAttachmentItemForAdd(IDataStructure attachmentItemDataStructureInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForAdd", attachmentItemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Do not touch. Has to be handled by the Attachment upload queue separately. For ERROR application has to resolve.";
			message = getLoggerMessage(errorMsg, attachmentItemDataStructureInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingAttachmentItemForAdd", message);
			break;
		}
	}

	/**
	 * Local modifications win here: the local attachment is kept and the incoming version is only
	 * logged.
	 */
	private void actionOnIncomingAttachmentItemForModify(IDataStructure attachmentItemDataStructureInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForModify", attachmentItemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Do not touch. Device wins generally. Application and request-response has to handle";
			message = getLoggerMessage(errorMsg, attachmentItemDataStructureInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingAttachmentItemForModify", message);
			break;
		}
	}
	
	/**
	 * A locally deleted attachment is kept with its DELETE status; the incoming version is only
	 * logged.
	 */
	private void actionOnIncomingAttachmentItemForDelete(IDataStructure attachmentItemDataStructureInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingAttachmentItemForDelete", attachmentItemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Do not touch. Device wins generally. Application and request-response has to handle";
			message = getLoggerMessage(errorMsg, attachmentItemDataStructureInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingAttachmentItemForDelete", message);
			break;
		}
	}
	
	/**
	 * Null is ignored. Duplicates are appended again, which only repeats a value inside the NOT IN
	 * list.
	 */
	private void addItemToCollection(IDataStructure itemDataStructure)
	{
		if (itemDataStructure == null)
			return;
		
		String itemName = itemDataStructure.getTableName();
		Vector<String> items = incomingItemsCollection.get(itemName);
		
		if (items == null)
		{
			items = new Vector<String>();
			incomingItemsCollection.put(itemName, items);
		}
		
		items.addElement(itemDataStructure.getLid());
	}
	
	/**
	 * Keyed by the table name of the object passed in, which handleAttachmentItems takes from the
	 * local row when one exists.
	 */
	private void addAttachmentItemToCollection(IDataStructure itemDataStructure)
	{
		if (itemDataStructure == null) 
			return;
		
		String attachmentItemName = itemDataStructure.getTableName();
		Vector<String> attachmentItems = incomingAttachmentItemsCollection.get(attachmentItemName);
		
		if(attachmentItems == null)
		{
			attachmentItems = new Vector<String>();
			incomingAttachmentItemsCollection.put(attachmentItemName, attachmentItems);
		}
		
		attachmentItems.addElement(itemDataStructure.getLid());
	}

	/**
	 * Each local plain item that no incoming item matched is routed by its own object status;
	 * statuses outside the four listed are left untouched.
	 */
	private void actionOnItemsInDBWithoutIncomingItems(IDataStructure[] itemsInDBWithoutIncomingItems) throws DBException, ApplicationException
	{
		IDataStructure itemInDB = null;
		
		for(int i=0;i < itemsInDBWithoutIncomingItems.length;i++)
		{
			itemInDB = itemsInDBWithoutIncomingItems[i];
			
			switch(itemInDB.getObjectStatus())
			{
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
				
			default:
				break;
			}
		}
	}

	/**
	 * Rows the data manager returns that are not AttachmentItem instances are skipped without any
	 * action.
	 */
	private void actionOnAttachmentItemsInDBWithoutIncomingItems(IDataStructure[] attachmentItemsInDBWithoutIncomingItems) throws DBException, ApplicationException
	{
		IDataStructure attachmentItemInDB = null;
		
		for(int i=0;i<attachmentItemsInDBWithoutIncomingItems.length;i++)
		{
			attachmentItemInDB = attachmentItemsInDBWithoutIncomingItems[i];
			
			if(attachmentItemInDB instanceof AttachmentItem)
			{
				switch(attachmentItemInDB.getObjectStatus())
				{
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
				
				default:
					break;
				}
			}
		}
	}

	/**
	 * An unchanged local attachment that the server no longer sends is deleted; other sync
	 * statuses contradict GLOBAL and raise an ApplicationException.
	 */
	private void actionOnDBAttachmentItemWithoutIncomingItemForGlobal(IDataStructure attachmentItemInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();
		String errorMsg = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForGlobal", attachmentItemInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE: 
			try 
			{
				dataManager.delete(attachmentItemInDB);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnDBAttachmentItemWithoutIncomingItemForGlobal", attachmentItemInDB, true);
			}
			break;
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Invalid case. Items in this status should have OBJECT_STATUS as ADD, MODIFY or DELETE.";
			throw (ApplicationException)getException(errorMsg, "actionOnDBAttachmentItemWithoutIncomingItemForGlobal", attachmentItemInDB, false);
		}
	}

	/**
	 * A locally added attachment missing from the server data is kept in every sync status and
	 * only logged.
	 */
	private void actionOnDBAttachmentItemWithoutIncomingItemForAdd(IDataStructure attachmentItemInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForAdd", attachmentItemInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Do not touch. Has to be handled by the Attachment upload queue separately. For ERROR application has to resolve.";
			message = getLoggerMessage(errorMsg, attachmentItemInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnDBAttachmentItemWithoutIncomingItemForAdd", message);
			break;
		}
	}

	/**
	 * A locally modified attachment absent from the incoming data is deleted whatever its sync
	 * status.
	 */
	private void actionOnDBAttachmentItemWithoutIncomingItemForModify(IDataStructure attachmentItemInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForModify", attachmentItemInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			try 
			{
				dataManager.delete(attachmentItemInDB);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnDBAttachmentItemWithoutIncomingItemForModify", attachmentItemInDB, true);
			}
			break;
		}
	}

	/**
	 * A locally deleted attachment absent from the incoming data is removed from the database in
	 * every listed sync status.
	 */
	private void actionOnDBAttachmentItemWithoutIncomingItemForDelete(IDataStructure attachmentItemInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = attachmentItemInDB.getSyncStatus();
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBAttachmentItemWithoutIncomingItemForDelete", attachmentItemInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			try 
			{
				dataManager.delete(attachmentItemInDB);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnDBAttachmentItemWithoutIncomingItemForDelete", attachmentItemInDB, true);
			}
			
			break;
		}
	}

	/**
	 * A GLOBAL/NONE local item with no incoming counterpart is deleted; GLOBAL with any other sync
	 * status raises an ApplicationException.
	 */
	private void actionOnDBItemWithoutIncomingItemForGlobal(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForGlobal", itemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE: 
			try 
			{
				dataManager.delete(itemDataStructureInDB);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnDBItemWithoutIncomingItemForGlobal", itemDataStructureInDB, true);
			}
			break;
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Invalid case. Item in Object Status GLOBAL can only be in Sync Status NONE.";
			throw (ApplicationException)getException(errorMsg, "actionOnDBItemWithoutIncomingItemForGlobal", itemDataStructureInDB, false);
		}
	}
	
	/**
	 * A locally added item is kept even though the server did not send it, in every sync status,
	 * and only a debug line is logged.
	 */
	private void actionOnDBItemWithoutIncomingItemForAdd(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForAdd", itemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Do not touch. Has to be handled by request-response. For ERROR application has to decide.";
			message = getLoggerMessage(errorMsg, itemDataStructureInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnDBItemWithoutIncomingItemForAdd", message);
			break;
		}
	}
	
	/**
	 * A locally modified item that the server no longer sends is deleted, whatever its sync
	 * status.
	 */
	private void actionOnDBItemWithoutIncomingItemForModify(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForModify", itemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			try 
			{
				dataManager.delete(itemDataStructureInDB);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnDBItemWithoutIncomingItemForModify", itemDataStructureInDB, true);
			}
			
			break;
		}
	}
	
	/**
	 * A locally deleted item with no incoming counterpart is removed from the database in all
	 * listed sync statuses.
	 */
	private void actionOnDBItemWithoutIncomingItemForDelete(IDataStructure itemDataStructureInDB) throws DBException, ApplicationException 
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnDBItemWithoutIncomingItemForDelete", itemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE: 
		case QUEUED:
		case SENT:
		case ERROR: 
			try 
			{
				dataManager.delete(itemDataStructureInDB);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnDBItemWithoutIncomingItemForDelete", itemDataStructureInDB, true);
			}
			break;
		}
	}
	
	/**
	 * Applies the incoming header over an unchanged local header (GLOBAL with NONE); any other
	 * sync status raises an ApplicationException before any child is handled.
	 */
	private void actionHeaderForGlobal() throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = reconcileObject.getSyncStatus();
		String errorMsg = null;
		
		if(syncStatus == null)
		{
			// The two-argument form builds its message from reconcileObject, since no data
			// structure is involved at header level.
			throw (ApplicationException)getException("Sync status is null.", "actionHeaderForGlobal");
		}
		
		switch(syncStatus)
		{
		case NONE: 
			setHeaderFieldsAndStatuses();
			
			try 
			{
				dataManager.update(currentIncomingHeader);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionHeaderForGlobal", currentIncomingHeader, true);
			}
			break;
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Invalid case. Header in Object Status GLOBAL can only be in Sync Status NONE.";
			throw (ApplicationException)getException(errorMsg, "actionHeaderForGlobal");
		}
	}
	
	/**
	 * Gives the incoming header the local LID so that dataManager.update targets the existing row,
	 * and marks it GLOBAL/NONE.
	 */
	private void setHeaderFieldsAndStatuses()
	{
		currentIncomingHeader.setLid(reconcileObject.getLid());	
		currentIncomingHeader.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		currentIncomingHeader.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
	}
	
	/**
	 * Every listed sync status throws, so a header whose local object status is ADD always ends
	 * the pass at this point.
	 */
	private void actionHeaderForAdd() throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = reconcileObject.getSyncStatus();
		String errorMsg = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionHeaderForAdd");
		}
		
		switch(syncStatus)
		{
		case NONE: 
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Invalid case. Cannot relate device Add to server BE.";
			throw (ApplicationException)getException(errorMsg, "actionHeaderForAdd");
		}
	}
	
	/**
	 * A header already SENT is left alone and only logged; NONE, QUEUED and ERROR go to the
	 * conflict rule.
	 */
	private void actionHeaderForModify() throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = reconcileObject.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionHeaderForModify");
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case ERROR: 
			handleHeaderConflict();
			break;
		case SENT:
			errorMsg = "Do not touch. Has to be handled by request-response";
			message = getLoggerMessage(errorMsg);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionHeaderForModify", message);
			break;
		}
	}

	/**
	 * Applies the conflict rule to the header: DEVICE_WINS keeps the local header, SERVER_WINS
	 * writes the incoming header over it, and APP_HANDLED marks the header in the shared
	 * ConflictBE.
	 */
	private void handleHeaderConflict() throws DBException
	{
		IDataStructure[] serverHeaderArray = null;
		IDataStructure serverHeader = null;
		
		if(Strings.isNullOrEmpty(conflictRule))
			return;
		
		switch(conflictRule)
		{
		case "DEVICE_WINS":
			break;
			
		case "SERVER_WINS":
			setHeaderFieldsAndStatuses();
			
			try
			{
				dataManager.update(currentIncomingHeader);
			}
			catch(DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "handleHeaderConflict", currentIncomingHeader, true);
			}
			break;
			
		case "APP_HANDLED":
			// The ConflictBE is created only on the first conflict of the pass; later header or
			// item conflicts add to the same object.
			if (conflictBE == null)
			{
				// The local header row is fetched from the incoming header's table by the
				// reconcile LID, and the first match becomes the server-side header of the
				// ConflictBE.
				serverHeaderArray = dataManager.get(currentIncomingHeader.getTableName(), "LID = '" + reconcileObject.getLid() + "'");
				
				if(serverHeaderArray != null && serverHeaderArray.length > 0 )
				{
					serverHeader = serverHeaderArray[0];
					conflictBE = new ConflictBE(serverHeader, currentIncomingHeader);
				}
			}
			
			conflictBE.setHeaderInConflict();
			break;
		}
	}
	
	/**
	 * Applies the conflict rule to one item: DEVICE_WINS keeps the local row, SERVER_WINS
	 * overwrites it with the incoming item under the local identity, and APP_HANDLED records the
	 * local and incoming pair on the shared ConflictBE.
	 */
	private void handleItemConflict(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException
	{
		IDataStructure[] serverHeaderArray = null;
		IDataStructure serverHeader = null;
		
		if(Strings.isNullOrEmpty(conflictRule))
			return;
		
		switch(conflictRule)
		{
		case "DEVICE_WINS": 
			break;
			
		case "SERVER_WINS":
			setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
			
			try 
			{
				dataManager.update(incomingItemDataStructure);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "handleItemConflict", currentIncomingHeader, true);
			}
			
			break;
			
		case "APP_HANDLED":
			if (conflictBE == null)
			{
				// An item conflict creates the ConflictBE from the header pair as well, so the
				// first item conflict also fixes the header context for later conflicts.
				serverHeaderArray = dataManager.get(currentIncomingHeader.getTableName(), "LID = '" + reconcileObject.getLid() + "'");
				
				if(serverHeaderArray != null && serverHeaderArray.length > 0 )
				{
					serverHeader = serverHeaderArray[0];
					conflictBE = new ConflictBE(serverHeader, currentIncomingHeader);
				}
			}
			
			conflictBE.setItemInConflict(itemDataStructureInDB, incomingItemDataStructure);
			break;
		} 
	}
	
	/**
	 * Same routing as for a modified header: SENT is logged and left alone, NONE, QUEUED and ERROR
	 * go to the conflict rule.
	 */
	private void actionHeaderForDelete() throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = reconcileObject.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionHeaderForDelete");
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case ERROR: 
			handleHeaderConflict();
			break;
		case SENT:
			errorMsg = "Do not touch. Has to be handled by request-response";
			message = getLoggerMessage(errorMsg);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionHeaderForDelete", message);
			break;
		}
	}
	
	/**
	 * An unchanged local item (GLOBAL with NONE) is overwritten by the incoming item under the
	 * local LID; other sync statuses raise an ApplicationException.
	 */
	private void actionOnIncomingItemForGlobal(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForGlobal", itemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE: 
			setItemFieldsAndStatuses(itemDataStructureInDB, incomingItemDataStructure);
			
			try 
			{
				dataManager.update(incomingItemDataStructure);
			} 
			catch (DBException e) 
			{
				throw (DBException)getException(e.getMessage(), "actionOnIncomingItemForGlobal", incomingItemDataStructure, true);
			}
			break;
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Invalid case. Items in Object Status GLOBAL can only be in Sync Status NONE.";
			throw (ApplicationException)getException(errorMsg, "actionOnIncomingItemForGlobal", itemDataStructureInDB, false);
		}
	}

	/**
	 * Copies the local LID into the incoming item so the update hits the existing row, ties it to
	 * the header through the FID and marks it GLOBAL/NONE.
	 */
	private void setItemFieldsAndStatuses(IDataStructure itemDataStructureInDB,IDataStructure incomingItemDataStructure) 
	{
		incomingItemDataStructure.setLid(itemDataStructureInDB.getLid());
		incomingItemDataStructure.setFid(reconcileObject.getLid());
		incomingItemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		incomingItemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
	}
	
	/**
	 * A locally added item is kept as it is in every sync status; the incoming item is neither
	 * written nor given the local LID, and only a debug line is logged.
	 */
	private void actionOnIncomingItemForAdd(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForAdd", itemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case SENT:
		case ERROR: 
			errorMsg = "Do not touch. Has to be handled by request-response";
			message = getLoggerMessage(errorMsg, itemDataStructureInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingItemForAdd", message);
			break;
		} 
	}
	
	/**
	 * Sends a locally modified item to the conflict rule unless it is already SENT, in which case
	 * it is only logged.
	 */
	private void actionOnIncomingItemForModify(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForModify", itemDataStructureInDB, false);
		}
		
		// The local LID is copied before the switch, so the SENT and DEVICE_WINS paths also record
		// the local LID and the sweep skips this row.
		incomingItemDataStructure.setLid(itemDataStructureInDB.getLid());
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case ERROR: 
			handleItemConflict(itemDataStructureInDB, incomingItemDataStructure);
			break;
		case SENT:
			errorMsg = "Do not touch. Has to be handled by request-response";
			message = getLoggerMessage(errorMsg, itemDataStructureInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingItemForModify", message);
			break;
		} 
	}
	
	/**
	 * Unlike the modify branch, no LID is copied here, so the incoming item carries the local LID
	 * only after a SERVER_WINS resolution.
	 */
	private void actionOnIncomingItemForDelete(IDataStructure itemDataStructureInDB, IDataStructure incomingItemDataStructure) throws DBException, ApplicationException
	{
		IDataStructure.SYNC_STATUS syncStatus = itemDataStructureInDB.getSyncStatus();
		String errorMsg = null;
		String message = null;
		
		if(syncStatus == null)
		{
			throw (ApplicationException)getException("Sync status is null.", "actionOnIncomingItemForDelete", itemDataStructureInDB, false);
		}
		
		switch(syncStatus)
		{
		case NONE:
		case QUEUED:
		case ERROR: 
			handleItemConflict(itemDataStructureInDB, incomingItemDataStructure);
			break;
		case SENT:
			errorMsg = "Do not touch. Has to be handled by request-response";
			message = getLoggerMessage(errorMsg, itemDataStructureInDB);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "actionOnIncomingItemForDelete", message);
			break;
		} 
	}

	/**
	 * Builds an exception instead of throwing it; callers cast and throw the result. The flag
	 * picks the type and log level: true logs at error and returns a DBException, false logs at
	 * debug and returns an ApplicationException, both carrying the message enriched by
	 * getLoggerMessage.
	 */
	private Exception getException(String message, String methodName, IDataStructure dataStructure, boolean dbException) throws DBException
	{
		String beName 								= dataStructure.getBEName();
		String itemName 							= dataStructure.getTableName();
		String[] gidFieldNames 						= dataStructure.getGidFieldNames(); 
		Object[] gidFieldValues 					= dataStructure.getGids(); 	
		String	 concatenatedGIDFieldNames 			= "";
		String 	 concatenetedGIDFieldValues 		= "";
		
		for(int i=0;i<gidFieldNames.length;i++)
		{
			if(gidFieldNames.length > 1)
			{
				concatenatedGIDFieldNames += "-" + gidFieldNames[i];
				concatenetedGIDFieldValues += "-" + gidFieldValues[i];
			}
			else
			{
				concatenatedGIDFieldNames = gidFieldNames[i];
				concatenetedGIDFieldValues += gidFieldValues[i];
			}
		}
		
		message = getLoggerMessage(message, dataStructure);
		Exception exception = null;
		
		if(dbException)
		{
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), methodName, message);
			exception = new DBException(getClass().getName(), methodName, message);
		}
		else
		{
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), methodName, message);
			exception = new ApplicationException(getClass().getName(), methodName, message);
		}
		
		return exception;
	}
	
	/**
	 * Header-level variant: always logs at debug and returns an ApplicationException, with the
	 * reconcile object's LID and statuses appended to the message.
	 */
	private Exception getException(String message, String methodName) throws DBException
	{
		message = getLoggerMessage(message);
		Exception exception = null;
		
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), methodName, message);
		exception = new ApplicationException(getClass().getName(), methodName, message);
		
		return exception;
	}
	
	/**
	 * Appends the record's BE name, table name, GID names and values and both statuses to the
	 * message. With GID names A and B and values 1 and 2 the parts become "-A-B" and "-1-2"; with
	 * a single GID they become "A" and "1" without a dash. The values array must be at least as
	 * long as the names array.
	 */
	private String getLoggerMessage(String message, IDataStructure dataStructure) throws DBException
	{
		String beName 								= dataStructure.getBEName();
		String itemName 							= dataStructure.getTableName();
		String[] gidFieldNames 						= dataStructure.getGidFieldNames(); 
		Object[] gidFieldValues 					= dataStructure.getGids(); 	
		String	 concatenatedGIDFieldNames 			= "";
		String 	 concatenetedGIDFieldValues 		= "";
		
		for(int i=0;i<gidFieldNames.length;i++)
		{
			if(gidFieldNames.length > 1)
			{
				concatenatedGIDFieldNames += "-" + gidFieldNames[i];
				concatenetedGIDFieldValues += "-" + gidFieldValues[i];
			}
			else
			{
				concatenatedGIDFieldNames = gidFieldNames[i];
				concatenetedGIDFieldValues += gidFieldValues[i];
			}
		}
		
		message += ": " + "BE Name: " + beName + ", Item Name: " + itemName + ", GID Field Names: " + concatenatedGIDFieldNames + ", GID Field Values: " + concatenetedGIDFieldValues + ", Object Status: " + dataStructure.getObjectStatus() + ", Sync Status: " + dataStructure.getSyncStatus(); 
		return message;
	}
	
	/**
	 * Appends the reconcile object's LID, object status and sync status, for messages that concern
	 * the header rather than a child row.
	 */
	private String getLoggerMessage(String message) throws DBException
	{
		message += ":  LID : " + reconcileObject.getLid() + ", Object Status: " + reconcileObject.getObjectStatus() + ", Sync Status: " + reconcileObject.getSyncStatus();
		return message;
	}
}
