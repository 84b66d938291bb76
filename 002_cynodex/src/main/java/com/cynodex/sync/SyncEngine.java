/*
 * Serves as the single entry point through which an application queues business-entity data and
 * system messages for the server, and registers its handlers and listeners. The application calls
 * initialize after login; it reads demo mode, registers a connectivity receiver, loads a stored
 * SSL certificate for https URLs, and starts the sender, retriever, inbox, attachment and timer
 * workers. Asynchronous submissions are serialized to XML or JSON and wrapped in an OutObject. A
 * companion AttachmentOutObject is created when uploads are pending, and both are queued only
 * after the outbox and sent items are checked for the same BE LID. Synchronous submissions are
 * handed to SyncDataHandler, or answered from the local database in demo mode. Admin messages such
 * as data requests, the push id, user settings and the push test are built as DOM documents and
 * queued the same way.
 */
package com.cynodex.sync;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.location.Locations;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.message.MessageType;
import com.cynodex.message.UNVDataHelper;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.AttachmentOutObject;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.MobileAppSettings;
import com.cynodex.model.MobileUserSettings;
import com.cynodex.model.OutObject;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.attachment.AttachmentDownloader;
import com.cynodex.sync.in.DataRequestFunctionCallHandler;
import com.cynodex.sync.in.DataRetrieverService;
import com.cynodex.sync.in.IConflictHandler;
import com.cynodex.sync.in.Inbox;
import com.cynodex.sync.in.InboxHandler;
import com.cynodex.sync.in.SyncDataHandler;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.notifier.SynchronizationStateListener;
import com.cynodex.sync.out.AttachmentOutbox;
import com.cynodex.sync.out.AttachmentSender;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.out.ISyncAppCallback;
import com.cynodex.sync.out.ISyncFrameworkCallback;
import com.cynodex.sync.out.Outbox;
import com.cynodex.sync.out.SentItems;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.sync.response.SyncBEResponse;
import com.cynodex.utils.FileHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkChangeReceiver;
import com.cynodex.utils.PathManager;

import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * SyncEngine is the class that exposes the synchronization API to the 
 * applications. There will be only one instance of the SyncEngine class 
 * running at any point of time. Hence the application has to use the 
 * getInstance method to get the instance of SyncEngine 
 */

public class SyncEngine {
	
	/**
	 * Captured when the instance is built; destroy nulls it, and the next getInstance call builds
	 * a fresh engine that captures it again.
	 */
	private ApplicationManager applicationManager = ApplicationManager.getInstance(); 
	/**
	 * The lazily created single instance. destroy resets it, so an engine obtained afterwards
	 * starts with every field at its default and needs initialize again.
	 */
	private static SyncEngine syncEngine = null;
	/**
	 * Created and registered only by initialize, and only outside demo mode; destroy uses this
	 * reference to unregister it.
	 */
	private NetworkChangeReceiver networkChangeReceiver;

	/**
	 * Assigned in initialize after the demo-mode and settings steps; the queueing, lookup and
	 * removal methods use it, so they depend on initialize having reached that point.
	 */
	private Outbox outbox = null;
	/**
	 * Assigned in initialize after the workers start; read by the attachment queueing and lookup
	 * methods.
	 */
	private AttachmentOutbox attachmentOutbox = null;
	/**
	 * Stored for other sync components to fetch through its getter; nothing in this class calls
	 * it.
	 */
	private CustomDataHandler customDataHandler = null;
	/**
	 * Kept for retrieval through getSyncConflictHandler; this class only stores it.
	 */
	private IConflictHandler syncConflictHandler = null;
	/**
	 * Kept for retrieval through getNotificationListener; this class only stores it.
	 */
	private NotificationListener notificationListener = null;
	/**
	 * Kept for retrieval through getSynchronizationStateListener; destroy does not clear this
	 * field.
	 */
	private SynchronizationStateListener synchronizationStateListener = null;
	/**
	 * When set, sendDataRequests hands the whole function list to it on a new thread instead of
	 * queuing a request per function.
	 */
	private DataRequestFunctionCallHandler dataRequestFunctionCallHandler;

	
	/**
	 * Cached from UserSettingsManager by initialize. When true, async submit, resend and receive
	 * return without doing anything, and sync submit answers locally through getDemoMessage.
	 */
	private boolean applicationInDemoMode = false;
	
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	

	/**
	 * Reflects the value cached by the last initialize; false before initialize has run.
	 */
	public boolean getIsInDemoMode(){
		return applicationInDemoMode;
	}
	
	/**
	 * Private so that instances can only come from getInstance.
	 */
	private SyncEngine() {
	}

	/**
	 * Returns the instance of SyncEngine. Use this to call the synchronization APIs
	 * @return	SyncEngine instance 
	 */
	public static SyncEngine getInstance() {
		// The instance is created on the first call, or on the first call after destroy.
		if (syncEngine == null) {
			syncEngine = new SyncEngine();
		} 
		return syncEngine;
	}

	/**
	 * Framework-side data manager, fetched lazily from FrameworkManager where it is needed; the
	 * two queued-lookup helpers reassign it on every call.
	 */
	private IDataManager frameworkDataManager = null;
	
	/**
	 * Releases the registered handlers and listeners and 
	 * unregisters the network change receiver 
	 */
	public static void destroy() {
		// Clears the references the engine holds so that they can be released, then drops the
		// instance itself.
		if (syncEngine != null) {
			syncEngine.applicationManager = null;
			syncEngine.attachmentOutbox = null;
			syncEngine.customDataHandler = null;
			syncEngine.frameworkDataManager = null;
			syncEngine.notificationListener = null;
			syncEngine.outbox = null;
			syncEngine.syncConflictHandler = null;
			
			// unregisterReceiver throws when the receiver is not registered, so failures are
			// swallowed to let teardown finish.
			if (syncEngine.networkChangeReceiver != null) {
				try {
					FrameworkHelper.applicationContext.unregisterReceiver(syncEngine.networkChangeReceiver);
				} catch (Exception e) {};
			}
			// Nulling the static makes the next getInstance build a new engine rather than reuse
			// this emptied one.
			syncEngine = null;
			Logger.log(Logger.LEVEL_IMPORTANT, SyncEngine.class.getName(),
					"destroy", "Destroyed");
		} else {
			Logger.log(Logger.LEVEL_IMPORTANT, SyncEngine.class.getName(),
					"destroy", "Destroy not required. Already null.");
		}
	}

	/**
	 * Initializes the Sync engine. Once the application login is successful, this
	 * method has to be called to start all the synchronization threads. This is done to 
	 * ensure that the synchronization threads are not started before a successful login 
	 */
	public void initialize() {
		try {
			// Demo mode is read first; if that read fails, initialize stops before any worker is
			// started or the outbox is assigned.
			applicationInDemoMode = UserSettingsManager.getInstance().getDemoMode();
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(),"initialize", "Login mode initialization failed. Exception: "+ e.getMessage());
			return ;
		}

		if (applicationInDemoMode) {
			return ; // no need to start connectivity in demo mode. Any attempt to send a message to server will result in error.
		}
		try {
			// adding listener to listen to network connectivity state changes
			networkChangeReceiver = new NetworkChangeReceiver();
			// Falls back to the login context when FrameworkHelper has none yet; the assignment
			// stays in place and is later used by destroy when it unregisters the receiver.
			if(FrameworkHelper.applicationContext == null){
				FrameworkHelper.applicationContext=LoginParameters.getContext();
			}
			if(FrameworkHelper.applicationContext!=null){
				// Registers on the application context for CONNECTIVITY_ACTION broadcasts; any
				// failure is only logged, and startup continues without network change events.
				FrameworkHelper.applicationContext.getApplicationContext().registerReceiver(networkChangeReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}else{
				Logger.e("Application context in FrameworkHelper is null. Ignoring NetworkChange event registration.");
			}
		} catch (Exception e) {
			Logger.e("Exception caught while registering for NetworkChange event registration." + e.getMessage());
		}
		// A DBException while reading the URL leaves it null, which skips the certificate step
		// below.
		String url = null;
		try {
			url= FrameworkSettingsManager.getInstance().getUrl();
		} catch (DBException e) {
			e.printStackTrace();
		}
		if (url != null && (url.toLowerCase().contains("https"))) {
			SharedPreferences sharedPrefs = LoginParameters.getContext().getSharedPreferences("SSL_CERTIFICATE",Context.MODE_PRIVATE);
			LoginParameters.setSSLCert(sharedPrefs.getString("SSL_CERTIFICATE", ""));
		}
		
		// The outbox must be fetched before the workers start, because the queue methods and the
		// final folder check rely on it.
		outbox = Outbox.getInstance();
		// Runs before DataSender starts, so the sender never reads the queue before this call has
		// finished updating the queued objects.
		outbox.unlockAllOutObject();
		// The workers start in a fixed order: the sender, then an immediate background fetch, the
		// inbox handler, the attachment downloader and sender, and finally the auto-sync timer.
		DataSender.getInstance().start();
		DataRetrieverService.getInstance().getMessagesInBackground();
		InboxHandler.getInstance().start();
		AttachmentDownloader.getInstance().start();
		AttachmentSender.getInstance().start();
		SentItems.getInstance().startAutoSyncTimerForGetMessage();
		
		// Needed by sendAttachmentToServerAsync and isInAttachmentOutbox.
		attachmentOutbox = AttachmentOutbox.getInstance();
		Locations.getInstance().RegisterForLocationTracking();

		// Runs last, after the queues are set up, so the counts it compares against reflect the
		// state at startup.
		sanityCheckForInBoxAndOutBoxMessageFile();
	}
	
	/**
	 * Null before initialize, and also in demo mode, where registration is skipped.
	 */
	public NetworkChangeReceiver getNetworkChangeReceiver() {
		return networkChangeReceiver;
	}

	/**
	 * Registers a custom data handler (that implements the CustomDataHandler 
	 * interface) with the synchronization engine 
	 * @param customDataHandler	CustomDataHandler implementation
	 */
	public void registerCustomDataHandler(CustomDataHandler customDataHandler) {
		// Replaces any earlier handler; passing null clears it.
		this.customDataHandler = customDataHandler;
	}

	/**
	 * Returns the registered custom data handler
	 * @return CustomDataHandler implementation
	 */
	public CustomDataHandler getCustomDataHandler() {
		// Returns whatever was last registered, or null if nothing was registered.
		return customDataHandler;
	}

	/**
	 * Registers conflict handler (that implements the ConflictHandler 
	 * interface) with the synchronization engine. Conflicts in BE will occur 
	 * if the BE data has been synchronized to the server, and during that time 
	 * the server modified the same business entity and sent to the client
	 * @param syncConflictHandler	Conflict handler implementation
	 */
	public void registerSyncConflictHandler(IConflictHandler syncConflictHandler) {
		// Replaces any earlier conflict handler; this class never invokes it itself.
		this.syncConflictHandler = syncConflictHandler;
	}

	/**
	 * Returns the registered sync conflict handler
	 * @return	Conflict handler implementation
	 */
	public IConflictHandler getSyncConflictHandler() {
		return syncConflictHandler;
	}
	
	/**
	 * Registers a notification listener (that implements the NotificationListener 
	 * interface) with the synchronization engine. Application will receive native push 
	 * notifications broadcast messages (if any) that came from the server to the application
	 * @param notificationListener	NotificationListener implementation
	 */
	public void registerNotificationListener(NotificationListener notificationListener) {
		// Replaces any earlier listener; passing null clears it.
		this.notificationListener = notificationListener;
	}
	
	/**
	 * Returns the registered notification listener
	 * @return	NotificationListener implementation
	 */
	public NotificationListener getNotificationListener() {
		return notificationListener;
	}
	
	/**
	 * Registers a Synchronization State Listener. An application can implement 
	 * the synchronization state listener in order to know the current state of the 
	 * synchronization.
	 * @param synchronizationStateListener
	 */
	public void registerSynchronizationStateListener(SynchronizationStateListener synchronizationStateListener) {
		// Replaces any earlier state listener; destroy leaves this field untouched.
		this.synchronizationStateListener = synchronizationStateListener;
	}
	
	/**
	 * Returns the registered synchronization state listener
	 * @return
	 */
	public SynchronizationStateListener getSynchronizationStateListener() {
		return synchronizationStateListener;
	}
	
	/**
	 * Method to manually pull messages from the server
	 */
	public void receiveData() {
		// In demo mode the manual pull is a silent no-op rather than an error.
		if ( applicationInDemoMode) {
			return ; // we cannot get messages from server in demo mode.
		}
		// Triggers the same background fetch that initialize starts.
		DataRetrieverService.getInstance().getMessagesInBackground();
	}
	
	/**
	 * Method to resend all the data in asynchronous mode to the server
	 * @param requestType	MESSAGE_REQUEST_TYPE (PULL/RQST/QUERY)
	 * @param dataStructure	DataStructure
	 * @param customData	String
	 * @param processAgentFunctionName	Process Agent Function Name
	 * @param beName		String
	 * @param beLid			String
	 * @param byPassAttachment	boolean 
	 * @throws ApplicationException
	 */
	public void resubmitInAsyncMode(SyncConstants.MESSAGE_REQUEST_TYPE requestType,
			IDataStructure dataStructure, String customData,
			String processAgentFunctionName, String beName, String beLid, boolean byPassAttachment) throws ApplicationException {
		// In demo mode the resubmission is silently ignored, and no exception is thrown.
		if ( applicationInDemoMode) {
			return ; // we cannot send any message in demo mode. 
		}
		// The structure is required here, because its LID is the key used to purge earlier copies.
		if (dataStructure == null) {
			throw new ApplicationException(getClass().getName(), "resendToServer", "DataStructure cannot be null");
		}
		// Any earlier copy is purged from the outbox and sent items first. Otherwise
		// submitInAsyncMode would merge into the queued copy, or throw because the LID is already
		// in sent items.
		deleteFromSentItemsAndOutbox(dataStructure.getLid());
		try {
			// A DBException is logged and swallowed here; an ApplicationException from validation
			// or queueing still reaches the caller.
			submitInAsyncMode(requestType, dataStructure, customData, processAgentFunctionName, beName, beLid, byPassAttachment);
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "resendDataInAsyncMode", "Resend data in Async failed, DBException: " + e.getMessage());
		}
	}

	/**
	 * Method to resend all the data in async mode to the server
	 * @param outObject		Has details of BE being resent
	 * @throws ApplicationException
	 */
	public void resendDataInAsyncMode(OutObject outObject) throws ApplicationException, DBException {
		// Silently ignored in demo mode, before the null check runs.
		if ( applicationInDemoMode) {
			return ; // we cannot send any message in demo mode. 
		}
		if (outObject==null){
			throw new ApplicationException(getClass().getName(), "resendDataInAsyncMode", "OutObject is null. So cannot resend");
		} else {
			// Purging by the object's BE LID first lets sendToServerAsync queue it as new instead
			// of merging it or rejecting it as already sent.
			deleteFromSentItemsAndOutbox(outObject.getBELid());
			sendToServerAsync(outObject);
		}
	}
	
	/**
	 * Method to submit the OutObject instance to the Server
	 * @param outObject
	 * @throws ApplicationException
	 */
	public void sendToServerAsync(OutObject outObject)
			throws ApplicationException, DBException {
		// sendToServerSync also lands here, so in demo mode both the sync and async queue paths
		// drop the object without notice.
		if ( applicationInDemoMode) {
			return ; // we cannot send any message in demo mode. 
		}

		// The BE LID is the key for the duplicate checks; admin messages built in this class never
		// set one.
		String beLid = outObject.getBELid();
		boolean isInOutbox = isInOutbox(beLid);
		// When the LID is already queued, the function name of the incoming object is saved, and
		// outObject is then replaced by the stored row. From here on the incoming object is
		// discarded, and the queued row is rebuilt in place.
		if(isInOutbox){
			String functionName = outObject.getFunctionName();
			outObject = checkIfBEIsAlreadyQueued(beLid);
			// A row that the sender has locked cannot be changed, so the caller gets an exception
			// instead.
			if(outObject.getOutObjectStatus()==OutObject.OUT_OBJECT_STATUS.LOCKED_FOR_SENDING){
				throw new ApplicationException(getClass().getName(), "sendToServerAsync", "Cannot modify. OutObject is locked for sending");
			}else {
				// The rows merge when the incoming function name is null or equals the queued one
				// ignoring case. For example, queued "SAVE_ORDER" and incoming "save_order" merge,
				// while incoming "DELETE_ORDER" goes to the else branch and throws.
				if(functionName == null || outObject.getFunctionName().equalsIgnoreCase(functionName)){
					// The LOCKED_FOR_MODIFY status is stored before the payload is regenerated; a
					// failed update is only logged, and the rebuild goes ahead anyway.
					outObject.setOutObjectStatus(OutObject.OUT_OBJECT_STATUS.LOCKED_FOR_MODIFY);
					if (frameworkDataManager == null) {
						frameworkDataManager = FrameworkManager.getInstance().getDataManager();
					}
					
					try {
						frameworkDataManager.update(outObject);
					} catch (DBException e) {
						Logger.e("Update Failed, DBException: " + e.getMessage());
					}
					
					// The header is reloaded from the application database by BE name and LID, so
					// the rebuilt payload reflects the current saved record rather than the data
					// the caller passed in.
					IDataStructure dataStructure = getDataStructureForBELid(outObject);

					String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
					String dataStringForChangedBE = "";
					
					// Update ChangedBe

					UNVDataHelper.DATA_TYPE data_type = UNVDataHelper.DATA_TYPE.CHANGED_QUEUED;
					
					// The stored request type string is compared with the enum's toString, which
					// matches how the private sendToServerAsync stores it. QUERY rows serialize
					// ALL data; every other type serializes CHANGED_QUEUED.
					if (SyncConstants.MESSAGE_REQUEST_TYPE.QUERY.toString().equals(outObject.getRequestType())) {
						data_type = UNVDataHelper.DATA_TYPE.ALL;
					}

					// A data format of "XML" in any case produces XML; any other setting,
					// including null, produces JSON.
					if ("XML".equalsIgnoreCase(dataFormat)) {
						dataStringForChangedBE = UNVDataHelper.generateMessageIBXML(dataStructure, data_type );
					} else {
						dataStringForChangedBE = UNVDataHelper.generateMessageIBJSON(dataStructure, data_type);
					}
					
					try {
						// The new payload and the NONE status are written together in one update,
						// which returns the row to a state the sender can pick up.
						outObject.setMessageXml(dataStringForChangedBE.getBytes());
						outObject.setOutObjectStatus(OutObject.OUT_OBJECT_STATUS.NONE);
						frameworkDataManager.update(outObject);
					} catch (DBException e) {
						Logger.e("Update Failed, DBException: " + e.getMessage());
					}
				} else {
					throw new ApplicationException(getClass().getName(), "sendToServerAsync", "Cannot modify. OutObject is already queued for" + outObject.getFunctionName());
				}
			}
		}
		
		// Both the merged path and the new path reach this point. A LID already in sent items is
		// rejected, and otherwise the object, whether the merged row or the new one, goes to
		// outbox.add.
		boolean isInSentItems = isInSentItems(beLid);
		if (isInSentItems) {
			String error = "Object already present in sent items. Cannot queue the same object twice. BE Name: " 
				+ outObject.getBEName() + " Process Agent Name: " + outObject.getFunctionName() + " BE Name: "
				+ outObject.getBEName() + " BE Lid: " + outObject.getBELid() + " Data: " + outObject.getMessageXml();
			throw new ApplicationException(getClass().getName(), "sendToServerAsync", error);
		}
		
		try {
			// Every exception from the outbox, not just DB errors, is wrapped into an
			// ApplicationException that names the BE and the process agent function.
			outbox.add(outObject);
		} catch (Exception e) {
			String error = "Exception while adding data structure to outbox. BE Name: " 
					+ outObject.getBEName() + " Process Agent Name: " + outObject.getFunctionName() + " Exception: "
					+ e.getMessage() + " Data: " + outObject.getMessageXml();
			throw new ApplicationException(getClass().getName(), "sendToServerAsync", error);
		}
	}
	
	/**
	 * Reads the OutObject rows whose BE header LID matches and returns the first one. It returns
	 * null only if the query throws or returns null; its caller reaches it only after isInOutbox
	 * has reported the LID as queued.
	 */
	private OutObject checkIfBEIsAlreadyQueued(String beLid){
		IDataStructure dataStructures[] = null;
		OutObject outObject = null;
		String whereClause = OutObject.BE_HEADER_LID+" = '"+beLid+"'";
		frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		try {
			dataStructures = frameworkDataManager.get(OutObject.TABLE_NAME, whereClause, OutObject.class);
		} catch (DBException e) {
			Logger.e("No such outobject present in database, BE LID: " +beLid);
		}
		if(dataStructures!=null){
			outObject = (OutObject)dataStructures[0];
		}
		return outObject;
	}
	
	/**
	 * Maps the BE name to its header structure, then fetches the header row by LID. It returns
	 * null on a DBException, and the serializers then receive that null.
	 */
	private IDataStructure getDataStructureForBELid(OutObject outObject) {
		try {
			ApplicationManager applicationManager = ApplicationManager.getInstance();
			IDataManager dataManager = applicationManager.getDataManager();
			StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(outObject.getBEName());
			String structureName = structureMeta.getStructName();
			String whereClause = "LID='" + outObject.getBELid() + "'";
			IDataStructure[] dataStructures = dataManager.get(structureName, whereClause);
			return dataStructures[0];
		} catch (DBException dbe) {
			Logger.e("DBException caught while getting business entity from database, BE-NAME: "+ outObject.getBEName() 
						+ ", BE-LID: " + outObject.getBELid() + ", " + dbe.getMessage(),dbe);
		}
		return null;
	}
	
	/**
	 * Mirrors sendToServerAsync for attachments keyed by the BE header LID. The status updates go
	 * to the incoming object rather than the stored one, a null function name is not accepted, and
	 * no payload is rebuilt.
	 */
	public void sendAttachmentToServerAsync(AttachmentOutObject attachmentOutObject) throws ApplicationException {
		if ( applicationInDemoMode) {
			return ; // we cannot send any message in demo mode. 
		}

		String beLid = attachmentOutObject.getBEHeaderLid();
		boolean isInAttachmentOutbox = isInAttachmentOutbox(beLid);
		if(isInAttachmentOutbox){
			AttachmentOutObject attachmentOutObjectQueued = checkIfBEWithAttachmentIsAlreadyQueued(beLid);
			// The queued attachment object is checked for LOCKED_FOR_SENDING; a locked one cannot
			// be replaced.
			if(attachmentOutObjectQueued.getAttachmentOutObjectStatus()==AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.LOCKED_FOR_SENDING){
				throw new ApplicationException(getClass().getName(), "sendAttachmentToServerAsync", "Cannot modify. AttachmentOutObject is locked for sending");
			}else {
				// Matching is case-insensitive on the queued and incoming function names; calling
				// equalsIgnoreCase requires the queued name to be non-null.
				if(attachmentOutObjectQueued.getFunctionName().equalsIgnoreCase(attachmentOutObject.getFunctionName())){
					// The two updates run back to back, so the stored status passes through
					// LOCKED_FOR_MODIFY and ends at NONE.
					attachmentOutObject.setAttachmentOutObjectStatus(AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.LOCKED_FOR_MODIFY);
					if (frameworkDataManager == null) {
						frameworkDataManager = FrameworkManager.getInstance().getDataManager();
					}
					try {
						frameworkDataManager.update(attachmentOutObject);
					} catch (DBException e) {
						Logger.e("Update Failed, DBException: " + e.getMessage());
					}
					try {
						attachmentOutObject.setAttachmentOutObjectStatus(AttachmentOutObject.ATTACHMENT_OUT_OBJECT_STATUS.NONE);
						frameworkDataManager.update(attachmentOutObject);
					} catch (DBException e) {
						Logger.e("Update Failed, DBException: " + e.getMessage());
					}
				} else {
					throw new ApplicationException(getClass().getName(), "sendAttachmentToServerAsync", "Cannot modify. AttachmentOutObject is already queued for" + attachmentOutObjectQueued.getFunctionName());
				}
			}
		}
		
		// The check uses the same sent-items store and the same LID key as data messages, so a
		// header whose data message is in sent items also blocks its attachments.
		boolean isInSentItems = isInSentItems(beLid);
		if (isInSentItems) {
			String error = "Object already present in sent items. Cannot queue the same object twice. BE Name: " 
				+ attachmentOutObject.getBEName() + " Process Agent Name: " + attachmentOutObject.getFunctionName() + " BE Name: "
				+ attachmentOutObject.getBEName() + " BE Lid: " + attachmentOutObject.getBEHeaderLid();
			throw new ApplicationException(getClass().getName(), "sendToServerAsync", error);
		}
		
		try {
			// Any exception from the attachment outbox is wrapped with the BE name and the
			// function name.
			attachmentOutbox.add(attachmentOutObject);
		} catch (Exception e) {
			String error = "Exception while adding data structure to outbox. BE Name: " 
					+ attachmentOutObject.getBEName() + " Process Agent Name: " + attachmentOutObject.getFunctionName() + " Exception: "
					+ e.getMessage();
			throw new ApplicationException(getClass().getName(), "sendAttachmentToServerAsync", error);
		}
		
	}

	/**
	 * Same lookup as checkIfBEIsAlreadyQueued, run against the AttachmentOutObject table,
	 * returning the first match or null.
	 */
	private AttachmentOutObject checkIfBEWithAttachmentIsAlreadyQueued(String beLid){
		IDataStructure dataStructures[] = null;
		AttachmentOutObject attachmentOutObject = null;
		String whereClause = AttachmentOutObject.BE_HEADER_LID+" = '"+beLid+"'";
		frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		try {
			dataStructures = frameworkDataManager.get(AttachmentOutObject.TABLE_NAME, whereClause, AttachmentOutObject.class);
		} catch (DBException e) {
			Logger.e("No such attachmentOutObject present in database, BE LID: " +beLid);
		}
		if(dataStructures!=null){
			attachmentOutObject = (AttachmentOutObject)dataStructures[0];
		}
		return attachmentOutObject;
	}
			
	/**
	 * Builds a fresh OutObject with sync type ASYNC, the message type and subtype as decimal
	 * strings, and byPassAttachment as "true" or "false". A null or empty function name is
	 * rejected before any of that.
	 */
	private void sendToServerAsync(int messageType, int messageSubType, SyncConstants.MESSAGE_REQUEST_TYPE requestType, String data, String processAgentFunctionName, String beName, String lid, boolean byPassAttachment) 
			throws ApplicationException {
		if (Strings.isNullOrEmpty(processAgentFunctionName)) {
			throw new ApplicationException(getClass().getName(), "sendToServerAsync", "Process agent function name is mandatory");
		} 
		try {
			OutObject outObject = new OutObject();
			outObject.setSyncType(SyncConstants.SYNC_MODE.ASYNC.toString());
			outObject.setFunctionName(processAgentFunctionName);
			outObject.setMessageType(String.valueOf(messageType));
			outObject.setMessageSubType(String.valueOf(messageSubType));
			outObject.setRequestType(requestType.toString());
			outObject.setBEName(beName);
			outObject.setBELid(lid);
			// data must be non-null here; submitInAsyncMode turns null custom data into "" before
			// calling this method.
			outObject.setMessageXml(data.getBytes());
			outObject.setByPassAttachment(String.valueOf(byPassAttachment)); 
			
			// adds the attachments that were saved in local db to upload later
			if (!byPassAttachment) {
				if (ApplicationManager.getInstance().isAttachmentSupported(beName)) {
					boolean attachmentItemsExist = doPendingAttachmentsExist(lid, beName);
					if (attachmentItemsExist) {
						AttachmentOutObject attachmentOutObject = new AttachmentOutObject();
						attachmentOutObject.setBEName(beName);
						attachmentOutObject.setBEHeaderLid(lid);
						attachmentOutObject.setFunctionName(processAgentFunctionName);
						// An ApplicationException from queuing the attachment propagates out of
						// this method, so the data message below is then never queued.
						sendAttachmentToServerAsync(attachmentOutObject);
					}
				}
			}
			// The message goes through the public method, so it gets the same demo, merge and
			// sent-items checks as any direct caller.
			sendToServerAsync(outObject);
		} catch (DBException e) {
			// Only a DBException is logged and swallowed here; validation and queueing errors
			// still propagate to the caller.
			Logger.e("DBException caught while sending data in async " + e.getMessage(),e);
		}
	}

	/**
	 * Internal method to help determine if a there are any attachments already in storage that need to be sent to the server
	 * 
	 * @param beLid
	 * @param beName
	 * 
	 * @return true if there are attachments already stored that are marked as 'Pending upload', false otherwise
	 * @throws ApplicationException
	 */
	private boolean doPendingAttachmentsExist(String beLid, String beName) throws ApplicationException {
		
		// Both values are required, because they select the header whose attachment rows are
		// inspected.
		if (beName == null) {
			throw new ApplicationException(getClass().getName(), "add", "BE cannot be null");
		} else if (beLid == null) {
			throw new ApplicationException(getClass().getName(), "add", "BE LID cannot be null");
		}
		
		try {
			IDataManager applicationDataManager = applicationManager.getDataManager();
			StructureMeta structureMeta = applicationManager.getHeaderStructureMeta(beName);
			// A BE without header metadata yields false rather than an error, so the message is
			// still queued, just without attachments.
			if (structureMeta == null) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "doPendingAttachmentsExist", "Invalid BE. Cannot upload attachments. BE Name: " + beName);
				return false;
			}

			// The header is looked up by LID in the header structure's table; only the first row
			// found is used.
			String whereClause = "LID = '"	+ beLid + "'";
			IDataStructure[] headers = applicationDataManager.get(structureMeta.getStructName(), whereClause);

			if (headers == null || headers.length == 0) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "doPendingAttachmentsExist",
						"Header not found. Cannot check for attachments.");
				return false;
			}

			IDataStructure header = headers[0];
			AttachmentItem[] items = getAttachments(header);
			// True only when at least one child row is in the SAVED_FOR_UPLOAD state. Any
			// exception along the way is logged and turns into false.
			if (items != null && items.length > 0) {
				return true;
			}
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
					"doPendingAttachmentsExist", "Exception :" + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Internal Method to retrieve the attachments of a header 
	 * that are saved for upload 
	 * @param header	IDataStructure
	 * @return	Attachment items, or null if there are none
	 */
	private AttachmentItem[] getAttachments(IDataStructure header) {
		
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		IDataStructure[] dataStructures = null;
		try {
			IDataManager applicationDataManager = applicationManager.getDataManager();
			String beName = header.getBEName();
        	// Stored statuses are compared with the enum ordinal as a string, so reordering
        	// ATTACHMENT_ITEM_STATUS would change which rows match.
        	String whereClause = "ATTACHMENT_STATUS = '" + AttachmentItem.ATTACHMENT_ITEM_STATUS.SAVED_FOR_UPLOAD.ordinal() +"'";
 	        // The child table name is the BE name plus "_ATTACHMENT"; for example, BE "ORDER" is
 	        // read from "ORDER_ATTACHMENT".
 	        String attachmentStructName = beName + "_ATTACHMENT";
	        dataStructures = applicationDataManager.getChildren(attachmentStructName, whereClause, null, header);
        
        } catch (DBException e) {
        	Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "getAttachments", "DBException while getting attachment items of a business header: " + e.getMessage());
        }
        // Both an empty result and a failed query return null, so callers cannot tell "no uploads
        // pending" apart from "lookup failed".
        if(dataStructures==null || dataStructures.length ==0){
        	Logger.i("dataStructures is null, while checking if the IdataStructure in question supports attachments and if it has one");
            return null;
        }
        AttachmentItem[] items = new AttachmentItem[dataStructures.length];
        // System.arraycopy throws ArrayStoreException unless every returned row is an
        // AttachmentItem instance.
        System.arraycopy(dataStructures, 0, items, 0, dataStructures.length);        
        return items; 
	}

	/**
	 * Method to submit the OutObject instance to the Server in 
	 * synchronous mode. The application will receive the data
	 * in the auto callback method
	 * @param requestType	MESSAGE_REQUEST_TYPE 
	 * @param dataStructure 
	 * @param customData
	 * @param processAgentFunctionName
	 * @param autoSave
	 * @param appCallback
	 * @throws ApplicationException
	 * @throws DBException
	 */
	public void submitInSyncMode(SyncConstants.MESSAGE_REQUEST_TYPE requestType, IDataStructure dataStructure, String customData,
			String processAgentFunctionName, boolean autoSave, ISyncAppCallback appCallback) throws ApplicationException, DBException {
		// In demo mode no request is made; the callback receives a locally built response at once.
		if (applicationInDemoMode) {
			getDemoMessage(appCallback, dataStructure);
			return;
		}
		// PULL and QUERY go to the pull/query sender, and RQST goes to the data sender. A non-null
		// structure takes precedence over custom data, and any other request type does nothing.
		switch (requestType) {
		case PULL:
		case QUERY:
			if (dataStructure != null) {
				SyncDataHandler.sendDataPullQueryInSyncMode(requestType, dataStructure, processAgentFunctionName, autoSave, appCallback);
			} else {
				SyncDataHandler.sendDataPullQueryInSyncMode(requestType, customData, processAgentFunctionName, autoSave, appCallback);
			}
			break;
		case RQST:
			if (dataStructure != null) {
				SyncDataHandler.sendDataInSyncMode(dataStructure, processAgentFunctionName, autoSave, appCallback);
			} else {
				SyncDataHandler.sendDataInSyncMode(customData, processAgentFunctionName, autoSave, appCallback);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Method to submit the OutObject instance to the Server in 
	 * asynchronous mode. The application will receive the data 
	 * in the auto callback method
	 * @param requestType
	 * @param dataStructure
	 * @param customData
	 * @param processAgentFunctionName
	 * @param beName
	 * @param beLid
	 * @param byPassAttachment
	 * @throws ApplicationException
	 * @throws DBException
	 */
	public void submitInAsyncMode(SyncConstants.MESSAGE_REQUEST_TYPE requestType,
			IDataStructure dataStructure, String customData,
			String processAgentFunctionName, String beName, String beLid, boolean byPassAttachment) 
					throws ApplicationException, DBException {
		// Silently ignored in demo mode, like the other async entry points.
		if ( applicationInDemoMode) {
			return ; // we cannot send any message in demo mode. 
		}
		// Null custom data becomes "" so that the emptiness checks and the later getBytes call
		// both work.
		if (customData == null) {
			customData = "";
		}
		
		switch (requestType) {
		case PULL:
		case QUERY:
			// For PULL and QUERY the structure is serialized with ALL data. The BE name is checked
			// only after serialization, and the LID is taken from the structure rather than from
			// beLid.
			if (dataStructure != null) {
				String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
				String dataString = "";
				if ("XML".equalsIgnoreCase(dataFormat)) {
					dataString = UNVDataHelper.generateMessageIBXML(dataStructure, UNVDataHelper.DATA_TYPE.ALL);
				} else {
					dataString = UNVDataHelper.generateMessageIBJSON(dataStructure, UNVDataHelper.DATA_TYPE.ALL);
				}
				if (beName == null) {
					throw new ApplicationException(getClass().getName(),
							"submitInAsyncModeRequestType:" + requestType, "BE Name cannot be null");
				}
				sendToServerAsync(MessageType.MESSAGE_TYPE_APPLICATION, 
						MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML, 
						requestType, 
						dataString, 
						processAgentFunctionName, 
						beName, 
						dataStructure.getLid(),
						byPassAttachment); 
			} else {
				// Without a structure, non-empty custom data is sent with the NATIVE subtype, and
				// empty data with the IBXML subtype and an empty payload. In both cases the BE
				// name and LID are null.
				if (!Strings.isNullOrEmpty(customData)) {
					sendToServerAsync(MessageType.MESSAGE_TYPE_APPLICATION, 
							MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE, 
							requestType, 
							customData, 
							processAgentFunctionName, 
							null, 
							null,
							byPassAttachment); 
				} else {
					sendToServerAsync(MessageType.MESSAGE_TYPE_APPLICATION, 
							MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML, 
							requestType, 
							customData, 
							processAgentFunctionName, 
							null, 
							null,
							byPassAttachment); 
				}
			}
			break;
		case RQST:
			// For RQST, the BE name, a registered BusinessEntityMeta and beLid are all required
			// before any serialization takes place.
			if (beName == null) {
				throw new ApplicationException(getClass().getName(), "submitInAsyncModeRequestType:" + requestType, "BE Name cannot be null");
			}
			BusinessEntityMeta businessEntityMeta;
			try {
				businessEntityMeta = applicationManager.getBusinessEntityMeta(beName);
			} catch (DBException e) {
				e.printStackTrace();
				// A metadata lookup failure is converted into an ApplicationException carrying the
				// DB message.
				throw new ApplicationException(getClass().getName(), "submitInAsyncMode", e.getMessage());
			}
			if (businessEntityMeta == null) {
				throw new ApplicationException(getClass().getName(), "submitInAsyncMode", "Invalid BE: " + beName);
			}
			if (beLid == null) {
				throw new ApplicationException(getClass().getName(), "submitInAsyncMode", "BE LID cannot be null. Be Name: " + beName);
			}
			// A RQST sends only CHANGED data. An empty result is rejected, so a structure with no
			// changes produces an error rather than an empty message.
			if (dataStructure != null) {
				String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
				String dataString = "";
				if ("XML".equalsIgnoreCase(dataFormat)) {
					dataString = UNVDataHelper.generateMessageIBXML(dataStructure, UNVDataHelper.DATA_TYPE.CHANGED) ;
				} else {
					dataString = UNVDataHelper.generateMessageIBJSON(dataStructure, UNVDataHelper.DATA_TYPE.CHANGED);
				}
				if (dataString == null || dataString.isEmpty()) {
					throw new ApplicationException(getClass().getName(), "submitInAsyncMode", "Data cannot be retrieved for the datastructure: "
							+ dataStructure.getBEName() + " LID: " + dataStructure.getLid());
				}
				// The structure's own LID is queued here; the beLid parameter only had to be
				// non-null to pass validation.
				sendToServerAsync(MessageType.MESSAGE_TYPE_APPLICATION, 
						MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML, 
						requestType, 
						dataString, 
						processAgentFunctionName, 
						beName, 
						dataStructure.getLid(),
						byPassAttachment); 
			} else {
				// Without a structure, the supplied BE name and LID are attached, so the duplicate
				// and merge checks apply to that LID.
				if (!Strings.isNullOrEmpty(customData)) {
					sendToServerAsync(MessageType.MESSAGE_TYPE_APPLICATION, 
							MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE, 
							requestType, 
							customData, 
							processAgentFunctionName, 
							beName, 
							beLid,
							byPassAttachment); 
				} else {
					sendToServerAsync(MessageType.MESSAGE_TYPE_APPLICATION, 
							MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML, 
							requestType, 
							customData, 
							processAgentFunctionName, 
							beName, 
							beLid,
							byPassAttachment); 
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Method to send msgs to Server
	 * @param outObject
	 * @throws ApplicationException
	 * @throws DBException
	 */
	public void sendToServerSync(OutObject outObject) throws ApplicationException, DBException {
		// Nothing is sent immediately: the object is queued exactly as sendToServerAsync would
		// queue it. The SYNC type set by the admin-message builders is carried in the object.
		sendToServerAsync(outObject);
	}

	/**
	 * Internal Method to retrieve business entity Name
	 * @param tableName	String
	 * @return	businessEntityName
	 * @throws ApplicationException
	 */
	private String getBEName(String tableName) throws ApplicationException {
		// Maps a table name to its business entity through StructureMeta; a lookup failure and a
		// missing meta both raise an ApplicationException.
		StructureMeta stuctureMeta = null;
		try {
			stuctureMeta = applicationManager.getStructureMeta(tableName);
		} catch (DBException e) {
			String error = "Exception while getting structure meta from database. Table Name: " + tableName + " Exception: " + e.getMessage();
			throw new ApplicationException(getClass().getName(), "getBEName", error);
		}
		if (stuctureMeta == null) {
			throw new ApplicationException(getClass().getName(), "getBEName", "Structure meta not found for table: " + tableName);
		}
		String beName = stuctureMeta.getBeName();
		return beName;
	}

	/**
	 * Internal Method to delete the business entity from the sent items and outbox 
	 * @param beLid	String
	 * @throws ApplicationException
	 */
	private void deleteFromSentItemsAndOutbox(String beLid) throws ApplicationException {
		// A null LID has nothing to match, so the purge is skipped; the message is logged only at
		// debug level.
		if (beLid == null) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.d("BE Lid is null");
			}
			return;
		}

		// Remove if present in Outbox
		boolean outboxPresent = false;
		// The outbox entry is removed only if present. A DB error ends the purge before the
		// sent-items step runs.
		try {
			outboxPresent = outbox.isInQueue(beLid);
		} catch (DBException dbException) {
			throw new ApplicationException(getClass().getName(), "deleteFromSentItemsAndOutbox", "DB Exception while fetching object from outbox: " + dbException.getMessage());
		}
		if (outboxPresent) {
			try {
				outbox.remove(beLid);
			} catch (DBException dbException) {
				throw new ApplicationException(getClass().getName(), "deleteFromSentItemsAndOutbox", "DBException while removing object from outbox: " + dbException.getMessage());
			}
		}

		// Remove if present in Sent items.
		SentItems sentItems = SentItems.getInstance();
		SentItemObject sentItemObject = null;
		try {
			sentItemObject = sentItems.getByBeLid(beLid);
		} catch (DBException dbException) {
			throw new ApplicationException(getClass().getName(), "deleteFromSentItemsAndOutbox", "DBException while fetching object from sent items: " + dbException.getMessage());
		}
		if (sentItemObject != null) {
			try {
				sentItems.remove(sentItemObject.getConversationId());
			} catch (DBException dbException) {
				throw new ApplicationException(getClass().getName(), "deleteFromSentItemsAndOutbox", "DBException while removing object from sent items: " + dbException.getMessage());
			}
		}
	}

	/**
	 * Method to check if the business entity is in outbox 
	 * @param beLid	String
	 * @return	boolean
	 * @throws ApplicationException
	 */
	public boolean isInOutbox(String beLid) throws ApplicationException {
		try {
			// Wraps the outbox's DBException so that callers only deal with ApplicationException.
			return outbox.isInQueue(beLid);
		} catch (DBException dbException) {
			throw new ApplicationException(getClass().getName(),
					"isInOutbox",
					"DB Exception while fetching object from outbox: "
							+ dbException.getMessage());
		}
	}
	
	/**
	 * Internal Method to check if the business entity is in Attachment Outbox 
	 * @param beLid	String
	 * @return	boolean
	 * @throws ApplicationException
	 */
	
	private boolean isInAttachmentOutbox(String beLid) throws ApplicationException {
		boolean attachmentOutboxPresent = false;
		try {
			 // Delegates to the attachment outbox's queue check, converting a DBException into an
			 // ApplicationException.
			 attachmentOutboxPresent = attachmentOutbox.isInQueue(beLid);
			 return attachmentOutboxPresent;
		} catch (DBException dbException) {
			throw new ApplicationException(getClass().getName(), "isInAttachmentOutbox", "DB Exception while fetching attachmentObject from AttachmentOutbox: " + dbException.getMessage());
		}
	}

	/**
	 * Method to check if the business entity is in sent items 
	 * @param beLid	String
	 * @return	boolean
	 * @throws ApplicationException
	 */
	public boolean isInSentItems(String beLid) throws ApplicationException {
		try {
			// Delegates to SentItems, converting a DBException into an ApplicationException.
			return SentItems.getInstance().containsBeLid(beLid);
		} catch (DBException dbException) {
			throw new ApplicationException(getClass().getName(), "isInSentItems", "DBException while fetching object from sent items: " + dbException.getMessage());
		}
	}

	/**
	 * This method if a data request for all functions. i.e subtype = 400.
	 * This will return a message in inbox that lists the name of all agent functions that has data available for download.
	 * Application will notify user if there are new data available by sending an admin message in inbox.
	 * 
	 * @throws ApplicationException
	 * @throws DBException
	 */
	public void sendDataRequestForAllFunctions() throws ApplicationException, DBException {
		// The document carries a null function, which targets all functions, plus a data element
		// holding only the subtype and no function list.
		Document initialDataRequestDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, null /*ALL*/,
				null, applicationManager.getApplicationName(), applicationManager.getApplicationId());
		Element root = initialDataRequestDocument.getDocumentElement();
		Element initialDataRequestDataElement = initialDataRequestDocument.createElement("data");
		initialDataRequestDataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA));
		root.appendChild(initialDataRequestDataElement);
		String xml = FrameworkHelper.getString(initialDataRequestDocument);
		
		OutObject outObject = new OutObject();
		// Routed to ADMIN_SERVICES and queued through sendToServerSync, where it faces the same
		// demo and duplicate checks with a null BE LID.
		outObject.setFunctionName("ADMIN_SERVICES");
		outObject.setMessageType(String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM));
		outObject.setMessageSubType(String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA));
		outObject.setMessageXml(xml.getBytes());
		outObject.setSyncType(SyncConstants.SYNC_MODE.SYNC.toString());
		getInstance().sendToServerSync(outObject);
	}
	
	/**
	 * This method accept an instance of DataRequestFunctionCallHandler that
	 * call a specific function for a specific functionId after interacting
	 * with the user using UI. 
	 */
	public void registerDataRequestFunctionCallHandler(DataRequestFunctionCallHandler dataRequestFunctionCallHandler) {
		this.dataRequestFunctionCallHandler = dataRequestFunctionCallHandler;
		
	}
	
	/**
	 * This method if data request for specific functions. i.e subtype = 400.
	 * This will return a message in inbox that lists the data of the functions.
	 * Application will notify user if there are new data available by sending an admin message in inbox.
	 * 
	 * @param functions - Vector of functions to send dataRequest
	 * @throws ApplicationException
	 * @throws DBException
	 */
	public void sendDataRequests(final Vector<String> functions) throws ApplicationException, DBException {
		// With a handler registered, the list is passed to it on a new thread and this method
		// returns without queuing anything itself.
		if(dataRequestFunctionCallHandler != null){
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					dataRequestFunctionCallHandler.callFunctions(functions);
				}
			});
			t.start();
		}else{
			// Without a handler, each function gets a request with empty input on the caller's
			// thread; the first exception stops the loop.
			for (String function : functions) {
				getInstance().sendDataRequest(function, "");
			}
		}
	}

	
	/**
	 * This method if data request for specific functions. i.e subtype = 400.
	 * This will return a message in inbox that lists the data of the functions.
	 * Application will notify user if there are new data available by sending an admin message in inbox.
	 * 
	 * @param functionName - Function Name whose data is to be retrieved
	 * @param inputData - Input Data XML otherwise Empty string
	 * 
	 * @throws ApplicationException
	 * @throws DBException
	 */
	public void sendDataRequest(String functionName, String inputData) throws ApplicationException, DBException {
		// Rejects null and empty names before any document is built.
		if (functionName == null || functionName.length()<=0){
			throw new ApplicationException(getClass().getName(), "postInitialDataRequest", "Invalid Function Name Found.");
		}
		
		// The message nests a data element carrying the subtype, which holds a Namespace text
		// element and a Functions element; Functions holds one Function with n set to the name,
		// and Function holds an input element.
		Document initialDataRequestDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, null /*ALL*/,
				null, applicationManager.getApplicationName(), applicationManager.getApplicationId());
		Element root = initialDataRequestDocument.getDocumentElement();
		Element initialDataRequestDataElement = initialDataRequestDocument.createElement("data");
		initialDataRequestDataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA));
		root.appendChild(initialDataRequestDataElement);
		
		Element namespaceElement = initialDataRequestDocument.createElement("Namespace");
		initialDataRequestDataElement.appendChild(namespaceElement);
		// The namespace comes from framework settings; a DBException from this read propagates to
		// the caller.
		String namespace = FrameworkSettingsManager.getInstance().getNamespace();
		namespaceElement.appendChild(initialDataRequestDocument.createTextNode(namespace));
		
		Element functionsElement = initialDataRequestDocument.createElement("Functions");
		initialDataRequestDataElement.appendChild(functionsElement);
		
		Element functionElement = initialDataRequestDocument.createElement("Function");
		functionElement.setAttribute("n", functionName);
		functionsElement.appendChild(functionElement);
		
		// Both branches append an input element, so Function always has one; only its text
		// differs. The input is added as a text node, not parsed as child elements.
		if(inputData != null && inputData.length()>0){
			Element inputElement = initialDataRequestDocument.createElement("input");
			inputElement.appendChild(initialDataRequestDocument.createTextNode(inputData));
			functionElement.appendChild(inputElement);
		} else {
			Element inputElement = initialDataRequestDocument.createElement("input");
			inputElement.appendChild(initialDataRequestDocument.createTextNode(""));
			functionElement.appendChild(inputElement);
		}
		
		String xml = FrameworkHelper.getString(initialDataRequestDocument);
		
		OutObject outObject = new OutObject();
		outObject.setFunctionName("ADMIN_SERVICES");
		outObject.setMessageType(String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM));
		outObject.setMessageSubType(String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA));
		outObject.setMessageXml(xml.getBytes());
		outObject.setSyncType(SyncConstants.SYNC_MODE.SYNC.toString());
		// Queued under ADMIN_SERVICES through sendToServerSync, which means it is queued rather
		// than sent immediately.
		getInstance().sendToServerSync(outObject);
	}
	
	/**
	 * Sends the PUSH Notification Id to the Server that was retrieved from GCM or equivalent.
	 * @param pushNotificationId
	 * @throws ApplicationException
	 * @throws DBException
	 */
	public void sendPushNotificationIdToServer(String pushNotificationId) throws ApplicationException, DBException {
		// Null and empty ids are rejected before the document is built.
		if (Strings.isNullOrEmpty(pushNotificationId)) {
			throw new ApplicationException(getClass().getName(), "sendPushNotificationIdToServer", "Invalid Push Notification Id");
		}
		
		Document initialDataRequestDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, null /*ALL*/,
				null, applicationManager.getApplicationName(), applicationManager.getApplicationId());
		Element root = initialDataRequestDocument.getDocumentElement();
		Element initialDataRequestDataElement = initialDataRequestDocument.createElement("data");
		initialDataRequestDataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID));
		root.appendChild(initialDataRequestDataElement);
		// The id travels as the text of a PushId element inside data.
		Element pushIdElement = initialDataRequestDocument.createElement("PushId");
		pushIdElement.appendChild(initialDataRequestDocument.createTextNode(pushNotificationId));
		initialDataRequestDataElement.appendChild(pushIdElement);
		
		String xml = FrameworkHelper.getString(initialDataRequestDocument);
		
		OutObject outObject = new OutObject();
		outObject.setFunctionName("ADMIN_SERVICES");
		outObject.setMessageType(String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM));
		outObject.setMessageSubType(String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID));
		outObject.setMessageXml(xml.getBytes());
		outObject.setSyncType(SyncConstants.SYNC_MODE.SYNC.toString());
		// The same id is also written into the OutObject's COMPANY_NAMESPACE field.
		outObject.setField(OutObject.COMPANY_NAMESPACE,pushNotificationId);
		
		getInstance().sendToServerSync(outObject);	
	}
	
	/**
	 * Builds a demo response from the given data structure and its 
	 * children and passes it to the callback.
	 * 
	 * @param callback
	 * @param dataStructure
	 */
	private void getDemoMessage(ISyncAppCallback callback, IDataStructure dataStructure) {
		// Does nothing without a callback. With a null structure, the callback receives an empty
		// map with status HTTP_OK.
		if (callback != null) {
			Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> dataBEs = new Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>>();
			if (dataStructure != null) {
				Hashtable<IDataStructure, Vector<IDataStructure>> headerAndItems = new Hashtable<IDataStructure, Vector<IDataStructure>>();
				Vector<IDataStructure> itemVector = new Vector<IDataStructure>();
				// The response maps BE name to a table that maps the header to a single vector of
				// child rows.
				dataBEs.put(dataStructure.getBEName(), headerAndItems);
				try {
					String[] childrenTableNames = dataStructure.getChildrenTableNames();
					if (childrenTableNames != null && childrenTableNames.length > 0) {
						for (String tableName : childrenTableNames) {
							// Rows from every child table are appended to the same vector, so
							// items of different tables end up mixed together.
							IDataStructure [] items = ApplicationManager.getInstance().getDataManager().getChildren(tableName, dataStructure);
							if(items!=null && items.length>0){
								for (IDataStructure item : items) {
									itemVector.add(item);
								}
							}
						}
					}
				} catch (DBException e) {
					e.printStackTrace();
				}
				headerAndItems.put(dataStructure, itemVector);
			}
			// Built with status 200 (HTTP_OK) and the demo BE map; the remaining constructor
			// arguments are null.
			SyncBEResponse syncBEResponse = new SyncBEResponse(HttpURLConnection.HTTP_OK, null, dataBEs, null);
			callback.onResponse(syncBEResponse);
		}
	}
	
	/**
	 * Reads every MOBILE_APP_SETTINGS row into a map from field name to value; returns null on a
	 * DB error.
	 */
	public Hashtable<String, String> getMobileApplicationSettings (){
		if (frameworkDataManager == null) {
			frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		}
		try{
			Hashtable<String, String> mobileAppSettingsHash = new Hashtable<String, String>();
			IDataStructure[] mobileAppSettingStructures = frameworkDataManager.get("MOBILE_APP_SETTINGS");
			for (int i = 0; i< mobileAppSettingStructures.length; i++) {
				MobileAppSettings mobileAppSettings = (MobileAppSettings)mobileAppSettingStructures[i];
				// Hashtable.put throws NullPointerException on a null key or value, so every row
				// needs both set. When a field name appears twice, the later row wins.
				mobileAppSettingsHash.put(mobileAppSettings.getFieldName(), mobileAppSettings.getFieldValue());
			}
			return mobileAppSettingsHash;
		}catch(DBException e){
			Logger.log(Logger.LEVEL_IMPORTANT, SyncEngine.class.getName(), "getMobileApplicationSettings", "Error while gettings Mobile Application Settings." + e.getMessage());	
		}
		return null;
	}
	
	/**
	 * Returns the raw MOBILE_USER_SETTINGS rows, or null when the read fails.
	 */
	public IDataStructure[] getMobileUserSettings(){
		if (frameworkDataManager == null) {
			frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		}
		try{
			IDataStructure[] mobileUserSettings = frameworkDataManager.get("MOBILE_USER_SETTINGS");
			return mobileUserSettings;
		}catch(DBException e){
			Logger.log(Logger.LEVEL_IMPORTANT, SyncEngine.class.getName(), "getMobileUserSettings", "Error while gettings Mobile Application Settings." + e.getMessage());
		}
		return null;
	}
	
	/**
	 * First saves every setting locally, then queues a single user-settings update message listing
	 * them all.
	 */
	public void setMobileUserSettings (IDataStructure[] userSettingsDataStructures){
		
		if (frameworkDataManager == null) {
			frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		}
		try {
			
			// Each row is inserted or updated by GID. A DBException on any row skips the message
			// entirely, while the rows already processed stay saved.
			for (int i=0; i < userSettingsDataStructures.length; i++) {
				frameworkDataManager.insertOrUpdateBasedOnGID(userSettingsDataStructures[i]);
			}
			
			String nameSpace = null;
			try {
				nameSpace = FrameworkSettingsManager.getInstance().getNamespace();
			} catch (DBException e) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "addToOutbox", "DBException: " + e.getMessage());
			}

			// Unlike the other admin messages, this one passes the server id into the document
			// header.
			String serverId = FrameworkSettingsManager.getInstance().getServerId();
			Document mobileUserSettingDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, null /*ALL*/,
					serverId, applicationManager.getApplicationName(), applicationManager.getApplicationId());
			Element root = mobileUserSettingDocument.getDocumentElement();
			Element mobileUserSettingDocumentDataElement = mobileUserSettingDocument.createElement("data");
			mobileUserSettingDocumentDataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_USER_SETTNGS_UPDATE));
			root.appendChild(mobileUserSettingDocumentDataElement);
			
			Element appUserSettingsElement = mobileUserSettingDocument.createElement("APPLICATION_USER_SETTINGS");
			for (int i=0; i < userSettingsDataStructures.length; i++) {
				// Each element must be a MobileUserSettings. It produces a SETTING element keyed
				// by field name, holding a VALUE element with the current value.
				MobileUserSettings mobileUserSettings = (MobileUserSettings)userSettingsDataStructures[i];
				Element settingsElement = mobileUserSettingDocument.createElement("SETTING");
				settingsElement.setAttribute("keyname", mobileUserSettings.getFieldName());
				Element valueElement = mobileUserSettingDocument.createElement("VALUE");
				valueElement.setTextContent(mobileUserSettings.getCurrent());
				settingsElement.appendChild(valueElement);
				appUserSettingsElement.appendChild(settingsElement);
			}
			mobileUserSettingDocumentDataElement.appendChild(appUserSettingsElement);
			
			String xml = FrameworkHelper.getString(mobileUserSettingDocument);
			
			OutObject outObject = new OutObject();
			outObject.setFunctionName("ADMIN_SERVICES");
			outObject.setMessageType(String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM));
			outObject.setMessageSubType(String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_USER_SETTNGS_UPDATE));
			outObject.setMessageXml(xml.getBytes());
			outObject.setSyncType(SyncConstants.SYNC_MODE.SYNC.toString());
			// An empty conversation id is set explicitly before queuing.
			outObject.setConversationId("");
			
            try {
				// Queued asynchronously; any queueing failure is logged only, and the local save
				// is kept.
				getInstance().sendToServerAsync(outObject);
			} catch (Exception exception) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setMobileUserSettings", "Exception while adding object to outbox " + exception.getMessage());
			}
			
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_IMPORTANT, SyncEngine.class.getName(), "setMobileUserSettings", "Error while updating Mobile User Settings." + e.getMessage());	
		} catch (ApplicationException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setMobileUserSettings", "Exception while adding object to outbox " + e.getMessage());
		}
	}
	
	/**
	 * Finds the framework callback for the app callback, then the OkHttp Call for that framework
	 * callback, using HTTPConnection's shared tables.
	 */
	public void cancelHttpConnection(ISyncAppCallback appCallback) {
		Hashtable<ISyncAppCallback, ISyncFrameworkCallback> appFrameworkCallbackMap = HTTPConnection.appFrameworkCallbackMap;
		Hashtable<ISyncFrameworkCallback, Call> okHttpConnectionCallbackMap = HTTPConnection.okHttpConnectionCallbackMap;
		
		// Returns silently if the callback is null, or if either table is null or empty.
		if(appCallback != null && appFrameworkCallbackMap!= null && !appFrameworkCallbackMap.isEmpty() && okHttpConnectionCallbackMap!= null && !okHttpConnectionCallbackMap.isEmpty()){
			ISyncFrameworkCallback frameworkCallback = appFrameworkCallbackMap.get(appCallback);
			
			// A callback that is not registered gets an HTTPResponse with status 0 and an
			// explanatory message, instead of an exception.
			if(frameworkCallback == null){
				HTTPResponse httpResponse = new HTTPResponse(0, null, "Callback not registered for any HttpConnection.");
				appCallback.onResponse(httpResponse);
				return;
			}
			
			Call callInMap = okHttpConnectionCallbackMap.get(frameworkCallback);
			if(callInMap == null){
				HTTPResponse httpResponse = new HTTPResponse(0, null, "Callback not registered for any HttpConnection.");
				appCallback.onResponse(httpResponse);
				return;
			}
			
			try{
				// The call is cancelled first, and then both table entries are removed; any
				// exception from these steps is logged only.
				callInMap.cancel();
				okHttpConnectionCallbackMap.remove(frameworkCallback);
				appFrameworkCallbackMap.remove(appCallback);
			}catch(Exception ex){
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(),"cancelHttpConnection", "Exception while cancelling Http connection and removing entry from OkHttpConnTable Map. "+ex.getMessage());
			}
		}
	}
	
	private void sanityCheckForInBoxAndOutBoxMessageFile() {
		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.OUTBOX_FOLDER);
		// When the outbox path is unavailable, the method returns before the inbox folder is
		// checked as well.
		if (localPath == null) {
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "sanityCheckForInBoxAndOutBoxMessageFile", "Cannot get local path for Inbox, Outbox file deletion.");
			return;
		}
		
		try{
			int outBoxCount = Outbox.getInstance().count();
			// The outbox folder's contents are cleared only when the outbox reports zero entries;
			// a count failure leaves the folder untouched.
			if(outBoxCount<=0){
				FileHelper.deleteFolderContent(localPath);
			}
		}catch(DBException e){
			Logger.log(Logger.LEVEL_ERROR, getClass().getSimpleName(),"SanityCheckForInBoxAndOutBoxMessageFile", "Error while deleting OutBox message folder."+e.getMessage());
		}
		
		try{
			localPath = PathManager.getInstance().getDirectoryPathFor (PathManager.PATH_TYPE.INBOX_FOLDER);
			// Same rule for the inbox: the folder is emptied only when Inbox.count is zero or
			// less.
			int inBoxCount = Inbox.getInstance().count();
			if(inBoxCount<=0){
				FileHelper.deleteFolderContent(localPath);
			}
		}catch(DBException e){
			Logger.log(Logger.LEVEL_ERROR, getClass().getSimpleName(),"SanityCheckForInBoxAndOutBoxMessageFile", "Error while deleting InBox message folder."+e.getMessage());
		}
	}
	
	/**
	 * Queues a Message to server to send a Push Notification. The code for the solution hosted on the servic needs to send
	 * a DUMMY notification message to the mobile client on receiving this message.
	 */
	public void queuePushNotificationTestMessage() {
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				// If the parser cannot be configured, the failure is logged and db stays null.
				Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "getSenderDocumentRoot", "Exception while creating a dom document: "	+ e.getMessage());
			}
			Document domDocument = db.newDocument();
			Element root = domDocument.createElement("Root");
			root.setAttribute("type", String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM));
			domDocument.appendChild(root);
			FrameworkSettingsManager frameworkSettingsManager = null;
			try {
				frameworkSettingsManager = FrameworkManager.getInstance().getFrameworkSettingsManager();
				// The company alias comes from framework settings; a DB error is logged and the
				// document is built without it.
				if (frameworkSettingsManager.getCompanyAlias() != null && frameworkSettingsManager.getCompanyAlias().length() > 0) {
					Element companyAliasElement = domDocument.createElement("CompanyAlias");
					companyAliasElement.appendChild(domDocument.createTextNode(frameworkSettingsManager.getCompanyAlias()));
					root.appendChild(companyAliasElement);
				}
			} catch (DBException dbException) {
				Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "", "DBException caught while getting framework settings, " + dbException.getMessage());
			}
			
			String serverId = FrameworkSettingsManager.getInstance().getServerId();
			if (serverId != null && serverId.length() > 0) {
				Element serverIdElement = domDocument.createElement("ServerId");
				serverIdElement.appendChild(domDocument.createTextNode(serverId));
				root.appendChild(serverIdElement);
			}
			
			String applicationName = ApplicationManager.getInstance().getApplicationName();
			if (applicationName != null && applicationName.length() > 0) {
				Element applicationNameElement = domDocument.createElement("ApplicationName");
				applicationNameElement.appendChild(domDocument.createTextNode(applicationName));
				root.appendChild(applicationNameElement);
			}
			String applicationId = ApplicationManager.getInstance().getApplicationId();
			if (applicationId != null && applicationId.length() > 0) {
				Element applicationIdElement = domDocument.createElement("ApplicationId");
				applicationIdElement.appendChild(domDocument.createTextNode(applicationId));
				root.appendChild(applicationIdElement);
			}
			
			Element data = domDocument.createElement("data");
			data.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_TEST_PUSH));
			
			Element nameSpace = domDocument.createElement("Namespace");
			// The Namespace text comes from the user settings' company alias, a different source
			// from the CompanyAlias element above.
			Text value = domDocument.createTextNode(UserSettingsManager.getInstance().getCompanyAlias());
			nameSpace.appendChild(value);
			data.appendChild(nameSpace);
			root.appendChild(data);
			
			String xml = FrameworkHelper.getString(domDocument);
			
			OutObject outObject = new OutObject();
			outObject.setSyncType(SyncConstants.SYNC_MODE.SYNC.toString());
			outObject.setFunctionName("ADMIN_SERVICES");
			outObject.setMessageType(String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM));
			outObject.setMessageSubType(String.valueOf(MessageType.MESSAGE_SUBTYPE_TEST_PUSH));
			outObject.setMessageXml(xml.getBytes());
			
			// Added straight to the outbox, skipping the demo-mode check and the outbox and
			// sent-items checks that sendToServerAsync applies.
			Outbox.getInstance().add(outObject);
		} catch (DBException e) {
			// DB and application errors are printed rather than propagated, so callers get no
			// signal that queuing failed.
			e.printStackTrace();
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
	}
}
