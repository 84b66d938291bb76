package com.cynodex.sync.in;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.logger.Logger;
import com.cynodex.message.UNVDataHelper;
import com.cynodex.model.ConflictBEObject;
import com.cynodex.utils.Utils;

import java.util.Vector;

/**
 * Handles a conflict between an existing BE and an incoming BE from the server.
 * The existing BE data is saved as a conflict record and the incoming BE
 * replaces it in the application database.
 *
 */
public class ConflictHandler {
	
	/**
     * Data manager of the framework database
     */
	private IDataManager fwDataManager = null;
	
	/**
     * Data manager of the application database
     */
	private IDataManager appDataManager = null;
	
	/**
	 * This is the default constructor for ConflictHandler class. An instance of IDataManager is initialized with FW datamanager and application datamanager
	 */
	public ConflictHandler() {
		// If either lookup fails, the error is only logged and that manager stays null, so
		// handleConflict then fails on first use.
		try {
			fwDataManager = FrameworkManager.getInstance().getDataManager();
			appDataManager = ApplicationManager.getInstance().getDataManager();
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getSimpleName(), "ConflictHandler", "Error while instantiating FW/App Data Managers." + e.getMessage());
		}
	}
	
	/**
	 * This methods handles be conflict, when incoming be come in conflict with existing be in database 
	 *
	 * @param headerDataStructure existing be in data
	 * @param incomingHeaderDataStructure incoming header be
	 * @param incomingItemDataStructures incoming item be
	 * @throws DBException databse exception, while committing changes to database 
	 */
	public void handleConflict(IDataStructure headerDataStructure, IDataStructure incomingHeaderDataStructure, Vector<IDataStructure> incomingItemDataStructures) throws DBException {
		// The existing BE is serialized and saved as a conflict record in the framework database
		// before the application database is touched. If that insert fails, the DBException is
		// rethrown and the application data stays as it was.
		try {
			String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
			String conflictedData = "";
			
			// "XML" is matched ignoring case. Any other value, including null, produces JSON.
			if("XML".equalsIgnoreCase(dataFormat)) {
				conflictedData = UNVDataHelper.generateMessageIBXML(headerDataStructure,
						UNVDataHelper.DATA_TYPE.CHANGED);
			} else {
				conflictedData = UNVDataHelper.generateMessageIBJSON(headerDataStructure,
						UNVDataHelper.DATA_TYPE.CHANGED);	
			}
			
			ConflictBEObject conflictBeObject = new ConflictBEObject();
			conflictBeObject.setBeName(headerDataStructure.getBEName());
			conflictBeObject.setConflictedBeLid(headerDataStructure.getLid());
			conflictBeObject.setConflictedData(conflictedData.getBytes());
			fwDataManager.insert(conflictBeObject);
		}
		catch (DBException ex) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getSimpleName(), "handleConflict", "Error while saving conflicted be data." +
					" BE Name: " + headerDataStructure.getBEName() + ". BE Lid:" + headerDataStructure.getLid() + "." + ex.getMessage());
			throw ex;
		}
		
		String savePointName = Utils.getSavePointName();
		
		// Deleting the old BE and inserting its replacement happen under one savepoint. Any
		// failure rolls back to it, so the old row is never lost without the incoming one in its
		// place. The savepoint is released in finally on both paths.
		appDataManager.createSavepoint(savePointName);
		
		try {
			appDataManager.delete(headerDataStructure);
			
			incomingHeaderDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
			incomingHeaderDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
			
			// The replacement keeps the old Lid. This keeps the conflict record's Lid (set from
			// the same value) pointing at the live row, and the items' Fid below resolves to it.
			incomingHeaderDataStructure.setLid(headerDataStructure.getLid());
			appDataManager.insert(incomingHeaderDataStructure);
			
			// An empty vector inserts only the header. A null vector throws inside the try, which
			// rolls back the delete.
			int size = incomingItemDataStructures.size();
			IDataStructure itemDataStructure = null;
			
			for(int i = 0; i < size; i++) {
				itemDataStructure = incomingItemDataStructures.elementAt(i);
				itemDataStructure.setFid(incomingHeaderDataStructure.getLid());
			
				itemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
				itemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
				
				appDataManager.insert(itemDataStructure);
			}
		}
		catch (Exception ex) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getSimpleName(), "handleConflict", "Error while saving conflicted be data." +
					" BE Name: " + headerDataStructure.getBEName() + ". BE Lid:" + headerDataStructure.getLid() + "." + ex.getMessage());
			appDataManager.rollbackToSavepoint(savePointName);
			throw ex;
		}
		finally {
			appDataManager.releaseSavepoint(savePointName);
		}
	}
}
