/*
 * Validates the routing headers of a server response and decides where its body goes. handleData
 * drops the message if the server id is empty, the conversation id is missing, the type or subtype
 * is not numeric, or the settings cannot be read. Once the framework is active, it also drops
 * messages whose server id differs from the stored one. A wipe message goes to wipe(), which
 * parses the wipe URL, closes and drops both databases, confirms to the URL, shuts the framework
 * down and announces the reset. Native application messages go to the app's custom data handler;
 * all others are copied to the inbox folder and recorded as an InObject.
 */
package com.cynodex.sync.in;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.DatabaseHelper;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.model.InObject;
import com.cynodex.parser.IncomingMessageParser;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.utils.FrameworkHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Handles incoming data.
 * <P>
 * Decides the action in case it is a custom/native message.
 * </p>
 * <p>
 * If custom message and a custom handler is provided the message is provided to
 * the app for processing. In case no custom handler is present then the message
 * will simply be ignored.
 * </p>
 * <p>
 * If the message is non-custom then it will be added to the Inbox after
 * performing some basic header validation.
 * </p>
 */
public class IncomingDataHandler {

	/**
	 * Handles incoming data.
	 * 
	 * @param serverHTTPFields
	 *            HTTP headers of the response.
	 * @param data
	 *            Body of the response.
	 */
	public static void handleData(final Hashtable serverHTTPFields,
			final byte[] data) {
		Logger.i("IncomingDataHandler handleData " + "serverHTTPFields:"
				+ serverHTTPFields);
		if (data == null) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"handleData",
					"Incoming bytes null. Cannot handle message");
			return;
		}

		// Hashtable keys are case-sensitive, so a header stored under a different case reads as
		// null here.
		String conversationId = (String) serverHTTPFields
				.get("X-CYNODEX-CONVERSATION-ID");
		String serverID = (String) serverHTTPFields
				.get("X-CYNODEX-SERVER-ID");
		String messageType = (String) serverHTTPFields
				.get("X-CYNODEX-MESSAGE-TYPE");
		String messageSubType = (String) serverHTTPFields
				.get("X-CYNODEX-MESSAGE-SUB-TYPE");
		String applicationId = (String) serverHTTPFields
				.get("X-CYNODEX-APPLICATION-ID");
		String applicationName = (String) serverHTTPFields
				.get("X-CYNODEX-APPLICATION-NAME");
		String requestType = (String) serverHTTPFields
				.get("REQUEST_TYPE");

		Logger.log(Logger.LEVEL_IMPORTANT, IncomingDataHandler.class.getName(),
				"handleData", "******** Http Headers ******** "
						+ " \n CONVERSATION ID: " + conversationId
						+ " SERVER ID: " + serverID + " MSG TYPE: "
						+ messageType + " MSG SUB TYPE: " + messageSubType
						+ " REQUEST TYPE: " + requestType);

		// The server id must be non-empty, but the conversation id below is only checked for null,
		// so an empty conversation id passes.
		if (Strings.isNullOrEmpty(serverID)) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"handleData",
					"Ignoring message as the server id is null or empty.");
			return;
		}

		if (conversationId == null) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"handleData",
					"Incompatible data received. Conversation Id Null. "
							+ "Message Type: " + messageType);
			return;
		}

		int messageTypeInt;
		int messageSubTypeInt;

		// Integer.parseInt(null) also throws NumberFormatException, so a message with no subtype
		// header is dropped even when its type is valid.
		try {
			messageTypeInt = Integer.parseInt(messageType);
			messageSubTypeInt = Integer.parseInt(messageSubType);
		} catch (NumberFormatException numberFormatException) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"handleData",
					"Incorrect message type or sub type from server. "
							+ "Message Type: " + messageType
							+ " Message Sub Type: " + messageSubType);
			return;
		}

		FrameworkSettingsManager frameworkSettingsManager = null;

		try {
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"handleData",
					"DBException caught while getting framework "
							+ "settings from database, "
							+ dbException.getMessage());
			return;
		}

		if (frameworkSettingsManager == null) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"handleData", "No settings available for framework.");
			return;
		}

		try {
			// The server id is compared only while the framework is active; before that, any
			// non-empty server id is accepted.
			if (frameworkSettingsManager.isActive()) {
				// Check if the server id which is present in the headers is the
				// same one that this application is using.
				if (!serverID.equals(frameworkSettingsManager.getServerId())) {
					Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class
							.getName(), "handleData",
							"Ignoring message as the server id did not match");
					return;
				}
			}
		} catch (DBException dbe) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"handleData",
					"DBException caught while checking for application "
							+ "active or not, " + dbe.getMessage());
			return;
		}

		// Wipe request: drop the local data and confirm to the wipe URL.
		if (messageTypeInt == MessageType.MESSAGE_TYPE_WIPE) {
			Logger.log(Logger.LEVEL_IMPORTANT, IncomingDataHandler.class.getName(),
					"handleData", "WIPING DEVICE! Conversation Id: "
							+ conversationId);
			wipe(data);
			return;
		}

		// Only application messages with one of these two native subtypes bypass the inbox; other
		// application subtypes are queued.
		if (messageTypeInt == MessageType.MESSAGE_TYPE_APPLICATION
				&& (messageSubTypeInt == MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE
						|| messageSubTypeInt == MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND)) {
			if (SyncEngine.getInstance().getCustomDataHandler() != null) {
				// This copy is final so the anonymous Runnable can capture it.
				final String conversationId2 = conversationId;
				// handleData returns without waiting for the app's handler, and any exception the
				// handler throws is only logged on that thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Logger.log(Logger.LEVEL_IMPORTANT,
									IncomingDataHandler.class.getName(),
									"handleData",
									"Providing custom message to app for handling. "
											+ "Conversation Id: "
											+ conversationId2);
							SyncEngine.getInstance().getCustomDataHandler()
									.handleData(data);
						} catch (Exception e) {
							Logger.log(Logger.LEVEL_ERROR,
									IncomingDataHandler.class.getName(),
									"handleData",
									"Exception in custom data handler thread: "
											+ e.getMessage());
						}
					}
				});
				t.start();
			} else {
				Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
						"handleData",
						"Ignoring custom/native message as custom handler is not set. "
								+ "Conversation Id: " + conversationId);
			}
			// This returns in both branches, so without a custom handler a native message is
			// discarded, not queued.
			return;
		}
		Logger.log(Logger.LEVEL_IMPORTANT, IncomingDataHandler.class.getName(),
				"handleData",
				"Incoming Data Adding data to " + "Inbox - Conversation Id:"
						+ conversationId);
		InObject inObject = new InObject();
		inObject.setConversationId(conversationId);
		inObject.setServerId(serverID);
		// The raw header text is stored, not the parsed number. For example, "02" is stored as
		// "02", and InboxHandler later parses it back to 2.
		inObject.setMessageType(String.valueOf(messageType));
		inObject.setMessageSubType(String.valueOf(messageSubType));
		inObject.setAppId(applicationId);
		inObject.setAppName(applicationName);
		inObject.setRequestType(requestType);

		InputStream inputStream = new ByteArrayInputStream(data);

		// Copies the received data to the inbox folder for this conversation.
		FrameworkHelper.copyIncomingDataToInboxFolder(inputStream,
				conversationId);

		try {
			Inbox.getInstance().add(inObject);
		} catch (DBException dbException) {
			Logger.e("DB Exception while saving inobject in database, ",
					dbException);
		} catch (ApplicationException e) {
			Logger.e("Application Exception while saving inobject in database,",
					e);
		}
	}

	/**
	 * Function called to initiate the wipe process.
	 * 
	 * Parses the wipe URL from the message and hands it over to the wipe.
	 */
	private static void wipe(byte[] data) {
		// If parsing fails, the whole wipe is skipped, and no database is touched.
		String wipeURL = null;
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				data);
		IncomingMessageParser messageParser;
		try {
			messageParser = new IncomingMessageParser(byteArrayInputStream);
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"wipe",
					"Ignoring message due to an exception while processing incoming XML: "
							+ e.getMessage());
			return;
		}

		wipeURL = messageParser.getWipeURL();
		// getWipeURL() may return null; the String overload still wipes and skips nothing but the
		// URL log text.
		wipe(wipeURL);
	}

	private static void wipe(final String wipeURL) {
		if (wipeURL == null) {
			Logger.log(Logger.LEVEL_IMPORTANT, IncomingDataHandler.class.getName(),
					"wipe", "Cannot inform IUB after wipe. URL null. ");
		} else {
			Logger.log(Logger.LEVEL_IMPORTANT, IncomingDataHandler.class.getName(), "wipe",
					"Informing IUB after wipe. URL: " + wipeURL);
		}
		ApplicationManager applicationManager = ApplicationManager
				.getInstance();
		FrameworkManager frameworkManager = FrameworkManager.getInstance();

		// A DBException from any of these steps skips the remaining ones and falls back to
		// deleteDatabases(true).
		try {
			FrameworkHelper.stopThreads();
			applicationManager.closeDB();
			frameworkManager.closeDB();
			applicationManager.dropDatabase();
			frameworkManager.dropDatabase();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
					"wipe", dbException.getMessage());

			try {
				DatabaseHelper.deleteDatabases(true);
			} catch (Exception exception) {
				Logger.log(Logger.LEVEL_ERROR, IncomingDataHandler.class.getName(),
						"wipe", exception.getMessage());
			}
		}

		// The confirmation is attempted even after the fallback path or with a null URL, and its
		// failures are only logged.
		try {
			// Send wipe confirmation to IUB using the wipe URL.
			HTTPConnection.sendWipeConfirmation(wipeURL);
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR,
					IncomingDataHandler.class.getCanonicalName(), "wipe",
					"Error while notifying Wipe confirmation."
							+ e.getMessage());
		}

		// The listener is captured before FrameworkHelper.shutdown() runs, and the reset thread
		// below uses that captured reference.
		final NotificationListener notificationListener = SyncEngine
				.getInstance().getNotificationListener();

		// Shutting down only after the wipe confirmation has been sent.
		FrameworkHelper.shutdown();

		// "Application Reset" is logged only when the default level is debug.
		if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
			Logger.d("Application Reset");
		}
		if (notificationListener != null) {
			// The reset is announced on its own thread, so wipe() returns without waiting for the
			// listener.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					notificationListener.notifyApplicationReset();
				}
			});
			t.start();
		}
	}
}
