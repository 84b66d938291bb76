/*
 * Runs one low-priority background worker that drains the outbox. For each queued out object it
 * checks that the business entity header still exists, waits while the sender is blocked or
 * offline, uploads that entity's pending attachments, and then posts the message and acts on the
 * HTTP response code. Static state (the block flag, the locked BE LID list and the singleton) lets
 * other components pause the worker, hold back a BE LID or restart it. On success the out object
 * is removed and a sent item is recorded or the sync status is reset; server errors stop the
 * sender and connection failures back off with growing sleeps. When the outbox is empty the worker
 * clears itself and starts the data retriever.
 */
package com.cynodex.sync.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.message.UNVDataHelper;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.AttachmentOutObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.parser.UBXMLParser;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.attachment.Attachment;
import com.cynodex.sync.in.DataRetrieverService;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.notifier.SynchronizationStateListener;
import com.cynodex.sync.response.AttachmentResponse;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkChangeReceiver;
import com.cynodex.utils.NetworkStateListener;
import com.cynodex.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Keeps at most one worker thread; start() replaces it only when the current reference is null or
 * its thread has finished.
 */
public class DataSender {

	/**
	 * Created lazily by getInstance() and cleared by stop(), so the first getInstance() after a
	 * stop builds a new sender with a freshly read attachment setting.
	 */
	private static DataSender dataSender = null;

	/**
	 * Read by the worker between steps. It is set by stop() and handleServerError, and reset only
	 * when start() creates a new thread.
	 */
	private boolean stop = false;

	/**
	 * Static, so a block survives stop() replacing the singleton; while it is true the worker
	 * waits in 30000 ms slices before each out object and before each attachment.
	 */
	private static boolean block = false;

	/**
	 * The worker sets this to null itself when it exits on a lock, on a stop during sending or at
	 * the normal end of run, which lets start() and isAlive() tell that no worker is active.
	 */
	private DataSenderThread dataSenderThread;

	/**
	 * Fetched from SyncEngine just before a notification; when it is still null the notification
	 * is skipped.
	 */
	private NotificationListener notificationListener;
	
	private Context context;
	
	private static final MessageHelper MESSAGE_HELPER = MessageHelper.getInstance();

	/**
	 * LOCK_APPLIED means the BE LID was added to the lock list; DATA_BEING_SENT means the worker's
	 * current out object already has that BE LID, so nothing was locked.
	 */
	public enum OUTBOX_LOCK_RESULT {
		LOCK_APPLIED, DATA_BEING_SENT;
	}

	/**
	 * BE LIDs the worker must not send; null means there are no locks. When the next out object
	 * belongs to a listed BE LID the worker exits and leaves the object queued. Adding the same
	 * LID twice just appends it again, and unlockDataSender() drops the whole list at once.
	 */
	private static List<String> lockedBeLidList = null;

	private static long dataSentOn = 0;

	/**
	 * Cached on first use by either submitRequest. deleteOutObject(AttachmentOutObject) reads it
	 * without that check; it is reached only from the attachment submitRequest, which has already
	 * filled it.
	 */
	private IDataManager frameworkDataManager = null;
	
	/**
	 * Set by handleServerError to the first info message parsed from a server error body. It is
	 * not reset per call, and handleServerError prefers its text over the default message.
	 */
	private InfoMessage infoMessage = null;
	
	/**
	 * Used to register a listener that the worker waits on while there is no network coverage.
	 */
	private NetworkChangeReceiver networkChangeReceiver;
	
	/**
	 * 1 when the attachment connection setting equals WIFI in any case, otherwise 0; it stays 0 if
	 * reading the setting throws.
	 */
	private int attachmentConnectionType;
	
	/**
	 * Reads the network receiver and the attachment setting once per sender instance; a database
	 * error while reading the setting is only logged.
	 */
	private DataSender() {
		networkChangeReceiver = SyncEngine.getInstance().getNetworkChangeReceiver();
		
		try {
			FrameworkSettingsManager frameworkSettingsManager = FrameworkManager.getInstance().getFrameworkSettingsManager();
			String attachmentConnectionTypeString = frameworkSettingsManager.getAttachmentConnection();
			if ("WIFI".equalsIgnoreCase(attachmentConnectionTypeString)) {
				this.attachmentConnectionType = 1;
			} else {
				this.attachmentConnectionType = 0;
			}

		} catch (com.cynodex.database.DBException e) {
			Logger.log(Logger.LEVEL_ERROR, AttachmentSender.class.getName(), "AttachmentSender", "DBException:" + e.getMessage());
		}
	}

	public static DataSender getInstance() {
		if (dataSender == null)
			dataSender = new DataSender();
		return dataSender;
	}

	/**
	 * Synchronized on the sender, the same monitor the worker holds when it clears its reference
	 * at the end of run. A start() that races that exit therefore sees either a live thread or a
	 * cleared one, never a half-finished handover. stop is reset only here, together with creating
	 * the new thread.
	 */
	public synchronized void start() {
		if (dataSenderThread == null || !dataSenderThread.isAlive()) {
			stop = false;
			dataSenderThread = new DataSenderThread();
			// The worker runs at the lowest thread priority, so sending yields to other threads.
			dataSenderThread.setPriority(Thread.MIN_PRIORITY);
			dataSenderThread.start();

		} else if (dataSenderThread.isAlive()) {
			Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(), "start", "DataSenderThread is alive");
		}
	}

	/**
	 * Worked example: while the worker is posting BE LID A, lockDataSender("A") returns
	 * DATA_BEING_SENT, while lockDataSender("B") adds B and returns LOCK_APPLIED. The worker then
	 * exits the next time getNext() hands it an out object for B.
	 */
	public OUTBOX_LOCK_RESULT lockDataSender(String beLid) {
		// Check if this BELid is already being sent. If yes then return
		// otherwise acquire the lock.
		if (dataSenderThread != null && dataSenderThread.isBeingSent(beLid)) {
			return OUTBOX_LOCK_RESULT.DATA_BEING_SENT;
		} else {
			if (lockedBeLidList == null) {
				lockedBeLidList = new ArrayList<String>();
			}
			lockedBeLidList.add(beLid);
			Logger.i("Lock has been applied on BE : " + beLid);
			return OUTBOX_LOCK_RESULT.LOCK_APPLIED;
		}
	}

	/**
	 * Drops every lock, not just one, and calls start() so that out objects left queued because of
	 * a lock are picked up by a new worker.
	 */
	public void unlockDataSender() {
		lockedBeLidList = null;
		Logger.i("Lock removed on all BEs");
		start();
	}

	/**
	 * Only sets the flag. A post already in progress completes, and the worker notices the flag at
	 * its next check before an out object or an attachment.
	 */
	public void block() {
		block = true;
		if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {

			Logger.d("Data Sender BLOCKED");
		}

	}

	/**
	 * The worker waits on its own thread object, so notifying that object wakes it at once instead
	 * of after the 30000 ms timeout. The inner check re-reads the field because the worker may
	 * clear it meanwhile; that path returns early and skips the debug log. Because submitRequest
	 * is synchronized on the same thread object, this call waits until any post in progress
	 * returns.
	 */
	public void unblock() {
		block = false;
		if (dataSenderThread != null) {
			synchronized (dataSenderThread) {
				if (dataSenderThread != null) {
					try {
						dataSenderThread.notify();
						
					} catch (IllegalMonitorStateException e) {
						Logger.e("IllegalMonitorStateException caught while notify on DataSender to unblock.", e);
					}
				} else {
					return;
				}
			}

		}
		if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
			Logger.log(Logger.LEVEL_DEBUG, DataSender.class.getName(), "unblock", "Data Sender UN-BLOCKED");

		}
	}

	public boolean isBlocked() {
		return block;
	}

	/**
	 * Returns false as soon as the worker has cleared its own reference, even if its thread has
	 * not quite finished.
	 */
	public boolean isAlive() {
		return dataSenderThread != null && dataSenderThread.isAlive();
	}

	/**
	 * Sets the flag and interrupts the worker so that a wait or sleep ends early. The finally
	 * block clears both the thread reference and the singleton, so the next getInstance() creates
	 * a fresh sender. When the worker calls this on itself after a server error, its own interrupt
	 * flag is set, and a later sleep or wait in that thread throws InterruptedException at once.
	 */
	public void stop() {
		try {
			stop = true;
			if (NetworkUtil.isEmulator()) {
				Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(), "stop", "Data Sender STOP instruction");
			}

			if (dataSenderThread == null) {
				return;
			}
			
			dataSenderThread.interrupt();

		} catch (IllegalArgumentException e) {
			Logger.e("Data Sender IllegalArgumentException: ", e);
			
		} catch (Throwable e) {
			
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "stop", "Data Sender Exception: " + e.getMessage());
			
		} finally {
			dataSenderThread = null;
			dataSender = null;
		}
	}

	/**
	 * Returns the time when data was sent.
	 * 
	 * @return long time.
	 */
	public static long getDataSentTime() {
		return dataSentOn;
	}

	/**
	 * Inner thread that shares the outer sender's stop flag, cached data manager, listener and
	 * info message field; every send step below runs on this thread.
	 */
	class DataSenderThread extends Thread {

		/**
		 * These values are milliseconds, because they are passed to wait and Thread.sleep: 30000
		 * ms to start, and 300000 ms as the limit checked before doubling.
		 */
		private final int SLEEP_TIME_START_IN_SECONDS = 30 * 1000; // 30 seconds
		
		private final int SLEEP_TIME_MAX_IN_SECONDS = 300 * 1000; // 5 minutes
		
		/**
		 * Current back-off delay. It is reset for each attachment and on every 200 response, and
		 * doubled by both handleZeroResponse methods. Because the limit is checked before
		 * doubling, the delay can pass 300000 once: 30000, 60000, 120000, 240000, then 480000,
		 * where it stays.
		 */
		private int sleepTimeInSeconds = SLEEP_TIME_START_IN_SECONDS;

		/**
		 * The out object currently being handled. isBeingSent reads it from the caller of
		 * lockDataSender, and it is cleared after each item so that no BE LID counts as being sent
		 * between items.
		 */
		private OutObject outObject = null;

		@Override
		public void run() {
			Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(), "run", "DataSender Start - " + getName());

			try {
				while (true) {
					try {
						// A database error here ends the worker without the idle notification;
						// start() can still replace it, because the finished thread is no longer
						// alive.
						outObject = Outbox.getInstance().getNext();
					} catch (DBException dbException) {
						Logger.e("DBException caught while getting next outobject from database, ", dbException);
						return;
					}

					// A null result means the outbox is empty, and the loop falls through to the
					// idle and restart handling below.
					if (stop == true || outObject == null) {
						break;
					}

					if (lockedBeLidList != null && lockedBeLidList.contains(outObject.getBELid())) {
						Logger.i("Data Sender: Locked on request. BELid : " + outObject.getBELid());
						// Clears its own reference so that unlockDataSender() can start a new
						// worker; the locked out object stays in the outbox.
						dataSenderThread = null;
						return;
					}

					try {
						Logger.i("Checking for Out object validity");
						// Only messages with a BE name, a function other than ADMIN_SERVICES and
						// request type REQ or RQST are checked for a header; all other out objects
						// go straight to sending.
						if (!Strings.isNullOrEmpty(outObject.getBEName())
								&& !"ADMIN_SERVICES".equals(outObject.getFunctionName()) 
								&& (SyncConstants.MESSAGE_REQUEST_TYPE.REQ.toString().equals(outObject.getRequestType()) 
								|| SyncConstants.MESSAGE_REQUEST_TYPE.RQST.toString().equals(outObject.getRequestType()))) {
							
							IDataStructure[] structureMetas = FrameworkManager.getInstance().getDataManager().get(StructureMeta.TABLE_NAME, StructureMeta.BE_NAME + "='" + outObject.getBEName() + "' AND " + StructureMeta.IS_HEADER + "='true'", StructureMeta.class);
							
							if (structureMetas != null && structureMetas.length > 0) {
								
								StructureMeta sm = (StructureMeta) structureMetas[0];
								
								IDataStructure[] headerDataStrutcures = ApplicationManager.getInstance().getDataManager().get(sm.getStructName(), "LID='" + outObject.getBELid() + "'");
								
								// The header row for this BE LID no longer exists, so the queued
								// message and its attachment out objects are removed and the loop
								// moves to the next out object.
								if (headerDataStrutcures == null || headerDataStrutcures.length <= 0) {
									Logger.i("Header not found. BE LID: " + outObject.getBELid() + ", BE Name: " + outObject.getBEName() + ". Deleting Out Object and attachment out object");
									
									Outbox.getInstance().remove(outObject.getBELid());
									
									AttachmentOutbox.getInstance().removeBELid(outObject.getBELid());
									
									outObject = null;
									
									continue;
								}
								
							} else {
								Logger.i("No Header StructureMeta found for BE LID: " + outObject.getBELid() + ", BE Name: " + outObject.getBEName());
								// Without header metadata the worker ends and leaves the out
								// object queued; a later start() creates a new thread because this
								// one is no longer alive.
								return;
							}
						}
						
					} catch (Exception e) {
						// Any failure during this check is only logged, and the out object is
						// still sent.
						Logger.e("Exception while clearing invalid Out object and Attachment objects");
					}
					
					// Waits on this thread object, the monitor unblock() notifies, and rechecks
					// the flag after each 30000 ms slice. An interrupt leaves the loop even if the
					// sender is still blocked.
					while (block) {
						synchronized (this) {
							try {
								this.wait(SLEEP_TIME_START_IN_SECONDS);
							} catch (InterruptedException interruptedException) {
								Logger.e("InterruptedException caught while going to sleep because datasender block request is received, ", interruptedException);
								break;
							}
						}
					}

					if (outObject != null && !NetworkUtil.hasCoverage()) {
						try {
							// The listener is added before waiting, and the wait has no timeout,
							// so only a notify on the listener or an interrupt ends it; an
							// interrupt ends the worker with the out object still queued.
							NetworkStateListener networkStateListener = new NetworkStateListener(0);
							networkChangeReceiver.addNetworkStateListener(networkStateListener);
							synchronized (networkStateListener) {
								networkStateListener.wait();
							}
							networkChangeReceiver.removeNetworkStateListener(networkStateListener);
						} catch (InterruptedException interruptedException) {
							Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "run", "InterruptedException caught while going to wait condition because no connectivity is there, " + interruptedException.getMessage());
							return;
						}
						// If coverage is still missing after the wake-up, the loop goes back to
						// getNext() and handles the next queued object again from the start.
						if (!NetworkUtil.hasCoverage()) {
							continue;
						}
					}

					SynchronizationStateListener synchronizationStateListener = SyncEngine.getInstance().getSynchronizationStateListener();
					if (synchronizationStateListener != null) {
						// Reports the number of queued out objects, including the current one,
						// before any upload starts.
						synchronizationStateListener.sending(Outbox.getInstance().count());
					}

					try {
						// Attachments for this BE LID are uploaded before the message itself is
						// posted; each attachment out object that is uploaded successfully is
						// removed.
						AttachmentOutObject[] attachmentOutObjects = AttachmentOutbox.getInstance().getAttachmentOutObjects(outObject.getBELid());
						if (attachmentOutObjects != null && attachmentOutObjects.length > 0) {
							for (AttachmentOutObject attachmentOutObject : attachmentOutObjects) {
								
								// Each attachment starts with the base back-off delay, so a slow
								// earlier attachment does not lengthen the next one's retry wait.
								sleepTimeInSeconds = SLEEP_TIME_START_IN_SECONDS;
								
								if (stop == true) {
									if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
										Logger.d("Message: Data Sender STOPPED while sending attachment- " + getName());
									}
									dataSenderThread = null;
									// Stopping between attachments clears the worker reference and
									// leaves the out object and the remaining attachment out
									// objects queued.
									return;
								}
								if (attachmentOutObject != null) {

									while (block) {
										synchronized (this) {
											try {
												this.wait(SLEEP_TIME_START_IN_SECONDS);
											} catch (InterruptedException interruptedException) {
												Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "run", 
														"InterruptedException caught while going to sleep because attachmentsender block request is received, " + interruptedException.getMessage());
												break;
											}
										}
									}

									submitRequest(attachmentOutObject);
								}
							}
						}
					} catch (Exception exception) {
						Logger.e("Exception caught while uploading attachments, " + exception.getMessage());
						return;
					}

					if (stop == true) {
						if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
							Logger.d("Message: Data Sender STOPPED while sending Header- " + getName());
						}
						dataSenderThread = null;
						// A stop after the attachments still starts the data retriever before the
						// worker exits.
						DataRetrieverService.getInstance().getMessagesInBackground();
						return;
					}

					/*
					 * Check whether any Attachments which are part of OutObject, has changed it's status 
					 * to UPLOADED or not
					 */
					if (!Outbox.getInstance().checkForPendingAttachments(outObject)) {

						// Only BEs that support attachments get their data stored before sending
						if (ApplicationManager.getInstance().isAttachmentSupported(outObject.getBEName())) {
							// Rebuilds the message bytes from the header as it is stored now, so
							// that the posted data matches the database.
							storeMessageDataToFile(outObject);
						}
						
						submitRequest(outObject);
					}
					
					// Cleared so that isBeingSent reports nothing between items.
					outObject = null;

				}

				if (stop == true) {
					
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						Logger.log(Logger.LEVEL_DEBUG, "Class: " + this.getClass().getName(), "Method: run", "Message: Data Sender STOPPED - " + getName());
					}
					
				} else {
					
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						Logger.log(Logger.LEVEL_DEBUG, "Class: " + this.getClass().getName(), "Method: run", "Message: Data Sender STOPPED as no out objects " + getName());
					}
					
					// The idle notification is sent only when the loop ended because the outbox
					// was empty, not on a stop.
					SynchronizationStateListener synchronizationStateListener = SyncEngine.getInstance().getSynchronizationStateListener();
					if (synchronizationStateListener != null) {
						synchronizationStateListener.idle();
					}
				}
				// start() does nothing while this thread runs: an out object queued since getNext() goes to a new thread
				synchronized (DataSender.this) {
					dataSenderThread = null;
					// Because the reference was just cleared, start() creates a successor thread
					// for out objects queued after getNext() returned null, and this thread
					// returns without starting the retriever.
					if (!stop && Outbox.getInstance().count() > 0) {
						start();
						return;
					}
				}
				// The retriever starts only when there is nothing left to send and no stop was
				// requested.
				Logger.i("Data Sender: No Out Objects to process. Starting Data Retriever.");
				DataRetrieverService.getInstance().getMessagesInBackground();

				return;

			} catch (ApplicationException e) {
				Logger.e("ApplicationException caught while processing server request: ", e);
				deleteOutObjectAndCreateInfoMessage(outObject, "Application exception. Cannot send object to server: " + e.getMessage());
				
			} catch (DBException e) {
				Logger.e("DBException caught while processing server request: ", e);
				deleteOutObjectAndCreateInfoMessage(outObject, "Database exception. Cannot send object to server: " + e.getMessage());
			
			} catch (Exception e) {
				Logger.e("Exception caught while processing server request: ", e);
				deleteOutObjectAndCreateInfoMessage(outObject, "Exception. Cannot send object to server: " + e.getMessage());

			}
		}

		/**
		 * A null or empty BE LID never matches, and neither does anything while no out object is
		 * in hand.
		 */
		private boolean isBeingSent(String beLid) {
			return outObject != null && !Strings.isNullOrEmpty(beLid) && beLid.equals(outObject.getBELid());
		}

		/**
		 * Does nothing for a null out object. Otherwise it removes the object, stores a FAILURE
		 * info message, marks IBXML application data with sync status ERROR and notifies the
		 * listener.
		 */
		private void deleteOutObjectAndCreateInfoMessage(OutObject outObject, String message) {
			if (outObject != null) {
				deleteOutObject(outObject);

				InfoMessage infoMessage = new InfoMessage();
				infoMessage.setBeLid(outObject.getBELid());
				infoMessage.setBeName(outObject.getBEName());
				infoMessage.setCategory("FAILURE");
				// The numeric message type and subtype are stored as text.
				infoMessage.setType(String.valueOf(outObject.getMessageType()));
				infoMessage.setSubType(String.valueOf(outObject.getMessageSubType()));
				infoMessage.setMessage("Function:" + outObject.getFunctionName() 
						+ ". Message:" 
						+ message);
				try {
					FrameworkManager.getInstance().getDataManager().insert(infoMessage);
					
					//LOGIC TO UPDATE THE BUSINESS NODE OF THE DISCARDED OUTOBJECT WITH SYNC STATUS ERROR
					
					ApplicationManager applicationManager = ApplicationManager.getInstance();
					// Only IBXML application data that has a BE LID gets its header and children
					// marked; other message kinds are only deleted and reported.
					if (outObject.getBELid() != null && outObject.getMessageSubType() == MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML) {
						
						//Get the Header Struct Name from the BE Name
						StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(outObject.getBEName());
						//Get the Parent struct name from StructureMeta and create the where clause with LID
						String structureName = structureMeta.getStructName();
						String whereClause = "LID='" + outObject.getBELid() + "'";
						
						//Get the header for the LID
						IDataManager appDataManager = ApplicationManager.getInstance().getDataManager();
						IDataStructure[] iDataStructure = appDataManager.get(structureName, whereClause);
	
						// If found then update the Header Node and all the child nodes 
						if (iDataStructure != null && iDataStructure.length > 0) {
	
							IDataStructure be = iDataStructure[0];
							be.setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);
	
							appDataManager.update(be);
	
							String[] childrenTableNames = be.getChildrenTableNames();
							if (childrenTableNames != null && childrenTableNames.length > 0) {
								for (int i = 0; i < childrenTableNames.length; i++) {
									IDataStructure[] items = appDataManager.getChildren(childrenTableNames[i], be);
									if (items != null && items.length > 0) {
										for (int j = 0; j < items.length; j++) {
											// Children whose object status is GLOBAL keep their
											// sync status; all other children of each child table
											// are set to ERROR and saved one by one.
											if (items[j].getObjectStatus() != IDataStructure.OBJECT_STATUS.GLOBAL) {
												items[j].setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);
												appDataManager.update(items[j]);
											}
										}
									}
	
								}
							}
						}
					}
					
					if (notificationListener==null) {
						notificationListener = SyncEngine.getInstance().getNotificationListener();
					}
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						
						Logger.d("Outbox item Discarded");
					}
					if (notificationListener != null) {
						// The listener runs on a new thread so that its code does not hold up the
						// worker; it receives the info message just inserted.
						Thread t = new Thread(new Runnable() {
							public void run() {
								notificationListener.notifyOutBoxItemDiscarded(infoMessage);
							}
						});
						t.start();
					}
					
				} catch (DBException e) {
					Logger.e("DBException caught while inserting Info Message: ", e);
				}
			}
		}
		
		/**
		 * After a successful REQ, sets the header and its non-GLOBAL children back to sync status
		 * NONE. Any failure, including a missing header, is only logged and the send still counts
		 * as done.
		 */
		private void updateOutObjectBEWithGlobalStatus(OutObject outObject) {
			
			try {
				
				ApplicationManager applicationManager = ApplicationManager.getInstance();

				//Get the Header Struct Name from the BE Name
				StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(outObject.getBEName());
				//Get the Parent struct name from StructureMeta and create the where clause with LID
				String structureName = structureMeta.getStructName();
				String whereClause = "LID='" + outObject.getBELid() + "'";
				
				//Get the header for the LID
				IDataManager appDataManager = ApplicationManager.getInstance().getDataManager();
				IDataStructure[] iDataStructure = appDataManager.get(structureName, whereClause);

				// If found then update the Header Node and all the child nodes 
				if (iDataStructure != null && iDataStructure.length > 0) {

					IDataStructure be = iDataStructure[0];
					be.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);

					appDataManager.update(be);

					String[] childrenTableNames = be.getChildrenTableNames();
					if (childrenTableNames != null && childrenTableNames.length > 0) {
						for (int i = 0; i < childrenTableNames.length; i++) {
							IDataStructure[] items = appDataManager.getChildren(childrenTableNames[i], be);
							if (items != null && items.length > 0) {
								for (int j = 0; j < items.length; j++) {
									if (items[j].getObjectStatus() != IDataStructure.OBJECT_STATUS.GLOBAL) {
										items[j].setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
										appDataManager.update(items[j]);
									}
								}
							}

						}
					}
				}
				
			} catch (Exception e) {
				Logger.e("Error while update sync status to none for REQ request.", e);
			}
		}

		/**
		 * Builds and stores a FAILURE info message with the message type and subtype; the message
		 * is returned even if inserting it fails.
		 */
		private InfoMessage createInfoMessage(OutObject outObject, String message) {
			InfoMessage infoMessage = new InfoMessage();
			infoMessage.setBeLid(outObject.getBELid());
			infoMessage.setBeName(outObject.getBEName());
			infoMessage.setCategory("FAILURE");
			infoMessage.setType(String.valueOf(outObject.getMessageType()));
			infoMessage.setSubType(String.valueOf(outObject.getMessageSubType()));
			infoMessage.setMessage("Function:" + outObject.getFunctionName() 
					+ ". Message:" 
					+ message);
			try {
				FrameworkManager.getInstance().getDataManager().insert(infoMessage);

			} catch (DBException e) {
				Logger.e("DBException caught while inserting Info Message: ", e);
			}
			
			return infoMessage;
		}

		/**
		 * Loads the header row for the BE name and LID, serializes it as queued data, and puts the
		 * bytes on the out object before it is posted. A lookup error or a null result only logs
		 * and returns, so the out object keeps its existing bytes.
		 */
		private void storeMessageDataToFile(OutObject outObject) throws DBException {
			IDataStructure[] dataStructures = null;
			//Get the business entity header corresponding to BE_NAME and LID of the Outobject

			try {
				ApplicationManager applicationManager = ApplicationManager.getInstance();
				IDataManager dataManager = ApplicationManager.getInstance().getDataManager();

				// Get the header structure meta for the BE Name
				StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(outObject.getBEName());

				// Get the Parent struct name from StructureMeta and create the where clause with LID
				String structureName = structureMeta.getStructName();
				String whereClause = "LID='" + outObject.getBELid() + "'";
				// Get the header with the LID
				dataStructures = dataManager.get(structureName, whereClause);

			} catch (DBException dbe) {
				Logger.e("DBException caught while getting business entity from database, BE-NAME: "
						+ outObject.getBEName() + ", BE-LID: " + outObject.getBELid() + ", ", dbe);
				return;
			}
				
			if (dataStructures == null) {
				/*
				 * The BE is not available in the database.
				 */

				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "storeMessageDataToFile", "Cannot get data structure to sent data. BE-NAME: "		+ outObject.getBEName() + ", BE-LID: " + outObject.getBELid());
				return;
			}

			FrameworkSettingsManager settings = FrameworkSettingsManager.getInstance();
			String dataFormat = settings.getDataFormat();

			String beDataString = "";
			// The data format setting chooses the encoding: XML in any case gives IBXML, and any
			// other value, null included, gives JSON.
			if ("XML".equalsIgnoreCase(dataFormat)) {
				beDataString = UNVDataHelper.generateMessageIBXML(dataStructures[0], UNVDataHelper.DATA_TYPE.QUEUED);

			} else {
				beDataString = UNVDataHelper.generateMessageIBJSON(dataStructures[0], UNVDataHelper.DATA_TYPE.QUEUED);
			}

			// Save the data in Byte form to OutObject
			outObject.setMessageXml(beDataString.getBytes());
		}

		/**
		 * Returns false only when the outbox removal throws; a null out object counts as success
		 * without touching the database.
		 */
		private boolean deleteOutObject(OutObject outObject) {
			if (outObject != null) {
				try {
					String function = " Function:" + outObject.getFunctionName();
					String beName = " BE: " + outObject.getBEName();
					String beLid = " BE LID: " + outObject.getBELid();

					String message = "Deleting out object." + function + beName + beLid;

					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "deleteOutObject", message);
					}

					Outbox.getInstance().remove(outObject);
				} catch (DBException e) {
					Logger.e("DBException caught while deleting outobject: ", e);

					return false;
				}
			}

			return true;
		}

		/**
		 * Being synchronized on the worker, it shares the monitor used by the block wait and by
		 * unblock(). The status is stored as LOCKED_FOR_SENDING before the post and as NONE after
		 * it.
		 */
		private synchronized void submitRequest(OutObject outObject) throws ApplicationException, DBException {

			Logger.i("DataSender submitRequest OutObject: " + outObject.getLid() + " BE Name-BE Lid: " + outObject.getBEName() + "-" + outObject.getBELid());
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "submitRequest", "OutObject to send: " + outObject.getMessageXml());
			}

			int responseCode;
			
			// An out object already stored as locked for sending is refused; run's outer catch
			// turns the exception into a discard with an info message.
			if (outObject.getOutObjectStatus() == OutObject.OUT_OBJECT_STATUS.LOCKED_FOR_SENDING) {
				throw new ApplicationException(this.getClass().getName(), "submitRequest", "Cannot modify or re-submit again. OutObject is locked for sending");
			}
			
			outObject.setOutObjectStatus(OutObject.OUT_OBJECT_STATUS.LOCKED_FOR_SENDING);

			if (frameworkDataManager == null) {
				frameworkDataManager = FrameworkManager.getInstance().getDataManager();
			}
			frameworkDataManager.update(outObject);

			// Blocks the worker until the server answers or the connection fails.
			final HTTPResponse httpResponse = HTTPConnection.post(outObject);
			
			responseCode = httpResponse.getResponseCode();

			Logger.i("DataSender submitRequest: " + responseCode);

			// The status is reset before the response is handled, so any branch that leaves the
			// out object in the outbox leaves it sendable again.
			outObject.setOutObjectStatus(OutObject.OUT_OBJECT_STATUS.NONE);
			frameworkDataManager.update(outObject);
			// 200 is success; 526 shows a toast and then falls through into the server error
			// handling used for 500, 503 and every other unlisted code; 0 is a connection failure
			// with back-off.
			switch (responseCode) {
				case 200:
					// SUCCESS
					sleepTimeInSeconds = SLEEP_TIME_START_IN_SECONDS;
					
					// A 200 whose header fields carry a system error code is not treated as a
					// success; the out object then stays queued unless that code causes a discard.
					boolean serverHasReturnedError = checkForServerReturnedErrorsInHeaderParameters(httpResponse, outObject);
					if (serverHasReturnedError) {
						return;
					}
					
					handleSuccess(httpResponse, outObject);
					
					break;

				case 526:
					// A Toast has to be shown from the main thread, so it is posted to a Handler
					// on the main Looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(FrameworkHelper.getApplicationContext(), MessageHelper.getInstance().getValue("SERVER_CERTIFICATE_UPDATED"), Toast.LENGTH_LONG).show();
						}
					});
					// Handled the same way as a server error.
					
				case 500 : 
					
				case 503 : 
					// 500, 503 - Server Error
					handleServerError(httpResponse, outObject);
					
					break;
				// The out object stays in the outbox after the back-off sleep, so the loop sends
				// it again.
				case 0:
					// HTTPConnection error
					handleZeroResponse(httpResponse, outObject);
					
					break;
				default:
					handleServerError(httpResponse, outObject);
					
					break;
			}
		}

		/**
		 * Returns false when there are no server fields or no system error header, so
		 * handleSuccess runs. Otherwise it stops the sender before parsing. A non-numeric code
		 * also returns false, so handleSuccess still runs with the sender stopped. Example: "9"
		 * discards the out object with a duplicate message naming the CONVID field, while "42"
		 * returns true and leaves the out object queued.
		 */
		private boolean checkForServerReturnedErrorsInHeaderParameters(HTTPResponse httpResponse, OutObject outObject) {
			
			int errorCodeInt;
			Hashtable<String, String> serverHTTPFields = httpResponse.getServerFields();
			
			if (serverHTTPFields == null) {
				return false;
			}
			
			// The system error header field decides whether a 200 response is really an error.
			String errorCode = serverHTTPFields.get("X_CYNODEX_SYSTEM_ERROR");

			if (Strings.isNullOrEmpty(errorCode)) {
				return false;
			} 

			// Stop the data sender thread
			DataSender.getInstance().stop();
			
			try {
				errorCodeInt = Integer.parseInt(errorCode);
				
			} catch (NumberFormatException numberFormatException) {
				Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(), "checkForServerReturnedErrorsInHeaderParameters", "UNI Server Code not in number format. Code: " + errorCode);
				
				return false;
			}

			String message = null;
			
			switch (errorCodeInt) {
			case 8:
				// Empty client message id
				Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(), "checkForServerReturnedErrorsInHeaderParameters", "Empty sync id. Deleting outbox entry. " + errorCode);
				message = MESSAGE_HELPER.getValue("UNI_ERROR_EMPTY_CLIENT_MSG_ID"); 
				// The stored text is the localized message followed by the fixed explanation.
				message += "Deleting outbox entry as there is no sync id for this message. This message cannot be processed. Contact your administrator";
				deleteOutObjectAndCreateInfoMessage(outObject, message);
				break;

			case 9:
				// Duplicate client message id
				String conversationId = httpResponse.getServerFields().get("CONVID");
				
				Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(), "checkForServerReturnedErrorsInHeaderParameters", "Duplicate sync id. Deleting outbox entry. " + errorCode + " Conversation Id: "
						+ conversationId);
				message = MESSAGE_HELPER.getValue("UNI_ERROR_DUPLICATE_CLIENT_MSG_ID");
				message += "Deleting outbox entry as this is a duplicate conversation id. This message cannot be processed. Conversation id: " + conversationId + ". Contact your administrator";
				deleteOutObjectAndCreateInfoMessage(outObject, message);
				break;
				
			default:
				break;
			}
			
			return true;
		}

		/**
		 * An ASYNC sync type, matched in any case, needs a conversation id header: without it the
		 * out object is discarded with an info message, and with it the out object is removed and
		 * then recorded by request type. Synchronous responses only store a push token for the
		 * push-notification system message and then remove the out object. Both paths notify the
		 * listener for application messages.
		 */
		private void handleSuccess(HTTPResponse httpResponse, final OutObject outObject) {

			if (SyncConstants.SYNC_MODE.ASYNC.toString().equalsIgnoreCase(outObject.getSyncType())) {
				// Asynchronous Request: 
				// Add the OutObject details to sent Item Table. 

				// Asynchronous: Get conversation id from response.
				Hashtable<String, String> serverHTTPFields = httpResponse.getServerFields();
				String conversationId = serverHTTPFields.get("X-CYNODEX-CONVERSATION-ID");

				if (Strings.isNullOrEmpty(conversationId)) {
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "submitRequest", "Conversation Id empty in http header fields");
					deleteOutObjectAndCreateInfoMessage(outObject, "Conversation id not available in response. Deleting out object.");
					
					return;
				} else {
					deleteOutObject(outObject);
				}

				String requestTypeString = outObject.getRequestType();
				// valueOf throws IllegalArgumentException for text that is not a constant name,
				// and an exception here reaches run's outer catch.
				SyncConstants.MESSAGE_REQUEST_TYPE requestType = SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestTypeString);

				if (SyncConstants.MESSAGE_REQUEST_TYPE.RQST == requestType) {
					try {
						SentItemObject sentItemObject = new SentItemObject();
						sentItemObject.setConversationId(conversationId);
						sentItemObject.setBeName(outObject.getBEName());
						sentItemObject.setBeHeaderLid(outObject.getBELid());
						
						if (ApplicationManager.getInstance().isAttachmentSupported(outObject.getBEName())) {
							// The X flag marks sent items whose BE supports attachments.
							sentItemObject.setAttachmentFlag("X");
						}
						
						// A failure to record the sent item discards the out object with an info
						// message, and the data-send notification below is skipped.
						SentItems.getInstance().add(sentItemObject);
						
					} catch (Exception e) {
						Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "submitRequest", 
								"Exception caught while adding sent item object to database. Deleting out object. OutObject LID: "
								+ outObject.getLid() 
								+ ", " + e.getMessage());
						
						deleteOutObjectAndCreateInfoMessage(outObject, "Exception caught while adding sent item object to database. Deleting out object.");
						
						return;
					}
					
				} else if (SyncConstants.MESSAGE_REQUEST_TYPE.REQ == requestType) {
					// REQ requests are not kept in sent items; reset the sync status to NONE.
					updateOutObjectBEWithGlobalStatus(outObject);
				}

			} else {
				// Synchronous: no sync status changes.
				// Registration response: store the push token.
				
				if ((MessageType.MESSAGE_TYPE_SYSTEM == outObject.getMessageType())
						&& (MessageType.MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID == outObject.getMessageSubType())) {
					try {
						FrameworkSettingsManager frameworkSettingsManager = FrameworkManager.getInstance().getFrameworkSettingsManager();
						// The token is read from the out object's COMPANY_NAMESPACE field and
						// stored as text; a failure is only logged and the out object is still
						// removed.
						frameworkSettingsManager.setPushToken(String.valueOf(outObject.getField(OutObject.COMPANY_NAMESPACE)));

					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
				deleteOutObject(outObject);
			}
			
			// Only application messages produce a data-send notification, and it runs on its own
			// thread.
			int messageType = outObject.getMessageType();

			if (messageType == MessageType.MESSAGE_TYPE_APPLICATION) {
				if (notificationListener == null) {
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					
					Logger.d("Data Send");
				}
				if (notificationListener != null) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							notificationListener.notifyDataSend(outObject);
						}
					});
					t.start();
				}
			}
		}

		/**
		 * Stops the sender, stores the first info message parsed from the response body, and in
		 * the finally block always records a failure message and notifies the listener of the
		 * abort. The out object is not deleted, so it is sent again after a later start().
		 */
		private void handleServerError(HTTPResponse httpResponse, OutObject outObject) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "handleServerError", "Server error. Stopping all threads and notifying application. Response code: " 
					+ httpResponse.getResponseCode());

			final byte[] responseBytes = httpResponse.getResponseBytes();

			try {
				Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "handleServerError", "Stopping DataSender");
				DataSender.getInstance().stop();
				Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "handleServerError", "Stopped DataSender");

				if (responseBytes != null && responseBytes.length > 0) {
					UBXMLParser ubxmlParser = new UBXMLParser(responseBytes, null);
					Vector<InfoMessage> infoMessages = ubxmlParser.getInfoMessages();
					if (infoMessages != null && infoMessages.size() > 0) {
						// Only the first parsed message is kept and stored; the rest are ignored.
						infoMessage = infoMessages.elementAt(0);
						FrameworkManager.getInstance().getDataManager().insert(infoMessage);
					}
				}

				
			} catch (Exception e) {
				Logger.e("Exception while processing server error. Response code: " + httpResponse.getResponseCode(), e);
				
			} finally {
				// Sets this sender's own flag directly, because getInstance().stop() may have
				// acted on a different instance once the singleton was cleared; this makes sure
				// this worker leaves its loop.
				stop = true;
				
				String responseErrorMsg;
				if (infoMessage != null && !Strings.isNullOrEmpty(infoMessage.getMessage())) {
					responseErrorMsg = infoMessage.getMessage();
				} else {
					// Falls back to the localized default when no server message text is
					// available.
					responseErrorMsg = MESSAGE_HELPER.getValue("UNI_RESPONSE_ERROR_500_503"); 
				}
				createInfoMessage(outObject, responseErrorMsg);

				if (notificationListener == null) {
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					
					Logger.d("Data Send Abort");
				}
				
				if (notificationListener != null) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							notificationListener.notifyDataSendAbort();
						}
					});
					t.start();
				}
			}
		}

		/**
		 * Records the connection error as a failure info message, passes it to the listener as a
		 * one-item list, and then backs off before the caller's loop retries the same out object.
		 */
		private void handleZeroResponse(HTTPResponse httpResponse, OutObject outObject) {
			
			int responseCode = httpResponse.getResponseCode();
			String errorMessage = httpResponse.getErrorMessage();
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "handleZeroResponse", "HTTP response error. Response code: " + responseCode 
					+ " Response message: " + errorMessage);
			
			InfoMessage infoMessage =  createInfoMessage(outObject, errorMessage);

			final Vector<InfoMessage> infoMessages = new Vector<InfoMessage>();
			infoMessages.add(infoMessage);

			if (notificationListener == null) {
				notificationListener = SyncEngine.getInstance().getNotificationListener();
			}
			
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				
				Logger.d("Server messages");
			}
			if (notificationListener != null) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						notificationListener.notifyServerMessages(infoMessages);
					}
				});
				t.start();
			}

			// The sleep is skipped when the worker reference is cleared or the thread is already
			// interrupted. Otherwise the delay is doubled first: starting at 30000, failures sleep
			// 60000, 120000, 240000, then 480000 each time.
			if (dataSenderThread != null && !dataSenderThread.isInterrupted()) {
				if (sleepTimeInSeconds < SLEEP_TIME_MAX_IN_SECONDS) {
					sleepTimeInSeconds *= 2;
					Logger.i("DataSender handleZeroResponse sleep: " + sleepTimeInSeconds);
				}

				try {
					Thread.sleep(sleepTimeInSeconds);
					
				} catch (InterruptedException e) {
					Logger.e("Data sender interrupted. Exception: ", e);
				}
			}
		}

		/**
		 * Used when an attachment upload returns no GUID. It removes the message queued for the
		 * same BE header LID together with the attachment out object, records a failure, marks the
		 * header ERROR and notifies the listener. Any exception is only logged.
		 */
		private void deleteAttachmentOutObjectAndCreateInfoMessage(final AttachmentOutObject attachmentOutObject, String message) {
			deleteOutObject(attachmentOutObject);
			deleteAttachmentOutObject(attachmentOutObject);
			
			InfoMessage infoMessage = new InfoMessage();
			infoMessage.setBeLid(attachmentOutObject.getBEHeaderLid());
			infoMessage.setBeName(attachmentOutObject.getBEName());
			infoMessage.setCategory("FAILURE");
			infoMessage.setMessage("Function:" + attachmentOutObject.getFunctionName() + ". Message:" + message);
			
			try {
				FrameworkManager.getInstance().getDataManager().insert(infoMessage);
				//LOGIC TO UPDATE THE BUSINESS NODE OF THE DISCARDED OUTOBJECT WITH SYNC STATUS ERROR

				ApplicationManager applicationManager = ApplicationManager.getInstance();

				//Get the application data manager
				IDataManager applicationDataManager = ApplicationManager.getInstance().getDataManager();

				//Get the Header Struct Name from the BE Name
				StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(attachmentOutObject.getBEName());
				//Get the Parent struct name from StructureMeta and create the where clause with LID
				String structureName = structureMeta.getStructName();
				String whereClause = "LID='" + attachmentOutObject.getBEHeaderLid() + "'";

				//Get the header for the LID
				IDataStructure[] iDataStructure = applicationDataManager.get(structureName, whereClause);

				// If found then update the Header Node and all the child nodes 
				if (iDataStructure != null && iDataStructure.length > 0) {

					IDataStructure be = iDataStructure[0];
					be.setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);

					applicationDataManager.update(be);

					String[] childrenTableNames = be.getChildrenTableNames();
					if (childrenTableNames != null && childrenTableNames.length > 0) {
						for (String childrenTableName : childrenTableNames) {
							IDataStructure[] items = applicationDataManager.getChildren(childrenTableName, be);
							if (items != null && items.length > 0) {
								for (IDataStructure item : items) {
									// Here every child, GLOBAL ones included, is set to NONE
									// rather than ERROR.
									item.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
									applicationDataManager.update(item);
								}
							}
						}
					}
				}

				if (notificationListener == null) {
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {

					Logger.d("Outbox item discarded");
				}

				if (notificationListener != null) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							notificationListener.notifyOutBoxItemDiscarded(infoMessage);
						}
					});
					t.start();
				}

			} catch (Exception e) {
				Logger.e("deleteOutObjectAndCreateInfoMessage : DBException caught while inserting Info Message: " + e.getMessage());
			}
		}


		/**
		 * Records a failure for an attachment response, including its response code and error
		 * text.
		 */
		private void createInfoMessage(AttachmentOutObject attachmentOutObject, AttachmentResponse attachmentResponse) {
			InfoMessage infoMessage = new InfoMessage();
			infoMessage.setBeLid(attachmentOutObject.getBEHeaderLid());
			infoMessage.setBeName(attachmentOutObject.getBEName());
			infoMessage.setCategory("FAILURE");
			infoMessage.setMessage("Function:" + attachmentOutObject.getFunctionName() 
					+ ". Response Code: " + attachmentResponse.getResponseCode() 
					+ ". Message:" + attachmentResponse.getErrorMessage());
			try {
				FrameworkManager.getInstance().getDataManager().insert(infoMessage);
			} catch (DBException e) {
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "createInfoMessage", "DBException caught while inserting Info Message: " + e.getMessage());
			}
		}

		/**
		 * Finds the first out object stored for the same BE header LID and removes it through the
		 * outbox. If none is found, nothing is removed and the method still returns true; it
		 * returns false only on a database error.
		 */
		private boolean deleteOutObject(AttachmentOutObject attachmentOutObject) {
			if (attachmentOutObject != null) {
				try {
					String function = " Function:" + attachmentOutObject.getFunctionName();
					String beName = " BE: " + attachmentOutObject.getBEName();
					String beLid = " BE LID: " + attachmentOutObject.getBEHeaderLid();

					String message = "Deleting out object." + function + beName + beLid;

					/*
					 * Just to make sure AttachmentOutobject also gets deleted while deleting
					 * actual Outobject, get the outobject from framework table and delete it 
					 * from Outbox table using remove(OutObject object) API
					 */
					String whereClause = OutObject.BE_HEADER_LID + " = '" + attachmentOutObject.getBEHeaderLid() + "'";
					IDataStructure[] outObjects = frameworkDataManager.get(OutObject.TABLE_NAME, whereClause, OutObject.class);

					if (outObjects != null && outObjects.length > 0) {
						Outbox.getInstance().remove((OutObject) outObjects[0]);
					}

					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "deleteOutObject", message);
					}

				} catch (DBException e) {
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "deleteOutObject", "DBException caught while deleting outobject: " + e.getMessage());
					return false;
				}
			}

			return true;
		}

		/**
		 * Removes only the attachment out object; returns false on a database error and true for
		 * null.
		 */
		private boolean deleteAttachmentOutObject(AttachmentOutObject attachmentOutObject) {
			if (attachmentOutObject != null) {
				try {
					String function = " Function:" + attachmentOutObject.getFunctionName();
					String beName = " BE: " + attachmentOutObject.getBEName();
					String beLid = " BE LID: " + attachmentOutObject.getBEHeaderLid();

					String message = "Deleting attachment out object." + function + beName + beLid;

					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {

						Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "deleteAttachmentOutObject", message);
					}

					AttachmentOutbox.getInstance().remove(attachmentOutObject);
				} catch (DBException e) {
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "deleteAttachmentOutObject", "DBException caught while deleting attachment outobject: " + e.getMessage());
					return false;
				}
			}

			return true;
		}

		/**
		 * Stores the status LOCKED_FOR_SENDING before uploading and refuses an attachment out
		 * object already stored that way. A null response means there was nothing to upload and
		 * the entry is removed. A missing GUID discards the entry and its message and stops the
		 * sender; 200 or 201 removes the entry; 0 restores the previous status and backs off; any
		 * other code records a failure and stops the sender.
		 */
		private synchronized void submitRequest(final AttachmentOutObject attachmentOutObject) throws ApplicationException, DBException {

			if (attachmentOutObject.getAttachmentOutObjectStatus() == AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.LOCKED_FOR_SENDING) {
				throw new ApplicationException(this.getClass().getName(), "submitRequest", "Cannot modify or re-submit again. Attachment OutObject is locked for sending");
			}

			// Remembered so that a connection failure can put the entry back into its earlier
			// state and it is uploaded again later.
			AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS statusBeforeSending = attachmentOutObject.getAttachmentOutObjectStatus();
			attachmentOutObject.setAttachmentOutObjectStatus(AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.LOCKED_FOR_SENDING);

			if (frameworkDataManager == null) {
				frameworkDataManager = FrameworkManager.getInstance().getDataManager();
			}
			
			frameworkDataManager.update(attachmentOutObject);

			AttachmentResponse attachmentResponse = checkAndUploadAttachments(attachmentOutObject);

			if (attachmentResponse == null) {
				Logger.e("Attachment response is null. Deleting the Attachment Out Object and proceed. BE Name: " + 
						attachmentOutObject.getBEName() + ", BE Header Lid: " +
						attachmentOutObject.getBEHeaderLid());
				
				// The entry is removed, and the loop in run goes on with the next attachment and
				// then the message.
				AttachmentOutbox.getInstance().remove(attachmentOutObject);
				
				Logger.e("Attachment Out Object deleted");
				
				return;
			}

			if (Strings.isNullOrEmpty(attachmentResponse.getGUID())) {

				String errMessage = attachmentResponse.getErrorMessage();

				deleteAttachmentOutObjectAndCreateInfoMessage(attachmentOutObject, errMessage);
				
				if (notificationListener == null) {
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				
				Logger.i("Stopping Data Sender");
				// Stops the sender after the discard; the caller's loop sees the flag before the
				// next attachment.
				DataSender.getInstance().stop();
				Logger.i("Stopped Data Sender");

				if (notificationListener != null) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							notificationListener.notifyAttachmentSendAbort();
						}
					});
					t.start();
				}
				
				return;
			}

			int responseCode = attachmentResponse.getResponseCode();

			switch (responseCode) {
			// SUCCESS
			case 200:
			case 201:
				deleteAttachmentOutObject(attachmentOutObject);
				// Called from the running worker this does nothing; it starts a thread only if the
				// worker reference has already been cleared.
				if (!DataSender.getInstance().isAlive()) {
					DataSender.getInstance().start();
				}
				break;

			case 0:
				// HTTPConnection error
				attachmentOutObject.setAttachmentOutObjectStatus(statusBeforeSending);
				frameworkDataManager.update(attachmentOutObject);
				// The attachment stays queued with its earlier status, and the worker moves on to
				// the next attachment after the sleep.
				handleZeroResponse(attachmentResponse);
				
				break;

			default:
				// Unwanted response code
				createInfoMessage(attachmentOutObject, attachmentResponse);
				
				Logger.i("Stopping Data Sender");
				DataSender.getInstance().stop();
				Logger.i("Stopped Data Sender");

				if (notificationListener == null) {
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					
					Logger.d("Attachment Send Abort");
				}
				if (notificationListener != null) {
					Thread t = new Thread(new Runnable() {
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
		 * Sleeps first and doubles afterwards, so the delays run 30000, 60000, 120000, 240000,
		 * then 480000; an interrupt only logs and skips the doubling.
		 */
		private void handleZeroResponse(AttachmentResponse attachmentResponse) {
			
			int responseCode = attachmentResponse.getResponseCode();
			String errorMessage = attachmentResponse.getErrorMessage();
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "submitRequest", "HTTP response error. Response code: " + responseCode 
					+ " Response message: " + errorMessage);
			try {
				Thread.sleep(sleepTimeInSeconds);
				
				if (sleepTimeInSeconds < SLEEP_TIME_MAX_IN_SECONDS) {
					sleepTimeInSeconds *= 2;
				}
				
			} catch (InterruptedException e) {
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "submitRequest", "Data sender interrupted. Exception: " + e.getMessage());
			}

		}

		/**
		 * Returns null when the BE name is empty, attachments are not supported, the header
		 * metadata or header row is missing, or no item is saved for upload; the caller treats
		 * null as nothing to upload. An exception during upload becomes a response with code 0 and
		 * a failure message, which submitRequest then handles like any other response.
		 */
		private AttachmentResponse checkAndUploadAttachments(AttachmentOutObject attachmentOutObject) throws DBException, ApplicationException {

			ApplicationManager applicationManager = ApplicationManager.getInstance();

			String beName = attachmentOutObject.getBEName();

			if (Strings.isNullOrEmpty(beName)) {
				Logger.i("BE Name is empty");
				return null;
			}

			if (!applicationManager.isAttachmentSupported(beName)) {
				Logger.i("Attachment not supported");
				return null;
			}

			StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(beName);

			if (structureMeta == null) {
				Logger.e("Invalid BE. Cannot upload attachments. BE Name: " + beName);
				return null;
			}
			
			if (!applicationManager.isAttachmentSupported(attachmentOutObject.getBEName())) {
				return null;
			}

			IDataManager applicationDataManager = applicationManager.getDataManager();
			
			String beHeaderLid = String.valueOf(attachmentOutObject.getBEHeaderLid());
			
			String whereClause = "LID = '" + beHeaderLid + "'";
			// The header is looked up by the attachment's BE header LID in the structure named by
			// the header metadata.
			IDataStructure[] headers = applicationDataManager.get(structureMeta.getStructName(), whereClause);
			
			if (headers == null || headers.length == 0) {
				Logger.e("Header not found. Cannot check for attachments. Structure Name: " + structureMeta.getStructName());
				return null;
			}

			IDataStructure header = headers[0];

			AttachmentItem[] items = getAttachments(header);

			if (items == null || items.length == 0) {
				Logger.e("Attachment items not found. BE Header Lid " + beHeaderLid);
				return null;
			}
			
			AttachmentResponse attachmentResponse = null;
			
			try {
				attachmentResponse = uploadItems(items);
				
			} catch (Exception e) {
				Logger.e(e.getMessage());
				if (attachmentResponse!=null) {
					Logger.e("AttachmentResponse Code: " + attachmentResponse.getResponseCode());
					Logger.e("AttachmentResponse Error message: " + attachmentResponse.getErrorMessage());
				}
				// The failure is handled by the caller
				attachmentResponse=new AttachmentResponse(0,"Failed to upload attachments");
			}
			
			return attachmentResponse;
		}

		/**
		 * Copies the files into the application's folder first; a failed copy is only logged and
		 * the upload goes ahead. Items are uploaded in order and the method stops at the first
		 * response without a GUID, tagging it with an error message. An exception returns a code 0
		 * response carrying the exception text. The last response is returned, so a GUID on it
		 * means every item was uploaded.
		 */
		private AttachmentResponse uploadItems(AttachmentItem[] items) {
			AttachmentResponse attachmentResponse = null;
			
			// Copy all files to the application's folder and upload them from there
			boolean copied = Attachment.copyAllFilesToLocalPath(items);
			
			if(!copied) {
				Logger.e("All File could not be copied to the destination folder, that is application's folder. so not queuing this attachment for upload");
			} else {
				Logger.i("All File copied to the destination folder, that is application's folder.");
			}
			
			for (AttachmentItem attachmentItem : items) {
				try {
					attachmentResponse = HTTPConnection.uploadAttachment(attachmentItem, true, true, "UPLOAD_ATTACHMENT");
					Logger.i("Attachment response. GUID:" + attachmentResponse.getGUID() + ". GUID Available? " + !Strings.isNullOrEmpty(attachmentResponse.getGUID()));
		
					if (Strings.isNullOrEmpty(attachmentResponse.getGUID())) {
						attachmentResponse.setErrorMessage("Unable to upload attachments");
						Logger.i("Attachment upload failed as not guid returned. Hence stopping upload. BE upload will be ignored. Item failed - " +
								"BE:  " + attachmentItem.getBEName() + " Lid:" +  attachmentItem.getLid() + " File:" + attachmentItem.getFileName());
						break;
					}
					
				} catch (Exception e) {
					Logger.e("Exception while uploadItems: " + e.getMessage());
					if (attachmentResponse!=null) {
						Logger.e("AttachmentResponse Code: " + attachmentResponse.getResponseCode());
						Logger.e("AttachmentResponse Error message: " + attachmentResponse.getErrorMessage());
					}
					return new AttachmentResponse(0,e.getMessage());
				}
			}

			return attachmentResponse;
		}

		/**
		 * Reads child rows from the table named after the BE name with the _ATTACHMENT suffix
		 * whose status equals the ordinal of SAVED_FOR_UPLOAD, so reordering that enum changes
		 * which rows match. Returns null on a database error or when there are no rows.
		 */
		private AttachmentItem[] getAttachments(IDataStructure header) {

			IDataStructure[] dataStructures = null;
			ApplicationManager applicationManager = ApplicationManager.getInstance();

			try {
				IDataManager applicationDataManager = applicationManager.getDataManager();

				String beName = header.getBEName();
				String whereClause = "ATTACHMENT_STATUS = '" + AttachmentItem.ATTACHMENT_ITEM_STATUS.SAVED_FOR_UPLOAD.ordinal() + "'";
				String attachmentStructName = beName + "_ATTACHMENT";

				dataStructures = applicationDataManager.getChildren(attachmentStructName, whereClause, null, header);


			} catch (DBException e) {
				Logger.e("DBException while getting attachment items of a business header: " + e.getMessage());
			}

			if (dataStructures == null || dataStructures.length == 0) {
				Logger.e("dataStructures is null, while checking if the IDataStructure in question " +
						"supports attachments and if it has one");

				return null;
			}

			AttachmentItem[] items = new AttachmentItem[dataStructures.length];
			// System.arraycopy checks each element's type, so a row that is not an AttachmentItem
			// throws ArrayStoreException.
			System.arraycopy(dataStructures, 0, items, 0, dataStructures.length);

			return items;
		}
	}
}
