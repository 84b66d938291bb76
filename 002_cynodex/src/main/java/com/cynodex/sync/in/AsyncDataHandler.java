package com.cynodex.sync.in;

import android.database.Cursor;
import android.database.SQLException;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.DataStructureTableMapping;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.FieldMeta;
import com.cynodex.model.InObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.JSAttachmentItem;
import com.cynodex.model.ReconcileObject;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.attachment.Attachment;
import com.cynodex.sync.notifier.DataNotification;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.out.SentItems;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.sqlcipher.CrossProcessCursorWrapper;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for one incoming application data message. The constructor validates the
 * message, calls parseDocument and decides inside a savepoint whether a request response is kept.
 * Subclasses parse the document and call the handle methods for each BE.
 */
public abstract class AsyncDataHandler extends DefaultHandler
{
	/*
	 * ==============================================================
	 * private data section
	 * ==============================================================
	 */
	/**
	 * Conversation id of the incoming message.
	 */
	protected String conversationId = null;

	/**
	 * Server id of the incoming message.
	 */
	private String serverId = null;

	/**
	 * Application Id.
	 */
	private String applicationId = null;
	
	/**
	 * Application Name.
	 */
	private String applicationName = null;

	/**
	 * message type. Must be 8000. Just sanity check and store.
	 */
	protected int messageType;

	/**
	 * messageSubType. Only 600 and 800 are processed by the framework.
	 * Just sanity check and store.
	 */
	private int messageSubType;

	/**
	 * Message Request type.
	 */
	protected SyncConstants.MESSAGE_REQUEST_TYPE requestType;

	/**
	 * to store temp value.
	 */
	protected StringBuffer tempValue = new StringBuffer();

	/**
	 * to check the BE action type while processing
	 */
	protected SyncConstants.BE_ACTION_TYPE currentBEAction;

	/**
	 * to store current header and item structure
	 */
	protected IDataStructure currentHeader = null;

	protected IDataStructure currentItem = null;
	/**
	 * Items of the current header. They are inserted with the header's LID as fid.
	 */
	protected Vector<IDataStructure> currentItems = null;

	/**
	 * store current header and item name
	 */
	protected String currentBEName;
	/**
	 * Used as the table name when header records are read or deleted.
	 */
	protected String currentHeaderName;
	protected String currentItemName;

	/**
	 * to store tag fieldName;
	 */
	protected String currentFieldName;

	/**
	 * to check header item or children item is parsing now
	 */
	protected boolean headerInProcess = true;

	/**
	 * to store already existing header record object in device database
	 */
	protected Hashtable<String, ReconcileObject> beHeaderMap = new Hashtable<String, ReconcileObject>();

	/**
	 * to store already existing item records object in device database
	 */
	protected Hashtable<String, ReconcileObject> beItemMap = new Hashtable<String, ReconcileObject>();

	/**
	 * current info message for storing in database
	 */
	protected InfoMessage currentInfoMessage;

	/**
	 * to check InfoMessage tag started. To identify InfoMessage tag completion.
	 */
	protected boolean infoMessageTagStarted = false;

	/**
	 * to store notification during sync. to be used during parse completion
	 */
	protected Vector<DataNotification> dataNotifications;
	
	/**
	 * Info Messages returned as part of request.
	 */
	protected Vector<InfoMessage> infoMessageNotifications;

	/**
	 * If the document has MetaData tag. then this flag used to xml pull parser
	 * level ignore parsing.
	 */
	protected boolean metaDataDeleteFlag = false;

	/**
	 * conflict BEs for user intervention
	 */
	protected Vector<ConflictBE> conflictBEs;

	/**
	 * Conflict rule
	 */
	private String conflictRule;

	protected DataStructureTableMapping dataStructureTableMapping = null;

	protected ApplicationManager applicationManager;

	protected IDataManager applicationDataManager = null;

	protected IDataManager frameworkDataManager = null;

	protected NotificationListener notificationListener;

	protected IConflictHandler applicationConflictHandler;

	/**
	 * When true at the end of a request response, the changes are kept and the sent item is
	 * deleted even if the requested BE was never seen.
	 */
	protected boolean stopParsing = false;

	private boolean requestedBEPresent = false;

	/*
	 * ==============================================================
	 * constructor
	 * ==============================================================
	 */
	/**
	 * constructor
	 * 
	 * @param inObject
	 *            incoming system message
	 * @throws ApplicationException
	 */
	public AsyncDataHandler(InObject inObject) throws ApplicationException
	{
		// The name is taken once so that create, rollback and release all refer to the same
		// savepoint.
		String rqstSavePointName = Utils.getSavePointName();

		try
		{
			// Instance of data structure to table name
			dataStructureTableMapping = DataStructureTableMapping
					.getInstance();

			requestType = SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(inObject
					.getRequestType());
			messageType = Integer.parseInt(inObject.getMessageType());
			messageSubType = Integer.parseInt(inObject.getMessageSubType());

			conversationId = inObject.getConversationId();
			serverId = inObject.getServerId();
			applicationId = inObject.getAppId();
			applicationName = inObject.getAppName();

			Logger.i("AsyncDataHandler: Start handling inObject for Conversation Id: "
					+ conversationId);

			// Get Application manager instance
			applicationManager = ApplicationManager.getInstance();
			SyncEngine syncEngine = SyncEngine.getInstance();

			notificationListener = syncEngine.getNotificationListener();
			applicationConflictHandler = syncEngine.getSyncConflictHandler();
			conflictBEs = new Vector<ConflictBE>();

			// Validate the message and initialize the data managers
			initialization();

			String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
					.format(new Date());

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
			{
				Logger.d("**************************** Response parsing started for call : "
						+ timeStamp);
			}

			// Create a save point
			if (requestType == SyncConstants.MESSAGE_REQUEST_TYPE.RQST)
			{
				try
				{
					// This flag is set only by handleRequestResponse when an incoming BE name
					// matches the sent item's BE. It decides below whether the response is kept.
					requestedBEPresent = false;
					// If the savepoint cannot be created, the failure is only printed and parsing
					// still goes ahead.
					applicationDataManager.createSavepoint(rqstSavePointName);
				}
				catch (DBException e)
				{
					e.printStackTrace();
				}
			}

			// Parse document
			try
			{
				parseDocument();
			}
			catch (ApplicationException e)
			{
				// The whole response is undone before the exception is rethrown, so a failed parse
				// leaves no partial data behind.
				if (requestType == SyncConstants.MESSAGE_REQUEST_TYPE.RQST)
				{
					try
					{
						applicationDataManager.rollbackToSavepoint(rqstSavePointName);
						applicationDataManager.releaseSavepoint(rqstSavePointName);
					}
					catch (DBException dbException)
					{
						Logger.e(dbException.getMessage());
					}
				}

				throw e;
			}

			if (requestType == SyncConstants.MESSAGE_REQUEST_TYPE.RQST)
			{
				try
				{
					// The requested BE was seen, so the changes are kept by releasing the
					// savepoint without a rollback, and the sent item is no longer needed.
					if (requestedBEPresent)
					{
						// Release save point
						applicationDataManager.releaseSavepoint(rqstSavePointName);

						SentItemObject sentItemObject = SentItems.getInstance().getByConvId(conversationId);

						if (null != sentItemObject)
						{
							Logger.i("AsyncDataHandler: handleRequestResponse."
									+ " Deleting sentItemObject: BE Name-BE Lid-Sent Item Lid"
									+ currentHeaderName
									+ "-"
									+ sentItemObject.getBeHeaderLid()
									+ "-"
									+ sentItemObject.getLid());

							FrameworkManager.getInstance().getDataManager().delete(sentItemObject);

						}
						else
						{
							Logger.i("AsyncDataHandler: handleRequestResponse."
									+ " SentItemObject: IS NULL or Already deleted in parse document: Comversation id: "
									+ conversationId
									+ " Item Lid"
									+ currentHeaderName
									+ "-");
						}
					}
					else
					{
						// No incoming BE matched the sent BE. Unless parsing was stopped early,
						// all changes from this response are rolled back and the exception sends
						// the message to the outer catch, which removes it from the inbox.
						if (!stopParsing)
						{
							// Rollback to save point, As incoming business entity and sent item business entity do not match
							applicationDataManager.rollbackToSavepoint(rqstSavePointName);

							// Release save point
							applicationDataManager.releaseSavepoint(rqstSavePointName);

							String error = "Sent items BE do not match with any Incoming BEs. Ignoring data. Conversation Id: "
									+ conversationId;
							throw new ApplicationException(getClass().getName(),
									"handleRequestResponse", error);
						}
						else
						{
							// Release save point
							applicationDataManager.releaseSavepoint(rqstSavePointName);

							SentItemObject sentItemObject = SentItems.getInstance().getByConvId(conversationId);

							if (null != sentItemObject)
							{
								Logger.i("AsyncDataHandler: handleRequestResponse."
										+ " Deleting sentItemObject: BE Name-BE Lid-Sent Item Lid"
										+ currentHeaderName
										+ "-"
										+ sentItemObject.getBeHeaderLid()
										+ "-"
										+ sentItemObject.getLid());

								FrameworkManager.getInstance().getDataManager().delete(sentItemObject);

							}
							else
							{
								Logger.i("AsyncDataHandler: handleRequestResponse."
										+ " SentItemObject: IS NULL or Already deleted in parse document: Comversation id: "
										+ conversationId
										+ " Item Lid"
										+ currentHeaderName
										+ "-");
							}
						}
					}
				}
				catch (DBException e)
				{
					// Failures while releasing or rolling back the savepoint, or deleting the sent
					// item, are only logged.
					Logger.e(e.getMessage());
				}
			}

			timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
					.format(new Date());

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
			{
				Logger.d("**************************** Response parsing finished for call : "
						+ timeStamp);
			}
		}
		catch (ApplicationException e)
		{
			Logger.e("Exception while handling system message. Exception: "
					+ e.getMessage() + " Conversation Id: " + conversationId,
					e);

			// Any ApplicationException removes the message from the inbox so it is not processed
			// again. The exception is still rethrown to the caller.
			deleteProcessedMessageFromInbox();

			throw e;
		}
	}

	public abstract void parseDocument() throws ApplicationException;

	/**
	 * The checks run in order and the first failure is reported. The data managers are fetched
	 * only after the message passes validation.
	 */
	private void initialization() throws ApplicationException
	{
		String error = null;

		if (messageType != MessageType.MESSAGE_TYPE_APPLICATION)
		{
			error = "Invalid message type. Message Type: " + messageType;
		}
		else if (messageSubType != MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML && messageSubType != MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML_EXTERNAL_PUSH_FROM_BACKEND)
		{
			error = "Invalid message sub type. Native messages have to be processed by the application. Framework cannot process. ConversationId: "
					+ conversationId;
		}
		else if (conversationId == null || conversationId.length() <= 0)
		{
			error = "Conversation Id from server found as empty.";
		}
		else if (serverId == null || serverId.length() <= 0)
		{
			error = "Server Id from server found as empty. Conversation Id: "
					+ conversationId;
		}

		if (error != null)
		{
			Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(),
					"initialization", error);
			throw new ApplicationException(getClass().getName(),
					"initialization", error);
		}

		Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(), "initialization",
				"CONVERSATION ID: " + conversationId + " SERVER ID: "
						+ serverId + " MSG TYPE: " + messageType
						+ " MSG SUB TYPE: " + messageSubType + " REQUEST TYPE: "
						+ requestType);

		dataStructureTableMapping = DataStructureTableMapping.getInstance();

		try
		{
			frameworkDataManager = FrameworkManager.getInstance().getDataManager();
			applicationDataManager = applicationManager.getDataManager();
		}
		catch (DBException dbException)
		{
			Logger.e("DBException caught while getting application data manager, ",
					dbException);

			throw new ApplicationException(
					getClass().getName(),
					"initialization",
					"DBException caught while getting application data manager, "
							+ dbException.getMessage());
		}
	}

	/**
	 * Reset the sync status of the BE sent with this conversation id.
	 * 
	 * @throws ApplicationException
	 * @throws DBException
	 */
	protected void updateStatusFromConversationId() throws ApplicationException, DBException
	{
		// Initialization
		IDataStructure headerDataStructure = null;

		// Only request responses are handled. The header always returns to NONE, while items
		// return to NONE only if they were SENT.
		if (SyncConstants.MESSAGE_REQUEST_TYPE.RQST == requestType)
		{
			// get sentitem object from conversation id
			SentItemObject sentItemObject = SentItems.getInstance().getByConvId(conversationId);

			if (sentItemObject == null)
			{
				Logger.i("AsyncDataHandler: updateStatusFromConversationId sentItemObject not found for conversation id: "
						+ conversationId);
				return;
			}

			// assign application structure object
			String beLid = sentItemObject.getBeHeaderLid();
			String beName = sentItemObject.getBeName();

			Logger.i("AsyncDataHandler: updateStatusFromConversationId Conversation Id: "
					+ conversationId + " BE LID-Name: " + beLid + "-" + beName);

			try
			{
				// Get Header structure meta from BEName.
				StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(beName);
				String headerName = structureMeta.getStructName();

				if (beLid != null && headerName != null && headerName.length() > 0)
				{
					// get record using sent item lid and header structure.
					String whereClause = "LID='" + beLid + "'";

					IDataStructure[] dataStructures = null;

					dataStructures = applicationDataManager.get(headerName, whereClause);

					if (dataStructures != null && dataStructures.length > 0)
					{
						// Only the first row with the LID is used.
						headerDataStructure = dataStructures[0];
					}
				}

				if (headerDataStructure != null)
				{
					headerDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
					applicationDataManager.update(headerDataStructure);

					String[] childrenTableNames = headerDataStructure.getChildrenTableNames();

					if (childrenTableNames != null && childrenTableNames.length > 0)
					{
						for (int i = 0; i < childrenTableNames.length; i++)
						{
							IDataStructure[] items = applicationDataManager.getChildren(childrenTableNames[i], headerDataStructure);

							if (items != null && items.length > 0)
							{
								for (int j = 0; j < items.length; j++)
								{
									if (items[j].getSyncStatus() == IDataStructure.SYNC_STATUS.SENT)
									{
										items[j].setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
										applicationDataManager.update(items[j]);
									}
								}
							}
						}
					}
				}
				else
				{
					Logger.i("AsyncDataHandler: updateStatusFromConversationId Header data structure not found for conversation id: "
							+ conversationId);
				}
			}
			catch (DBException e)
			{
				String error = "DBException caught while getting data from database, "
						+ "BE-NAME: "
						+ beName
						+ ", "
						+ "BE-LID: "
						+ beLid
						+ ", " + e.getMessage();
				Logger.e(error, e);
				throw new ApplicationException(getClass().getName(),
						"endElement", error);
			}
		}
	}

	/**
	 * Save all info messages received for the request.
	 * 
	 * @throws ApplicationException
	 * @throws DBException
	 */
	protected void saveAllInfoMessages() throws ApplicationException, DBException
	{
		// Initialization
		Long messageId = new Long(0);
		String beName = "";

		IDataStructure infoMessageRelatedHeaderDataStructure = null;

		if (SyncConstants.MESSAGE_REQUEST_TYPE.RQST == requestType)
		{
			// infoMessageNotifications must be set for request responses. Each message becomes
			// currentInfoMessage in turn because saveInfoMessages reads that field.
			int size = infoMessageNotifications.size();

			for (int k = 0; k < size; k++)
			{
				// Get each individual notification object from vector.
				currentInfoMessage = infoMessageNotifications.elementAt(k);
				
				saveInfoMessages();
			}
		}
	}
	
	/**
	 * For a request response, the message is tied to the sent BE. The header's sync status becomes
	 * ERROR for FAILURE or FAILURE_N_PROCESS and NONE otherwise. The message is then inserted for
	 * any request type.
	 */
	protected void saveInfoMessages() throws ApplicationException, DBException
	{
		// Initialization
		String beLid = "";
		String beName = "";

		IDataStructure infoMessageRelatedHeaderDataStructure = null;

		if (SyncConstants.MESSAGE_REQUEST_TYPE.RQST == requestType)
		{
			// get sentitem object from conversation id
			SentItemObject sentItemObject = SentItems.getInstance().getByConvId(conversationId);

			// assign application structure object
			if (sentItemObject == null)
			{
				Logger.i("AsyncDataHandler: saveInfoMessages sentItemObject not found for conversation id: "
						+ conversationId);
			}
			else
			{
				beLid = sentItemObject.getBeHeaderLid();
				beName = sentItemObject.getBeName();

				currentInfoMessage.setBeLid(beLid);
				currentInfoMessage.setBeName(beName);

				Logger.i("AsyncDataHandler: saveInfoMessages Conversation Id: "
						+ conversationId + " BE LID-Name: " + beLid + "-"
						+ beName);
			}

			// When no sent item is found, beName stays empty, so no record is updated but the
			// message is still saved.
			if (beName != null && beName.length() > 0)
			{
				try
				{
					// Get Header structure meta from BEName.
					StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(beName);
					String headerName = structureMeta.getStructName();

					Logger.i("AsyncXMLDataHandler: saveInfoMessages 6: "
							+ headerName);

					if (beLid != null && headerName != null && headerName.length() > 0)
					{
						// get record using sent item lid and header structure.
						String whereClause = "LID='" + beLid + "'";

						IDataStructure[] dataStructures = null;

						dataStructures = applicationDataManager.get(headerName, whereClause);

						if (dataStructures != null && dataStructures.length > 0)
						{
							infoMessageRelatedHeaderDataStructure = dataStructures[0];

							if (infoMessageRelatedHeaderDataStructure != null)
							{
								// set sync status type and object_status type
								if ("FAILURE".equals(currentInfoMessage.getCategory())
										|| "FAILURE_N_PROCESS".equals(currentInfoMessage.getCategory()))
								{
									infoMessageRelatedHeaderDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);
								}
								else
								{
									infoMessageRelatedHeaderDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
								}

								applicationDataManager.update(infoMessageRelatedHeaderDataStructure);

								String[] childrenTableNames = infoMessageRelatedHeaderDataStructure.getChildrenTableNames();

								if (childrenTableNames != null && childrenTableNames.length > 0)
								{
									for (int i = 0; i < childrenTableNames.length; i++)
									{
										IDataStructure[] items = applicationDataManager.getChildren(childrenTableNames[i], infoMessageRelatedHeaderDataStructure);

										if (items != null && items.length > 0)
										{
											for (int j = 0; j < items.length; j++)
											{
												if (items[j].getSyncStatus() == IDataStructure.SYNC_STATUS.SENT)
												{
													items[j].setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
													applicationDataManager.update(items[j]);
												}
											}
										}
									}
								}
							}
						}
					}
				}
				catch (DBException e)
				{
					String error = "DBException caught while getting data from database, "
							+ "BE-NAME: "
							+ beName
							+ ", "
							+ "BE-LID: "
							+ beLid
							+ ", " + e.getMessage();
					Logger.e(error, e);
					throw new ApplicationException(getClass().getName(),
							"endElement", error);
				}
			}
		}
		
		// Save InfoMessage
		try
		{
			// Old info messages are cleaned up before each insert. A failed insert is only logged
			// and does not stop processing.
			FrameworkHelper.cleanUpInfoMessages();
			frameworkDataManager.insert(currentInfoMessage);
		}
		catch (Exception e)
		{
			Logger.log(
					8,
					this.getClass().getName(),
					"saveAllInfoMessages",
					"Exception caught while saving Info Messages."
							+ e.getMessage());
		}
	}

	/**
	 * PULL_PUSH_Query handling
	 * 
	 * @throws DBException
	 */
	protected void handlePullPushQuery() throws DBException
	{
		// If the BE meta is missing, conflictRule keeps the value it already held.
		if (currentBEName != null)
		{
			BusinessEntityMeta businessEntityMeta = ApplicationManager.getInstance().getBusinessEntityMeta(currentBEName);

			if (businessEntityMeta == null)
			{
				Logger.e("handlePullPushQuery(): No BusinessEntityMeta found for BE :"
						+ currentBEName + ". Ignoring this BE.");
			}
			else
			{
				conflictRule = businessEntityMeta.getConflictRule();
			}
		}

		// get record from hash map
		ReconcileObject reconcileObject = beHeaderMap.get(getGID(currentHeader));

		// if already record exist
		if (reconcileObject != null)
		{
			// to save point name
			String savePointName = Utils.getSavePointName();

			// create a save point
			applicationDataManager.createSavepoint(savePointName);

			try
			{
				// if the notification action is delete, need to delete the existing header only
				if (currentBEAction == SyncConstants.BE_ACTION_TYPE.D)
				{
					Logger.i("AsyncDataHandler: handlePullPushQuery. Received delete request for BE. deleting BE: "
							+ currentHeaderName);

					// calling delete method to delete header only
					applicationDataManager.delete(currentHeaderName,
							"LID = "
									+ "'"
									+ reconcileObject.getLid()
									+ "'");
				}
				else // not a delete request. So do reconcilation.
				{
					PullPushQueryBEReconciler pullPushQueryBEReconcile = new PullPushQueryBEReconciler(conflictRule);

					ConflictBE conflictBE = pullPushQueryBEReconcile.reconcile(applicationDataManager, reconcileObject, currentHeader, currentItems);

					if (conflictBE != null)
					{
						conflictBEs.add(conflictBE);
					}
				}

			}
			catch (Exception e)
			{
				// A failure undoes only this BE's savepoint and is logged, so the remaining BEs in
				// the document are still processed.
				String error = "Exception while processing inbox object. "
						+ "Conversation Id: " + conversationId + " Exception: "
						+ e.getMessage();
				Logger.e(error, e);

				applicationDataManager.rollbackToSavepoint(savePointName);
			}
			finally
			{
				// Release save point
				applicationDataManager.releaseSavepoint(savePointName);
			}

			// The in-memory header is marked NONE whether or not the reconcile succeeded.
			currentHeader.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
		}
		else // record not present in the db
		{
			// if the notification action is delete, ignore this notification
			if (currentBEAction == SyncConstants.BE_ACTION_TYPE.D)
			{
				// A delete for a record the device does not hold changes nothing, but a
				// notification is still added below.
				Logger.i("Received delete request for BE. Dose not exist BE: "
						+ currentHeaderName);

			}
			else
			{
				// to save point name
				String savePointName = Utils.getSavePointName();

				// create a save point
				applicationDataManager.createSavepoint(savePointName);

				// insert the incoming data to respected database table.
				try
				{
					currentHeader.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
					currentHeader.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
					applicationDataManager.insert(currentHeader);

					// currentItems must not be null here. Each item is linked to the header
					// through its LID as fid.
					int size = currentItems.size();

					IDataStructure itemDataStructure = null;

					for (int i = 0; i < size; i++)
					{
						// get item structure for each vector.
						itemDataStructure = currentItems.elementAt(i);

						// set fid, object status and sync status
						itemDataStructure.setFid(currentHeader.getLid());
						itemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
						itemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
						applicationDataManager.insert(itemDataStructure);

						if (itemDataStructure instanceof AttachmentItem || itemDataStructure instanceof JSAttachmentItem)
						{
							Attachment.checkAttachmentAndQueueAutoDownload(itemDataStructure);
						}

					}
				}
				catch (Exception e)
				{

					String error = "Exception while processing inbox object. "
							+ " Conversation Id: "
							+ conversationId
							+ " Exception: "
							+ e.getMessage();
					Logger.e(error, e);

					applicationDataManager.rollbackToSavepoint(savePointName);
				}
				finally
				{
					// Release save point
					applicationDataManager.releaseSavepoint(savePointName);
				}
			}
		}

		// A notification with action M is always added, including after deletes, ignored deletes
		// and rolled-back inserts.
		DataNotification dataNotification = new DataNotification(currentBEName,
				SyncConstants.BE_ACTION_TYPE.M, currentHeader.getLid());

		dataNotifications.add(dataNotification);
	}

	/**
	 * Reset the attachment status and queue the attachment for download if
	 * auto download is required.
	 * 
	 * @param itemDataStructure
	 */
	protected void checkAttachmentAndQueueAutoDownload(
			IDataStructure itemDataStructure)
	{
		// Checking attachment item
		if (itemDataStructure instanceof AttachmentItem)
		{
			// attachment item
			AttachmentItem attachmentItem = (AttachmentItem) itemDataStructure;

			// The status is reset before any download is queued. Items that are not AttachmentItem
			// are left unchanged.
			attachmentItem.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.DEFAULT);

			if (attachmentItem.isAutoDownloadRequired())
			{
				Attachment.queueForDownload((AttachmentItem) itemDataStructure,
						"2");
			}
		}
	}

	/**
	 * Request response handling
	 * 
	 * @throws DBException
	 * @throws ApplicationException 
	 */
	protected void handleRequestResponse() throws DBException, ApplicationException
	{
		// get sentitem object from conversation id
		SentItemObject sentItemObject = SentItems.getInstance().getByConvId(conversationId);

		// Without a sent item, a FAILURE info message is saved and both the inbox message and the
		// sent item are removed. requestedBEPresent stays false.
		if (sentItemObject == null)
		{
			String error = "Sent item object is null for conversation id: "
					+ conversationId;

			Logger.e(error);
			
			createInfoMessageAndDeleteInBoxItem(error);
		}
		else
		{
			// get sentitem BE name and based on the BE name get the structure
			// meta of the BE.
			String sentItemBEName = sentItemObject.getBeName();
			String sentItemBEHeaderLid = sentItemObject.getBeHeaderLid();

			// if the BE getting response is the same BE send in request and have to do the normal response handling.
			if (currentBEName.equalsIgnoreCase(sentItemBEName))
			{
				requestedBEPresent = true;

				BusinessEntityMeta businessEntityMeta = applicationManager.getBusinessEntityMeta(currentBEName);
				conflictRule = (businessEntityMeta != null) ? businessEntityMeta.getConflictRule() : null;

				String whereClauseToGetHeaderExistsInDB = "LID = '" + sentItemBEHeaderLid + "'";

				IDataManager dataManager = applicationManager.getDataManager();

				IDataStructure[] headers = dataManager.get(currentHeaderName,
						whereClauseToGetHeaderExistsInDB);

				IDataStructure headerDataStructureInDB = null;

				Logger.d("Sent item BE Header Lid: " + sentItemBEHeaderLid);

				if (headers != null && headers.length > 0)
				{
					Logger.d("Headers for BE Lid: " + sentItemBEHeaderLid
							+ " present. Length: " + headers.length);

					headerDataStructureInDB = headers[0];

					String savePointName = Utils.getSavePointName();

					applicationDataManager.createSavepoint(savePointName);

					try
					{
						// If the request is for Delete, Just delete it from the database.
						if (currentBEAction == SyncConstants.BE_ACTION_TYPE.D)
						{
							Logger.i("AsyncDataHandler: handleRequestResponse. Received delete request for BE. deleting BE: "
									+ currentHeaderName + "-" + headerDataStructureInDB);

							applicationDataManager.delete(headerDataStructureInDB);
						}
						else
						{
							// Handling Conflict BE
							if (currentHeader.getBEName().equals(sentItemBEName))
							{
								// BE has conflicts, let the conflict handler handle it
								if (currentHeader.getHasConflict())
								{
									ConflictHandler conflictHandler = new ConflictHandler();
									conflictHandler.handleConflict(headerDataStructureInDB, currentHeader, currentItems);
								}
								else
								{
									RequestResponseBEReconciler requestResponseBEReconcile = new RequestResponseBEReconciler(conflictRule);
									ConflictBE conflictBE = requestResponseBEReconcile.reconcile(dataManager, headerDataStructureInDB, currentHeader, currentItems, false);

									if (conflictBE != null)
									{
										conflictBEs.add(conflictBE);
									}
								}
							}
							else
							{
								// Here the BE response is different from the BE sent from the device
								PullPushQueryBEReconciler pullPushQueryBEReconcile = new PullPushQueryBEReconciler(conflictRule);

								// create ReconcileObject structure object
								ReconcileObject reconcileObject = new ReconcileObject();
								reconcileObject.setLid(headerDataStructureInDB.getLid());
								reconcileObject.setObjectStatus(headerDataStructureInDB.getObjectStatus());
								reconcileObject.setSyncStatus(headerDataStructureInDB.getSyncStatus());

								ConflictBE conflictBE = pullPushQueryBEReconcile.reconcile(dataManager, reconcileObject, currentHeader, currentItems);

								if (conflictBE != null)
								{
									conflictBEs.add(conflictBE);
								}
							}
						}
					}
					catch (Exception e)
					{

						String error = "Exception while processing inbox object. BE: "
								+ sentItemBEName
								+ " LID: "
								+ sentItemBEHeaderLid
								+ " Conversation Id: "
								+ conversationId
								+ " Exception: "
								+ e.getMessage();
						Logger.e(error, e);

						applicationDataManager.rollbackToSavepoint(savePointName);
					}
					finally
					{
						// Release save point
						applicationDataManager.releaseSavepoint(savePointName);
					}

					// At the end, reset the sync status.
					currentHeader.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
				}
				else
				{
					Logger.d("Headers for BE Lid: " + sentItemBEHeaderLid
							+ " not present. Inserting");

					String savePointName = Utils.getSavePointName();

					applicationDataManager.createSavepoint(savePointName);

					// Now the headers are not found in the DB, So insert the incoming data from the request to the respected table.
					try
					{
						currentHeader.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
						currentHeader.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
						dataManager.insert(currentHeader);

						int size = currentItems.size();

						IDataStructure itemDataStructure = null;

						for (int i = 0; i < size; i++)
						{
							// get item structure for each vector.
							itemDataStructure = currentItems.elementAt(i);

							// set fid, object status and sync status
							itemDataStructure.setFid(currentHeader.getLid());
							itemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
							itemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
							dataManager.insert(itemDataStructure);

							if (itemDataStructure instanceof AttachmentItem)
							{
								Attachment.checkAttachmentAndQueueAutoDownload(itemDataStructure);
							}

						}
					}
					catch (Exception e)
					{
						String error = "Exception while processing inbox object. BE: "
								+ sentItemBEName
								+ " LID: "
								+ sentItemBEHeaderLid
								+ " Conversation Id: "
								+ conversationId
								+ " Exception: "
								+ e.getMessage();

						Logger.e(error, e);

						applicationDataManager.rollbackToSavepoint(savePointName);
					}
					finally
					{
						// Release save point
						applicationDataManager.releaseSavepoint(savePointName);
					}
				}

				// The notification carries the sent item's LID and action M, whether the BE was
				// deleted, reconciled or inserted.
				DataNotification dataNotification = new DataNotification(currentBEName,
						SyncConstants.BE_ACTION_TYPE.M,
						sentItemBEHeaderLid);

				dataNotifications.add(dataNotification);
			}
			else
			{
				Logger.d("Incoming BE is different from sentItem BE");

				// This BE was not the one sent. Its existing rows are cached first so
				// handlePullPushQuery can match them by GID.
				StructureMeta headerStructureMeta = applicationManager.getHeaderStructureMeta(currentBEName);

				if (headerStructureMeta != null)
				{
					Logger.d("Caching BE: " + headerStructureMeta.getStructName());
					cacheBE(headerStructureMeta.getStructName(), true);
				}

				Logger.d("Handling BE as Pull/Push/Query");

				// handle as pull/push request in incoming side.
				handlePullPushQuery();
			}
		}
	}

	/**
	 * Deleting BE
	 * 
	 * @param beHeaderName
	 * @param conflictRule
	 * @throws DBException
	 */
	protected void deleteBE(String beHeaderName, String conflictRule) throws DBException
	{
		String query = null;

		// SERVER_WINS clears the whole table. Any other rule deletes only GLOBAL rows and keeps
		// records that exist only on the device.
		if ("SERVER_WINS".equals(conflictRule))
		{
			query = "DELETE FROM " + beHeaderName;
		}
		else
		{
			query = "DELETE FROM " + beHeaderName + " WHERE "
					+ "OBJECT_STATUS = '"
					+ IDataStructure.OBJECT_STATUS.GLOBAL.ordinal() + "'";
		}

		// to save point name
		String savePointName = Utils.getSavePointName();

		// create a save point
		applicationDataManager.createSavepoint(savePointName);

		try
		{
			applicationDataManager.execute(query);
		}
		catch (Exception e)
		{
			String error = "Exception while processing sent item. "
					+ "Deletion BEName: " + beHeaderName + " Conversation id: "
					+ conversationId + " Exception: " + e.getMessage();
			Logger.e(error, e);

			applicationDataManager.rollbackToSavepoint(savePointName);
		}
		finally
		{
			// Release save point
			applicationDataManager.releaseSavepoint(savePointName);
		}
	}

	/**
	 * Remove the inbox message which has been processed.
	 */
	protected void deleteProcessedMessageFromInbox()
	{
		Logger.i("AsyncDataHandler: deleteProcessedMessageFromInbox Conversation Id: "
				+ conversationId);

		try
		{
			// Delete Inbox object
			Inbox.getInstance().remove(conversationId);
		}
		catch (DBException dbException)
		{
			Logger.e("DBException caught while deleting outobject from database, "
					+ "CONVERSATION-ID: " + conversationId, dbException);
		}
	}

	/**
	 * Remove the conversation id from sentItem table for which inbox message received.
	 */
	protected void deleteRelatedConversationIdFromSentItems()
	{
		Logger.i("AsyncDataHandler: deleteRelatedConversationIdFromSentItems Conversation Id: "
				+ conversationId);

		try
		{
			// Delete sent item object
			SentItems.getInstance().remove(conversationId);
		}
		catch (DBException dbException)
		{
			Logger.e("DBException caught while deleting sent item object based on conversation id, "
					+ "CONVERSATION-ID: " + conversationId, dbException);
		}
	}

	/**
	 * Save a failure info message and remove the related inbox and sent item
	 * entries.
	 * 
	 * @param message
	 *            - message to be saved in infomessage table
	 */
	protected void createInfoMessageAndDeleteInBoxItem(String message)
	{
		try
		{
			// The message is always saved as a FAILURE, which sets the sent BE's header to ERROR.
			// The inbox and sent item are removed even if saving fails.
			currentInfoMessage = new InfoMessage();
			currentInfoMessage.setCategory("FAILURE");
			currentInfoMessage.setMessage(message);

			saveInfoMessages();
		}
		catch (ApplicationException e)
		{
			Logger.e("ApplicationException caught while saving InfoMessage", e);
		}
		catch (DBException e)
		{
			Logger.e("DBException caught while saving InfoMessage", e);
		}

		// Delete inbox object
		deleteProcessedMessageFromInbox();

		// Deleting related sentItemObject 
		deleteRelatedConversationIdFromSentItems();
	}

	/**
	 * Get the GID string
	 * 
	 * @param dataStructure
	 * @return BE name followed by the GID values, each ending with "~"
	 */
	protected String getGID(IDataStructure dataStructure)
	{
		// If the GIDs cannot be read, the key is just the BE name.
		String gid = dataStructure.getBEName();

		Object[] gidFields = new Object[]
		{
		};
		try
		{
			gidFields = dataStructure.getGids();
		}
		catch (DBException e)
		{
			e.printStackTrace();
		}

		for (Object gField : gidFields)
		{
			// For BE "ORDER" with GIDs 42 and "A", this builds "ORDER42~A~".
			gid = gid + String.valueOf(gField) + "~";
		}

		return gid;
	}

	/**
	 * Cache the status and GID of the existing records of the table, and of
	 * its children tables for a header.
	 * 
	 * @param headerTableName
	 * @param isHeader
	 * @throws DBException
	 */
	protected void cacheBE(String headerTableName, boolean isHeader) throws DBException
	{
		// Getting field meta
		List<String> gidFields = new ArrayList<String>();

		// GID columns are collected in field-meta order. That order fixes the order of the cache
		// key parts.
		FieldMeta[] fieldMetas = applicationManager.getFieldsMeta(headerTableName);

		for (FieldMeta fieldMeta : fieldMetas)
		{
			// Adding gid fields
			if (fieldMeta.isGid())
			{
				gidFields.add(fieldMeta.getFieldName());
			}
		}

		// Create query
		String query = "SELECT OBJECT_STATUS, SYNC_STATUS, LID, ";

		for (int i = 0; i < gidFields.size(); i++)
		{
			if (i == gidFields.size() - 1)
			{
				query = query + gidFields.get(i);
			}
			else
			{
				query = query + gidFields.get(i) + ", ";
			}
		}

		query = query + " FROM " + headerTableName;

		Logger.i("Get Records for Table : " + headerTableName);

		// Querying the application database
		Cursor cursor = applicationDataManager.executeQuery(query);

		// create reconcile object from cursor
		cacheReconcileObjectFromCursor(headerTableName, cursor, isHeader);

		// Children are cached with isHeader false, so the recursion goes only one level deep and
		// their rows go into beItemMap.
		if (isHeader)
		{
			String[] childrenTableNames = getChildrenTableNames(headerTableName);

			for (String childTableName : childrenTableNames)
			{
				cacheBE(childTableName, false);
			}
		}
	}

	/**
	 * Create reconcile object from cursor
	 * 
	 * @param tableName
	 * @param cursor
	 * @param isHeader
	 * @throws DBException
	 */
	private void cacheReconcileObjectFromCursor(String tableName, Cursor cursor, boolean isHeader) throws DBException
	{
		// The cursor from executeQuery must be a CrossProcessCursorWrapper. It is closed in the
		// finally block below.
		CrossProcessCursorWrapper sqliteCursor = (CrossProcessCursorWrapper) cursor;

		try
		{
			while (sqliteCursor.moveToNext())
			{
				// get all column names.
				String columnNames[] = sqliteCursor.getColumnNames();

				// array to store values
				Object[] columnValues = new Object[columnNames.length];

				// to get the sql data.
				int sqlType;

				// to get the data from cursor to the correspond object depend on the type of data.
				for (int i = 0; i < columnNames.length; i++)
				{

					sqlType = sqliteCursor.getType(i);
					switch (sqlType)
					{
						case Cursor.FIELD_TYPE_BLOB:
							columnValues[i] = sqliteCursor.getBlob(i);
							break;

						case Cursor.FIELD_TYPE_FLOAT:
							columnValues[i] = sqliteCursor.getDouble(i);
							break;

						case Cursor.FIELD_TYPE_INTEGER:
							columnValues[i] = sqliteCursor.getLong(i);
							break;

						case Cursor.FIELD_TYPE_STRING:
							columnValues[i] = sqliteCursor.getString(i);
							break;

						// For a NULL column getString gives null, and String.valueOf on that null
						// value gives the text "null". That is why the status checks below also
						// accept "null".
						case Cursor.FIELD_TYPE_NULL:
							columnValues[i] = sqliteCursor.getString(i);
							break;

						default:
							break;
					}
				}

				// Determining Reconcile Object
				ReconcileObject reconcileObject = new ReconcileObject();

				// The key starts with currentBEName, so currentBEName must be set to this table's
				// BE before caching.
				String gid = currentBEName;

				for (int i = 0; i < columnNames.length; i++)
				{
					// Any column other than LID, OBJECT_STATUS and SYNC_STATUS is a GID column and
					// is appended in SELECT order. The key must match getGID exactly, so cacheBE's
					// field-meta order has to match the order getGids returns. For example, with
					// GID values 42 and "A", the key is currentBEName + "42~A~".
					switch (columnNames[i])
					{
						case "LID":

							reconcileObject.setLid(String.valueOf(columnValues[i]));

							break;

						case "OBJECT_STATUS":

							String objectStatusValue = String.valueOf(columnValues[i]);

							if (Strings.isNullOrEmpty(objectStatusValue) || "null".equalsIgnoreCase(objectStatusValue))
							{
								reconcileObject.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
							}
							else
							{
								// The stored value is the enum ordinal, so 2 maps to values()[2].
								// A value that is out of range or not numeric throws, and the
								// catch below rethrows it as a DBException.
								reconcileObject.setObjectStatus(IDataStructure.OBJECT_STATUS.values()[(int) Long.parseLong(objectStatusValue)]);
							}

							break;

						case "SYNC_STATUS":

							String syncStatusValue = String.valueOf(columnValues[i]);

							if (Strings.isNullOrEmpty(syncStatusValue) || "null".equalsIgnoreCase(syncStatusValue))
							{
								reconcileObject.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
							}
							else
							{
								reconcileObject.setSyncStatus(IDataStructure.SYNC_STATUS.values()[(int) Long.parseLong(syncStatusValue)]);
							}

							break;

						default:

							gid = gid + String.valueOf(columnValues[i]) + "~";
					}
				}

				// A later row with the same key replaces the earlier entry.
				if (isHeader)
				{
					beHeaderMap.put(gid, reconcileObject);
				}
				else
				{
					beItemMap.put(gid, reconcileObject);
				}
			}
		}
		catch (SQLException sqlException)
		{
			String error = "SQLException caught. Table name: " + tableName
					+ " Exception: " + sqlException.getMessage();
			Logger.e(error, sqlException);

			throw new DBException(
					Class.class.getName(),
					"getDataStructuresFromCursor",
					"SQLException caught while creating datastructure, "
							+ sqlException.getMessage());
		}
		catch (Exception exception)
		{
			String error = "Exception caught. Table name: " + tableName
					+ " Exception: " + exception.getMessage();
			Logger.e(error, exception);

			throw new DBException(Class.class.getName(),
					"getDataStructuresFromCursor",
					"Exception caught while creating datastructure, "
							+ exception.getMessage());
		}
		finally
		{
			// close the cursor
			cursor.close();
		}
	}

	/**
	 * Get Children Table Names
	 * 
	 * @param tableName
	 * @return names of the non-header structures of the table's BE
	 * @throws DBException
	 */
	private String[] getChildrenTableNames(String tableName) throws DBException
	{
		// This throws instead of returning an empty array when the table or its BE has no meta.
		StructureMeta structureMeta = applicationManager.getStructureMeta(tableName);

		if (structureMeta == null)
		{
			throw new DBException(this.getClass().getName(),
					"getChildrenTableNames",
					"Structure meta not found for structure: " + tableName);
		}

		StructureMeta[] structureMetas = applicationManager.getStructureMetas(structureMeta.getBeName());

		if (structureMetas == null)
		{
			throw new DBException(this.getClass().getName(),
					"getChildrenTableNames",
					"Structure metas not found for BE: "
							+ structureMeta.getBeName());
		}

		// Exactly one structure per BE is expected to be the header. The array holds every
		// structure except that one, so for 4 structures it has 3 child names.
		String[] childrenTableNames = new String[structureMetas.length - 1];
		int indexForChildrenTableNames = 0;

		for (StructureMeta meta : structureMetas)
		{
			if (!meta.getIsHeader())
			{
				childrenTableNames[indexForChildrenTableNames++] = meta.getStructName();
			}
		}

		return childrenTableNames;
	}
}
