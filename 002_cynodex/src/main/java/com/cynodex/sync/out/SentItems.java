package com.cynodex.sync.out;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.in.DataRetrieverService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * Maintains records for Sent Items. Sent Items are added when a business object is 
 * being uploaded to the back end.
 */
public class SentItems 
{
	private static SentItems sentItems 	 = null;
	private IDataManager frameworkDataManager = null;
	/**
	 * Holds at most one auto sync timer for this instance. Both the scheduling method and the
	 * running task read and clear it.
	 */
	private Timer timer;
	
	/**
	 * Constructor initializes SentItems
	 */
	private SentItems () 
	{
		frameworkDataManager = FrameworkManager.getInstance().getDataManager();
	}
	
	/**
	 * Returns the instance of SentItems
	 * @return SentItems Instance
	 */
	public static SentItems getInstance() 
	{
		if (sentItems == null) {
			sentItems = new SentItems();
		}
		// The constructor may have stored null if the framework had no data manager yet, so each
		// call retries the lookup.
		if (sentItems.frameworkDataManager == null) {
			sentItems.frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		}
		return sentItems;
	}
	
	/** Destroys SentItems instance */
	public static void destroy() 
	{
		if (null != sentItems) {
			sentItems.frameworkDataManager = null;
			sentItems = null;
			Logger.log(Logger.LEVEL_IMPORTANT, SentItems.class.getName(), "destroy", "Destroyed");
		} else {
			Logger.log(Logger.LEVEL_IMPORTANT, SentItems.class.getName(), "destroy", "Destroy not required. Already null.");
		}
	}
	
	/**
	 * Saves a new SentItemObject in database
	 * @param sentItemObject	SentItemObject to be saved in data base
	 * @throws DBException
	 */
	public void add(SentItemObject sentItemObject) throws DBException, ApplicationException {
		
		// A null object is logged and ignored, not thrown.
		if (sentItemObject == null) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "add", 
					"SentItemObject cannot be null.");
			return;
		}
		
		String conversationId = sentItemObject.getConversationId();
		
		Logger.i("SentItems: SentItemObject conversationId: " + conversationId);
		
		// Checked before any database change, so an empty id leaves every status untouched.
		if (conversationId == null || 
				conversationId.length() <= 0) {
			
			throw new ApplicationException(this.getClass().getName(), "add", 
						"Conversation Id cannot be empty. Conv Id: " + conversationId);
		}
		
		// Setting status of Business Entity that has been sent to SENT in database
		
		String beLid = sentItemObject.getBeHeaderLid();
		String beName = sentItemObject.getBeName();
		
		// Without a header LID, no business entity status is changed, but the sent item is still
		// recorded.
		if (beLid != null) {
			
			// searching BE with given data in database
			IDataStructure[] idataStuctureList = null;
			try {
				IDataManager dataManager = ApplicationManager.getInstance().getDataManager();
				String headerTableName = getHeaderTableNameBasedOnBEName(beName);
				
				String whereClause = "LID='" + escapeSql(beLid) + "'";
				idataStuctureList = dataManager.get(headerTableName, whereClause);
				
			} catch (DBException dbe) {
				String errorMessage = "DBException caught while getting business entity from database, " +
									"BE-NAME: " + beName + ", " +
									"BE-LID: " + beLid + ", " +
									dbe.getMessage();
				Logger.e(errorMessage, dbe);
				// Rethrowing aborts add, so no sent item is inserted and the timer is not
				// restarted.
				throw dbe;
			}
			
			// if BE record is present in database
			if (idataStuctureList != null && idataStuctureList.length > 0) {
				
				IDataStructure idataStructure = idataStuctureList[0];
				// The SENT status is set only on the in-memory structure here. The update below
				// writes it to the database.
				idataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.SENT);
				
				// Header and children are updated one by one with no rollback here. A failure on a
				// child leaves the header and earlier children already marked SENT, and no sent
				// item is inserted.
				try {
					// Updating business entity status to be sent
					IDataManager dataManager = ApplicationManager.getInstance().getDataManager();
					dataManager.update(idataStructure);
					
					String[] childTableNameArr = idataStructure.getChildrenTableNames();
					
					if (childTableNameArr != null && childTableNameArr.length > 0) {
						
						for (int i=0; i<childTableNameArr.length; i++) {
							
							IDataStructure[] idataStuctureChildArr = dataManager.getChildren(childTableNameArr[i], idataStructure);
							
							if (idataStuctureChildArr != null && idataStuctureChildArr.length > 0) {
								
								for (int j=0; j<idataStuctureChildArr.length; j++) {
									
									// updating status of child only if either the object status is ADD or MODIFY or DELETE
									if (idataStuctureChildArr[j].getObjectStatus() == IDataStructure.OBJECT_STATUS.ADD ||
											idataStuctureChildArr[j].getObjectStatus() == IDataStructure.OBJECT_STATUS.MODIFY ||
											idataStuctureChildArr[j].getObjectStatus() == IDataStructure.OBJECT_STATUS.DELETE) {
										
										idataStuctureChildArr[j].setSyncStatus(IDataStructure.SYNC_STATUS.SENT);
										dataManager.update(idataStuctureChildArr[j]);
									}
								}
							}
						}
					}
					
				} catch (DBException dbe) {
					String errorMessage = "DBException caught while updating data structure status to waiting to be sent, " +
											dbe.getMessage();
					Logger.e(errorMessage, dbe);
					throw dbe;
				}
			} else {
				// BE record is not present in database, sent item is not added
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "add", 
							"No Business Entity got from database, BE-NAME: " + beName + ", BE-LID: " + beLid);
				}
				// If the business entity row is missing, no sent item is recorded and the timer is
				// not restarted.
				return;
			}
		}
		
		// The count stays 0 when there is no framework data manager. The insert below is then
		// skipped as well.
		int count = 0;
		
		// Checking if sent item is already present in database
		String whereClause = SentItemObject.CONVERSATION_ID + " = '" + escapeSql(conversationId) + "'";
		if (frameworkDataManager != null) {
			count = frameworkDataManager.count(SentItemObject.TABLE_NAME, whereClause);
		}
		
		// If sent item is already present in database
		if (count != 0) {
			
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "add", 
						"SentItemObject already present in database with this conversation id: " + conversationId);
			
		} else {
			
			// Sent item is not present in database, adding new record
			if (frameworkDataManager != null) {
				frameworkDataManager.insert(sentItemObject);	
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "add", 
							"SentItemObject inserted successfully in database, conversation id: " + conversationId);
				}
			}
		}
		// Starts the auto sync timer for get message.
		startAutoSyncTimerForGetMessage();
	}
	
	/**
	 * Removes SentItemObject from database using conversation id
	 * 
	 * @param conv_id	Conversation Id
	 * @throws DBException
	 */
	public void remove(String conv_id) throws DBException 
	{
		Logger.i("SentItems remove: "+conv_id);
		// An empty id is logged and ignored, not thrown.
		if (conv_id == null || 
				conv_id.length() <= 0) {
			
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "remove", 
						"Conversation Id cannot be empty. Conversation Id: " + conv_id);
			return;
		}
		
		// Deleting conversation id record from database
		String whereClause = SentItemObject.CONVERSATION_ID + " = '" + escapeSql(conv_id) + "'";
		if (frameworkDataManager != null) {	
			frameworkDataManager.delete(SentItemObject.TABLE_NAME, whereClause);	
			Logger.i("SentItemObject removed successfully from database, conversation id: " + conv_id);
		}
	}
	
	/**
	 * Remove all sent items from database
	 * @throws DBException 
	 */
	public void resetAll() throws DBException{
		Logger.i("SentItems: resetAll");
		if (frameworkDataManager != null){
			// Deletes every sent item. A running auto sync timer then finds a count of 0 on its
			// next tick and stops.
			frameworkDataManager.delete(SentItemObject.TABLE_NAME);
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "resetAll",
						"Deleted all sent items from database.");
			}
		}
	}
	
	/**
	 * Checks if SentItemObject is present in database using Conversation Id
	 * 
	 * @param conversationId	Conversation Id of Sent Items to search in database
	 * @return
	 * @throws DBException
	 */
	public boolean containsConv(String conversationId) throws DBException 
	{
		// Null or empty ids return false without touching the database.
		if (Strings.isNullOrEmpty(conversationId)) {
			return false;
		}
		
		// Checking if Sent Item is present in DB
		String whereClause = SentItemObject.CONVERSATION_ID + " = '" + escapeSql(conversationId) + "'";
		
		int count = 0;
		
		if (frameworkDataManager != null) {	
			count = frameworkDataManager.count(SentItemObject.TABLE_NAME, whereClause);	
		}
		
		if (count == 0) {
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "contains", 
						"No such sent item present in database, conversaiton id: " + conversationId);
			}
			
			return false;
			
		} else {
			
			return true;
		}
	}
	
	/**
	 * Checks if SentItemObject is present in database using Conversation Id and Lid
	 * 
	 * @param conversationId	Conversation Id of Sent Items to search in database
	 * @param lid	LID of record to be searched in database
	 * @return
	 * @throws DBException 
	 */
	public boolean contains(String conversationId, String lid) throws DBException {
		
		// Both values are required. If either is null or empty, the result is false with no query.
		if (Strings.isNullOrEmpty(conversationId) || Strings.isNullOrEmpty(lid)) {
			return false;
		}	
		
		// Checking if Sent Item is present in DB
		String whereClause = SentItemObject.CONVERSATION_ID + " = '" + escapeSql(conversationId) + "' AND " +
							 SentItemObject.BE_HEADER_LID + " = '" + escapeSql(lid) + "'"; 
		int count = 0;
		
		if (frameworkDataManager != null) {
			count = frameworkDataManager.count(SentItemObject.TABLE_NAME, whereClause);	
		}
		
		if (count == 0) {
			
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "contains", 
						"No such sent item present in database, conversation id: " + conversationId +
						", LID: " + lid);
			}
			
			return false;
			
		} else {
			
			return true;
		}
	}
	
	/**
	 * Checks if SentItemObject is present in database using BE LID
	 * 
	 * @param beLid 	LID of BE
	 * @return	returns true if there is a SentItem for given be lid, false otherwise
	 * @throws DBException 	if database error occurs
	 */
	public boolean containsBeLid(String beLid) throws DBException {
		if(Strings.isNullOrEmpty(beLid)){
			return false;
		}
		
		String whereClause = SentItemObject.BE_HEADER_LID + " = '" + escapeSql(beLid) + "'";
		int count = 0;
		
		if (frameworkDataManager != null) {
			count = frameworkDataManager.count(SentItemObject.TABLE_NAME, whereClause);	
		}
		
		if(count == 0){
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), 
						"containsBeLid", "No such sent item present in database, BE_HEADER_LID: " + beLid);
			}
			
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns the first match or null. A null LID returns null at once, but an empty LID still
	 * queries.
	 */
	public SentItemObject getByBeLid(String beLid) throws DBException{
		if (beLid == null) 
			return null;
		SentItemObject record = null;
		
		String whereClause = SentItemObject.BE_HEADER_LID + " = '" + escapeSql(beLid) + "'";
		
		IDataStructure[] list = null;
		SentItemObject[] recorArray = null;
		if (frameworkDataManager != null) {	
			list = frameworkDataManager.get(SentItemObject.TABLE_NAME, whereClause, SentItemObject.class);
			recorArray = sentItemObjectArrayCopy(list);
		}
		
		if (recorArray == null || recorArray.length == 0) 
		{
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "get", 
						"SentItemObject not present in database, LID: " + beLid);
			}
		}
		else 
		{
			record = recorArray[0];
		}
		
		return record;
	}
	
	/**
	 * Returns the SentItemObject which has the given conversationId
	 * @param conv_id	Conversation Id which is to be searched in database 
	 * @return	SentItemObject if it is present in database else null
	 */
	public SentItemObject getByConvId(String conv_id) throws DBException 
	{
		if (conv_id == null || 
				conv_id.length() <= 0) {
			
			Logger.e("No SentItem record found as Conversation Id is null or empty." + conv_id);
			
			return null;
		}
		
		// Only this lookup trims the id. The other conversation id lookups use it as given.
		conv_id = conv_id.trim();
		SentItemObject record = null;
		
		String whereClause = SentItemObject.CONVERSATION_ID + " = '" + escapeSql(conv_id) + "'";
		
		IDataStructure[] list = null;
		SentItemObject[] recorArray = null;
		
		// Unlike the other lookups, this one fetches the data manager again instead of returning
		// the default result when it is null.
		if (frameworkDataManager == null) {	
			frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		}
		
		list = frameworkDataManager.get(SentItemObject.TABLE_NAME, whereClause, SentItemObject.class);
		
		if (list == null || 
				list.length == 0) {
						
			Logger.e("SentItemObject not present in database for Conversation Id: " + conv_id + 
											" where clause: " + whereClause);
			return null;
		}
		
		// A copy failure is logged and treated as not found, so callers get null and not an
		// exception.
		try {
			recorArray = sentItemObjectArrayCopy(list);
			
		} catch (Exception e) {
			
			Logger.e("Exception caught while copying DataStructure to SentItemObjects " +
					" array.", e);
		}
		
		if (recorArray == null || 
				recorArray.length == 0) {
			
			Logger.e("SentItemObject not present in database for Conversation Id: " + conv_id);
			return null;
		} else {
			record = recorArray[0];
		}
		
		return record;
	} 
	
	/**
	 * Returns the lid for the given conversationId else NULL
	 * @param conv_id	Conversation Id for which the lid is required
	 * @return	LID if found in database else NULL.
	 */
	public String getLID(String conv_id) throws DBException {
		
		if (conv_id == null || 
				conv_id.length() <= 0) {
			return null;
		}

		
		String whereClause = SentItemObject.CONVERSATION_ID + " = '" + escapeSql(conv_id) + "'";
		
		IDataStructure[] list = null;
		SentItemObject[] recorArray = null;
		
		if (frameworkDataManager != null) {	
			list = frameworkDataManager.get(SentItemObject.TABLE_NAME, whereClause, SentItemObject.class);
		
			recorArray = sentItemObjectArrayCopy(list);
		}
		
		if (recorArray == null || 
					recorArray.length == 0) {
			
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "getLID",  
						"SentItemObject not present in database, Conversation Id: " + conv_id);
			}
			return null;
		} 
		// Several rows may share a conversation id. Only the first row's LID is returned.
		return recorArray[0].getLid();
	}
	
	/**
	 * Get all sent items from database
	 * @return SentItems array containing all sent items
	 */
	public SentItemObject[] getSentItemObjects() throws DBException {
		IDataStructure[] list = null;
		SentItemObject[] recorArray = null;
		
		if (frameworkDataManager != null) {	
			list = frameworkDataManager.get(SentItemObject.TABLE_NAME, SentItemObject.class);
		}
		
		recorArray = sentItemObjectArrayCopy(list);
		
		if (recorArray == null || 
					recorArray.length == 0) {
			
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "getSentItemObjects", 
							"SentItemObject not present in database.");
			}
			// An empty table gives null rather than an empty array.
			return null;
		} 
		
		return recorArray;
	}
	
	/** @return Returns the count of total Sent Items in database */
	public int count() throws DBException {
		int count = 0;
		
		if (frameworkDataManager != null) {	
			count = frameworkDataManager.count(SentItemObject.TABLE_NAME, "");
		}
		
		return count;
	}
	
	/**
	 * Accepts an array of IDataStructure type and returns the object array of type SentItemObject
	 *  
	 * @param iDataStructureArray	array of type IDataStructure
	 * @return returns object array of type SentItemObject
	 */
	private SentItemObject[] sentItemObjectArrayCopy(IDataStructure[] iDataStructureArray) throws DBException {
		// Null or empty input gives null, not an empty array, so every caller checks for null.
		if( iDataStructureArray == null || iDataStructureArray.length == 0){
			return null;
		}
		
		SentItemObject[] recorArray = new SentItemObject[iDataStructureArray.length];
		
		try{
			// System.arraycopy checks each element's runtime type. An element that is not a
			// SentItemObject raises ArrayStoreException, which is rethrown as DBException, and the
			// partly filled array is discarded.
			System.arraycopy(iDataStructureArray, 0, recorArray, 0, iDataStructureArray.length);
			
		} catch (IndexOutOfBoundsException indexOutOfBoundsException) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "sentItemObjectArrayCopy", 
					indexOutOfBoundsException.getMessage());
			throw new DBException(this.getClass().getName(), "sentItemObjectArrayCopy", 
					indexOutOfBoundsException.getMessage());
		} catch (ArrayStoreException arrayStoreException) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "sentItemObjectArrayCopy", 
					arrayStoreException.getMessage());
			throw new DBException(this.getClass().getName(), "sentItemObjectArrayCopy", 
					arrayStoreException.getMessage());
		} catch (NullPointerException nullPointerException) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "sentItemObjectArrayCopy", 
					nullPointerException.getMessage());
			throw new DBException(this.getClass().getName(), "sentItemObjectArrayCopy", 
					nullPointerException.getMessage());
		}
		return recorArray;
	}
	
	/**
	 * returns header table name based on BE Name. If StuctureMeta is not found then
	 * it throws DBException
	 * 
	 * @param beName	Business Entity whose header table name is required
	 * @return			String Header table name
	 * @throws DBException	If any database error occurs.
	 */
	private String getHeaderTableNameBasedOnBEName(String beName) throws DBException {
		
		StructureMeta[] stuctureMetas = null;
		try {
			ApplicationManager applicationManager = ApplicationManager.getInstance();
			stuctureMetas = applicationManager.getStructureMetas(beName);
			
		} catch (DBException e) {
			String error="Exception while getting structure meta from database. " +
						 "Table Name: " + beName + " Exception: " + e.getMessage();
			
			throw new DBException(this.getClass().getName(), "getHeaderTableNameBasedOnBEName", error);
		}
		
		if (stuctureMetas == null || stuctureMetas.length <= 0) {
			throw new DBException(this.getClass().getName(), "getBEName", 
							"Structure meta not found for BE-NAME: " + beName);
		}
		
		// The first meta flagged as header supplies the table name. If none is flagged, null is
		// returned.
		for (int i = 0; i < stuctureMetas.length; i++) {
			if (stuctureMetas[i].getIsHeader()) 
				return stuctureMetas[i].getStructName();
		}
		
		return null;
	}
	
	/** Escapes single quotes so the value can be used inside a quoted SQL literal. */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// Doubles each single quote so the value stays one SQL literal. For example, O'Neil
		// becomes O''Neil.
		return value.replace("'", "''");
	}
	
	public void startAutoSyncTimerForGetMessage(){
		try {
			int timerSeconds = LoginParameters.getAutoSyncTime();
			// A value of zero turns auto sync off, so no timer is created.
			if(timerSeconds == 0){
				return;
			}
			// With no sent items stored there is nothing to poll for, so no timer is started.
			if(this.count() <= 0){
				return;
			}
			
			// Converts the configured seconds to the milliseconds Timer expects. For example, 30
			// becomes a 30000 ms period, and the first run comes 1000 ms after scheduling.
			timerSeconds = timerSeconds*1000;
			
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getSimpleName(), "startAutoSyncTimerForGetMessage", 
						"AutoSync Timer started at : " + (new Date()).toString());
			}
			
			// Only one auto sync timer runs at a time
			if (timer != null) {
				// Each call replaces the previous timer, so a new add restarts the schedule and
				// the first poll comes one second after the latest add.
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
			            @Override
			            public void run() {
	                        try {
	                        	  // The task checks the count on every tick and cancels its own
	                        	  // timer once the table is empty, so polling ends when no sent
	                        	  // items are left.
	                        	  if ( SentItems.this.count() > 0){
				        		if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
									Logger.log(Logger.LEVEL_DEBUG, getClass().getSimpleName(), "startAutoSyncTimerForGetMessage",
											"Get message called from Timer at: " + (new Date()).toString());
								}
		            			DataRetrieverService.getInstance().getMessagesInBackground();
				        	}
				        	else {
				        		// Cancelling from inside the running task lets the current run
				        		// finish and stops all later runs.
				        		if (timer != null){
		            				timer.cancel();
		            				timer = null;
		            			}
				        	}
	                        	 
	                        } catch (DBException e) {
	                            // A database error also stops polling. It only starts again on the
	                            // next call to add.
	                            Logger.e("Error while checking SenItems count to start AutoSync timer."+e.getMessage(), e);
	                            if (timer != null){
            						timer.cancel();
		            				timer = null;
	                        	}
	                        }
		            		
			            }
			        }, 1000,timerSeconds); 
		}catch (Exception ex){
			if(timer != null){
				timer = null;
			}
			Logger.e("Error while running AutoSync timer."+ex.getMessage(),ex);
		}
	}
}
