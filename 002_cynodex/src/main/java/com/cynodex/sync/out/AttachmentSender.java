/*
 * Uploads the attachment files queued in the attachment outbox, one business entity item at a
 * time, through a lazily created singleton and its worker thread class. The loop in run2 takes the
 * next AttachmentOutObject, waits while the static block flag is set or while there is no network
 * coverage, and hands the item to submitRequest. submitRequest locks the item, finds the entity
 * header and its SAVED_FOR_UPLOAD attachment rows, and uploads each one over HTTP. A 200 response
 * removes the item and starts DataSender if needed, and a 0 response restores the item and backs
 * off. A failed upload or any other code records a FAILURE InfoMessage and tells the listener, on
 * a separate thread, that the send was aborted.
 */
package com.cynodex.sync.out;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.AttachmentOutObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.attachment.Attachment;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.response.AttachmentResponse;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkChangeReceiver;
import com.cynodex.utils.NetworkStateListener;
import com.cynodex.utils.NetworkUtil;

public class AttachmentSender { 
	/**
	 * Created on the first getInstance call and set back to null by stop(), so the next
	 * getInstance builds a fresh sender with stop false and the connection setting read again.
	 */
	private static AttachmentSender		attachmentSender 			= null;

	/**
	 * Read by run2 once per pass, right after the next item is fetched, so a stop request takes
	 * effect between items rather than in the middle of an upload.
	 */
	private boolean						stop						= false;
	/**
	 * Static, so it survives stop() clearing the singleton; while it is true, run2 holds the
	 * fetched item before its coverage check.
	 */
	private static boolean				block 						= false;
	/**
	 * Static value returned by getDataSentTime; it starts at 0.
	 */
	private static long					dataSentOn					= 0;
	/**
	 * Non-null from start() until the loop ends through break or stop() clears it; isAlive reports
	 * on this field, and block/unblock use the object as the monitor for wait and notify.
	 */
	private AttachmentSenderThread 		attachmentSenderThread;
	
	/**
	 * Fetched lazily from SyncEngine the first time a discard or abort has to be reported, then
	 * reused.
	 */
	private NotificationListener 		notificationListener;
	
	/**
	 * Set on the first submitRequest call; deleteOutObject reads it to look up OutObject rows.
	 */
	private IDataManager				frameworkDataManager 		= null;
	
	/**
	 * 1 when the attachment connection setting equals WIFI in any letter case, otherwise 0; it
	 * also stays 0 when reading the setting throws DBException. Each NetworkStateListener made
	 * while waiting for coverage receives this value.
	 */
	private int							attachmentConnectionType;	
	
	/**
	 * Taken from SyncEngine when the sender is constructed; run2 adds and removes its coverage
	 * listeners here.
	 */
	private NetworkChangeReceiver		networkChangeReceiver		= SyncEngine.getInstance().getNetworkChangeReceiver();
	
	private AttachmentSender(){
		try {
			FrameworkSettingsManager fSettingsManager = FrameworkManager.getInstance().getFrameworkSettingsManager();
			String attachmentConnectionTypeString = fSettingsManager.getAttachmentConnection();
			if("WIFI".equalsIgnoreCase(attachmentConnectionTypeString)) {
				attachmentConnectionType = 1;
			} else {
				attachmentConnectionType = 0;
			}
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, AttachmentSender.class.getName(), "AttachmentSender", "DBException:" + e.getMessage());
		}		
	}
	
	public static AttachmentSender getInstance(){
		if(attachmentSender == null){
			attachmentSender = new AttachmentSender();
		}
		return attachmentSender;
	}
	
	/**
	 * Does nothing while a thread object exists, so repeated calls create at most one thread; stop
	 * is reset here because this is the only place the flag is set back to false.
	 */
	public void start(){
		if(attachmentSenderThread == null){
			stop = false;
			attachmentSenderThread = new AttachmentSenderThread();
			attachmentSenderThread.setPriority(Thread.MIN_PRIORITY);
			attachmentSenderThread.start();
		}
	}
	
	/**
	 * Only sets the flag; an upload already under way finishes, and the loop holds the next item
	 * it fetches.
	 */
	public void block() {
		block = true;
		Logger.log(Logger.LEVEL_DEBUG, AttachmentSender.class.getName(), "block", "Attachment Sender BLOCKED");
	}
	
	/**
	 * The flag is cleared before notify so the woken loop's while(block) test fails at once and it
	 * does not wait out the rest of its slice; notify must be called while holding the thread
	 * object's monitor, hence the synchronized block.
	 */
	public void unblock() {
		block = false;
		if(attachmentSenderThread != null) {
			synchronized (attachmentSenderThread) {
				attachmentSenderThread.notify();
			}
		}
		Logger.log(Logger.LEVEL_DEBUG, AttachmentSender.class.getName(), "unblock", "Attachment Sender UN-BLOCKED");
	}
	
	/**
	 * Checks the field, not Thread.isAlive, so it is true from start() until the loop clears the
	 * field or stop() runs.
	 */
	public boolean isAlive(){
		return attachmentSenderThread != null;
	}
	
	/**
	 * Sets stop, interrupts the thread to break any wait or sleep, and joins it; the emulator log
	 * is written only when NetworkUtil reports an emulator. Whatever is thrown, the finally block
	 * clears both the thread and the singleton.
	 */
	public void stop(){
		try{
			stop = true;
			if(NetworkUtil.isEmulator()) {
				Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "stop", "Attachment Sender STOP instruction");
			}
			if(attachmentSenderThread == null){
				return;
			}
			attachmentSenderThread.interrupt();
			attachmentSenderThread.join();
		}catch(InterruptedException e){
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "stop", "Attachment Sender Interrupted: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "stop", "Attachment Sender Exception: " + e.getMessage());
		} catch (Throwable t) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "stop", "Attachment Sender Exception: " + t.getMessage());
		} finally{
			attachmentSenderThread = null;
			attachmentSender = null;
		}
	}
	
	/**
	 * Worker owned by the enclosing sender; it reads the outer stop, block and
	 * attachmentConnectionType fields and clears attachmentSenderThread when its loop ends through
	 * break.
	 */
	class AttachmentSenderThread extends Thread {
		
		/**
		 * These values are in milliseconds, since they are passed to Thread.sleep and Object.wait:
		 * 30000 is 30 seconds and 300000 is 5 minutes.
		 */
		private final int SLEEP_TIME_START_IN_SECONDS = 30000;
		private final int SLEEP_TIME_MAX_IN_SECONDS = 300000;
		/**
		 * Current backoff delay used by handleZeroResponse; reset to the start value whenever
		 * getNext returns without error.
		 */
		private int sleepTimeInSeconds = 30000;
		
		// The thread body is empty; the sending loop lives in run2().
		@Override
		public void run() {
		}
		
		/**
		 * Each pass fetches an item, honours stop, waits out block, waits for coverage, then
		 * submits; the loop ends when stop is set or the outbox returns null.
		 */
		public void run2() {
			Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "run", "AttachmentSender Start - " + getName());
			AttachmentOutObject outObject = null;
			try {
				do{
					try{
						// If getNext throws DBException, the error is logged and outObject keeps
						// its value from the previous pass.
						outObject = AttachmentOutbox.getInstance().getNext();
						sleepTimeInSeconds = SLEEP_TIME_START_IN_SECONDS;
					}catch(DBException ex){
						Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "DBException caught while getting next outobject from database, " + ex.getMessage());
					}
					// An empty outbox ends the thread instead of polling; start() has to be called
					// again for new items.
					if(stop || outObject ==  null){
						break;
					}
					// Waits in 30000 ms slices and rechecks the flag, so it resumes even without
					// notify once block is cleared; an interrupt ends the waiting and the item
					// goes ahead even if block is still set.
					while(block) {
						synchronized(attachmentSenderThread) {
							try{
								attachmentSenderThread.wait(SLEEP_TIME_START_IN_SECONDS);
							}catch(InterruptedException e){
								Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "InterruptedException caught while going to sleep because attachmentsender block request is received, " + e.getMessage());
								break;
							}
						}
					}
					if(outObject != null){
						if (!NetworkUtil.hasCoverage(true)) {
							try{
								// The listener is registered before waiting and is waited on with
								// no timeout, so the thread resumes only when that listener object
								// is notified or the thread is interrupted; an interrupt returns
								// from run2 straight away.
								NetworkStateListener networkChangeListener = new NetworkStateListener(attachmentConnectionType);
								networkChangeReceiver.addNetworkStateListener(networkChangeListener);
								synchronized (networkChangeListener) {
									networkChangeListener.wait();
								}
								networkChangeReceiver.removeNetworkStateListener(networkChangeListener);
							}catch(InterruptedException ex){
								Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "InterruptedException caught while going to wait condition because no connectivity is there, " + ex.getMessage());
								return;
							}
							// Coverage is tested again after waking; if it is still missing,
							// continue goes back to getNext without submitting.
							if (!NetworkUtil.hasCoverage(true)) {
								continue;
							}
						}	
						submitRequest(outObject);			
					}
				}while(true);
				// Reached only through break, with stop set or no item left; the log message tells
				// which.
				if(stop){
					Logger.log(Logger.LEVEL_DEBUG, "Class: " + getClass().getName(), "Method: run", "Message: Attachment Sender STOPPED - " + getName());
				} else{ 
					Logger.log(Logger.LEVEL_DEBUG, "Class: " + getClass().getName(), "Method: run", "Message: Attachment Sender STOPPED as no attachment out objects " + getName());
				}
				// Clearing the field lets a later start() create a new thread and makes isAlive
				// return false.
				attachmentSenderThread = null;
			} catch (ApplicationException ex) {			
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "ApplicationException caught while processing server request: " +  ex.getMessage());
				deleteAttachmentOutObjectAndCreateInfoMessage(outObject, "Application exception. Cannot send object to server: " + ex.getMessage());
			} catch (DBException ex) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "DBException caught while processing server request: " +  ex.getMessage());
				deleteAttachmentOutObjectAndCreateInfoMessage(outObject, "Database exception. Cannot send object to server: " + ex.getMessage());
			}catch (Exception ex) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "Exception caught while processing server request: " +  ex.getMessage());
				deleteAttachmentOutObjectAndCreateInfoMessage(outObject, "Exception. Cannot send object to server: " + ex.getMessage());
			}
		} 
		
		/**
		 * Discards an item that cannot be sent: removes the matching OutObject and the attachment
		 * out object, inserts a FAILURE InfoMessage, sets the entity header to ERROR and every row
		 * of its child tables to NONE, then notifies the listener. Deletion failures are only
		 * logged by the helpers, so the message and status updates still run.
		 */
		private void deleteAttachmentOutObjectAndCreateInfoMessage(AttachmentOutObject attachmentOutObject, String errorMessage) {
			deleteOutObject(attachmentOutObject);
			deleteAttachmentOutObject(attachmentOutObject);
			InfoMessage im = new InfoMessage();
			im.setBeLid(attachmentOutObject.getBEHeaderLid());
			im.setBeName(attachmentOutObject.getBEName());
			im.setCategory("FAILURE");
			im.setMessage("Function:" + attachmentOutObject.getFunctionName() + ". Message:" + errorMessage);
			try {
				// A DBException from this insert or from the header updates skips the remaining
				// steps, including the listener notification.
				FrameworkManager.getInstance().getDataManager().insert(im);
				ApplicationManager appManager = ApplicationManager.getInstance();
				IDataManager idm = appManager.getDataManager(); 
				StructureMeta structureMeta = appManager.getHeaderStructureMeta(attachmentOutObject.getBEName());
				String beTableName = structureMeta.getStructName();
				// Looks up the header by its LID in the application database; only the first match
				// is updated.
				String whereClause = "LID='" + attachmentOutObject.getBEHeaderLid() + "'";
				IDataStructure[] beHeader = idm.get(beTableName, whereClause);
				if(beHeader != null && beHeader.length > 0) {
					IDataStructure ids = beHeader[0];
					ids.setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);
					idm.update(ids);
					String[] childStructures = ids.getChildrenTableNames();
					if(childStructures != null && childStructures.length > 0) {
						for (int i=0; i < childStructures.length; i++) {
							IDataStructure[] childStrArray = idm.getChildren(childStructures[i], ids);
							if(childStrArray != null  && childStrArray.length > 0) {
								for (int j=0; j<childStrArray.length; j++) {
									childStrArray[j].setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
									idm.update(childStrArray[j]);									
								}
							}
						}
					}
				}
				if(notificationListener == null){
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				
				Logger.d("Outbox item Discarded");
				if(notificationListener != null){
					final InfoMessage im1 = im;
					// The notification runs on a new thread, so the worker goes on without waiting
					// for the listener to return.
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							notificationListener.notifyOutBoxItemDiscarded(im1);
						}
					});
					t.start();
				}
			} catch (DBException e) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "deleteOutObjectAndCreateInfoMessage", "DBException caught while inserting Info Message: " + e.getMessage());
			}					
		}
		
		/**
		 * creates an info message for the attachment data queued in outbox
		 * 
		 * @param attachmentOutObject
		 * @param attachmentResponse 
		 */
		private void createInfoMessage(AttachmentOutObject attachmentOutObject, AttachmentResponse attachmentResponse) {			
			// Unlike deleteAttachmentOutObjectAndCreateInfoMessage, it leaves the outbox rows and
			// header status unchanged and adds the response code to the message; an insert failure
			// is only logged.
			InfoMessage im = new InfoMessage();
			im.setBeLid(attachmentOutObject.getBEHeaderLid());
			im.setBeName(attachmentOutObject.getBEName());
			im.setCategory("FAILURE");
			im.setMessage("Function:" + attachmentOutObject.getFunctionName() + ". Response Code: " + attachmentResponse.getResponseCode() + ". Message:" + attachmentResponse.getErrorMessage());
			try {
				FrameworkManager.getInstance().getDataManager().insert(im);
			} catch (DBException e) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "createInfoMessage", "DBException caught while inserting Info Message: " + e.getMessage());
			}					
		}
		
		/**
		 * Finds OutObject rows whose BE header LID equals this item's and removes only the first
		 * through Outbox. Returns false only on DBException, and true for a null argument or when
		 * no row matches; it relies on frameworkDataManager, which submitRequest sets.
		 */
		private boolean deleteOutObject(AttachmentOutObject attachmentOutObject){
			if(attachmentOutObject != null){
				try{
					String attachmentFunction = " Function:" + attachmentOutObject.getFunctionName();
					String beName = " BE: " + attachmentOutObject.getBEName();
					String beLid = " BE LID: " + attachmentOutObject.getBEHeaderLid();
					String sMessage = "Deleting out object." + attachmentFunction + beName + beLid;
					String sWhereClause = AttachmentOutObject.BE_HEADER_LID + " = '" + attachmentOutObject.getBEHeaderLid() + "'";
					IDataStructure[] iDataStructures = frameworkDataManager.get(OutObject.TABLE_NAME, sWhereClause, OutObject.class);
					if(iDataStructures != null && iDataStructures.length > 0){
						Outbox.getInstance().remove((OutObject)iDataStructures[0]);
					}
					
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "deleteOutObject", sMessage);	
				}catch(DBException e){
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "deleteOutObject", "DBException caught while deleting outobject: " + e.getMessage());
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Removes the item from AttachmentOutbox; like deleteOutObject, it returns false only on
		 * DBException and true for null.
		 */
		private boolean deleteAttachmentOutObject(AttachmentOutObject attachmentOutObject){
			if(attachmentOutObject != null){
				try{
					String attachmentFunction = " Function:" + attachmentOutObject.getFunctionName();
					String beName = " BE: " + attachmentOutObject.getBEName();
					String beLid = " BE LID: " + attachmentOutObject.getBEHeaderLid();
					String sMessage = "Deleting attachment out object." + attachmentFunction + beName + beLid;
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "deleteAttachmentOutObject", sMessage);
					AttachmentOutbox.getInstance().remove(attachmentOutObject);
				}catch(DBException e){
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "deleteAttachmentOutObject", "DBException caught while deleting attachment outobject: " + e.getMessage());
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Synchronized on the worker thread object, the same monitor block/unblock use. The item
		 * is marked LOCKED_FOR_SENDING and saved before uploading, so an item already locked is
		 * refused with ApplicationException; the earlier status is kept so a 0 response can put it
		 * back.
		 */
		private synchronized void submitRequest(AttachmentOutObject attachmentOutObject) throws ApplicationException, DBException{
			if(frameworkDataManager == null){
				frameworkDataManager = FrameworkManager.getInstance().getDataManager();
			}
			if(attachmentOutObject.getAttachmentOutObjectStatus() == AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.LOCKED_FOR_SENDING){
				throw new ApplicationException(getClass().getName(), "submitRequest", "Cannot modify or re-submit again. Attachment OutObject is locked for sending");
			}
			AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS previousStatus = attachmentOutObject.getAttachmentOutObjectStatus();
			attachmentOutObject.setAttachmentOutObjectStatus(AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.LOCKED_FOR_SENDING);
			
			frameworkDataManager.update(attachmentOutObject);
			
			AttachmentResponse attachmentResponse = checkAndUploadAttachments(attachmentOutObject);
			// A null response means nothing was uploaded: the entity is unsupported, its header is
			// missing or it has no pending attachments. Both a null response and a missing GUID
			// count as a failed upload, so the item is discarded, the listener hears of the abort,
			// and the method returns before the switch.
			if(attachmentResponse == null || Strings.isNullOrEmpty(attachmentResponse.getGUID())) {
				String errMessage = attachmentResponse == null ? "No attachments uploaded for this object." : attachmentResponse.getErrorMessage();
				deleteAttachmentOutObjectAndCreateInfoMessage(attachmentOutObject, errMessage);
				
				if(notificationListener == null){
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				
				Logger.d("Attachment Send Abort");
				if(notificationListener != null){
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							notificationListener.notifyAttachmentSendAbort();							
						}
					});
					t.start();
				}
				return;
			}
			// Reached only with a GUID present; the code is that of the last uploaded item.
			int responseCode = attachmentResponse.getResponseCode();
			switch(responseCode)
			{
			case 200:
				 //OK
				deleteAttachmentOutObject(attachmentOutObject);
				if(!DataSender.getInstance().isAlive()){
					DataSender.getInstance().start();
				}
				break;
			case 0:
				//Request could not be submitted; back off before continuing.
				attachmentOutObject.setAttachmentOutObjectStatus(previousStatus);
				frameworkDataManager.update(attachmentOutObject);
				handleZeroResponse(attachmentResponse);
				break;
			default:
				//Any other response: record the failure and stop the attachment sender.
				createInfoMessage(attachmentOutObject, attachmentResponse);
				Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "submitRequest", "Stopping AttachmentSender");				
		    	// stop() is called from within this worker: it sets stop, interrupts this thread
		    	// and clears the singleton, while the item is not deleted and keeps its
		    	// LOCKED_FOR_SENDING status.
		    	AttachmentSender.getInstance().stop();
		    	Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "submitRequest", "Stopped AttachmentSender");
				
		    	if(notificationListener == null){
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				
				Logger.d("Attachment Send Abort");
				if(notificationListener != null){
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							notificationListener.notifyAttachmentSendAbort();							
						}
					});
					t.start();
				}
				break;
			}
		}

		/**
		 * Sleeps for the current delay, then doubles it while it is below the maximum. Across
		 * calls with no reset in between that gives 30000, 60000, 120000, 240000, then 480000
		 * every time, since 480000 is no longer below 300000. An interrupt is logged and leaves
		 * the delay unchanged.
		 */
		private void handleZeroResponse(AttachmentResponse attachmentResponse) {
			int responseCode = attachmentResponse.getResponseCode();
			String errorMessage = attachmentResponse.getErrorMessage();
			
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "submitRequest", "HTTP response error. Response code: " + responseCode + " Response message: " + errorMessage);
			try{
				Thread.sleep(sleepTimeInSeconds);
				if(sleepTimeInSeconds < SLEEP_TIME_MAX_IN_SECONDS){
					sleepTimeInSeconds = sleepTimeInSeconds * 2;
				}
			}catch(InterruptedException e){
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "submitRequest", "Data sender interrupted. Exception: " + e.getMessage());
			}
		}
	}


	/**
	 * checks if any attachments for header and uploads them
	 * 
	 * @param attachmentOutObject
	 * @return
	 * @throws DBException
	 * @throws ApplicationException 
	 */
	private AttachmentResponse checkAndUploadAttachments(AttachmentOutObject attachmentOutObject) throws DBException, ApplicationException {
		AttachmentResponse attachmentResponse = null;
		AttachmentItem[] items = null;
    	ApplicationManager appManager = ApplicationManager.getInstance();
    	String beName = attachmentOutObject.getBEName();    	 
    	// Returns null without uploading when the BE name is null or empty, the entity does not
    	// support attachments, its header metadata is missing, or no header row has the item's
    	// LID.
    	if (beName == null || beName.length() == 0 || !appManager.isAttachmentSupported(beName)) {
    		return null;
    	}
    	StructureMeta structureMeta = appManager.getHeaderStructureMeta(beName);
    	if (structureMeta == null) {
    		Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "checkAndUploadAttachments", "Invalid BE. Cannot upload attachments. BE Name: " + beName);
    		return null;
    	}    	
    	
    	if (!appManager.isAttachmentSupported(attachmentOutObject.getBEName())) {
    		return null;
    	}    	
    	
    	IDataManager idm = appManager.getDataManager();
    	String lid = String.valueOf(attachmentOutObject.getBEHeaderLid());
    	String whereClause = "LID = '" + lid + "'";
    	IDataStructure[] headers = idm.get(structureMeta.getStructName(), whereClause);
    	if (headers != null && headers.length != 0) {
    		IDataStructure idsHeader = headers[0];
    		items = getAttachments(idsHeader);
    		// attachmentResponse is assigned only when uploadItems returns, so in the catch it is
    		// still null and every exception is rethrown as an ApplicationException with the same
    		// message.
    		try {	    		
	    		attachmentResponse = uploadItems(items);
	    		return attachmentResponse;	    		
	    	} catch (Exception e) {
	    		if (attachmentResponse == null) {
	    			throw new ApplicationException(getClass().getName(), "checkAndUploadAttachments", e.getMessage());
	    		}
	    		return new AttachmentResponse(attachmentResponse.getResponseCode(), attachmentResponse.getErrorMessage() + e.getMessage());
	    	}
    	} else {
    		Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "checkAndUploadAttachments", "Header not found. Cannot check for attachments.");
    	}   	 
    	return null;
    }

	/**
	 * Copies the item files to the application's local path first, but a failed copy is only
	 * logged and uploading still goes ahead. Items are uploaded in order and the last response is
	 * returned; null is returned when there are no items.
	 */
	private AttachmentResponse uploadItems(AttachmentItem[] items) throws Exception {
		AttachmentResponse attachmentResponse = null;
		boolean isPresent = Attachment.copyAllFilesToLocalPath(items);
		if(!isPresent){
			Logger.log(Logger.LEVEL_ERROR, AttachmentSender.class.getName(), "uploadItems", "All File could not be copied to the destination folder, that is application's folder. so not queuing this attachment for upload");				
		}else{
			Logger.log(Logger.LEVEL_IMPORTANT, AttachmentSender.class.getName(), "uploadItems", "All File copied to the destination folder, that is application's folder.");				
		}
		if(items == null || items.length <= 0){
			return attachmentResponse;
		}
					
			AttachmentItem currentItem = null;
			for (int i = 0; i < items.length; i++) {
				currentItem = items[i];

				try {
					attachmentResponse = HTTPConnection.uploadAttachment(currentItem,
							true, true, "UPLOAD_ATTACHMENT");					
					// An empty GUID stops the loop, so later items are not sent and the returned
					// response carries this error message. With three items and no GUID for the
					// second, the third is never uploaded.
					if(Strings.isNullOrEmpty(attachmentResponse.getGUID())) {
						attachmentResponse.setErrorMessage("No GUID return for this Attachment in response.");
						Logger.e("Attachment upload failed as not guid returned. Hence stopping upload. BE upload will be ignored. Item failed - BE:  "+ currentItem.getBEName() + " Lid:" +  currentItem.getLid() + " File:" + currentItem.getFileName());
						break;
					}		
				} catch (ApplicationException e) {
					Logger.log(Logger.LEVEL_ERROR, "AttachmentSender",
							"uploadItems", "ApplicationException while uploadItems: "
									+ e.getMessage());
					if (attachmentResponse == null) {
						throw e;
					}
					return new AttachmentResponse(attachmentResponse.getResponseCode(), attachmentResponse.getErrorMessage() + e.getMessage());
				} catch (DBException e) {
					Logger.log(Logger.LEVEL_ERROR, "AttachmentSender",
							"uploadItems",
							"DBException while uploadItems: " + e.getMessage());
					if (attachmentResponse == null) {
						throw e;
					}
					return new AttachmentResponse(attachmentResponse.getResponseCode(), attachmentResponse.getErrorMessage() + e.getMessage());
				} catch (Exception e) {
					Logger.log(Logger.LEVEL_ERROR, "AttachmentSender",
							"uploadItems", "Exception while uploadItems: "
									+ e.getMessage());
					if (attachmentResponse == null) {
						throw e;
					}
					return new AttachmentResponse(attachmentResponse.getResponseCode(), attachmentResponse.getErrorMessage() + e.getMessage());
				}
			}
		
		return attachmentResponse;
	}
	
	/**
	 * Returns the attachment items of the header whose status is SAVED_FOR_UPLOAD.
	 * If there are none, or they cannot be read, null is returned.
	 * 
	 * @param header
	 * @return
	 */
	private AttachmentItem[] getAttachments(IDataStructure header) {
    	AttachmentItem[] items = null;
		IDataStructure[] dataStructures = null;
    	
    	ApplicationManager appManager = ApplicationManager.getInstance();
    	    	  
		try {
			IDataManager idm = appManager.getDataManager();
			String attachmentStructHeaderName = header.getBEName();
			// Attachment rows live in the child table named after the header's BE name plus
			// _ATTACHMENT, filtered on the ordinal of SAVED_FOR_UPLOAD, so reordering that enum
			// changes which rows match.
			String whereClause = "ATTACHMENT_STATUS = '" + AttachmentItem.ATTACHMENT_ITEM_STATUS.SAVED_FOR_UPLOAD.ordinal() + "'";
			String attachmentStructName = attachmentStructHeaderName + "_ATTACHMENT";				
			dataStructures = idm.getChildren(attachmentStructName, whereClause, null, header);					
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "getAttachments", "DBException while getting attachment items of a business header: " + e.getMessage());
		}
	
		if(dataStructures != null  && dataStructures.length != 0){
			items = new AttachmentItem[dataStructures.length];
			// System.arraycopy copies the element references into the AttachmentItem array and
			// throws ArrayStoreException if any row is not an AttachmentItem.
			System.arraycopy(dataStructures, 0, items, 0, dataStructures.length);
			return items;	
	} else {
		Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "getAttachments", "dataStructures is null, while checking if the IdataStructure in question supports attachments and if it has one");
		return null;
		}
    }
	 
	/**
	 * Static, so the value is shared by all instances and survives stop() clearing the singleton.
	 */
	public static long getDataSentTime(){
		return dataSentOn;
	}
	
}
