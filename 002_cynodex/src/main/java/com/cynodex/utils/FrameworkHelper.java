package com.cynodex.utils;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.DatabaseHelper;
import com.cynodex.database.IDataManager;
import com.cynodex.exception.ApplicationException;
import com.cynodex.fcm.RegisterToFCM;
import com.cynodex.location.Locations;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.security.Security;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.attachment.Attachment;
import com.cynodex.sync.attachment.AttachmentDownloader;
import com.cynodex.sync.attachment.AttachmentQHelper;
import com.cynodex.sync.in.DataRetrieverService;
import com.cynodex.sync.in.Inbox;
import com.cynodex.sync.in.InboxHandler;
import com.cynodex.sync.out.AttachmentOutbox;
import com.cynodex.sync.out.AttachmentSender;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.out.Outbox;
import com.cynodex.sync.out.SentItems;
import com.cynodex.sync.response.FileResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Framework wide helper class.
 */
public class FrameworkHelper {

	/**
	 * Application context of the Android Application
	 */
	public static android.content.Context applicationContext = null;
	private static String uniqueID = null;

	private static String actId = "";
	private static String ipAddress = "";

	/*
	 * Utility Methods
	 */

	/**
	 * Method is used to set the Application Context
	 * 
	 * @param context
	 *            : ApplicationContext
	 */
	public static void setApplicationContext(android.content.Context context) {
		applicationContext = context;
	}

	/**
	 * Method to get Application Context
	 * 
	 * @return Application Context
	 */
	public static final android.content.Context getApplicationContext() {
		// Falls back to the login context and caches it, so later calls return that context even
		// if LoginParameters changes.
		if (applicationContext == null) {
			applicationContext = LoginParameters.getContext();
		}
		return applicationContext;
	}

	/**
	 * API to know whether the device where the application is currently running
	 * is a tablet or a phone
	 * 
	 * @param context
	 *            : Application context
	 * @return true is device is tablet else false
	 */
	public static boolean isTabletDevice(android.content.Context context) {

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// honeycomb
			boolean result = false;
			try {

				Configuration con = context.getResources().getConfiguration();

				// Looked up by reflection and checked for XLARGE only. Any failure, including a
				// missing method, leaves result false, so large non-XLARGE tablets report false.
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				result = (Boolean) mIsLayoutSizeAtLeast.invoke(con, 0x00000004); // Configuration.SCREENLAYOUT_SIZE_XLARGE

			} catch (Exception x) {

				x.printStackTrace();

			}
			return result;

		} else {
			return false;
		}
	}

	/**
	 * Can be used to provide a unique identification to the device this API
	 * returns the Android ID of the device. On some devices there is a
	 * possibility that this is not unique.
	 * 
	 * @return unique id
	 */
	public static final String getDeviceUUID() {
		// Reads the field directly rather than getApplicationContext(), so this returns "" until
		// setApplicationContext() has been called. It never falls back to the login context.
		if (null == applicationContext) {
			return "";
		}
		String unviqueID = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		return unviqueID;
	}

	/**
	 * Gets the phone device IMEI number
	 * 
	 * @return always an empty string
	 */
	public static final String getDeviceIMEI() {
		return "";
	}

	/**
	 * To retrieve the current Act Id from the framework settings. The value is
	 * cached after the first successful read.
	 * 
	 * @return Act Id
	 */
	private static String getActId() {

		// Cached only once non-empty. After a DBException the empty value is returned and the
		// lookup is retried on the next call.
		if (Strings.isNullOrEmpty(actId)) {

			try {
				actId = FrameworkSettingsManager.getInstance().getActId();

			} catch (DBException e) {
				Logger.e(e.getMessage());
			}
		}

		return actId;

	}

	/**
	 * API to return the IP address of the phone device
	 * 
	 * @return IP Address
	 */
	private static String getIpAddress() {

		if (Strings.isNullOrEmpty(ipAddress)) {

			try {

				// All interfaces are scanned and the last non-loopback address wins, which may be
				// IPv4 or IPv6. The result is cached only when non-empty, so an empty result is
				// looked up again on the next call.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							ipAddress = inetAddress.getHostAddress();
						}
					}
				}
			} catch (SocketException ex) {
				Logger.e(ex.getMessage());
			}
		}

		return ipAddress;

	}

	/**
	 * API to return current status of the device This uses log level and prints
	 * out only if log level is DEBUG!
	 * 
	 * @return: Device's syncing status
	 */
	public static String getDeviceState() {
		if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
			Logger.d("getDeviceState start");
		}

		if (applicationContext == null) {
			return "";
		}

		int outboxCount = 0, sentItemsCount = 0, inboxCount = 0;

		try {
			outboxCount = Outbox.getInstance().count();
			sentItemsCount = SentItems.getInstance().count();
			inboxCount = Inbox.getInstance().count();
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		// Example result: "O=2 S=0 I=1 IP=<address> A=<act id>". If one count throws, the counts
		// already read keep their values and the remaining ones stay 0.
		String deviceState = "O=" + outboxCount + " S=" + sentItemsCount + " I=" + inboxCount + " IP=" + getIpAddress() + " A=" + getActId();

		if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
			Logger.d("getDeviceState End. value: " + deviceState);
		}

		return deviceState;

	}

	/**
	 * Api to check if the application is currently running on an emulator or
	 * not.
	 * 
	 * @return true if its an emulator else false
	 */

	@Deprecated
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}

	/*
	 * Time and IO helper methods
	 */

	/**
	 * Utility method to get the string representation of the date object in the
	 * query format
	 * 
	 * @param date
	 *            : date object
	 * @return date in string format
	 * @throws ApplicationException
	 */
	public static final String getDateString(Date date) throws ApplicationException {
		if (date == null) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG,
						FrameworkHelper.class.getName(), "getDateString",
						"Date found as null.");
			}
			throw new ApplicationException(FrameworkHelper.class.getName(), "getDateString",
					"Date found as null.");
		}
		return getDateString(date.getTime());
	}

	/**
	 * Generate date string of given format for queries:
	 * 
	 * @param timeInMilliSeconds
	 *            date in ms
	 * @return date string
	 */
	public static final String getDateString(long timeInMilliSeconds) {

		// A new formatter is built per call because SimpleDateFormat is not thread safe. The
		// output is day-first with millisecond precision, in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.getDefault());

		String dateString = formatter.format(timeInMilliSeconds);

		return dateString;
	}

	/*
	 * Private utility methods
	 */

	/**
	 * Utility method to get the string representation of the bytes
	 * 
	 * @param inputStream
	 *            : InputStream
	 * 
	 * @return byte[]
	 * 
	 * @throws ApplicationException
	 */
	public static final byte[] getBytes(InputStream inputStream)
			throws ApplicationException {

		// The stream is read to the end in 16 KB chunks and left open, so the caller still owns
		// and must close it. An empty stream yields an empty array.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];
		try {
			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
		} catch (IOException e) {
			String error = "Exception while converting inout stream to bytes. Exception: "
					+ e.getMessage();
			Logger.e(error, e);
			throw new ApplicationException(FrameworkHelper.class.getName(), "getBytes",
					error);
		}
		return buffer.toByteArray();
	}

	/**
	 * Utility method to get the bytes from the given document
	 * 
	 * @param document
	 * @return byte[]
	 * @throws ApplicationException
	 */
	public static byte[] getBytes(Document document)
			throws ApplicationException {

		try {
			// String.getBytes() uses the platform default charset.
			return XMLUtils.documentToString(document).getBytes();

		} catch (Exception exception) {
			Logger.e("Exception caught while getting bytes from document, "
					+ exception.getMessage(), exception);
			throw new ApplicationException(FrameworkHelper.class.getName(), "getBytes",
					"Exception caught while getting bytes from document, "
							+ exception.getMessage());
		}
	}

	/**
	 * Utility method to get the string representation of the document root
	 * 
	 * @param document
	 * @return string
	 * @throws ApplicationException
	 */
	public static final String getString(Document document)
			throws ApplicationException {

		try {
			return XMLUtils.documentToString(document);

		} catch (Exception exception) {
			Logger.e("Exception caught while getting string from document, "
					+ exception.getMessage(), exception);
			throw new ApplicationException(FrameworkHelper.class.getName(), "getString",
					"Exception caught while getting string from document, "
							+ exception.getMessage());
		}

	}

	/**
	 * Utility method to get the string representation of the InputStream
	 * 
	 * @param inputStream
	 *            : InputStream
	 * @return string
	 * @throws ApplicationException
	 */
	public static final String getString(InputStream inputStream)
			throws ApplicationException {

		if (inputStream == null) {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG,
						FrameworkHelper.class.getName(), "getString",
						"InputStream found as null.");
			}
			throw new ApplicationException(FrameworkHelper.class.getName(), "getString",
					"InputStream found as null.");
		}

		// The default charset is used for decoding.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder sb = new StringBuilder();

		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, ends with "\n", whatever the original
				// terminators were. An empty stream yields "".
				sb.append(line + "\n");
			}
		} catch (IOException ioException) {
			Logger.e("IOException caught while reading input stream, "
					+ ioException.getMessage(), ioException);
			throw new ApplicationException(FrameworkHelper.class.getName(), "getString",
					"IOException caught while reading input stream, "
							+ ioException.getMessage());
		} finally {
			try {
				// Unlike getBytes(InputStream), this always closes the stream, even after a read
				// failure.
				inputStream.close();
			} catch (IOException ioException) {
				Logger.e("IOException caught while closing input stream, "
						+ ioException.getMessage(), ioException);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses the given stream into a namespace aware DOM document.
	 * 
	 * @param inputStream
	 * @return parsed document
	 * @throws ApplicationException
	 */
	public static final Document getDocumentRoot(InputStream inputStream)
			throws ApplicationException {

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, DOM getLocalName() and namespace URI lookups return null,
		// which breaks namespace-based element lookup on the parsed document.
		domFactory.setNamespaceAware(true); // never forget this!
		domFactory.setIgnoringComments(true);
		domFactory.setIgnoringElementContentWhitespace(true);
		// Coalescing merges CDATA sections into the surrounding text node, so readers get one text
		// node per element.
		domFactory.setCoalescing(true);

		DocumentBuilder domBuilder = null;
		Document domDocument = null;

		try {
			domBuilder = domFactory.newDocumentBuilder();

		} catch (ParserConfigurationException parserConfigurationException) {
			Logger.e("ParserConfigurationException caught while creating DocumentBuilder object, "
					+ parserConfigurationException.getMessage(),
					parserConfigurationException);

			throw new ApplicationException(FrameworkHelper.class.getName(), "getDocumentRoot",
					"ParserConfigurationException caught while creating DocumentBuilder object, "
							+ parserConfigurationException.getMessage());
		}

		try {
			domDocument = domBuilder.parse(inputStream);

		} catch (IOException ioException) {
			Logger.e("IOException caught while creating document object, "
					+ ioException.getMessage(), ioException);
			throw new ApplicationException(FrameworkHelper.class.getName(), "getDocumentRoot",
					"IOException caught while creating document object, "
							+ ioException.getMessage());

		} catch (SAXException saxException) {
			Logger.e("SAXException caught while creating document object, "
					+ saxException.getMessage(), saxException);
			throw new ApplicationException(FrameworkHelper.class.getName(), "getDocumentRoot",
					"SAXException caught while creating document object, "
							+ saxException.getMessage());
		}

		return domDocument;
	}

	/**
	 * Utility method to create document for the senders in Presentation and
	 * Foundation layer Use this for ex: request message, file requests, data
	 * received courier messages, data sent courier messages, and so on
	 * 
	 * @param messageType
	 * @param conversationId
	 * @param serverId
	 * @param applicationName
	 * @param applicationId
	 * @return
	 */
	public static Document getSenderDocumentRoot(int messageType,
			String conversationId, String serverId, String applicationName,
			String applicationId) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Logger.e("Exception while creating a dom document: "
					+ e.getMessage(), e);
		}

		Document domDocument = db.newDocument();

		Element root = domDocument.createElement("Root");

		// The type attribute is the decimal form of messageType. For example, 3 gives type="3".
		root.setAttribute("type", String.valueOf(messageType));
		domDocument.appendChild(root);

		FrameworkSettingsManager frameworkSettingsManager = null;

		try {
			/** companyAlias **/
			frameworkSettingsManager = FrameworkManager.getInstance()
					.getFrameworkSettingsManager();
			// Optional children are appended in this fixed order: CompanyAlias, ConversationId,
			// ServerId, ApplicationName, ApplicationId. Each is omitted when null or empty. A
			// settings failure drops only CompanyAlias.
			if ((frameworkSettingsManager.getCompanyAlias() != null)
					&& (frameworkSettingsManager.getCompanyAlias().length() > 0)) {
				Element companyAliasElement = domDocument
						.createElement("CompanyAlias");
				companyAliasElement.appendChild(domDocument
						.createTextNode(frameworkSettingsManager
								.getCompanyAlias()));
				root.appendChild(companyAliasElement);
			}

		} catch (DBException dbException) {
			Logger.e("DBException caught while getting framework settings, "
					+ dbException.getMessage(), dbException);
		}

		/** conversationId **/
		if ((conversationId != null) && (conversationId.length() > 0)) {
			Element conversationIdElement = domDocument
					.createElement("ConversationId");
			conversationIdElement.appendChild(domDocument
					.createTextNode(conversationId));
			root.appendChild(conversationIdElement);
		}

		/** serverId **/
		if ((serverId != null) && (serverId.length() > 0)) {
			Element serverIdElement = domDocument
					.createElement("ServerId");
			serverIdElement
					.appendChild(domDocument.createTextNode(serverId));
			root.appendChild(serverIdElement);
		}

		/** applicationName **/
		if ((applicationName != null) && (applicationName.length() > 0)) {
			Element applicationNameElement = domDocument
					.createElement("ApplicationName");
			applicationNameElement.appendChild(domDocument
					.createTextNode(applicationName));
			root.appendChild(applicationNameElement);
		}

		/** applicationId **/
		if ((applicationId != null) && (applicationId.length() > 0)) {
			Element applicationIdElement = domDocument
					.createElement("ApplicationId");
			applicationIdElement.appendChild(domDocument
					.createTextNode(applicationId));
			root.appendChild(applicationIdElement);
		}

		return domDocument;

	}

	/*
	 * Application reset related
	 */

	/**
	 * Reset the application completely.
	 * 
	 * @param isFrameworkDBResetRequired
	 */
	public static void resetApplication(boolean isFrameworkDBResetRequired) {

		// unregister from server
		RegisterToFCM.unRegistrationFromServer();

		Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "reset",
				"****** Application Reset Start *******");

		// The unregistration above runs outside this try, so an exception there stops the reset
		// before any database or file is deleted.
		try {

			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "reset",
					"******  Deleting database files ********");

			DatabaseHelper.deleteDatabases(isFrameworkDBResetRequired);

			// Attachment files are removed here only for a partial reset. On a full reset
			// deleteDatabases() receives true and nothing here deletes attachments.
			if (!isFrameworkDBResetRequired) {
				Attachment.deleteFilesAndFolder();
			}

			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "reset",
					"Reset: Files deleted.");

			if (LoginParameters.isMultiAccEnabled() && isFrameworkDBResetRequired) {
				PathManager.getInstance().setLastLoginCynodexAccount(null);
				Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "reset",
						"Reset: Last Login Cynodex Account.");
			}

			// The stored SSL certificate is dropped only on a full framework reset.
			if (isFrameworkDBResetRequired) {

				SharedPreferences sharedPrefs = LoginParameters.getContext()
						.getSharedPreferences("SSL_CERTIFICATE", 0);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.remove("SSL_CERTIFICATE");
				editor.commit();

			}

		} catch (Exception exception) {
			Logger.e("Exception caught while resetting application database.",
					exception);
		} finally {

			// shutdown() runs even when deletion fails, so the framework is always torn down after
			// a reset attempt.
			shutdown();
		}

		Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "reset",
				"****** Application Reset End *******");
	}

	public static void shutdown() {

		RuntimeEngine.destroy();
		try {

			FrameworkHelper.stopThreads();
		} catch (Exception e) {

			Logger.e("Exception caught while shutting down all communication threads."
					+ e.getMessage(), e);
			// Returning here does not skip the finally block, so databases are still closed and
			// singletons destroyed even when stopping threads fails.
			return;
		} finally {
			// Databases are closed while ApplicationManager and FrameworkManager still exist,
			// which is why this comes before their destroy() calls below. The preferences are
			// cleared through getApplicationContext() before Context is destroyed.
			FrameworkHelper.closeAllDatabases();

			// clear the preferences
			CynodexPreferences cynodexPreferences = new CynodexPreferences(
					FrameworkHelper.getApplicationContext(), "UNV_PREF_KEY",
					"PREFERENCES_PASSWORD_PLACEHOLDER", true);

			cynodexPreferences.clear();

			AttachmentQHelper.destroy();
			AttachmentOutbox.destroy();
			Inbox.destroy();
			InboxHandler.destroy();
			Outbox.destroy();
			SentItems.destroy();
			HTTPConnection.destroy();
			UserSettingsManager.destroy();
			FrameworkSettingsManager.destroy();
			SyncEngine.destroy();
			ApplicationManager.destroy();
			FrameworkManager.destroy();
			PathManager.destroy();
			Locations.destroy();
			// RuntimeEngine is destroyed both at the start and again here, after the other
			// singletons are gone.
			RuntimeEngine.destroy();
			Context.destroy();
		}
	}

	/**
	 * Unlike shutdown(), this keeps every singleton and the preferences, so the framework can be
	 * reused after databases are reopened.
	 */
	public static final void restart() {

		FrameworkHelper.stopThreads();

		FrameworkHelper.closeAllDatabases();

	}

	/**
	 * Stops all Threads in the Framework
	 */
	public static final void stopThreads() {

		// A single try covers every stop() call, so an exception from one worker skips all workers
		// after it in this order.
		try {

			// TODO verify in future impact of Attachment download if stop()
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopping AttachmentDownloader");
			AttachmentDownloader.getInstance().stop();
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopped AttachmentDownloader");

			// TODO verify in future impact of Attachment download if stop()
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopping AttachmentSender");
			AttachmentSender.getInstance().stop();
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopped AttachmentSender");

			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopping DataRetrieverService");
			DataRetrieverService.getInstance().stop();
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopped DataRetrieverService");

			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopping InboxHandler");
			InboxHandler.getInstance().stop();
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopped InboxHandler");

			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopping DataSender");
			DataSender.getInstance().stop();
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(), "stopThreads",
					"Stopped DataSender");
		} catch (Exception e) {
			Logger.e("Exception caught while stopping threads: " + e.getMessage(), e);
		}

	}

	/**
	 * Closes all the Application and Framework data base connection.
	 */
	public static void closeAllDatabases() {
		try {
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(),
					"closeAllDatabase", "Closing application database");

			ApplicationManager.getInstance().closeDB();
		} catch (DBException dbException) {
			Logger.e("Exception while closing the application database: "
					+ dbException.getMessage(), dbException);
		}

		// A separate try, so a failure closing the application database does not prevent closing
		// the framework database.
		try {
			Logger.log(Logger.LEVEL_IMPORTANT, FrameworkHelper.class.getName(),
					"closeAllDatabase", "Closing framework database");
			FrameworkManager.getInstance().closeDB();
		} catch (DBException dbException) {
			Logger.e("Exception while closing the framework database: "
					+ dbException.getMessage(), dbException);
		}
	}

	/**
	 * Cleans up info messages. When there are more than 50 info messages, all
	 * but the 40 most recent ones are removed from the table.
	 */
	public static void cleanUpInfoMessages() {

		IDataManager frameworkDataManager = FrameworkManager.getInstance()
				.getDataManager();

		if (frameworkDataManager != null) {

			try {

				int infoMessageCount = frameworkDataManager.count("INFO_MESSAGE",
						null);

				// Nothing is deleted at exactly 50 rows. From 51 rows upward, everything except
				// the 40 newest by TIME_STAMP goes: 51 rows lose 11 and 60 rows lose 20.
				if (infoMessageCount > 50) {
					String whereClause = "LID NOT IN (SELECT LID FROM INFO_MESSAGE "
							+ "ORDER BY TIME_STAMP DESC LIMIT 40)";
					frameworkDataManager.delete("INFO_MESSAGE", whereClause);
				}

			} catch (DBException e) {
				Logger.e("DBException caught while cleaning up InfoMessage table : "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks if the Android application is running on Google Glass.
	 * 
	 * @return true if running on Glass
	 */
	public static boolean isRunningOnGlass() {

		boolean result = "Google".equalsIgnoreCase(Build.MANUFACTURER)
				&& Build.MODEL.startsWith("Glass");

		return result;

	}

	/**
	 * Reads (or creates and stores) the device specific key and returns it
	 * encrypted.
	 * 
	 * @return encrypted unique id, empty if the accounts root path is unknown
	 */
	public static synchronized String getUniqueId() {
		// Synchronized, so two first-time callers cannot each generate a different UUID and
		// overwrite the KEY file. The file holds the plain UUID. Each call rereads it and encrypts
		// it again, and uniqueID holds the encrypted form afterwards.
		String databaseKey = "KEY";
		String localPath = PathManager.getInstance().getAAccountsRootPath();
		if (localPath == null) {
			return "";
		}

		File destFile = new File(localPath, databaseKey);

		uniqueID = FileHelper.readFromFile(destFile);

		if (uniqueID == null) {

			uniqueID = UUID.randomUUID().toString();
			FileHelper.writeToFile(destFile, uniqueID, false);
		}

		String aesSecurityKey = "AES_SECURITY_KEY_PLACEHOLDER";
		try {
			uniqueID = new String(Security.encryptAES(aesSecurityKey.getBytes(),
					uniqueID.getBytes()));
		} catch (Exception e) {
			// If encryption throws, uniqueID still holds the plain UUID read from or written to
			// the file, and that value is returned.
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "getUniqueId",
					"Error while encrypting database key. " + e.getMessage());
		}

		return uniqueID;

	}

	// Copies an incoming message from the InputStream into a file in the inbox
	// folder
	public static boolean copyIncomingDataToInboxFolder(
			InputStream inputStream, String conversationId) {

		// The path is not null-checked here. A null path makes new File throw, which the generic
		// catch turns into false.
		String localPath = PathManager.getInstance().getDirectoryPathFor(
				PathManager.PATH_TYPE.INBOX_FOLDER);
		String fileName = conversationId + ".xml";

		try {
			File inboxDir = new File(localPath);
			if (!inboxDir.exists())
				inboxDir.mkdirs();

			File destFile = new File(localPath, fileName);

			if (!destFile.exists()) {
				destFile.createNewFile();
			}

			File directory = destFile.getParentFile();
			if (directory != null) {
				if (!directory.exists()) {
					if (!directory.mkdirs()) {
						Logger.log(Logger.LEVEL_ERROR,
								FrameworkHelper.class.getName(),
								"copyIncomingDataToInboxFolder",
								"Cannot create dir " + directory.getAbsolutePath());
						return false;
					}

				}
			}
			OutputStream fileOutputStream;
			// FileOutputStream truncates, so an existing file for the same conversation id is
			// overwritten. The input stream is not closed here.
			fileOutputStream = new FileOutputStream(destFile.getPath());

			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1) {
				fileOutputStream.write(bytes, 0, read);
			}
			fileOutputStream.close();
			return true;

		} catch (FileNotFoundException e) {
			Logger.e("File not found exception while opening files for copy purpose: "
					+ e.getMessage(), e);

		} catch (IOException e) {
			Logger.e("IOException exception while dealing with file input n out put streams, for copy purpose: "
					+ e.getMessage(), e);
		} catch (Exception e) {
			Logger.e("Exception exception while dealing with file input n out put streams, for copy purpose: "
					+ e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Writes the stream into the file of the given response. On failure the
	 * file is deleted and the response is marked as an error.
	 * 
	 * @param inputStream
	 * @param fileResponse
	 */
	public static void saveInputStreamToFile(InputStream inputStream,
			FileResponse fileResponse) {

		// On success the response status, file and message are left untouched. Only a failure
		// changes them, and the input stream is never closed here.
		boolean deleteFileDueToErr = false;
		String errorMsg = null;

		try {
			OutputStream fileOutputStream;
			fileOutputStream = new FileOutputStream(fileResponse.getFile()
					.getPath());

			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1) {
				fileOutputStream.write(bytes, 0, read);
			}
			fileOutputStream.close();
		} catch (FileNotFoundException e) {

			errorMsg = "File not found exception while saving input stream to file: "
					+ e.getMessage();
			Logger.e(errorMsg, e);

			deleteFileDueToErr = true;

		} catch (IOException e) {

			errorMsg = "IOException while saving input stream to file: "
					+ e.getMessage();
			Logger.e(errorMsg, e);

			deleteFileDueToErr = true;

		} catch (Exception e) {

			errorMsg = "Exception while saving input stream to file: "
					+ e.getMessage();
			Logger.e(errorMsg, e);

			deleteFileDueToErr = true;

		} finally {

			// If there was any error during saving, delete the file
			if (deleteFileDueToErr) {

				// The partly written file is deleted before the response is marked ERROR and its
				// file is cleared, so callers never see a truncated download.
				try {
					FileHelper.deleteFile(fileResponse.getFile());
				} catch (Exception e) {
					Logger.e("Exception while deleteing file when file download did not complete and threw an exception: "
							+ e.getMessage(), e);
				}

				fileResponse
						.setFileStatus(FileResponse.FILE_RESPONSE_STATUS.ERROR);
				fileResponse.setFile(null);
				fileResponse.setErrorMessage(errorMsg);
			}

		}

	}

	/**
	 * Returns the file of the incoming message's xml response in the Inbox
	 * folder
	 * 
	 * @param conversationId
	 * @return
	 */
	public static File readInboxFile(String conversationId) {

		String localPath = PathManager.getInstance().getDirectoryPathFor(
				PathManager.PATH_TYPE.INBOX_FOLDER);

		if (localPath == null) {
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
					"readInboxFile",
					"Cannot read inbox file. Conversation Id: " + conversationId);
			return null;
		}

		String fileName = conversationId + ".xml";

		File destFile = new File(localPath, fileName);

		File directory = destFile.getParentFile();
		if (directory != null) {
			if (!directory.exists()) {
				Logger.log(Logger.LEVEL_ERROR,
						FrameworkHelper.class.getName(),
						"copyToApplicationLocalPath",
						"Cannot create dir " + directory.getAbsolutePath());
				return null;
			}
		}

		// Only the folder is checked, so the returned File may not exist. Callers must check
		// exists() themselves.
		return destFile;

	}

	// Copies an outgoing message from the InputStream into a file in the outbox
	// folder
	public static boolean copyOutgoingDataToOutboxFolder(
			InputStream inputStream, String lid) {

		String localPath = PathManager.getInstance().getDirectoryPathFor(
				PathManager.PATH_TYPE.OUTBOX_FOLDER);

		if (localPath == null) {
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
					"copyOutgoingDataToOutboxFolder",
					"Cannot get local path to save outgoing message files. BE Name: "
							+ lid);
			return false;
		}

		String fileName = lid + ".xml";
		try {
			File destFile = new File(localPath, fileName);

			if (!destFile.exists()) {
				destFile.createNewFile();
			}

			File directory = destFile.getParentFile();
			if (directory != null) {
				if (!directory.exists()) {
					if (!directory.mkdirs()) {
						Logger.log(Logger.LEVEL_ERROR,
								FrameworkHelper.class.getName(),
								"copyOutgoingDataToOutboxFolder",
								"Cannot create dir "
										+ directory.getAbsolutePath());
						return false;
					}

				}
			}
			OutputStream fileOutputStream;
			// An existing file with the same lid is overwritten. The file name is lid plus ".xml",
			// so "42" becomes "42.xml".
			fileOutputStream = new FileOutputStream(destFile.getPath());

			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1) {
				fileOutputStream.write(bytes, 0, read);
			}
			fileOutputStream.close();
			return true;

		} catch (FileNotFoundException e) {
			Logger.e("File not found exception while opening files for copy purpose: "
					+ e.getMessage(), e);

		} catch (IOException e) {
			Logger.e("IOException exception while dealing with file input n out put streams, for copy purpose: "
					+ e.getMessage(), e);
		} catch (Exception e) {
			Logger.e("Exception exception while dealing with file input n out put streams, for copy purpose: "
					+ e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Delete the outgoing message's xml file from the Outbox folder.
	 * 
	 * @param lid
	 * @return true if file was able to delete false otherwise
	 */
	public static boolean deleteOutBoxFile(String lid) {
		String localPath = PathManager.getInstance().getDirectoryPathFor(
				PathManager.PATH_TYPE.OUTBOX_FOLDER);

		if (localPath == null) {
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
					"deleteOutBoxFile",
					"Cannot get local path to save outgoing message files. BE Name: "
							+ lid);
			return false;
		}

		String fileName = lid + ".xml";

		File destFile = new File(localPath, fileName);

		// Returns false both when the file is missing and when deletion fails.
		return destFile.delete();
	}

	/**
	 * Delete the incoming message's xml file from the Inbox folder.
	 * 
	 * @param conversationId
	 * @return true if the file was deleted
	 */
	public static boolean deleteInboxFile(String conversationId) {
		String localPath = PathManager.getInstance().getDirectoryPathFor(
				PathManager.PATH_TYPE.INBOX_FOLDER);

		if (localPath == null) {
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
					"deleteInboxFile",
					"Cannot get local path to delete inbox files");
			return false;
		}

		String fileName = conversationId + ".xml";

		File destFile = new File(localPath, fileName);

		return destFile.delete();
	}

	/**
	 * Read the outgoing message's xml to memory from the Outbox folder
	 * 
	 * @param lid
	 * @return
	 */
	public static byte[] readOutboxFile(String lid) {

		byte[] xml = null;

		String localPath = PathManager.getInstance().getDirectoryPathFor(
				PathManager.PATH_TYPE.OUTBOX_FOLDER);

		if (localPath == null) {
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
					"readOutboxFile",
					"Cannot get local path to read outbox files");
			return null;
		}

		String fileName = lid + ".xml";
		File mysourceFile = new File(localPath, fileName);

		File directory = mysourceFile.getParentFile();
		if (directory != null) {
			if (!directory.exists()) {
				Logger.log(Logger.LEVEL_ERROR,
						FrameworkHelper.class.getName(),
						"copyToApplicationLocalPath",
						"Cannot create dir " + directory.getAbsolutePath());
				return null;
			}
		}
		try {
			// Returns null when the folder is missing or the file cannot be read.
			xml = Files.toByteArray(mysourceFile);
		} catch (IOException e) {
			Logger.e("Cannot read file to byte[]  "
					+ directory.getAbsolutePath(), e);
		}

		return xml;
	}
	
	

	/**
	 * Position indexes getConnectionTimeoutValues(). A position outside 0..5 throws
	 * ArrayIndexOutOfBoundsException before anything is stored. The value is saved in seconds, so
	 * position 2 stores 180.
	 */
	public static void setConnectionTimeout(int position) {

		String currentConnectionTimeOut = getConnectionTimeoutValues()[position];

		// Only the first character of the label is kept, so each entry in
		// getConnectionTimeoutValues() must start with a single digit. For example, "3 Mins"
		// becomes "3" and then 180 seconds. A label such as "10 Mins" would be read as 1.
		currentConnectionTimeOut = currentConnectionTimeOut.substring(0, 1);

		int finalCurrentConnectionTimeOut = Integer
				.valueOf(currentConnectionTimeOut) * 60;

		UserSettingsManager userSettingsManager = UserSettingsManager
				.getInstance();

		try {
			userSettingsManager
					.setConnectionTimeout(finalCurrentConnectionTimeOut);
		} catch (DBException e) {

			Logger.e(e.getMessage());
		}

	}

	/**
	 * To get the time out interval
	 * 
	 * @return timeOut value in minutes, 0 on error
	 */
	public static int getConnectionTimeout() {

		try {

			UserSettingsManager userSettingsManager = UserSettingsManager
					.getInstance();

			int connectionTimeOut = userSettingsManager
					.getConnectionTimeout();

			// The stored value is in seconds and this converts it to minutes by integer division.
			// For example, 180 gives 3 and 150 gives 2.
			return connectionTimeOut / 60;

		} catch (Exception exception) {
			Logger.e("Exception caught while creating http client, "
					+ exception.getMessage());

			return  0;
		}

	}

	/**
	 * setConnectionTimeout() parses the leading digit of these labels, so adding, removing or
	 * reordering entries changes what each position stores.
	 */
	public static String[] getConnectionTimeoutValues() {
		String[] connectionTimeOutValues = { "1 Min", "2 Mins", "3 Mins",
				"4 Mins", "5 Mins", "6 Mins" };
		return connectionTimeOutValues;
	}
	

	
	/**
	 * Obtains the stack trace of the exception as a string.
	 */
	public static  String getExceptionMessage(Exception e) {

		String msg = "Unknown Exception";
		StringWriter errors = new StringWriter();

		// For a non-null exception, the full stack trace including causes is returned rather than
		// just getMessage().
		if (e != null) {

			e.printStackTrace(new PrintWriter(errors));
			msg = errors.toString();

		}

		return msg;
	}
}
