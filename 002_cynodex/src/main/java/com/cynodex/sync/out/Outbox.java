/*
 * Keeps a queue of outgoing sync objects in a framework-database table and starts the sender when
 * one is added. One lazily created instance holds the framework data manager and fetches it again
 * whenever it is null. For application request messages, add first marks the business entity
 * header and its non-global child rows as queued in the application database. It then inserts or
 * updates the out object based on its GID and starts the DataSender. The other methods read the
 * queue by TIME_STAMP order, count it, check it by header LID, delete entries and reset lock
 * status; destroy drops the instance so the next getInstance builds a new one.
 */
package com.cynodex.sync.out;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.model.OutObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncConstants;
import com.cynodex.utils.FrameworkHelper;

public class Outbox {

	/**
	 * Shared instance, created by getInstance on first use and set back to null by destroy.
	 */
	private static Outbox outbox = null;
	/**
	 * Data manager for the outbox table; every method that uses it checks for null first, so it
	 * does nothing or returns an empty result when it is missing.
	 */
	private IDataManager frameworkDataManager = null;

	private Outbox() {
		frameworkDataManager = FrameworkManager.getInstance().getDataManager();
	}

	public static Outbox getInstance() {
		if (outbox == null) {
			outbox = new Outbox();
		}

		// The manager may have been null when the constructor ran, so it is looked up again on
		// every call until it is set.
		if (outbox.frameworkDataManager == null) {
			outbox.frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		}

		return outbox;
	}

	public static void destroy() {
		if(outbox != null){
			outbox.frameworkDataManager =  null;
			outbox = null;
			Logger.log(Logger.LEVEL_IMPORTANT, Outbox.class.getName(), "destroy", "Destroyed");
		}else{
			Logger.log(Logger.LEVEL_IMPORTANT, Outbox.class.getName(), "destroy", "Destroy not required. Already null.");
		}
	}

	/**
	 * To add an object to outbox for processing
	 * 
	 * @param outObject
	 * @throws com.cynodex.database.DBException 
	 */
	public void add(OutObject outObject) throws DBException,ApplicationException {
		
		if (outObject == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "add", "OutObject cannot be null.");
			return;
		}
		
		int messageType = outObject.getMessageType();
		String requestType = outObject.getRequestType();
		
		String beName = outObject.getBEName();
		String beLid = outObject.getBELid();
		
		// Only application messages whose request type equals RQST (ignoring case) update entity
		// status first; every other message goes straight to the insert below.
		if (messageType == MessageType.MESSAGE_TYPE_APPLICATION && SyncConstants.MESSAGE_REQUEST_TYPE.RQST.toString().equalsIgnoreCase(requestType)) {
			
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
				StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(beName);
				String structureName = structureMeta.getStructName();
				// The LID is escaped before it is embedded, so a LID of O'B becomes the clause
				// LID='O''B'.
				String whereClause = "LID=" + "'" + escapeSqlLiteral(beLid) + "'";
				dataStructures = dataManager.get(structureName, whereClause);
				
			} catch (DBException dbe) {
				Logger.e("DBException caught while getting business entity from database, BE-NAME: " + beName + ", BE-LID: " + beLid + ", " + dbe.getMessage(), dbe);
				throw dbe;
			}
			
			// If no header row matches, the method returns before anything is stored, so the out
			// object is never queued or sent.
			if (dataStructures == null || dataStructures.length <= 0) {
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"sendToServerAsync", "No Business Entity got from database, BE-NAME: " + beName + ", BE-LID: " + beLid);
				}
				return;
			}

			// Only the first matching header row is marked and used as the parent for the child
			// lookups.
			IDataStructure dataStructure = dataStructures[0];
			
			// update the status of the BE header and children items to waiting to be sent
			dataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.QUEUED);;
			
			// The header is updated before its children, so an exception while handling children
			// leaves the header queued but some children unchanged.
			try {
				IDataManager applicationDataManager = ApplicationManager.getInstance().getDataManager();
				applicationDataManager.update(dataStructure);
				
				String[] childrenTableNames = dataStructure.getChildrenTableNames();
				
				IDataStructure[] items = null;
				
				if (childrenTableNames != null && childrenTableNames.length > 0) {
					for (String childrenTableName : childrenTableNames) {
						
						// With attachment bypass on, no children are fetched for a table whose
						// name contains _ATTACHMENT.
						if(outObject.isAttachmentByPassRequired()){
							if(!childrenTableName.contains("_ATTACHMENT")){
								items = applicationDataManager.getChildren(childrenTableName, dataStructure);
							}
						}else{
							items = applicationDataManager.getChildren(childrenTableName, dataStructure);
						}
						
						if (items == null || items.length <= 0) {
							continue;
						}
						
						for (IDataStructure item : items) {
							// Items whose object status is GLOBAL keep their sync status; all
							// other items are set to queued and written back one at a time.
							if(item.getObjectStatus() != IDataStructure.OBJECT_STATUS.GLOBAL)
							{
								item.setSyncStatus(IDataStructure.SYNC_STATUS.QUEUED);
								applicationDataManager.update(item);
							}
						}
					}
				}
			} catch (Exception dbe) {
				Logger.e("DBException caught while updating data structure status to waiting to be sent, "+ dbe.getMessage(), dbe);
				// The exception is logged and rethrown unchanged, so the caller sees the original
				// DBException or runtime exception.
				throw dbe;
			}
			
		}
		
		if (frameworkDataManager == null) {
			frameworkDataManager = FrameworkManager.getInstance().getDataManager();	
		} 
		
		// Only reached when the entity update above succeeded or was not needed, so an entity that
		// was not found is never written to the outbox.
		frameworkDataManager.insertOrUpdateBasedOnGID(outObject);
				
		DataSender dataSender = DataSender.getInstance();
		// The sender is started after every successful add, so a new entry is picked up without
		// the caller starting the sender.
		if (dataSender != null) {
			dataSender.start();
		}
	}
	

	/**
	 * To clean itself from the local db
	 *
	 * @throws com.cynodex.database.DBException
	 *
	 */
	public void remove(OutObject outObject) throws DBException {
		if (outObject == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "remove", "OutObject cannot be null.");
			return;
		}

		// When the manager is null the entry is silently left in the table.
		if (frameworkDataManager != null) {
			frameworkDataManager.delete(outObject);
		}
	}

	/**
	 * Remove the object from outbox
	 * 
	 * @param beLid
	 */
	public void remove(String beLid) throws DBException {
		
		Logger.i("Outbox remove: "+beLid);
		
		// A null LID is only logged; execution continues into the delete and the file cleanup.
		if (beLid == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "remove", "LID cannot be null");
		}

		// Matches every outbox row that belongs to this header LID, so all of its queued objects
		// are removed at once.
		String whereClause = OutObject.BE_HEADER_LID + " = '" + escapeSqlLiteral(beLid) + "'";
		
		// clean from local database
		if (frameworkDataManager != null) {
			frameworkDataManager.delete(OutObject.TABLE_NAME, whereClause);
		}

		/**
		 * Clean all temporary files associated with the BE corresponding to 
		 * the @beLid.
		 * */
		
		FrameworkHelper.deleteOutBoxFile(beLid);
		
		
	}

	/**
	 * Deletes every row of the outbox table; attachment outbox rows and outbox files are left as
	 * they are.
	 */
	public void resetAll() throws DBException {

		// clean from local database
		if (frameworkDataManager != null) {
			frameworkDataManager.delete(OutObject.TABLE_NAME);
		}
	}

	/**
	 * To get the next OutObject to process
	 * 
	 * @return OutObject instance
	 * @throws DBException
	 */
	public OutObject getNext() throws DBException {
		
		// Rows are read sorted by TIME_STAMP; the loop below returns the first non-null row.
		String[] orderBy = { "TIME_STAMP"};

		IDataStructure[] dataStructures = null;
		
		if (frameworkDataManager != null) {
			dataStructures = frameworkDataManager.get(OutObject.TABLE_NAME, orderBy, OutObject.class);
		}
		
		if (dataStructures == null || dataStructures.length == 0) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "getNext", "No outobjects in database");
			}
			
			return null;
		} 
		
		for (int i = 0; i < dataStructures.length; i++) {
			
			OutObject outObject = (OutObject) dataStructures[i];
			
			if (outObject != null) {
				return outObject;
			}
		}

		return null;
	}
	
	/**
	 * Returns true only when the entity type supports attachments and the attachment outbox still
	 * holds an entry for this LID; database and application errors are logged and reported as
	 * false.
	 */
	boolean checkForPendingAttachments(OutObject outObject) {
		boolean attachmentOutboxPresent = false;
		
		try {
			if (!ApplicationManager.getInstance().isAttachmentSupported(outObject.getBEName())) {
				return attachmentOutboxPresent;
			}
			
			attachmentOutboxPresent = AttachmentOutbox.getInstance().isInQueue(outObject.getBELid());
		} catch (DBException dbe) {
			Logger.e("DBException while getting attachment items of a business header: " + dbe.getMessage());
			
		} catch (ApplicationException ae) {
			Logger.e("ApplicationException while getting attachment items of a business header: " + ae.getMessage());
		}
		
		return attachmentOutboxPresent;
	}

	/**
	 * To check weather there are any OutObject in Outbox for the given
	 * BusinessObject
	 * 
	 * @param beLid
	 * @return boolean
	 * @throws DBException
	 */
	public boolean isInQueue(String beLid) throws DBException {

		if (beLid == null) {
			return false;
		}

		// Any count above zero counts as queued, so a LID with three entries still returns true.
		String whereClause = OutObject.BE_HEADER_LID + " = '" + escapeSqlLiteral(beLid) + "'";

		int presentOrNot = 0;
		
		if (frameworkDataManager != null) {
			presentOrNot =  frameworkDataManager.count(OutObject.TABLE_NAME, whereClause);			
		}
		
		if (presentOrNot == 0) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "isInQueue","No such outobject present in database, BE LID: " + beLid);
			}
			
			return false;
		}
		
		return true;
	}

	/**
	 * To get a copy of all the outobjects in the Outbox. Helpful for UI
	 * 
	 * @return array of OutObject
	 */
	public OutObject[] getOutObjects() throws DBException {
		IDataStructure[] dataStructures = null;
		
		if (frameworkDataManager != null) {
			dataStructures = frameworkDataManager.get(OutObject.TABLE_NAME, OutObject.class);
		}
		
		// The copy turns an empty result into null, so callers get null rather than an empty
		// array.
		OutObject[] outObjects = this.outObjectArrayCopy(dataStructures);

		if (outObjects == null || outObjects.length == 0) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"getAllOutObjects", "No such outobject present in database.");
			}

			return null;
		} 
		
		return outObjects;
	}

	/**
	 * To check weather there are any OutObject in Outbox
	 * 
	 * @return boolean
	 * @throws DBException 
	 */
	public boolean hasAnyOutObject() throws DBException {
		IDataStructure[] dataStructures = null;
		OutObject[] outObjects = null;
		
		if (frameworkDataManager != null) {
			// Rows are fetched without the OutObject class, and the copy below throws a
			// DBException if any row is not an OutObject.
			dataStructures = frameworkDataManager.get(OutObject.TABLE_NAME);
			outObjects = this.outObjectArrayCopy(dataStructures);
		}
		
		// A null manager, an empty table and a null result all return false here.
		if (outObjects == null) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),"hasAnyOutObject", "No outobjects present in database.");
			}

			return false;
		} 
		
		return true;
	}

	/**
	 * To get number of outobjects in Outbox. 
	 * 
	 * @return int
	 * @throws DBException 
	 */
	public int count() throws DBException {
		if (frameworkDataManager != null) {
			return frameworkDataManager.count(OutObject.TABLE_NAME, "");
		}
		
		return 0;
	}

	/**
	 * Copies the rows into a typed OutObject array; System.arraycopy checks each element's type,
	 * and any failure is logged and rethrown as a DBException.
	 */
	private OutObject[] outObjectArrayCopy(IDataStructure[] dataStructures) throws DBException {
		
		if (dataStructures == null || dataStructures.length == 0) {
			return null;
		}
		
		OutObject[] outObjects = new OutObject[dataStructures.length];
		
		try {
			System.arraycopy(dataStructures, 0, outObjects, 0, dataStructures.length);
			return outObjects;
		} catch (IndexOutOfBoundsException iobe) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "outObjectArrayCopy", iobe.getMessage());
			throw new DBException(getClass().getName(),"outObjectArrayCopy", iobe.getMessage());
		} catch (ArrayStoreException ase) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "outObjectArrayCopy", ase.getMessage());
			throw new DBException(getClass().getName(),"outObjectArrayCopy", ase.getMessage());
		} catch (NullPointerException npe) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "outObjectArrayCopy", npe.getMessage());
			throw new DBException(getClass().getName(),"outObjectArrayCopy", npe.getMessage());
		}
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Doubling each quote keeps the value inside one literal, so a'b becomes a''b.
		return value.replace("'", "''");
	}
	
	/**
	 * This method set the status of all outobject as none.
	 */
	public void unlockAllOutObject() {

		// Resets lock status to NONE in both outbox tables; if the first update fails, the second
		// is skipped and the error is only logged.
		if (frameworkDataManager != null) {
			
			try {
				frameworkDataManager.execute("UPDATE OUTBOX SET OUT_OBJECT_STATUS = 'NONE'");
				
				frameworkDataManager.execute("UPDATE ATTACHMENT_OUTBOX SET ATTACHMENT_OUT_OBJECT_STATUS = 'NONE'");       

			} catch (DBException dbe) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "unlockAllOutObject","DBException caught while updating status to NONE for OutObject and AttachmentOutObject" + dbe.getMessage());
			}
		}
			
	}

}
