/*
 * Keeps a database-backed queue of attachments to fetch and drains it on one minimum-priority
 * background thread. queueAttachment records a queue entry, marks the attachment item
 * QUEUED_FOR_DOWNLOAD and calls start, which creates the worker when no thread is referenced. The
 * worker re-reads the whole queue on each pass and downloads each entry over HTTP when there is
 * coverage. It ends once the queue is empty, stop is set or the device is an emulator. Each
 * outcome updates the item's stored status, removes or keeps its queue entry, and tells the
 * SyncEngine's notification listener on a fresh thread. stop interrupts and joins the worker and
 * discards the singleton, so later calls build a new instance.
 */
package com.cynodex.sync.attachment;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.AttachmentQObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.connection.URLService;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.response.FileResponse;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.sync.response.ISyncResponse;
import com.cynodex.utils.NetworkUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Downloads queued attachments
 * 
 * Processes the attachment queue in a background thread when connectivity is available
 * 
 *
 */
public class AttachmentDownloader{
	/**
	 * Lazily created singleton; stop() sets it back to null, so getInstance then returns a new
	 * instance with an empty retry map.
	 */
	private static AttachmentDownloader attachmentDownloader = null;
	/**
	 * Set by stop() and cleared whenever a new worker is created; the worker reads it only at the
	 * top of each pass, after fetching the queue.
	 */
	private boolean stop = false ;
	private AttachmentQHelper attachmentQ;
	/**
	 * The single worker; non-null means a thread was started and has not yet cleared this field on
	 * exit, which is what start, notifyThread and isAlive test.
	 */
	private AttachmentDownloadThread attachmentDownloadThread;
	/**
	 * Counts failed HTTP responses per attachment uid; an entry is dropped on a successful
	 * download or when it reaches three.
	 */
	private Map<String, Integer> triesByUid = new HashMap<String, Integer>();
	/**
	 * Re-read from SyncEngine before each notification, so it follows whichever listener is
	 * currently registered.
	 */
	private NotificationListener notificationListener ;
	
	private AttachmentDownloader(){
		attachmentQ = AttachmentQHelper.getInstance();
	}
	
	public static AttachmentDownloader getInstance(){
		
		// Creates the instance on the first call and again after stop() has cleared it.
		if (attachmentDownloader == null){
			attachmentDownloader = new AttachmentDownloader();
		}
		return attachmentDownloader;
	}
	
	/**
	 * Starts the download thread if it is not running already
	 * else notifies the download thread
	 */
	public void start(){
		// A null reference means no worker exists, because the worker clears the field when it
		// exits, so a new one is created with the stop flag reset and minimum thread priority.
		if (attachmentDownloadThread == null){
			stop = false;
			attachmentDownloadThread = new AttachmentDownloadThread();
			attachmentDownloadThread.setPriority(Thread.MIN_PRIORITY);
			attachmentDownloadThread.start();
		}else{ 
			// Otherwise this only notifies the downloader's monitor; the running worker sees new
			// entries anyway, because it re-reads the whole queue on every pass.
			notifyObjectThread();
		}
	}
	public void notifyThread(String guid){
		// Same as start, except that a referenced thread which is no longer alive gets no notify.
		if (attachmentDownloadThread == null){
			stop = false;
			attachmentDownloadThread = new AttachmentDownloadThread();
			attachmentDownloadThread.setPriority(Thread.MIN_PRIORITY);
			attachmentDownloadThread.start();
		}else if(attachmentDownloadThread.isAlive()){ 
			notifyObjectThread();
		}
	}
	
	/**
	 * Reports whether a worker is referenced, not whether it is running: the field is cleared only
	 * when the worker leaves its loop or fails, or by stop().
	 */
	public boolean isAlive(){
		if(attachmentDownloadThread != null)
			return true;
		else
			return false;
	}
	/**
	 * Queue the file for download
	 * 
	 * 
	 * @param attachmentItem
	 * @param priority
	 */
	public void queueAttachment(AttachmentItem attachmentItem,String priority){
		/** 
		 * Demo Mode implementation
		 */
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		try {
			// In demo mode nothing is queued or marked; if the demo check itself fails, the error
			// is printed and queueing goes ahead.
			if(applicationManager.isInDemoMode())
				return;
		} catch (DBException exe) {
			exe.printStackTrace();
		}
		String beName = attachmentItem.getBEName();		
		String beAttachmentStructName = attachmentItem.getTableName();
		String beHeaderName;
		String structName = "";
		StructureMeta structureMeta = null;
		try{
			// The queue entry records the header structure name of the item's BE; if that lookup
			// fails, the item is neither queued nor marked and the worker is not started.
			structureMeta = applicationManager.getHeaderStructureMeta(beName);
		}catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR,this.getClass().getName(),"queueAttachment","DBException while getting structureMeta : "+e.getMessage());;
			return;

		}
		structName = structureMeta.getStructName();
		beHeaderName = structName;
		
		String uid = attachmentItem.getUid();

		// The time of queueing, in milliseconds, is stored on the entry.
		long timestamp = System.currentTimeMillis();
		
		AttachmentQObject attachmentItemQ = new AttachmentQObject();
		attachmentItemQ.setBEAttachmentStructName(beAttachmentStructName);
		attachmentItemQ.setBEHeaderName(beHeaderName);
		attachmentItemQ.setBEName(beName);
		// String concatenation turns the uid into text; a null uid becomes the text "null".
		attachmentItemQ.setUID(uid + "");
		attachmentItemQ.setPRIORITY(priority);
		attachmentItemQ.setTimestamp(timestamp);
		try {
			// A failed insert is only logged; the item is still marked queued below and the worker
			// is still started.
			AttachmentQHelper.getInstance().add(attachmentItemQ);
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR,this.getClass().getName(),"queueAttachment","DBException : "+e.getMessage());
		} catch (ApplicationException e) {
			Logger.log(Logger.LEVEL_ERROR,this.getClass().getName(),"queueAttachment","Application Exception: "+e.getMessage());
		}
		
		// The item is persisted by GID with object status GLOBAL and sync status NONE, the same
		// pair every later status update in this class uses.
		attachmentItem.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.QUEUED_FOR_DOWNLOAD);
		try {
			attachmentItem.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
			attachmentItem.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
			ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(attachmentItem);
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, "", "", "DBException while updating the attachment item status to queued for download: " + e.getMessage());
		}
		
		start();
	}
	
	
	
	/*********************************************************************
	 *  AttachmentDownloadThread Implementation
	 ********************************************************************/
	class AttachmentDownloadThread extends Thread{

		/**
		 * Drains the queue in passes: each pass reads every queued item, and the loop repeats
		 * until a read finds nothing, stop is set or the device is an emulator. Entries left after
		 * a pass, such as WAIT responses, pending retries or failed URL lookups, are downloaded
		 * again on the next pass.
		 */
		@Override
		public void run() {
			Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "run", "Attachment downloader Start - " + getName());

			try {
				while(true){
					Vector<AttachmentItem> toSend = null;
					try {
						// A failed read clears the thread reference so that a later start() can
						// create a new worker.
						toSend = attachmentQ.getAllItems();
					} catch (DBException dbException) {
						Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "DBException caught while getting next AttachmentQ from database, " + dbException.getMessage());
						attachmentDownloadThread = null;
						return;
					}
					
					// Checked after the read, so a stop request takes effect only between passes.
					if (stop || toSend == null || toSend.size() == 0){		// Stopped or no more queued attachments so stop Thread
						break;
					}
					
					// On an emulator no download is attempted and the worker ends.
					if (NetworkUtil.isEmulator()) {
						break;
					}
					if(!NetworkUtil.isEmulator() && toSend != null && toSend.size() > 0){
						// hasCoverage(true) gates the whole pass; items are handled one at a time
						// in the order the queue returns them.
						if (NetworkUtil.hasCoverage(true)){
							for(int i = 0; i < toSend.size(); i++){
								AttachmentItem attachmentItem = toSend.elementAt(i);
								processAttachmentQ(attachmentItem);
							}
							
						}else{
							// Without coverage the worker sleeps 240000 ms, four minutes, then
							// re-reads the queue; the lock taken here is the thread object, not
							// the downloader.
							synchronized(this){
								try{
									sleep(240000);
								}catch(InterruptedException interruptException){
									Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "InterruptedException caught while going to wait condition because no connectivity is there, " + interruptException.getMessage());
									// An interrupt here, as sent by stop(), ends the worker at
									// once; stop() clears the reference in its finally block.
									return;
								}
							}
						}						
					}
				}

				// The exit is logged only on an emulator with debug logging on, and the message
				// tells a stop request apart from an empty queue.
				if(NetworkUtil.isEmulator()){
					if(stop){
						if  (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
							Logger.log(Logger.LEVEL_DEBUG,
								"Class: " + getClass().getName(),
								"Method: run",
								"Message: Data Sender STOPPED - "  + getName());
						}
					} else {
						if  (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
							Logger.log(Logger.LEVEL_DEBUG,
								"Class: " + getClass().getName(),
								"Method: run",
								"Message: Data Sender STOPPED as no out objects " + getName());
						}
					}
				}

				// Clearing the reference marks the worker as gone, so the next start() or
				// notifyThread() creates a new thread.
				attachmentDownloadThread = null;
			} catch (ApplicationException ae){
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "ApplicationException caught while processing server request, " + ae.getMessage());
				attachmentDownloadThread = null;
			} catch (DBException dbException){
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "run", "DBException caught while processing server request, " + dbException.getMessage());
				attachmentDownloadThread = null;
			}
			
		}

		/**
		 * Submit the AttachmentQ
		 * 
		 * @param attachmentItem
		 * @throws ApplicationException 
		 * @throws DBException 
		 */
		private synchronized void processAttachmentQ(AttachmentItem attachmentItem) throws ApplicationException, DBException {

			// A null element is only logged at debug level and skipped.
			if(attachmentItem == null){
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "processOutbox", "No AttachmentQ to send");
				}
			}else{
				submitRequest(attachmentItem);
			}
		}
		
		/**
		 * Submits request to server
		 * @param attachmentItem
		 * @throws ApplicationException
		 * @throws DBException
		 */
		private synchronized void submitRequest(AttachmentItem attachmentItem) throws ApplicationException, DBException{
			// Download file and get response status - Success/Error/Wait
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "submitRequest", "AttachmentQ to send: submitRequest started");
			}
			
			FileResponse fileResponse = null;
			FileResponse.FILE_RESPONSE_STATUS fileStatus = null;
			// A null result, as returned when the attachment URL lookup fails, leaves the item
			// queued; the worker pauses 60000 ms, one minute, before moving on.
			fileResponse = downloadAttachment(attachmentItem);
			if (fileResponse == null) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException interruptException) {
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "submitRequest", "Attachment Downloader interrupted.. Exception: " + interruptException.getMessage());
				}
				return;
			}
			fileStatus = fileResponse.getFileStatus();

			// The file status is looked at only after a successful HTTP exchange; any other
			// response goes to the retry counter in handleOthers.
			if (fileResponse.getResponseStatus() == ISyncResponse.RESPONSE_STATUS.SUCCESS) 			{
				switch (fileStatus)
				{
					case SUCCESS:
						// On SUCCESS the queue entry and the retry count are dropped before the
						// item is marked downloaded.
						AttachmentQHelper.getInstance().remove(attachmentItem);
						triesByUid.remove(attachmentItem.getUid());
						handleAttachmentDownloadSuccess(fileResponse, attachmentItem);
						break;
					case ERROR:
						// A server-reported file error is final: the item is marked failed and
						// dequeued without any retry.
						handleErrorMessage(fileResponse, attachmentItem);
						break;
					case WAIT:
						try {
							if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
								Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "submitRequest", "File is in WAIT Status");
							}	
							// WAIT keeps the entry queued; after 120000 ms, two minutes, it is
							// tried again on the next pass, and an interrupt only shortens the
							// sleep.
							Thread.sleep(120000);
						} catch (InterruptedException interruptException) {
							Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "submitRequest", "Attachment Downloader interrupted.. Exception: " + interruptException.getMessage());
						}
						break;
				}			
			}else{
				handleOthers(fileResponse, attachmentItem);
			}
		}

		/**
		 * Counts a failed HTTP response toward the item's limit. Example: the first failure finds
		 * no count, stores 1, logs and sleeps 60000 ms; the second stores 2; the third stores 3,
		 * which reaches the limit, so the count is removed, the item is marked ERROR_IN_DOWNLOAD
		 * and dequeued, an info message is written and the listener is told. Below the limit the
		 * entry stays queued for the next pass.
		 */
		private void handleOthers(HTTPResponse fileResponse,
				AttachmentItem attachmentItem) {
			Integer tries = triesByUid.get(attachmentItem.getUid());
			int numberOfTries = (tries == null ? 0 : tries) + 1 ;
			triesByUid.put(attachmentItem.getUid(), numberOfTries);
			if (numberOfTries >= 3){
				triesByUid.remove(attachmentItem.getUid());
				try {
					attachmentItem.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.ERROR_IN_DOWNLOAD);
					attachmentItem.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
					attachmentItem.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
					ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(attachmentItem);
					attachmentQ.remove(attachmentItem);
				} catch (DBException dbException) {
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(), " handleAttachmentDownloadError ", " DBException caught while deleting AttachmentQ from database, AttachmentQ LID: " +
							attachmentItem.getLid() + " " + dbException.getMessage());
				}
				
				createInfoMessage(attachmentItem, fileResponse.getErrorMessage() + " Max attempts to download exceeded. Deleting AttachmentQObject. Please download again.");	// Creating Info Message for error
				notificationListener = SyncEngine.getInstance().getNotificationListener();
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
					Logger.d("Attachment download failed");
				}
				if (notificationListener != null){
					// The listener runs on its own thread, so the worker does not wait for
					// listener code.
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							notificationListener.notifyAttachmentDownloadFailure(attachmentItem, fileResponse.getErrorMessage() + " Max attempts to download exceeded. Deleting AttachmentQObject. Please download again.");
						}
					});
					t.start();
				}
				return;
			}
			// Below the limit the response code and message are logged, then the worker pauses one
			// minute before the next item.
			int responseCode = fileResponse.getResponseCode();
			String responseMessage = fileResponse.getErrorMessage();
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "submitRequest", "HTTP response error. Response code: "	+ responseCode + " Response message: " + responseMessage);
			try {
				Thread.sleep(60000);
			} catch (InterruptedException interruptException) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "submitRequest", "Attachment Downloader interrupted.. Exception: " + interruptException.getMessage());
			}
		}
		/**
		 * Chooses the URL. An external-URL flag equal to "X" in any case means the item's own URL
		 * is fetched with isCynodexURL false. Any other value, null included, replaces it with the
		 * attachment message URL from URLService and sets the flag true.
		 */
		private FileResponse downloadAttachment(AttachmentItem attachmentItem){
			FileResponse fileResponse = null;
			String connectionUrl = attachmentItem.getUrl();
			String externalURL = attachmentItem.getExternalUrl();
			boolean isCynodexURL=true;
			String guid = attachmentItem.getUid();	
			if ("X".equalsIgnoreCase(externalURL)) {
				isCynodexURL=false;
			}
			else{
				isCynodexURL=true;
				try {
					// If this lookup fails, null is returned and submitRequest pauses a minute
					// with the entry still queued.
					connectionUrl = URLService.getAttachmentMessageURL();
				} catch (ApplicationException e) {
					Logger.log(Logger.LEVEL_ERROR, "AttachmentDownloader", "downloadAttachment", "Application Exception while getting attachment based url: " + e.getMessage());
					return null;
					
				} catch (DBException e) {
					Logger.log(Logger.LEVEL_ERROR, "AttachmentDownloader", "downloadAttachment", "Database Exception while getting attachment based url: " + e.getMessage());
					return null;
					
				}
					
			}
			// The item's uid is passed as the guid, together with the item, the chosen URL and the
			// flag.
			fileResponse = HTTPConnection.downloadAttachment(attachmentItem, connectionUrl, guid,isCynodexURL);
			
			return fileResponse;
			
			
		}
		
		
		/**
		 * Handles a file download failure reported by the server
		 * 
		 * @param fileResponse
		 * @param attachmentItem
		 * @throws DBException 
		 */
		private void handleErrorMessage(FileResponse fileResponse, AttachmentItem attachmentItem) throws DBException {
			/*
			 * Handle Error Message
			 */
			String errorMsg = fileResponse.getErrorMessage();	// Error message from server due to file download failure
			/*
			 * Mark in File Table and Remove from Outbox
			 */
			try {
				// The status update and the dequeue share one try; if either fails, the error is
				// logged and rethrown as a new DBException, which ends the worker through run's
				// catch, and no info message or notification is produced.
				attachmentItem.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.ERROR_IN_DOWNLOAD);
				attachmentItem.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
				attachmentItem.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
				ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(attachmentItem);
				attachmentQ.remove(attachmentItem);
			} catch (DBException dbException) {
				Logger.log(Logger.LEVEL_ERROR, "", "", "DBException caught while deleting AttachmentQ from database, AttachmentQ LID: " +
						attachmentItem.getLid() + ", " + dbException.getMessage());
				throw new DBException(this.getClass().getName(), "submitRequest", "DBException caught while deleting AttachmentQ from database, AttachmentQ LID: " +
						attachmentItem.getLid() + ", " + dbException.getMessage());
			}
			// The info message carries the server's error text unchanged.
			createInfoMessage(attachmentItem, errorMsg);	// Creating Info Message for error
			notificationListener = SyncEngine.getInstance().getNotificationListener();
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
				Logger.d("Attachment download failed");
			}
			if (notificationListener != null){
				final String errorMsg2 = errorMsg;
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						notificationListener.notifyAttachmentDownloadFailure(attachmentItem, errorMsg2);
					}
				});
				t.start();
			}
		}
		/**
		 * Handle server response when download is success
		 * 
		 * Marks the attachment item as downloaded, removes it from the queue and notifies the listener
		 * 
		 * 
		 * @param fileResponse
		 * @param attachmentItem
		 * @throws ApplicationException
		 * @throws DBException
		 */
		private boolean handleAttachmentDownloadSuccess(FileResponse fileResponse, AttachmentItem attachmentItem) throws ApplicationException, DBException {
			
			// This is called only from the SUCCESS branch of submitRequest, so the save always
			// runs from there.
			if(fileResponse.getResponseStatus() == ISyncResponse.RESPONSE_STATUS.SUCCESS){
				/**
				 * Get Attachment BE and update the status field as downloaded.
				 */
				try {
					saveFile(attachmentItem);
				} catch(Exception e) {
					try {
						attachmentItem.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.ERROR_IN_DOWNLOAD);
						attachmentItem.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
						attachmentItem.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
						ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(attachmentItem);
						attachmentQ.remove(attachmentItem);
					} catch (DBException dbException) {
						Logger.log(Logger.LEVEL_ERROR, "", "", "DBException caught while deleting AttachmentQ from database, AttachmentQ LID: " +
								attachmentItem.getLid() + ", " + dbException.getMessage());
						throw new DBException(this.getClass().getName(), "submitRequest", "DBException caught while deleting AttachmentQ from database, AttachmentQ LID: " +
								attachmentItem.getLid() + ", " + dbException.getMessage());
					}
					notificationListener = SyncEngine.getInstance().getNotificationListener();
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
						Logger.d("Attachment download failed");
					}
					final String errorMsg2= e.getMessage();
					if (notificationListener != null){
						Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								notificationListener.notifyAttachmentDownloadFailure(attachmentItem, errorMsg2);
							}
						});
						t.start();
					}				
					return false;
					
				}
			}
			
			/*
			 * Remove from the attachment queue
			 */
			try {
				// A DB failure here is rethrown as an ApplicationException, which ends the worker
				// before the success notification.
				attachmentQ.remove(attachmentItem);
			} catch (DBException dbException) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "handleAttachmentDownloadSuccess", "DBException caught while deleting AttachmentQ from database, AttachmentQ LID: " +
						attachmentItem.getLid() + ", " + dbException.getMessage());
				throw new ApplicationException(this.getClass().getName(), "handleAttachmentDownloadSuccess", "DBException caught while deleting AttachmentQ from database, AttachmentQ LID: " +
						attachmentItem.getLid() + ", " + dbException.getMessage());
			}
			
			notificationListener = SyncEngine.getInstance().getNotificationListener();
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
				Logger.d("Attachment download success");
			}
			if (notificationListener != null){
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						notificationListener.notifyAttachmentDownloadSuccess(attachmentItem);
					}
				});
				t.start();
			}

			return true;
		}
		
		private void createInfoMessage(AttachmentItem attachmentItem, String message){
			/**
			 * Create Info Message
			 */
			InfoMessage infoMessage = new InfoMessage();
			// The message is linked to the item by its fid and BE name, has category FAILURE, and
			// is stored through the FrameworkManager's data manager rather than
			// ApplicationManager's.
			infoMessage.setBeLid(attachmentItem.getFid());
			infoMessage.setBeName(attachmentItem.getBEName());
			infoMessage.setCategory("FAILURE");
			infoMessage.setMessage(message);
			try{
				// An insert failure is only logged, so the caller's failure handling carries on.
				FrameworkManager.getInstance().getDataManager().insert(infoMessage);
			}catch(DBException dbException){
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "createInfoMessage", "DBException caught while inserting Info Message: " + dbException.getMessage());
			}
		}
		private void saveFile(AttachmentItem attachmentItem) throws DBException, IOException {
			
			// Records the item as DOWNLOADED and persists it by GID; the log line reports the
			// local path stored on the item.
			attachmentItem.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.DOWNLOADED);
			attachmentItem.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
			attachmentItem.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
			ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(attachmentItem);
			
			Logger.log(Logger.LEVEL_IMPORTANT, "AttachmentDownloader", "saveFile", "File saved and attachment item status updated: " + attachmentItem.getLocalPath());

		}
	}
	
	/**
	 * Stop the Attachment downloader thread and set to null
	 */
	public void stop(){

		try {
			// The flag is set first, so the worker leaves its loop at the next check instead of
			// starting another pass.
			stop = true ;
			if(NetworkUtil.isEmulator())
				Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(), "stop", "Data Sender STOP instruction");
			// With no worker, this return still runs the finally block, which discards the
			// singleton.
			if (attachmentDownloadThread == null){
				return;
			}
			// interrupt cuts short any of the worker's sleeps; join then blocks the caller until
			// run returns, which can include the rest of the current pass.
			attachmentDownloadThread.interrupt();
			attachmentDownloadThread.join();		
			
		} catch (InterruptedException interruptException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "stop", "Data Sender Interrupted: " + interruptException.getMessage());
		} catch (IllegalArgumentException illegalException){
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "stop", "Data Sender Exception: " + illegalException.getMessage());
		} catch (Throwable error){
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "stop", "Data Sender Exception: " + error.getMessage());
		}finally{
			// Both references are cleared even on failure, so the next getInstance builds a new
			// downloader whose retry counts start from zero.
			attachmentDownloadThread = null;
			attachmentDownloader = null;
		}
	}
	
	
	
	/**
	 * Notifies on this downloader's monitor that the attachment queue has updates
	 *
	 */
	private void notifyObjectThread(){
		// Wakes one thread, if any, that is waiting on this downloader's monitor.
		synchronized(this){
			notify();
		}
	}
	
}
