/*
 * Sends business-entity data or caller-built strings to the server as synchronous request, query
 * or pull messages, then applies the server's reply to the local database. Each public send method
 * checks its input and serialises the header as XML or JSON, according to the framework
 * data-format setting. It then hands the payload and a framework callback either to the demo-mode
 * listener or to HTTPConnection.postDirect. When the reply arrives, the callback runs
 * processDataInSyncMode for request/response or processDataQueryInSyncMode for query/pull; when
 * autoSave is set, these store info messages and incoming records inside savepoints and reconcile
 * them with stored rows. Conflicts returned by the reconcilers collect in one static list shared
 * by every call, and a header with attachments has them uploaded before it is sent.
 */
package com.cynodex.sync.in;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.login.DemoModeListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.message.MessageType;
import com.cynodex.message.UNVDataHelper;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.ReconcileObject;
import com.cynodex.parser.UBJSONParser;
import com.cynodex.parser.UBXMLParser;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.attachment.Attachment;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.out.ISyncAppCallback;
import com.cynodex.sync.out.ISyncFrameworkCallback;
import com.cynodex.sync.response.AttachmentResponse;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.sync.response.ISyncResponse;
import com.cynodex.sync.response.SyncBEResponse;
import com.cynodex.sync.response.SyncRawResponse;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds only static members, so every call works through framework singletons (ApplicationManager,
 * FrameworkSettingsManager, SyncEngine); the conflict list is the only state it keeps itself.
 */
public class SyncDataHandler 
{
	/**
	 * Collects each ConflictBE returned by either reconciler, across all calls and both response
	 * paths; being static, it is shared by the whole process and is only appended to here. Vector
	 * synchronizes each add.
	 */
	private static final Vector<ConflictBE> conflictBEs = new Vector<ConflictBE>();
	
	/**
	 * Sends only the changed data of a header (DATA_TYPE.CHANGED) as an RQST message, and routes
	 * the reply through RequestResponseSyncCallback, which reconciles it against this same header.
	 * The header must not be QUEUED or SENT, since it would then already be in the outbox or
	 * awaiting a reply; any other status is accepted.
	 */
	public static void sendDataInSyncMode(IDataStructure headerDataStructure, String processAgentFunctionName, 
			boolean autoSave, ISyncAppCallback appCallback) throws ApplicationException, DBException
	{
		if(headerDataStructure == null)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure cannot be null");
		}
		IDataStructure.SYNC_STATUS headerDataStructureStatus = headerDataStructure.getSyncStatus();
		if(IDataStructure.SYNC_STATUS.QUEUED == headerDataStructureStatus)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure is in outbox. Cannot be submitted again.");
		}
		if(IDataStructure.SYNC_STATUS.SENT == headerDataStructureStatus)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure is in sent items waiting for a response from the server. Cannot be submitted again.");
		}
		if(Strings.isNullOrEmpty(processAgentFunctionName))
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "Process agent function name is mandatory");
		}
		
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		
		//check if attachment support exists. if yes, then upload
		if(applicationManager.isAttachmentSupported(headerDataStructure.getBEName()))
		{
			AttachmentResponse attachmentResponse = checkAndUploadAttachments(headerDataStructure);
			
			// A null response means no attachment was marked for upload, so the send continues. A
			// non-null response with an empty GUID stops the send: the app callback gets code 0
			// and the text, and nothing is posted. Example: if the second of two items returns no
			// GUID, uploadItems stops there and this branch returns.
			if(attachmentResponse != null && Strings.isNullOrEmpty(attachmentResponse.getGUID()))
			{
				if(appCallback != null)
					appCallback.onResponse(new SyncBEResponse(0, "No GUID return for this Attachment in response."));
				return;
			}
		}
		
		// Any data-format value other than XML (case-insensitive), including null, selects JSON.
		String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
		String dataString = "";
		if("XML".equalsIgnoreCase(dataFormat))
		{
			dataString = UNVDataHelper.generateMessageIBXML(headerDataStructure, UNVDataHelper.DATA_TYPE.CHANGED);
		}
		else
		{
			dataString = UNVDataHelper.generateMessageIBJSON(headerDataStructure, UNVDataHelper.DATA_TYPE.CHANGED);
		}
		
		// A null or empty payload is reported as an ApplicationException naming the BE and LID,
		// instead of posting an empty message.
		if(dataString != null && (!dataString.isEmpty()))
		{
			String applicationName = ApplicationManager.getInstance().getApplicationName();
			
			// The framework callback keeps this header so the reply can be reconciled into it, and
			// it also keeps autoSave so the reply handling knows whether to write to the database.
			ISyncFrameworkCallback syncFrameworkCallback = new RequestResponseSyncCallback(headerDataStructure, appCallback, autoSave);
			
			// In demo mode no HTTP request is made, and the registered DemoModeListener answers
			// through the same framework callback. Without a listener the method returns silently
			// and the app callback is never called.
			if(SyncEngine.getInstance().getIsInDemoMode())
			{
				DemoModeListener listener = LoginParameters.getDemoModeListener();
				if(listener == null) return;
				
				listener.handleSyncRequest(processAgentFunctionName, SyncConstants.MESSAGE_REQUEST_TYPE.RQST, 
						dataString, syncFrameworkCallback);
			}
			else
			{
				// The app-to-framework callback pairing is recorded in HTTPConnection before
				// posting; this is skipped when there is no app callback.
				if (appCallback != null) {
		            HTTPConnection.updateAppFrameworkCallbackMap(appCallback, syncFrameworkCallback);
		        }
				// The IBXML subtype constant is sent for both XML and JSON payloads, with request
				// type RQST.
				HTTPConnection.postDirect(processAgentFunctionName, String.valueOf(MessageType.MESSAGE_TYPE_APPLICATION), 
						String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML), SyncConstants.MESSAGE_REQUEST_TYPE.RQST, dataString, 
						applicationName, null, null, syncFrameworkCallback);
			}
		}
		else
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "Data cannot be retrieved for the datastructure: " 
					+ headerDataStructure.getBEName() + " LID: " + headerDataStructure.getLid());
		}
	}
	
	/**
	 * Variant for a payload the caller builds. A null payload becomes an empty string, so an empty
	 * RQST can still be posted. With no header, RequestResponseSyncCallback gets null, so incoming
	 * records are inserted as new rows instead of being reconciled. The subtype stays IBXML
	 * whatever the content.
	 */
	public static void sendDataInSyncMode(String customData, String processAgentFunctionName, 
			boolean autoSave, ISyncAppCallback appCallback) throws ApplicationException, DBException
	{
		if(customData == null)
		{
			customData = "";
		}
		if(Strings.isNullOrEmpty(processAgentFunctionName))
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "Process agent function name is mandatory");
		}
		String applicationName = ApplicationManager.getInstance().getApplicationName();
		
		ISyncFrameworkCallback syncFrameworkCallback = new RequestResponseSyncCallback(null, appCallback, autoSave);
		
		if(SyncEngine.getInstance().getIsInDemoMode())
		{
			DemoModeListener listener = LoginParameters.getDemoModeListener();
			if(listener == null) return;
			
			listener.handleSyncRequest(processAgentFunctionName, SyncConstants.MESSAGE_REQUEST_TYPE.RQST, 
					customData, syncFrameworkCallback);
		}
		else
		{
			if (appCallback != null) {
	            HTTPConnection.updateAppFrameworkCallbackMap(appCallback, syncFrameworkCallback);
	        }
			HTTPConnection.postDirect(processAgentFunctionName, String.valueOf(MessageType.MESSAGE_TYPE_APPLICATION), 
					String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML), SyncConstants.MESSAGE_REQUEST_TYPE.RQST, customData, 
					applicationName, null, null, syncFrameworkCallback);
		}
	}
	
	/**
	 * Query variant that serialises all data of the header (DATA_TYPE.ALL) and posts a QUERY
	 * message. It has no demo-mode branch and records no callback pairing.
	 */
	@Deprecated
	public static void sendDataQueryInSyncMode(IDataStructure headerDataStructure, String processAgentFunctionName, final boolean autoSave,
            final ISyncAppCallback callback) throws ApplicationException, DBException
	{
		if(headerDataStructure == null)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure cannot be null");
		}
		IDataStructure.SYNC_STATUS headerDataStructureStatus = headerDataStructure.getSyncStatus();
		if(IDataStructure.SYNC_STATUS.QUEUED == headerDataStructureStatus)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure is in outbox. Cannot be submitted again.");
		}
		if(IDataStructure.SYNC_STATUS.SENT == headerDataStructureStatus)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure is in sent items waiting for a response from the server. Cannot be submitted again.");
		}
		if(Strings.isNullOrEmpty(processAgentFunctionName))
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "Process agent function name is mandatory");
		}
		
		String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
		String dataString = "";
		if("XML".equalsIgnoreCase(dataFormat))
		{
			dataString = UNVDataHelper.generateMessageIBXML(headerDataStructure, UNVDataHelper.DATA_TYPE.ALL);
		}
		else
		{
			dataString = UNVDataHelper.generateMessageIBJSON(headerDataStructure, UNVDataHelper.DATA_TYPE.ALL);
		}
		
		String applicationName = ApplicationManager.getInstance().getApplicationName();
		
		HTTPConnection.postDirect(processAgentFunctionName, String.valueOf(MessageType.MESSAGE_TYPE_APPLICATION), 
				String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML), SyncConstants.MESSAGE_REQUEST_TYPE.QUERY, dataString, 
				applicationName, null, null, new ISyncFrameworkCallback() {
            @Override
            public void onResponse(ISyncResponse iSyncResponse) {
                ISyncResponse syncResponse = null;
                try {
                    // The cast expects the connection to deliver an HTTPResponse.
                    // processDataQueryInSyncMode matches returned records by GID, not against the
                    // header that was sent.
                    syncResponse = processDataQueryInSyncMode((HTTPResponse) iSyncResponse, autoSave);
                } catch (ApplicationException e) {
                    Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataQueryInSyncMode", 
                            "ApplicationException caught while processing data in sync mode: " + e.getMessage());
                } catch (DBException e) {
                	Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataQueryInSyncMode", 
                            "DBException caught while while processing data in sync mode: " + e.getMessage());
                }
                
                // syncResponse is still null here when processing threw, so the app callback then
                // receives null instead of an error response.
                if (callback != null) {
                    callback.onResponse(syncResponse);
                }
            }
        });
	}
	
	/**
	 * Deprecated QUERY variant for a string the caller builds. A non-empty string switches the
	 * subtype to NATIVE, while null or empty keeps IBXML; for example, null becomes "" and is
	 * posted with subtype IBXML and an empty body.
	 */
	@Deprecated
	public static void sendDataQueryInSyncMode(String customData, String processAgentFunctionName,final boolean autoSave, final ISyncAppCallback callback) 
			throws ApplicationException, DBException
	{
		if(customData == null)
		{
			customData = "";
		}
		if(Strings.isNullOrEmpty(processAgentFunctionName))
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "Process agent function name is mandatory");
		}
		String applicationName = ApplicationManager.getInstance().getApplicationName();
		
		String messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML);
		if(!Strings.isNullOrEmpty(customData))
		{
			messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE);
		}
		
		HTTPConnection.postDirect(processAgentFunctionName, String.valueOf(MessageType.MESSAGE_TYPE_APPLICATION), 
				messageSubType, SyncConstants.MESSAGE_REQUEST_TYPE.QUERY, customData, 
				applicationName, null, null, new ISyncFrameworkCallback() {
            @Override
            public void onResponse(ISyncResponse iSyncResponse) {
                ISyncResponse syncResponse = null;
                try {
                    syncResponse = processDataQueryInSyncMode((HTTPResponse) iSyncResponse, autoSave);
                } catch (ApplicationException e) {
                    Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataQueryInSyncMode", 
                            "ApplicationException caught while processing data in sync mode: " + e.getMessage());
                } catch (DBException e) {
                	Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataQueryInSyncMode", 
                            "DBException caught while while processing data in sync mode: " + e.getMessage());
                }
                
                if (callback != null) {
                    callback.onResponse(syncResponse);
                }
            }
        });
	}
	
	/**
	 * Pull/query sender for a header. The caller's request type is passed through unchanged to
	 * both the demo listener and postDirect. All header data is serialised, and the reply goes to
	 * PullQuerySyncCallback, which keeps no header, so incoming records are matched to stored rows
	 * by GID.
	 */
	public static void sendDataPullQueryInSyncMode(SyncConstants.MESSAGE_REQUEST_TYPE requestType, IDataStructure headerDataStructure, String processAgentFunctionName, final boolean autoSave,
			final ISyncAppCallback appCallback) throws ApplicationException, DBException
	{
		if(headerDataStructure == null)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure cannot be null");
		}
		IDataStructure.SYNC_STATUS headerDataStructureStatus = headerDataStructure.getSyncStatus();
		if(IDataStructure.SYNC_STATUS.QUEUED == headerDataStructureStatus)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure is in outbox. Cannot be submitted again.");
		}
		if(IDataStructure.SYNC_STATUS.SENT == headerDataStructureStatus)
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "DataStructure is in sent items waiting for a response from the server. Cannot be submitted again.");
		}
		if(Strings.isNullOrEmpty(processAgentFunctionName))
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "Process agent function name is mandatory");
		}
		
		String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
		String dataString = "";
		if("XML".equalsIgnoreCase(dataFormat))
		{
			dataString = UNVDataHelper.generateMessageIBXML(headerDataStructure, UNVDataHelper.DATA_TYPE.ALL);
		}
		else
		{
			dataString = UNVDataHelper.generateMessageIBJSON(headerDataStructure, UNVDataHelper.DATA_TYPE.ALL);
		}
		
		if(dataString != null && (!dataString.isEmpty()))
		{
			String applicationName = ApplicationManager.getInstance().getApplicationName();
			
			ISyncFrameworkCallback syncFrameworkCallback = new PullQuerySyncCallback(appCallback, autoSave);
			
			if(SyncEngine.getInstance().getIsInDemoMode())
			{
				DemoModeListener listener = LoginParameters.getDemoModeListener();
				if(listener == null) return;
				
				listener.handleSyncRequest(processAgentFunctionName, requestType, 
						dataString, syncFrameworkCallback);
			}
			else
			{
				if (appCallback != null) {
		            HTTPConnection.updateAppFrameworkCallbackMap(appCallback, syncFrameworkCallback);
		        }
				HTTPConnection.postDirect(processAgentFunctionName, String.valueOf(MessageType.MESSAGE_TYPE_APPLICATION), 
						String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML), requestType, dataString, 
						applicationName, null, null, syncFrameworkCallback);
			}
		}
		else
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataPullQueryInSyncMode", "Data cannot be retrieved for the DataStructure: " 
					+ headerDataStructure.getBEName() + " LID: " + headerDataStructure.getLid());
		}
	}
	
	/**
	 * Variant of the pull query for a string the caller builds. The subtype is chosen only in the
	 * HTTP branch; the demo listener receives just the raw string and the request type.
	 */
	public static void sendDataPullQueryInSyncMode(SyncConstants.MESSAGE_REQUEST_TYPE requestType, String customData, String processAgentFunctionName, final boolean autoSave,
			final ISyncAppCallback appCallback) throws ApplicationException, DBException
	{
		if(customData == null)
		{
			customData = "";
		}
		if(Strings.isNullOrEmpty(processAgentFunctionName))
		{
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", "Process agent function name is mandatory");
		}
		
		String applicationName = ApplicationManager.getInstance().getApplicationName();
		
		ISyncFrameworkCallback syncFrameworkCallback = new PullQuerySyncCallback(appCallback, autoSave);
		
		if(SyncEngine.getInstance().getIsInDemoMode())
		{
			DemoModeListener listener = LoginParameters.getDemoModeListener();
			if(listener == null) return;
			
			listener.handleSyncRequest(processAgentFunctionName, requestType, 
					customData, syncFrameworkCallback);
		}
		else
		{
			if (appCallback != null) {
	            HTTPConnection.updateAppFrameworkCallbackMap(appCallback, syncFrameworkCallback);
	        }
			
			// Non-empty custom data is posted with subtype NATIVE, and an empty string with IBXML.
			String messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML);
			if(!Strings.isNullOrEmpty(customData))
			{
				messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE);
			}
			
			HTTPConnection.postDirect(processAgentFunctionName, String.valueOf(MessageType.MESSAGE_TYPE_APPLICATION), 
					messageSubType, requestType, customData, applicationName, null, null, syncFrameworkCallback);
		}
	}
	
	/**
	 * Framework callback for RQST replies. It holds the sent header (null for custom data) and the
	 * autoSave flag until the reply arrives. An ApplicationException or DBException is turned into
	 * a SyncBEResponse with code 0 and the exception message, delivered to the app callback, and
	 * the method returns early, so the app callback is not called a second time for the same
	 * reply.
	 */
	private static class RequestResponseSyncCallback implements ISyncFrameworkCallback
    {
    	private IDataStructure headerDataStructure;
        private ISyncAppCallback syncAppCallback;
        private boolean autoSave;
        
        public RequestResponseSyncCallback(IDataStructure headerDataStructure, ISyncAppCallback appCallback, boolean autoSave) 
        {
        	this.headerDataStructure = headerDataStructure;
            this.syncAppCallback = appCallback;
            this.autoSave = autoSave;
        }
        
    	@Override
        public void onResponse(ISyncResponse iSyncResponse) {
    		ISyncResponse syncResponse = null;
    		SyncBEResponse syncBEResponse = null;
    		try 
            {
    			HTTPResponse response = (HTTPResponse)iSyncResponse;
				// isCustomData is passed as false on both paths; inside processDataInSyncMode only
				// whether the header is null changes the handling.
				syncResponse = processDataInSyncMode(headerDataStructure, false, response, autoSave);
			} 
            catch (ApplicationException e) 
			{
            	Logger.e("ApplicationException caught while processing data in sync mode: ", e);
            	syncBEResponse = new SyncBEResponse(0, "Error while processing response data." + e.getMessage());
            	if(syncAppCallback != null)
				{
					syncAppCallback.onResponse(syncBEResponse);
				}
            	return;
			} catch (DBException e) 
            {
            	Logger.e("DBException caught while while processing data in sync mode: ", e);
            	syncBEResponse = new SyncBEResponse(0, "Error while processing response data." + e.getMessage());
            	if(syncAppCallback != null)
				{
					syncAppCallback.onResponse(syncBEResponse);
				}
            	return;
			}
    		
    		if(syncAppCallback != null)
			{
				syncAppCallback.onResponse(syncResponse);
			}
        }
    }
	
	/**
	 * Framework callback for query and pull replies. Its error handling matches
	 * RequestResponseSyncCallback, but it carries no header because processDataQueryInSyncMode
	 * finds stored rows by GID.
	 */
	private static class PullQuerySyncCallback implements ISyncFrameworkCallback
    {
    	private ISyncAppCallback syncAppCallback;
        private boolean autoSave;
        
        public PullQuerySyncCallback(ISyncAppCallback appCallback, boolean autoSave) 
        {
            this.syncAppCallback = appCallback;
            this.autoSave = autoSave;
        }
        
    	@Override
        public void onResponse(ISyncResponse iSyncResponse) {
    		ISyncResponse syncResponse = null;
    		SyncBEResponse syncBEResponse = null;
    		try 
            {
				HTTPResponse response = (HTTPResponse)iSyncResponse;
				syncResponse = processDataQueryInSyncMode(response, autoSave);
			} 
            catch (ApplicationException e) 
			{
            	Logger.e("ApplicationException caught while processing data in sync mode: ", e);
            	syncBEResponse = new SyncBEResponse(0, "Error while processing response data." + e.getMessage());
            	if(syncAppCallback != null)
				{
					syncAppCallback.onResponse(syncBEResponse);
				}
            	return;
			} catch (DBException e) 
            {
            	Logger.e("DBException caught while while processing data in sync mode: ", e);
            	syncBEResponse = new SyncBEResponse(0, "Error while processing response data." + e.getMessage());
            	if(syncAppCallback != null)
				{
					syncAppCallback.onResponse(syncBEResponse);
				}
            	return;
			}
    		
    		if(syncAppCallback != null)
			{
				syncAppCallback.onResponse(syncResponse);
			}
        }
    }
    
    /**
     * Turns an RQST reply into an ISyncResponse, with checks in this order. A null response
     * throws. A non-200 code, missing server fields or a non-application message type each return
     * an error SyncBEResponse, and native subtypes return the raw bytes. Otherwise the body is
     * parsed: without autoSave the result is just returned, and with autoSave info messages are
     * stored and at most one incoming header, with its items, is written.
     */
    private static ISyncResponse processDataInSyncMode(IDataStructure headerDataStructure, boolean isCustomData, HTTPResponse httpResponse, boolean autoSave) 
			throws ApplicationException, DBException
	{
    	if(httpResponse == null)
		{
    		String error = "Invalid response. HTTP Response is null.";
    		Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataInSyncModeWithAutoSave", error);
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", error);
		}
		
		int responseCode = httpResponse.getResponseCode();
		// Example: a 500 reply becomes SyncBEResponse(500, errorMessage) with one FAILURE info
		// message carrying the same text; nothing is parsed or saved.
		if(responseCode != 200)
		{
			SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, httpResponse.getErrorMessage());
			InfoMessage infoMessage = new InfoMessage();
			infoMessage.setMessage(httpResponse.getErrorMessage());
			infoMessage.setCategory("FAILURE");
			Vector<InfoMessage> messages = new Vector<InfoMessage>();
			messages.add(infoMessage);
			syncBEResponse.setInfoMessages(messages);
			return syncBEResponse; 
		}
		
		Hashtable<String, String> serverHTTPHeaderFields = httpResponse.getServerFields();
		if(serverHTTPHeaderFields == null)
		{
			String error = "Invalid response. No server fields found in HttpResponse server fields.";
			Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataInSyncModeWithAutoSave", error);
			SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, error);
			InfoMessage infoMessage = new InfoMessage();
			infoMessage.setMessage(error);
			infoMessage.setCategory("FAILURE");
			Vector<InfoMessage> messages = new Vector<InfoMessage>();
			messages.add(infoMessage);
			syncBEResponse.setInfoMessages(messages);
			return syncBEResponse;
		}
		
		// Missing or empty type headers leave the values at 0, so a reply without
		// X-CYNODEX-MESSAGE-TYPE fails the application-type check below.
		String messageTypeString = serverHTTPHeaderFields.get("X-CYNODEX-MESSAGE-TYPE");
		String messageSubTypeString = serverHTTPHeaderFields.get("X-CYNODEX-MESSAGE-SUB-TYPE");
		String requestType =  serverHTTPHeaderFields.get("REQUEST_TYPE");
		

		int messageType = 0;
		int messageSubType = 0;
		if(messageTypeString != null && (!messageTypeString.isEmpty()))
		{
			messageType = Integer.valueOf(messageTypeString);
		}
		
		if(messageSubTypeString != null && (!messageSubTypeString.isEmpty()))
		{
			messageSubType = Integer.valueOf(messageSubTypeString);
		}
		
		// Only the message type decides this rejection; the subtype appears only in the error
		// text.
		if(messageType != MessageType.MESSAGE_TYPE_APPLICATION)
		{
			String error = "Invalid response. Message type or sub message type is invalid. Messagge Type: " 
					+ messageType + " Sub Message Type: " + messageSubType;
			Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataInSyncModeWithAutoSave", error);
			SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, error);
			return syncBEResponse;
		}
		
		// these sub types are handed back raw, without parsing
		if(messageSubType == MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND
				|| messageSubType == MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE)
		{
			// Native replies skip parsing and saving even when autoSave is true. The request type
			// is attached only when the REQUEST_TYPE header is present and non-empty.
			SyncRawResponse syncRawResponse = new SyncRawResponse(responseCode, httpResponse.getResponseBytes());
			syncRawResponse.setMessageType(messageType);
			syncRawResponse.setMessageSubType(messageSubType);
			if(requestType != null && !(requestType.isEmpty()))
			{
				syncRawResponse.setRequestType(SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestType));
			}
			return syncRawResponse;
		}
		
		byte[] messageData = httpResponse.getResponseBytes();
		
		Vector<InfoMessage> infoMessages = null;
		Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> data = null;
		Vector<String> metaData = null;
		
		String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
		try
		{
			// The parser is chosen by the data-format setting read when the reply arrives, not by
			// anything in the reply itself.
			if("XML".equalsIgnoreCase(dataFormat))
			{
				// REQUEST_TYPE must name a MESSAGE_REQUEST_TYPE constant. A missing or unknown
				// value makes valueOf throw, and the catch below handles that like any other parse
				// error.
				UBXMLParser ubxmlParser = new UBXMLParser(messageData, SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestType));
				infoMessages = ubxmlParser.getInfoMessages();
				data = ubxmlParser.getData();
				metaData = ubxmlParser.getMetaData();
			}
			else
			{
				UBJSONParser ubjsonParser = new UBJSONParser(messageData, SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestType));
				infoMessages = ubjsonParser.getInfoMessages();
				data = ubjsonParser.getData();
				metaData = ubjsonParser.getMetaData();
			}
		}
		catch(Exception ex)
		{
			// With autoSave false, the caller gets whatever data and metadata were assigned before
			// the throw, which are null if the parser constructor failed, plus the code and raw
			// bytes. With autoSave true the result is an error response with code 0 and the
			// exception message.
			if(autoSave == false)
			{
				SyncBEResponse syncBEResponse = new SyncBEResponse();
				syncBEResponse.setBeMetaData(metaData);
				syncBEResponse.setDataBEs(data);
				syncBEResponse.setResponseCode(responseCode);
				syncBEResponse.setResponseBytes(messageData);
				return syncBEResponse;
			}
			
			SyncBEResponse syncBEResponse = new SyncBEResponse(0, "Error while parsing response data." + ex.getMessage());
			return syncBEResponse;
		}
		// Without autoSave nothing touches the database; the caller receives the parsed
		// structures, info messages, code and raw bytes.
		if(autoSave == false)
		{
			SyncBEResponse syncBEResponse = new SyncBEResponse();
			syncBEResponse.setBeMetaData(metaData);
			syncBEResponse.setDataBEs(data);
			syncBEResponse.setResponseCode(responseCode);
			syncBEResponse.setResponseBytes(messageData);
			syncBEResponse.setInfoMessages(infoMessages);
			return syncBEResponse;
		}
		
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		// FrameworkHelper.cleanUpInfoMessages runs once before this batch is stored. Each message
		// is then marked ERROR, tied to the sent header's BE name and LID when there is a header,
		// and upserted by GID in the framework database. Last, saveInfoMessages marks the header
		// itself ERROR.
		if(infoMessages != null && (!infoMessages.isEmpty()))
		{
		    FrameworkHelper.cleanUpInfoMessages();
		    
			int noOfInfoMessages = infoMessages.size();
			InfoMessage infoMessage = null;
			for(int i = 0; i < noOfInfoMessages; i++)
			{
				infoMessage = infoMessages.elementAt(i);
				infoMessage.setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);
				if(headerDataStructure != null)
				{
					infoMessage.setBeName(headerDataStructure.getBEName());
					infoMessage.setBeLid(headerDataStructure.getLid());
				}
				
				frameworkDataManager.insertOrUpdateBasedOnGID(infoMessage);
			}
			saveInfoMessages(headerDataStructure);
		}
		
		//save data
		IDataManager applicationDataManager = ApplicationManager.getInstance().getDataManager();
		// This outer savepoint wraps all application writes for this reply, and each header write
		// below gets its own nested savepoint, so a failure undoes only that header.
		String savePoint = Utils.getSavePointName();
		applicationDataManager.createSavepoint(savePoint);
		
		Enumeration<String> beKeys = data.keys();
		
		// With multiple accounts enabled, a non-empty reply that lacks the sent header's BE name
		// counts as a failure for that header. An ERROR info message with the header's BE name and
		// LID but no text is upserted, and it is added to the returned list when that list exists.
		// The header is marked ERROR, the outer savepoint is released, and the method returns
		// without writing any data.
		if (LoginParameters.isMultiAccEnabled()) {
			if ((headerDataStructure != null) && (data.size() > 0) && !data.containsKey(headerDataStructure.getBEName())) {
				//multi account: the response does not contain the requested BE, so mark the request as failed
			 
				InfoMessage infoMessage = new InfoMessage();
				infoMessage.setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);
				infoMessage.setBeName(headerDataStructure.getBEName());
				infoMessage.setBeLid(headerDataStructure.getLid());
				frameworkDataManager.insertOrUpdateBasedOnGID(infoMessage);
				if (infoMessages != null)
					infoMessages.add(infoMessage);
				saveInfoMessages(headerDataStructure);
			
				applicationDataManager.releaseSavepoint(savePoint);
				// The returned data still holds the reply's other BEs even though none were
				// written.
				SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, infoMessages, data, metaData, autoSave);
				return syncBEResponse;
			}
		} 

		
		// Only the first BE name yielded by the Hashtable enumeration is written, and within it
		// only the first header; Hashtable enumeration order does not follow insertion order. A
		// reply with no BEs leaves the database unchanged.
		if(beKeys.hasMoreElements())
		{
			String beName = beKeys.nextElement();
			Hashtable<IDataStructure, Vector<IDataStructure>> incomingBE = data.get(beName);
			Enumeration<IDataStructure> incomingHeaderKeys = incomingBE.keys();
			BusinessEntityMeta beMeta = ApplicationManager.getInstance().getBusinessEntityMeta(beName);
			// A BE with no metadata is still processed here, and a null conflict rule is passed to
			// the reconcilers.
			String beConflictRule = beMeta != null ? beMeta.getConflictRule() : null;
			if(incomingHeaderKeys.hasMoreElements())
			{
				IDataStructure incomingHeaderDataStructure = incomingHeaderKeys.nextElement();
				if(incomingHeaderDataStructure != null)
				{
					Vector<IDataStructure> incomingItemDataStructures = incomingBE.get(incomingHeaderDataStructure);
					// With a sent header the reply is reconciled into it; with no header (custom
					// data) the incoming records are inserted as new rows.
					if(headerDataStructure != null)
					{
						String savePointName = Utils.getSavePointName();
						applicationDataManager.createSavepoint(savePointName);
						try
						{
							//incoming BE is the same as current BE. so proceed regularly
							if(incomingHeaderDataStructure.getBEName().equals(headerDataStructure.getBEName()))
							{
								if(incomingHeaderDataStructure.getHasConflict() == true)
								{
									ConflictHandler conflictHandler = new ConflictHandler();
									conflictHandler.handleConflict(headerDataStructure, incomingHeaderDataStructure, incomingItemDataStructures);
								}
								else
								{
									RequestResponseBEReconciler requestResponseBEReconcile = new RequestResponseBEReconciler(beConflictRule);
									ConflictBE conflictBE = requestResponseBEReconcile.reconcile(applicationDataManager, headerDataStructure, incomingHeaderDataStructure,
											incomingItemDataStructures, true);
									if(conflictBE != null)
									{
										conflictBEs.add(conflictBE);	
									}
								}
							}
							else //incoming BE is not the same as current BE. so use ReconcileObject
							{
								// Different BE from the one sent. The ReconcileObject carries only
								// the sent header's LID, object status and sync status, so the
								// reconciler works from that state and not from the full header.
								PullPushQueryBEReconciler pullPushQueryBEReconcile = new PullPushQueryBEReconciler(beConflictRule);
								
								ReconcileObject reconcileObject = new ReconcileObject();
								reconcileObject.setLid(headerDataStructure.getLid());
								reconcileObject.setObjectStatus(headerDataStructure.getObjectStatus());
								reconcileObject.setSyncStatus(headerDataStructure.getSyncStatus());
								
								ConflictBE conflictBE = pullPushQueryBEReconcile.reconcile(applicationDataManager, reconcileObject, incomingHeaderDataStructure,
										incomingItemDataStructures);
								if(conflictBE != null)
								{
									conflictBEs.add(conflictBE);	
								}
							}
						}
						catch (Exception e) 
						{
							Logger.e("Exception caught while reconciling incoming data with data in database.", e);
							applicationDataManager.rollbackToSavepoint(savePointName);
						}
						finally
						{
							// The finally block releases the nested savepoint after both success
							// and rollback.
							applicationDataManager.releaseSavepoint(savePointName);
						}
					}
					else
					{
						//insert in data base
						String savePointName = Utils.getSavePointName();
						applicationDataManager.createSavepoint(savePointName);
						try
						{
							// Rows from the server are stored with object status GLOBAL and sync
							// status NONE.
							incomingHeaderDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
							incomingHeaderDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
							applicationDataManager.insert(incomingHeaderDataStructure);
							
							int size = incomingItemDataStructures.size();
							IDataStructure itemDataStructure = null;
							for(int i = 0; i < size; i++)
							{
								itemDataStructure = incomingItemDataStructures.elementAt(i);
								// Each item's FID is set from the header's LID only after the
								// header has been inserted, so the items point at the stored
								// header.
								itemDataStructure.setFid(incomingHeaderDataStructure.getLid());
								itemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
								itemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
								applicationDataManager.insert(itemDataStructure);
								// After insertion, attachment items also go through Attachment's
								// auto-download check.
								if(itemDataStructure instanceof AttachmentItem)
				            	{
									Attachment.checkAttachmentAndQueueAutoDownload(itemDataStructure);
				            	}
							}
						}
						catch (Exception e) 
						{
							Logger.e("Exception caught while inserting incoming data in database.", e);
							applicationDataManager.rollbackToSavepoint(savePointName);
						}
						finally
						{
							applicationDataManager.releaseSavepoint(savePointName);
						}
					}
				}
			}
		}
		// Every path that reaches this line releases the outer savepoint here, including after
		// nested rollbacks.
		applicationDataManager.releaseSavepoint(savePoint);
		
		SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, infoMessages, data, metaData, autoSave);
		return syncBEResponse;
	}
    
    /**
     * Marks the sent header's sync status ERROR and updates it in the application database; a null
     * header is left alone. A DBException is logged and not rethrown, so the response is still
     * built and returned.
     */
    private static void saveInfoMessages(IDataStructure headerDataStructure)
	{
	    try
	    {
	    	if(headerDataStructure != null)
	    	{
		        IDataManager applicationDataManager = ApplicationManager.getInstance().getDataManager(); 
		        headerDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.ERROR);
		        applicationDataManager.update(headerDataStructure);
	    	}
	    } 
	    catch (DBException e)
	    {
	        Logger.e("DBException while savingInfoMessages: ", e);
	    }
	}
    
    /**
     * Resets an attachment item's status to DEFAULT and, when the item requires auto-download,
     * queues it with the argument "2". Any other IDataStructure passes through with no change.
     */
    protected static void checkAttachmentAndQueueAutoDownload(IDataStructure itemDataStructure)
	{
		boolean autoDownload = false;
		if(itemDataStructure instanceof AttachmentItem)
    	{
    		((AttachmentItem)itemDataStructure)
    			.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.DEFAULT);
    		AttachmentItem attachmentItem = (AttachmentItem)itemDataStructure;
    		autoDownload = attachmentItem.isAutoDownloadRequired();
    		if(autoDownload)
    		{
    			Attachment.queueForDownload((AttachmentItem)itemDataStructure, "2");
    		}
    	}
	}
    
    /**
     * Turns a QUERY or pull reply into an ISyncResponse, with early checks like
     * processDataInSyncMode. With autoSave true it walks every BE and every header in the reply.
     * Each incoming header is matched to a stored row by GID: a match is reconciled, and a miss is
     * inserted with its items. Each header gets its own savepoint inside one outer savepoint.
     */
    private static ISyncResponse processDataQueryInSyncMode(HTTPResponse httpResponse, boolean autoSave) 
			throws ApplicationException, DBException
	{
    	if(httpResponse == null)
		{
    		String error = "Invalid response. HTTP Response is null.";
    		Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataInSyncModeWithAutoSave", error);
			throw new ApplicationException(SyncDataHandler.class.getName(), "sendDataInSyncMode", error);
		}
		
		int responseCode = httpResponse.getResponseCode();
		if(responseCode != 200)
		{
			SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, httpResponse.getErrorMessage());
			InfoMessage infoMessage = new InfoMessage();
			infoMessage.setMessage(httpResponse.getErrorMessage());
			infoMessage.setCategory("FAILURE");
			Vector<InfoMessage> messages = new Vector<InfoMessage>();
			messages.add(infoMessage);
			syncBEResponse.setInfoMessages(messages);
			return syncBEResponse; 
		}
		
		Hashtable<String, String> serverHTTPHeaderFields = httpResponse.getServerFields();
		
		String messageTypeString = serverHTTPHeaderFields.get("X-CYNODEX-MESSAGE-TYPE");
		String messageSubTypeString = serverHTTPHeaderFields.get("X-CYNODEX-MESSAGE-SUB-TYPE");
		String requestType =  serverHTTPHeaderFields.get("REQUEST_TYPE");
		int messageType = 0;
		int messageSubType = 0;
		if(messageTypeString != null && (!messageTypeString.isEmpty()))
		{
			messageType = Integer.valueOf(messageTypeString);
		}
		
		if(messageSubTypeString != null && (!messageSubTypeString.isEmpty()))
		{
			messageSubType = Integer.valueOf(messageSubTypeString);
		}
		
		if(messageType != MessageType.MESSAGE_TYPE_APPLICATION)
		{
			String error = "Invalid response. Message type or sub message type is invalid. Messagge Type: " 
					+ messageType + " Sub Message Type: " + messageSubType;
			Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "sendDataInSyncModeWithAutoSave", error);
			SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, error);
			return syncBEResponse;
		}
		
		// these sub types are handed back raw, without parsing
		if(messageSubType == MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND
				|| messageSubType == MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE)
		{
			SyncRawResponse syncRawResponse = new SyncRawResponse(responseCode, httpResponse.getResponseBytes());
			syncRawResponse.setMessageType(messageType);
			syncRawResponse.setMessageSubType(messageSubType);
			if(requestType != null && !(requestType.isEmpty()))
			{
				syncRawResponse.setRequestType(SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestType));
			}
			return syncRawResponse;
		}
		
		byte[] messageData = httpResponse.getResponseBytes();
		
		Vector<InfoMessage> infoMessages = null;
		Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> data = null;
		Vector<String> metaData = null;
		
		String dataFormat = FrameworkSettingsManager.getInstance().getDataFormat();
		try
		{
			if("XML".equalsIgnoreCase(dataFormat))
			{
				UBXMLParser ubxmlParser = new UBXMLParser(messageData, SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestType));
				infoMessages = ubxmlParser.getInfoMessages();
				data = ubxmlParser.getData();
				metaData = ubxmlParser.getMetaData();
			}
			else
			{
				UBJSONParser ubjsonParser = new UBJSONParser(messageData, SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestType));
				infoMessages = ubjsonParser.getInfoMessages();
				data = ubjsonParser.getData();
				metaData = ubjsonParser.getMetaData();
			}
		}
		catch(Exception ex)
		{
			if(autoSave == false)
			{
				SyncBEResponse syncBEResponse = new SyncBEResponse();
				syncBEResponse.setDataBEs(data);
				syncBEResponse.setBeMetaData(metaData);
				syncBEResponse.setResponseCode(responseCode);
				syncBEResponse.setResponseBytes(messageData);
				return syncBEResponse;
			}
			
			SyncBEResponse syncBEResponse = new SyncBEResponse(0, "Error while parsing response data." + ex.getMessage());
			return syncBEResponse;
		}
		
		if(autoSave == false)
		{
			SyncBEResponse syncBEResponse = new SyncBEResponse();
			syncBEResponse.setDataBEs(data);
			syncBEResponse.setBeMetaData(metaData);
			syncBEResponse.setResponseCode(responseCode);
			syncBEResponse.setResponseBytes(messageData);
			syncBEResponse.setInfoMessages(infoMessages);
			return syncBEResponse;
		}
		
		IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		// Here messages are inserted, not upserted, as GLOBAL; they keep the sync status the
		// parser gave them and are tied to no header, and no header is marked ERROR.
		// cleanUpInfoMessages runs even when the list is empty.
		if(infoMessages != null)
		{
			FrameworkHelper.cleanUpInfoMessages();
			
			int noOfInfoMessages = infoMessages.size();
			InfoMessage infoMessage = null;
			for(int i = 0; i < noOfInfoMessages; i++)
			{
				infoMessage = infoMessages.elementAt(i);
				infoMessage.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
				frameworkDataManager.insert(infoMessage);
			}
		}
		
		//save data
		IDataManager applicationDataManager = ApplicationManager.getInstance().getDataManager();
		String savePoint = Utils.getSavePointName();
		applicationDataManager.createSavepoint(savePoint);
		
		Enumeration<String> beKeys = data.keys();
		while(beKeys.hasMoreElements())
		{
			String beName = beKeys.nextElement();
			Hashtable<IDataStructure, Vector<IDataStructure>> incomingBE = data.get(beName);
			Enumeration<IDataStructure> incomingHeaderKeys = incomingBE.keys();
			String beConflictRule = null;
			// A BE without metadata is skipped with an error log; its records stay in the returned
			// data but are not stored.
			if(beName != null)
			{
				//setting conflict rule
				BusinessEntityMeta businessEntityMeta = ApplicationManager.getInstance().getBusinessEntityMeta(beName);
				if(businessEntityMeta == null)
				{
					Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "processDataQueryInSyncMode", 
							"No BusinessEntityMeta found for BE :" + beName + ". Ignoring this BE.");
					continue;
				}
				else
				{
					beConflictRule = businessEntityMeta.getConflictRule();
				}
			}
			while(incomingHeaderKeys.hasMoreElements())
			{
				IDataStructure incomingHeaderDataStructure = incomingHeaderKeys.nextElement();
				Vector<IDataStructure> incomingItemDataStructures = incomingBE.get(incomingHeaderDataStructure);
				// The GID lookup picks the path, and the ReconcileObject is built from the stored
				// row's LID and statuses, not from the incoming header's.
				IDataStructure headerDataStructureInDB = applicationDataManager.getBasedOnGID(incomingHeaderDataStructure);
				if(headerDataStructureInDB != null)
				{
					String savePointName = Utils.getSavePointName();
					applicationDataManager.createSavepoint(savePointName);
					try
					{
						PullPushQueryBEReconciler pullPushQueryBEReconcile = new PullPushQueryBEReconciler(beConflictRule);
						
						ReconcileObject reconcileObject = new ReconcileObject();
						reconcileObject.setLid(headerDataStructureInDB.getLid());
						reconcileObject.setObjectStatus(headerDataStructureInDB.getObjectStatus());
						reconcileObject.setSyncStatus(headerDataStructureInDB.getSyncStatus());
						
						ConflictBE conflictBE = pullPushQueryBEReconcile.reconcile(applicationDataManager, reconcileObject, incomingHeaderDataStructure,
								incomingItemDataStructures);
						if(conflictBE != null)
						{
							conflictBEs.add(conflictBE);	
						}
					}
					catch (Exception e) 
					{
						Logger.e("Exception caught while reconciling incoming data in Query mode.", e);
						applicationDataManager.rollbackToSavepoint(savePointName);
					}
					finally
					{
						applicationDataManager.releaseSavepoint(savePointName);
					}
					// After reconciling, the incoming header object, which is also in the returned
					// data, is set to NONE; this happens even when reconciliation rolled back.
					incomingHeaderDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
				}
				else
				{
					String savePointName = Utils.getSavePointName();
					applicationDataManager.createSavepoint(savePointName);
					try
					{
						// New rows are inserted as GLOBAL with sync status NONE; items are
						// inserted with whatever FID they already carry, since this branch does
						// not set it.
						incomingHeaderDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
						incomingHeaderDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
						applicationDataManager.insert(incomingHeaderDataStructure);
						
						int size = incomingItemDataStructures.size();
						IDataStructure itemDataStructure = null;
						for(int i = 0; i < size; i++)
						{
							itemDataStructure = incomingItemDataStructures.elementAt(i);
							itemDataStructure.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
							itemDataStructure.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
							applicationDataManager.insert(itemDataStructure);
							if(itemDataStructure instanceof AttachmentItem)
			            	{
								Attachment.checkAttachmentAndQueueAutoDownload(itemDataStructure);
			            	}
						}
					}
					catch (Exception e) 
					{
						Logger.e("Exception caught while inserting incoming data in Query mode.", e);
						applicationDataManager.rollbackToSavepoint(savePointName);
					}
					finally
					{
						applicationDataManager.releaseSavepoint(savePointName);
					}
				}
			}
		}
		applicationDataManager.releaseSavepoint(savePoint);
		
		// The autoSave flag passed is always true, because the false case returned earlier.
		SyncBEResponse syncBEResponse = new SyncBEResponse(responseCode, infoMessages, data, metaData, true);
		return syncBEResponse;
	}
    
    /**
     * Loads the header's attachment items in SAVED_FOR_UPLOAD state, copies their files to the
     * application's folder and uploads them. A failed copy is only logged, and the upload is still
     * attempted. Returns null when there is nothing to upload; otherwise it returns the last
     * upload's response or one built from an exception.
     */
    private static AttachmentResponse checkAndUploadAttachments(IDataStructure header) throws DBException, ApplicationException 
	{
		//we have to do this to see if the BE has any attachments of not.
		AttachmentItem[] items = null;
		
		AttachmentResponse attachmentResponse = null;
		items = getAttachmentsMarkedForUpload(header);
		if(items != null && items.length > 0)
		{
			boolean copied = Attachment.copyAllFilesToLocalPath(items);
			if(copied == false)
			{
				Logger.log(Logger.LEVEL_ERROR, "DataSender", "checkAndUploadAttachments", 
						"All File could not be copied to the destination folder, that is application's folder. so not queuing this attachment for upload");
			}
			else
			{
				Logger.log(Logger.LEVEL_IMPORTANT, "DataSender", "checkAndUploadAttachments", 
						"All File copied to the destination folder, that is application's folder.");
			}
			
			try
			{
				attachmentResponse= uploadItems(header, items);
			}
			catch(Exception e)
			{
				// attachmentResponse is always null here because the assignment never completed,
				// so the result is code 0 with the exception message alone.
				return new AttachmentResponse(attachmentResponse != null ? attachmentResponse.getResponseCode() : 0,
						(attachmentResponse != null ? attachmentResponse.getErrorMessage() : "") + e.getMessage());
			}
		}
		return attachmentResponse;
	}
    
    /**
     * Uploads the items in array order and stops at the first failure. An exception yields a new
     * response with the previous item's code and error message (or 0 and empty) followed by the
     * exception text. Example: item 1 succeeds with code 200 and item 2 throws "timeout", giving
     * code 200 with item 1's error message plus "timeout". When every item succeeds, the last
     * item's response is returned.
     */
    private static AttachmentResponse uploadItems(IDataStructure header, AttachmentItem[] items) throws Exception 
	{
    	AttachmentResponse attachmentResponse = null;
		if(items != null && items.length > 0)
		{
			AttachmentItem item = null;
			
			for(int i=0; i < items.length; i++)
			{
				item = items[i];
				try
				{
					attachmentResponse = HTTPConnection.uploadAttachment(item, false, true, "UPLOAD_ATTACHMENT");
					// A null or empty GUID counts as failure: the error message is replaced, the
					// loop ends and later items are not sent.
					if(Strings.isNullOrEmpty(attachmentResponse.getGUID()))
					{
						attachmentResponse.setErrorMessage("No GUID return for this Attachment in response.");
						Logger.e("Attachment upload failed as not guid returned. " +
								"Hence stopping upload. BE upload will be ignored. Item failed - " +
								"BE:  " + item.getBEName() + " Lid:" + item.getLid() + 
								" File:" + item.getFileName());
						return attachmentResponse;
					}
				}
				catch(ApplicationException e)
				{
					Logger.log(Logger.LEVEL_ERROR, "DataSender", "uploadItems", "ApplicationException while uploadItems: " + e.getMessage());
					return new AttachmentResponse(attachmentResponse != null ? attachmentResponse.getResponseCode() : 0,
							(attachmentResponse != null ? attachmentResponse.getErrorMessage() : "") + e.getMessage());
				}
				catch(DBException e)
				{
					Logger.log(Logger.LEVEL_ERROR, "DataSender", "uploadItems", "DBException while uploadItems: " + e.getMessage());
					return new AttachmentResponse(attachmentResponse != null ? attachmentResponse.getResponseCode() : 0,
							(attachmentResponse != null ? attachmentResponse.getErrorMessage() : "") + e.getMessage());
				}
				catch(Exception e)
				{
					Logger.log(Logger.LEVEL_ERROR, "DataSender", "uploadItems", "Exception while uploadItems: " + e.getMessage());
					return new AttachmentResponse(attachmentResponse != null ? attachmentResponse.getResponseCode() : 0,
							(attachmentResponse != null ? attachmentResponse.getErrorMessage() : "") + e.getMessage());
				}
			}
		}
		return attachmentResponse;
	}
    
    /**
     * Finds the header's attachment rows in the structure named after the BE plus "_ATTACHMENT",
     * keeping those whose ATTACHMENT_STATUS equals the ordinal of SAVED_FOR_UPLOAD. Example: for
     * BE CUSTOMER, with SAVED_FOR_UPLOAD at ordinal n, it reads CUSTOMER_ATTACHMENT where
     * ATTACHMENT_STATUS = 'n'.
     */
    private static AttachmentItem[] getAttachmentsMarkedForUpload(IDataStructure header) 
	{
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		IDataStructure[] dataStructures = null;
		
		try 
		{
			IDataManager applicationDataManager = applicationManager.getDataManager();
			String beName = header.getBEName();
			String whereClause = "ATTACHMENT_STATUS = '" 
	    			+ AttachmentItem.ATTACHMENT_ITEM_STATUS.SAVED_FOR_UPLOAD.ordinal() + "'";
	    	String attachmentStructName = beName + "_ATTACHMENT";
	    	dataStructures = applicationDataManager.getChildren(attachmentStructName, whereClause, null, header);
	    	
	    	// If getChildren finds nothing, the same status filter is run again with an explicit
	    	// match of FID to the header's LID.
	    	if(dataStructures == null || dataStructures.length == 0)
	    	{
	    		whereClause = whereClause + " AND FID = '" + header.getLid() + "'";
	    		dataStructures = applicationDataManager.get(attachmentStructName, whereClause);
	    	}
		} 
		catch (DBException e) 
		{
			Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "getAttachments", 
					"DBException while getting attachment items of a business header: " + e.getMessage());
		}
		
		// A null or empty result gives null rather than an empty array, and
		// checkAndUploadAttachments tests for both.
		if(dataStructures == null || dataStructures.length == 0)
		{
			Logger.log(Logger.LEVEL_ERROR, SyncDataHandler.class.getName(), "getAttachments", 
					"dataStructures is null, while checking if the IdataStructure in question supports attachments and if it has one");
			return null;
		}
		
		int noOfDataStructures = dataStructures.length;
		AttachmentItem[] items = new AttachmentItem[noOfDataStructures];
		// System.arraycopy checks each element's type, so every structure found must be an
		// AttachmentItem, or an ArrayStoreException is thrown.
		System.arraycopy(dataStructures, 0, items, 0, noOfDataStructures);
		
		return items;
	}
}
