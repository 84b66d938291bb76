package com.cynodex.sync.in;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.SystemCredentialManager;
import com.cynodex.database.DBException;
import com.cynodex.database.DatabaseHelper;
import com.cynodex.database.IDataManager;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.message.UNVDataHelper;
import com.cynodex.model.InObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;
import com.cynodex.model.SystemCredential;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.utils.FileHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.QueryFunctionUtility;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a system message handler. This class is used to handle system
 * generated messages.
 */
public class SystemMessageHandler extends DefaultHandler {

	/**
	 * These four are static, so every new handler overwrites the values set by the previous one.
	 * deleteProcessedMessageFromInbox and every outgoing reply use whatever was stored last.
	 */
	private static String conversationId = null;
	private static String serverId = null;
	private static String applicationId = null;
	private static String applicationName = null;

	private int messageType;
	private int messageSubType;
	private String tempValue;

	private Hashtable<String, String> frameworkSettingsProperties;
	private InfoMessage currentInfoMessage;
	private Vector<InfoMessage> infoMessageNotifications;
	private ApplicationManager applicationManager;
	private FrameworkManager frameworkManager;
	private IDataManager frameworkDataManager = null;
	private NotificationListener notificationListener;
	private Vector<SystemCredential> systemCredentialsVector = new Vector<SystemCredential>();
	private SystemCredential systemCredential = null;
	private boolean isSystemCredential;
	private boolean isFrameworkSettingsDataTag;
	private Vector<String> queryFunctions;
	private String queryFunction = null;
	protected boolean infoMessageTagStarted = false;

	/**
	 * Constructor. Takes in Object structure and handle as System Message.
	 * 
	 * @param inObject a com.cynodex.model.InObject object.
	 * @throws ApplicationException In case of DB exception, parsing error.
	 */
	public SystemMessageHandler(InObject inObject) throws ApplicationException {

		applicationManager = ApplicationManager.getInstance();
		frameworkManager = FrameworkManager.getInstance();

		try {
			// NumberFormatException from a null or non-numeric type is not an
			// ApplicationException. It escapes the catch below, and the inbox entry is not removed
			// on that path.
			messageType = Integer.parseInt(inObject.getMessageType());
			messageSubType = Integer.parseInt(inObject.getMessageSubType());

			conversationId = inObject.getConversationId();
			serverId = inObject.getServerId();
			applicationId = inObject.getAppId();
			applicationName = inObject.getAppName();

			notificationListener = SyncEngine.getInstance().getNotificationListener();
			initialization();
			parseDocument();

		} catch (ApplicationException e) {
			Logger.e("Exception while handling system message. Exception: " + e.getMessage() + " Conversation Id: " + conversationId, e);
			deleteProcessedMessageFromInbox();
			throw e;
		}

		// On the normal path the entry is removed as well, so the inbox entry is gone whether or
		// not the message was handled.
		deleteProcessedMessageFromInbox();
	}

	/**
	 * Parse the system message xml document using a parser
	 * 
	 * @throws ApplicationException In case the parser cannot be created
	 */

	private void parseDocument() throws ApplicationException {
		// get a factory
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Disable external entities where the parser supports it
		try {
			// A parser that does not support one of these features throws. That is ignored, and
			// parsing continues with the factory's defaults.
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
			// Parser does not support these features
		}
		SAXParser saxParser = null;
		File messageFile;

		try {
			saxParser = saxParserFactory.newSAXParser();
			// Assigning it here means messageFile is definitely assigned when the catch block
			// below reads it.
			messageFile = null;
		} catch (ParserConfigurationException parserConfigurationException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument",
					"ParserConfigurationException caught while creating SAXParser object, " + parserConfigurationException.getMessage());
			throw new ApplicationException(getClass().getName(), "parseDocument",
					"ParserConfigurationException caught while creating SAXParser object, " + parserConfigurationException.getMessage());
		} catch (SAXException saxException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument",
					"SAXException caught while creating SAXPArser object, " + saxException.getMessage());
			throw new ApplicationException(getClass().getName(), "parseDocument", "SAXException caught while creating SAXPArser object, " + saxException.getMessage());
		}
		try {
			// A missing file is only logged and raises nothing, so the constructor goes on to
			// remove the inbox entry.
			messageFile = FrameworkHelper.readInboxFile(conversationId);
			if (messageFile != null && messageFile.exists()) {
				saxParser.parse(messageFile, this);
				// The file is deleted only after a parse that completes without an exception. On
				// any parse error it stays on disk, while the inbox entry is still removed below.
				messageFile.delete();
			} else {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "File not found in Inbox directory for corresponding Conversation Id: " + conversationId);
			}

		} catch (Exception exception) {
			// Some parse failures carry no message, so the file's status and content are logged to
			// give the error some context.
			if(exception.getMessage() == null) {
				String fileContentWithStatus = FileHelper.getFileContentWithStatus(messageFile);
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", 
						"Exception caught while parsing message file. File Status with Content" + fileContentWithStatus);
			}
			
			String exceptionMessage = FrameworkHelper.getExceptionMessage(exception);
			StringBuilder errorText = new StringBuilder();
			errorText.append(" Conversation Id: " + conversationId);
			errorText.append(" Message Type: " + messageType);
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "Exception while parsing incoming message: " + exceptionMessage + errorText.toString());
			// Parse errors are logged and swallowed here, so the constructor still completes
			// normally.
			deleteProcessedMessageFromInbox();
		}
	}

	/**
	 * Initialization. Validates the message type, conversation id and server
	 * id, and sets the frameworkDataManager.
	 * 
	 * @throws ApplicationException In case of an invalid message type or empty
	 *             conversation id / server id
	 */
	private void initialization() throws ApplicationException {
		String error = null;

		// Check for message type
		if (messageType != MessageType.MESSAGE_TYPE_SYSTEM) {
			error = "Invalid message type. Message Type: " + messageType;
		} else if (conversationId == null || (conversationId.length() <= 0)) {
			error = "Conversation Id from server found as empty.";
		} else if (serverId == null || (serverId.length() <= 0)) {
			error = "Server Id from server found as empty. Conversation Id: " + conversationId;
		}

		if (error != null) {
			Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "initialization", error);
			throw new ApplicationException(getClass().getName(), "initialization", error);
		} else {
			Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "initialization", "CONVERSATION-ID: " + conversationId + " SERVER-ID: " + serverId);
			frameworkDataManager = frameworkManager.getDataManager();
		}

	}

	/**
	 * This is the inherited function of DefaultHandler. It is used to handle
	 * beginning of an xml element. Sets up the data node, InfoMessage and
	 * system credential structures depending on the element.
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 * @param namespaceURI, data is not used.
	 * @param localName, name of the element.
	 * @param qName, data is not used.
	 * @param attributes, data is read. We read the "subtype" attribute as it is
	 *            important.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

		// Text is reset only when an element starts, not when it ends. An element that has
		// children therefore ends holding its last child's text plus any text after that child.
		tempValue = "";

		// This is a separate if, so a data tag also goes through the chain below.
		if ("data".equalsIgnoreCase(localName))
			initializeDataNode(attributes);
		if ("InfoMessage".equalsIgnoreCase(localName)) {
			currentInfoMessage = new InfoMessage();
			infoMessageTagStarted = true;
			if (infoMessageNotifications == null) {
				infoMessageNotifications = new Vector<InfoMessage>();
			}
		} else if (messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION) {
			if ("SYSTEM".equalsIgnoreCase(localName)) {
				systemCredential = new SystemCredential();
				isSystemCredential = true;
			} else if ("SYSTEMS".equalsIgnoreCase(localName)) {
				// SYSTEMS only opens the credential section. Each SYSTEM start creates a new
				// SystemCredential, and the field setters below fill the most recent one.
				isSystemCredential = true;
			}
		}

	}

	/**
	 * Called when data inside a tag (xml) is read.
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text node in several chunks, so the chunks are appended instead of
		// replacing each other.
		tempValue = tempValue + new String(ch, start, length);
	}

	/**
	 * This is the function that gets hit when we reach end of a tag (xml).
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// Copy the field values into the current InfoMessage.

		if (infoMessageTagStarted && !"InfoMessage".equalsIgnoreCase(localName)) {
			// Empty fields inside an InfoMessage return early, which skips the rest of this method
			// for that tag.
			if (tempValue == null || tempValue.length() <= 0) {
				Logger
						.log(Logger.LEVEL_ERROR, SystemMessageHandler.class.getName(), "endElement",
								"Ignoring InfoMessage fields as value is null or field is removed in UMP. Field :" + localName + " Value: " + tempValue);
				return;
			} else {
				// Field names are matched case-insensitively. Unknown field names are ignored.
				if ("type".equalsIgnoreCase(localName)) {
					currentInfoMessage.setType(tempValue);
				} else if ("subtype".equalsIgnoreCase(localName)) {
					currentInfoMessage.setSubType(tempValue);
				} else if ("category".equalsIgnoreCase(localName)) {
					currentInfoMessage.setCategory(tempValue);
				} else if ("message".equalsIgnoreCase(localName)) {
					currentInfoMessage.setMessage(tempValue);
				} else if ("belid".equalsIgnoreCase(localName)) {
					currentInfoMessage.setBeLid(tempValue);
				} else if ("bename".equalsIgnoreCase(localName)) {
					currentInfoMessage.setBeName(tempValue);
				} else if ("messagedetails".equalsIgnoreCase(localName)) {
					// String.getBytes() with no argument uses the platform default charset.
					currentInfoMessage.setMessageBlob(tempValue.getBytes());
				}
			}
		}

		if ("data".equalsIgnoreCase(localName)) {

			if (messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION) {
				// Cleared at the end of data so closing tags that come after it are no longer
				// collected as settings. handleActivation below reads the settings already
				// collected.
				isFrameworkSettingsDataTag = false;
			}

			try {
				// Exceptions from the handler are logged and the inbox entry is removed. Parsing
				// of the rest of the document continues.
				handleSystemMessage();
			} catch (Exception exception) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "endElement", "handleSystemMessage() has thrown a exception: " + exception.toString());
				deleteProcessedMessageFromInbox();
			}

			// Launch a thread to notify the listener of the received
			// InfoMessages

			if (notificationListener != null) {
				// One thread is started per closing data tag. The anonymous class reads
				// infoMessageNotifications when it runs, not when it is created, so it sees
				// whatever collection the field holds at that moment.
				Thread t = new Thread(new Runnable() {
					public void run() {
						if (infoMessageNotifications != null && infoMessageNotifications.size() > 0) {
							notificationListener.notifyServerMessages(infoMessageNotifications);
						}
					}
				});
				t.start();
			}

		} else if (messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_FRAMEWORK_SETTINGS || messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION) {
			// This is checked before isSystemCredential. While the activation data element is
			// open, every closing child tag, credential tags included, is stored as a setting
			// keyed by its local name. A repeated name keeps the last value.
			if (isFrameworkSettingsDataTag) {
				frameworkSettingsProperties.put(localName, tempValue);
			} else if (isSystemCredential) {
				if ("SYSTEM".equalsIgnoreCase(localName)) {
					systemCredentialsVector.addElement(systemCredential);
				} else if ("PORT_DESCR".equalsIgnoreCase(localName)) {
					systemCredential.setPortDesc(tempValue);
				} else if ("PORT_NAME".equalsIgnoreCase(localName)) {
					systemCredential.setPortName(tempValue);
				} else if ("PORT_TYPE".equalsIgnoreCase(localName)) {
					systemCredential.setPortType(tempValue);
				} else if ("SYSTEM_DESCR".equalsIgnoreCase(localName)) {
					systemCredential.setSystemDesc(tempValue);
				} else if ("SYSTEMS".equalsIgnoreCase(localName)) {
					isSystemCredential = false;
					// An empty SYSTEMS element gives a zero-length array. A database error is only
					// logged, and parsing continues.
					SystemCredential[] systemCredentials = new SystemCredential[systemCredentialsVector.size()];
					for (int i = 0; i < systemCredentials.length; i++) {
						systemCredentials[i] = systemCredentialsVector.get(i);
					}
					try {
						SystemCredentialManager.saveOrUpdate(systemCredentials);
					} catch (DBException dbe) {
						Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "endElement", "DBException caught while saving system credential in database, " + dbe.getMessage());
					}
				}
			}
		} else if ("InfoMessage".equalsIgnoreCase(localName)) {

			infoMessageTagStarted = false;
			// Add this InfoMessage to the notification collection
			infoMessageNotifications.addElement(currentInfoMessage);

			// Insert this current info message to db.
			try {
				// A failed insert becomes a SAXException, which stops the whole parse. The message
				// has already been added to the notification collection at that point.
				frameworkDataManager.insert(currentInfoMessage);
			} catch (DBException dbException) {
				String error = "DBException caught while executing transaction to insert only header structure, " + dbException.getMessage();
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "endElement", error);
				throw new SAXException(dbException);
			}

			currentInfoMessage = null;
		} else if ("Function".equalsIgnoreCase(localName)) {
			// Function and FUNC_NAME are handled the same way. Names are kept only for these three
			// subtypes and accumulate over every data element in the document.
			if (messageType == MessageType.MESSAGE_TYPE_SYSTEM && (messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_PULL_COMPLETE || messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL || messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA)) {
				queryFunction = tempValue;
				if (queryFunctions == null) {
					queryFunctions = new Vector<String>();
				}
				queryFunctions.addElement(queryFunction);
			}
		} else if ("FUNC_NAME".equalsIgnoreCase(localName)) {
			if (messageType == MessageType.MESSAGE_TYPE_SYSTEM && (messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_PULL_COMPLETE || messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL || messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA)) {
				queryFunction = tempValue;
				if (queryFunctions == null) {
					queryFunctions = new Vector<String>();
				}
				queryFunctions.addElement(queryFunction);
			}

		}

	}

	/**
	 * This function is called when "data" tag is found with messageSubType.
	 * This method sets up various properties such as sub type. Also sets up
	 * flag of interest for further iteration depending on subtype.
	 * 
	 * @param attributes attributes of the "data" element
	 */
	private void initializeDataNode(Attributes attributes) {
		// This replaces the subtype read from the InObject with the data element's "subtype"
		// attribute. A missing or empty attribute gives 0. A non-numeric one throws
		// NumberFormatException out of the parse, which parseDocument catches and logs.
		messageSubType = 0;
		String messageSubTypeString = null;
		if (attributes != null)
			messageSubTypeString = attributes.getValue("subtype");
		if (!Strings.isNullOrEmpty(messageSubTypeString)) {
			messageSubType = Integer.parseInt(messageSubTypeString);
		}
		switch (messageSubType) {
		case MessageType.MESSAGE_SUBTYPE_SYSTEM_FRAMEWORK_SETTINGS:
			frameworkSettingsProperties = new Hashtable<String, String>();
			break;
		case MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION:
			frameworkSettingsProperties = new Hashtable<String, String>();
			isFrameworkSettingsDataTag = true;
			break;
		default:
			break;
		}
		// Instantiate info messages structure
		infoMessageNotifications = new Vector<InfoMessage>();

	}

	/**
	 * This method is used for handling system messages & messages sub types.
	 * Processes PING message, Log Messages, Data Dump Request, Application
	 * assignments, Initial Data Download PULL etc.
	 * 
	 * @exception Exception
	 */
	private void handleSystemMessage() throws Exception {

		// initialization rejects every other type, so this always holds here. Unlisted subtypes do
		// nothing.
		if (messageType == MessageType.MESSAGE_TYPE_SYSTEM) {
			switch (messageSubType) {
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_PING:
				handlePingMessage();
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG:
				handleLogRequest();
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG_RESET:
				handleLogResetRequest();
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG_SET_ERROR:
				handleLogSetErrorLevel();
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG_SET_DEBUG:
				handleLogSetDebugLevel();
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_DATA_DUMP:
				handleDataDumpRequest();
				break;
            case MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA:
                handleInitialDataDownloadPull();
                break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_APPLICATION_ASSIGN:
				handleApplicationAssignment();
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_APPLICATION_UNASSIGN:
				handleApplicationUnassigned();
				break;
            case MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL:
                handleInitiatePull();
                break;
            case MessageType.MESSAGE_SUBTYPE_SYSTEM_PULL_COMPLETE:
                handleInitialDataDownloadPullCompletion();
                break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_RESET_DATA:
				 // The reset-data request is only logged. No data is touched.
				 Logger.log(Logger.LEVEL_ERROR, getClass().getSimpleName(), "handleSystemMessage", "Server requested for reset data.Client ignored this message.Please use Wipe instead.");
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION:
				handleActivation();
				break;
			}
		}
	}

	/**
	 * This method is used to handle PING from the server. The method returns
	 * with a PONG message.
	 */
	private void handlePingMessage() {
		Document document = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, conversationId, serverId, applicationId, applicationName);
		createDataElement(document, MessageType.MESSAGE_SUBTYPE_SYSTEM_PING);
		addToOutbox(MessageType.MESSAGE_SUBTYPE_SYSTEM_PING, document);
	}

	/**
	 * This function is used to send log messages to server.
	 */
	private void handleLogRequest() throws ApplicationException {
		Logger.sendLogToServerInSync(null);
		Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "handleLogRequest", "Log sent to server: " + conversationId);
	}

	/**
	 * This method is used to handle log reset request from server. Upon
	 * receving the message, logs are deleted.
	 */
	private void handleLogResetRequest() {
		Logger.deleteLogs();
		Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "handleLogResetRequest", "Log RESET request from server: " + conversationId);
	}

	/**
	 * This is request from server to set log level to error.
	 * @throws DBException 
	 */
	private void handleLogSetErrorLevel() throws DBException {
		Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "handleLogSetErrorLevel", "Log set log level to error, request from server: " + conversationId);
		Logger.setLogLevel(Logger.LEVEL_ERROR);
		FrameworkSettingsManager frameworkSettingsManager = frameworkManager
				.getFrameworkSettingsManager();
		frameworkSettingsManager.setLogLevel(Logger.LEVEL_ERROR);
	}

	/**
	 * This is request from server to set log level to debug.
	 * @throws DBException 
	 */
	private void handleLogSetDebugLevel() throws DBException {
		Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "handleLogSetDebugLevel", "Log set log level to debug, request from server: " + conversationId);
		Logger.setLogLevel(Logger.LEVEL_DEBUG);
		FrameworkSettingsManager frameworkSettingsManager = frameworkManager
				.getFrameworkSettingsManager();
		frameworkSettingsManager.setLogLevel(Logger.LEVEL_DEBUG);
	}


	/**
	 * This method is used to handle Application Data dump request Sub type 300.
	 * @throws ApplicationException 
	 */
	private void handleDataDumpRequest() throws ApplicationException {
		try {
			UNVDataHelper.exportApplicationData();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "handleDataDumpRequest", "DBException caught while creating data dump request for server, " + dbException.getMessage());
			throw new ApplicationException(getClass().getName(), "handleDataDumpRequest", "DBException caught while creating data dump request for server, " + dbException.getMessage());
		}
	}

	/**
	 * This method is used to handle application assignment (subtype 410): it
	 * activates the application and sends an initial data download pull
	 * (subtype 400) message.
	 */
	private void handleApplicationAssignment() {

		try {
			// If activation fails, no initial data request is sent.
			applicationManager.activateApplication(applicationId);
		} catch (DBException dbException) {
			String error = dbException.getMessage();
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "handleApplicationAssignment", error);
			return;
		}

		Document initialDataRequestDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, null, serverId, applicationName, applicationId);

		Element root = initialDataRequestDocument.getDocumentElement();
		Element initialDataRequestDataElement = initialDataRequestDocument.createElement("data");
		// The request carries only a data element with the initial data subtype and no functions.
		initialDataRequestDataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA));
		root.appendChild(initialDataRequestDataElement);

		addToOutbox(MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA, initialDataRequestDocument);

	}

	/**
	 * This method is used to handle application unassigned (subtype 430)
	 * message. It stops the framework threads, closes and drops the App and
	 * Framework databases and shuts down the framework. On a DB error the
	 * database files are deleted instead.
	 */
	private void handleApplicationUnassigned() {
		Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "handleApplicationUnassigned", "Application Unassignment. Conversation Id: " + conversationId);

		// Stop all threads here.

		try {
			// Threads are stopped before the databases close, and the databases close before they
			// are dropped. A DBException at any step skips the remaining steps, shutdown included,
			// and falls back to deleting the database files.
			FrameworkHelper.stopThreads();
			applicationManager.closeDB();
			frameworkManager.closeDB();
			applicationManager.dropDatabase();
			frameworkManager.dropDatabase();
			FrameworkHelper.shutdown();
		} catch (DBException dbException) {
			String error = dbException.getMessage();
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "handleApplicationUnassigned", error);
			try {
				DatabaseHelper.deleteDatabases(true);
			} catch (Exception exception) {
				error = exception.getMessage();
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "handleApplicationUnassigned", error);
			}
		}
	}

	/**
	 * This method is used to populate Framework settings to db.
	 * @param frameworkSettingsManager the manager the settings are written to
	 */
	private void populateFrameworkSettings(FrameworkSettingsManager frameworkSettingsManager) throws DBException {
		Enumeration<String> keys = frameworkSettingsProperties.keys();
		while (keys.hasMoreElements()) {
			String propertyName = keys.nextElement();
			String propertyValue = frameworkSettingsProperties.get(propertyName);
			// The two secret properties are kept out of the log but are still stored like every
			// other property.
			if(!("ONE_TIME_SECRET".equalsIgnoreCase(propertyName) || "SEC_KEY".equalsIgnoreCase(propertyName))) {
				Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "populateFrameworkSettings", propertyName + ": " + propertyValue);
			}
			frameworkSettingsManager.setField(propertyName, propertyValue);
		}

		// containsKey is case-sensitive, so only a property named exactly LOCAL_PASSWORD prevents
		// this default.
		if (!frameworkSettingsProperties.containsKey("LOCAL_PASSWORD")) {
			frameworkSettingsManager.setLocalPassword("false");
		}
	}

	/**
	 * This private method is used to reset the data. It stops the framework
	 * threads, resets the sync and application tables, deletes the processed
	 * message, shuts down the framework and notifies the listener.
	 */
	private void handleResetData() throws ApplicationException {
		// The listener is fetched before the threads are stopped and the framework is shut down.
		NotificationListener notificationListener = SyncEngine.getInstance().getNotificationListener();

		FrameworkHelper.stopThreads();

		// The sync tables are reset before the application tables. A failure in either throws
		// before the inbox entry is removed and the framework is shut down.
		try {
			frameworkManager.resetSyncLayer();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "handleResetData", "Exception while reseting the sync tables: " + dbException.getMessage());
			throw new ApplicationException(getClass().getName(), "handleResetData", "Exception while reseting the sync tables: " + dbException.getMessage());
		}
		try {
			applicationManager.reset();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "handleResetData", "Exception while reseting the application tables: " + dbException.getMessage());
			throw new ApplicationException(getClass().getName(), "handleResetData", "Exception while reseting the application tables: " + dbException.getMessage());
		}

		deleteProcessedMessageFromInbox();
		FrameworkHelper.shutdown();
		Logger.d("Application Reset");
		if (notificationListener != null) {
			notificationListener.notifyApplicationReset();
		}

	}

	private void handleInitiatePull() {
       try {
            // queryFunctions is null when no Function or FUNC_NAME tag was seen.
            SyncEngine.getInstance().sendDataRequests(queryFunctions);
        } catch (DBException ae) {
            Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
                    "handleInitiatePull", ae.getMessage());
        }
	    catch (ApplicationException e) {
           Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
                   "handleInitiatePull", e.getMessage()); 
        }
	}

	/**
	 * This method is used for application activation. It populates the
	 * Framework settings from the message to db, applies the security level,
	 * creates the activation document and adds it to the outbox.
	 */
	private void handleActivation() throws DBException {

		FrameworkSettingsManager frameworkSettingsManager = frameworkManager.getFrameworkSettingsManager();

		// Settings are stored first, because the security values below are read back from the
		// manager.
		populateFrameworkSettings(frameworkSettingsManager);

		setSecurity(frameworkSettingsManager.getSecLevel(), frameworkSettingsManager.getSecKey(), frameworkSettingsManager.getCsrUrl());

		Document activationDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, conversationId, serverId, applicationName, applicationId);
		createDataElement(activationDocument, MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION);

		addToOutbox(MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION, activationDocument);
	}

	/**
	 * This method checks the security level. No security setup is performed
	 * for any level.
	 * @param securityLevel int
	 * @param securityKey String
	 * @param csrURL String
	 */
	private void setSecurity(int securityLevel, String securityKey, String csrURL) {
		try {
			if (securityLevel == FrameworkSettingsManager.SECURITY_LEVEL_CLIENT_CERTIFICATE_WITH_HTTPS) {
			} else if (securityLevel == FrameworkSettingsManager.SECURITY_LEVEL_SHARED_KEY_WITH_HTTPS || securityLevel == FrameworkSettingsManager.SECURITY_LEVEL_SHARED_KEY_WITH_HTTP) {
			} else if (securityLevel == FrameworkSettingsManager.SECURITY_LEVEL_CLIENT_CERTIFICATE_WITH_HTTPS) {
			}
		} catch (Exception exception) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setSecurity", "Exception in setting security: " + exception.getMessage());
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setSecurity", "Exception in setting security. Security Level " + securityLevel);
		}
	}

	/**
	 * This method is used to add message to outbox for sending.
	 * @param messageSubType int
	 * @param document Document
	 */
	private void addToOutbox(int messageSubType, Document document) {

		byte[] xml = null;
		try {
			// If serialization fails, xml stays null and the OutObject is still built and sent.
			xml = FrameworkHelper.getBytes(document);
		} catch (ApplicationException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "addToOutbox", "Exception while getting bytes from xml document " + e.getMessage());
		}

		String nameSpace = null;
		try {
			nameSpace = FrameworkSettingsManager.getInstance().getNamespace();
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "addToOutbox", "DBException: " + e.getMessage());
		}

		OutObject outObject = new OutObject();
		outObject.setFunctionName("ADMIN_SERVICES");
		outObject.setMessageType(String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM));
		outObject.setMessageSubType(String.valueOf(messageSubType));
		outObject.setMessageXml(xml);
		outObject.setSyncType(SyncConstants.SYNC_MODE.SYNC.toString());
		// The reply reuses the incoming conversation id.
		outObject.setConversationId(conversationId);
		try {
			SyncEngine.getInstance().sendToServerAsync(outObject);
		} catch (Exception exception) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "addToOutbox", "Exception while adding object to outbox " + exception.getMessage());
		}
	}

	/**
	 * This function is used to create a "data" tag for the specified sub type
	 * for a generic xml document.
	 * 
	 * @param document
	 * @param messageSubtype
	 * @return the created "data" element
	 */
	private static Element createDataElement(Document document, int messageSubtype) {
		Element root = document.getDocumentElement();
		// The single child carries the subtype as a decimal string, for example 400 becomes "400".
		Element dataElement = document.createElement("data");
		dataElement.setAttribute("subtype", String.valueOf(messageSubtype));
		root.appendChild(dataElement);

		return dataElement;
	}

	/**
	 * This function is used to delete a processed system message from the
	 * inbox/table.
	 */
	private void deleteProcessedMessageFromInbox() {
		try {
			// The entry is keyed on the static conversationId, which holds the value from the most
			// recent handler.
			Inbox.getInstance().remove(conversationId);
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "deleteProcessesMessageFromInbox", "DBException caught while deleting outobject from database, CONVERSATION-ID: " + conversationId
					+ ", " + dbException.getMessage());
		}
	}


    private void handleInitialDataDownloadPull() {
        // An empty or missing list is only logged. The call below still runs, with null when no
        // function names were seen.
        if (queryFunctions == null || queryFunctions.size() == 0) {
            Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
                    "handleInitialDataDownloadPull", "No Functions specified in the Initial Download PULL Message.Cannot Add Any Functions to the QUERY_FUNCTION Table");
        }
        QueryFunctionUtility.addFunctions(queryFunctions);
    }

    
    private void handleInitialDataDownloadPullCompletion() {
        // As above, the delete still runs when no function names were collected.
        if (queryFunctions == null || queryFunctions.size() == 0) {
            Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
                    "handleInitialDataDownloadPullCompletion", "NO Functions specified in the Initial Download PULL Message Completion.Cannot Delete Any Functions from the QUERY_FUNCTION Table");
        }
        QueryFunctionUtility.deleteFunctions(queryFunctions);
    }
}
