package com.cynodex.logger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.FrameworkAttachment;
import com.cynodex.model.InObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;
import com.cynodex.model.SentItemObject;
import com.cynodex.sync.in.DataRetrieverService;
import com.cynodex.sync.in.InboxHandler;
import com.cynodex.sync.in.SystemMessageHandler;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.response.AttachmentResponse;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FileHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * The Log class provides a centralized mechanism to log data. Usage of
 * regular java.io Logger / android.util.Log Logger is deprecated inside the
 * Cynodex Framework and Cynodex Applications.
 * 
 * The Logger has the following levels (in order of preference) : IMPORTANT >
 * ERROR > DEBUG The Cynodex Framework by default (unless explicitly changed by
 * Application) sets the log level to ERROR.
 * 
 * The Logger will output the following parameters for each event:-
 * LocalTimeStampWithMS | LogLevelType | ClassName_If_Possible | LineNumber |
 * MethodName | MessageWithAllParameters
 * 
 */
public class Logger {

	/**
	 * These values are only compared for equality, so their numeric order carries no meaning here.
	 */
	public static final int LEVEL_IMPORTANT = 7;
	public static final int LEVEL_ERROR = 8;
	public static final int LEVEL_DEBUG = 9;

	/**
	 * Only equality with LEVEL_DEBUG is ever checked. Any other value drops DEBUG messages, while
	 * IMPORTANT and ERROR messages are always written. The levels are never compared as a
	 * threshold.
	 */
	private static int DEFAULT_LEVEL = LEVEL_ERROR;
	private static final String LOG_FIELD_SEPARATOR = " | ";
	private static final String LOG_LINE_SEPARATOR = "\n";

	private static final int MAX_LOGGER_SIZE_IN_BYTES = 1024000; // 1MB

	private static String logFilePathAndName = null;
	private static File logFile;
	private static OutputStreamWriter myOutWriter;
    
	/**
	 * Initializes the static OuputStream and passes the flag 'append' as true
	 * implying append mode is ON.
	 */
	private static void initFileStream() {
		try {
			// the FileOutputStream should be kept Open.
			FileOutputStream fOut = new FileOutputStream(logFile, true);
			myOutWriter = new OutputStreamWriter(fOut);
		} catch (Exception e) {
			Log.e("log", "Exception while initFileStream()" + e.getMessage());
		}
	}

	/**
	 * Get the current Log level. This method is used by the Cynodex Framework.
	 * An application developer will not be using this method.
	 * 
	 * @see Logger
	 * 
	 * @return Default Log level.
	 */
	public static int getDefaultLogLevel() {
		return DEFAULT_LEVEL;
	}

	/**
	 * Set the Log level. Should not be used by the application.
	 * 
	 * @param logLevel
	 *            one of LEVEL_IMPORTANT, LEVEL_ERROR, LEVEL_DEBUG
	 * 
	 */
	public static void setLogLevel(int logLevel) {
		DEFAULT_LEVEL = logLevel;
	}

	/**
	 * Deprecated because a great deal of parameters are passed from the caller
	 * resulting in more cost and unnecessary.
	 * 
	 * There may be instances when the user wants to determine the class,
	 * methodname, line number in the method himself and want the above
	 * information which cannot be fetched programmatically.
	 * 
	 * @param logLevel
	 *            Log Level of this message
	 * 
	 * @param sourceClass
	 *            Name of the class from where this message is being logged.
	 *            Value can be null.
	 * 
	 * @param sourceMethod
	 *            Name of the method from where this message is being logged.
	 *            Value can be null.
	 * 
	 * @param message
	 *            Message to be logged
	 * 
	 * @deprecated Reasons given above
	 * @see Logger
	 */
	@Deprecated
	public static void log(int logLevel, String sourceClass,
			String sourceMethod, String message) {

		// Debug logs are skipped unless the level is DEBUG
		if (logLevel == LEVEL_DEBUG && DEFAULT_LEVEL != LEVEL_DEBUG)
			return;

		if (FrameworkHelper.applicationContext == null) {
			return;
		}

		if (message == null)
			message = "";

		int lineNo = -1;
		String data = message;

		try {
			StackTraceElement[] stack = Thread.currentThread()
					.getStackTrace();

			// This uses the same fixed depth, but here no wrapper sits in between, so frame 4 is
			// one level above whatever called this method directly. The class and method passed in
			// are overwritten whenever that frame has a file name.
			if (stack != null && stack.length >= 4) {
				if (stack[4].getFileName() != null) {
					sourceClass = stack[4].getFileName();
					sourceMethod = stack[4].getMethodName();
					lineNo = stack[4].getLineNumber();
				}
			}

			data = FrameworkHelper.getDateString(System.currentTimeMillis())
					+ LOG_FIELD_SEPARATOR + getStringFromLevel(logLevel)
					+ LOG_FIELD_SEPARATOR + sourceClass + LOG_FIELD_SEPARATOR
					+ lineNo + LOG_FIELD_SEPARATOR + sourceMethod
					+ LOG_FIELD_SEPARATOR + message + LOG_LINE_SEPARATOR;
		} catch (Exception e) {
			data = data + " Stack trace threw exception";
		}

		// IMPORTANT goes to logcat at verbose priority and DEBUG at warning priority. The tag is
		// the source file name followed by the method name.
		if (logLevel == LEVEL_IMPORTANT) {
			Log.v(sourceClass + " " + sourceMethod, data);
		} else if (logLevel == LEVEL_ERROR) {
			Log.e(sourceClass + " " + sourceMethod, data);
		} else if (logLevel == LEVEL_DEBUG) {
			Log.w(sourceClass + " " + sourceMethod, data);
		}

		writeIntoFile(data);
	}

	/**
	 * Log with {@link Logger#LEVEL_DEBUG}
	 * 
	 * @param message
	 *            Message to log
	 * 
	 * @see Logger#LEVEL_DEBUG
	 */
	public static void d(String message) {

		log(LEVEL_DEBUG, message);
	}

	/**
	 * Log with {@link Logger#LEVEL_IMPORTANT}
	 * 
	 * @param message
	 *            Message to log
	 * 
	 * @see Logger#LEVEL_IMPORTANT
	 */
	public static void i(String message) {

		log(LEVEL_IMPORTANT, message);
	}

	/**
	 * Log with {@link Logger#LEVEL_ERROR}
	 * 
	 * @param message
	 *            Message to log
	 * 
	 * @see Logger#LEVEL_ERROR
	 */
	public static void e(String message) {

		log(LEVEL_ERROR, message);
	}
    
	/**
	 * Log with {@link Logger#LEVEL_ERROR}
	 * 
	 * @param message
	 *            Message to log
	 * @param e
	 *            Exception to log
	 * 
	 * @see Logger#LEVEL_ERROR
	 */
	public static void e(String message, Exception e) {

		// A null message is concatenated as the text "null" ahead of the exception details.
		log(LEVEL_ERROR, message + "\n" + FrameworkHelper.getExceptionMessage(e));
	}

	/**
	 * This will log to the file provided all the necessary information
	 * 
	 * @param logLevel
	 *            LEVEL_DEBUG, LEVEL_ERROR, LEVEL_IMPORTANT
	 * 
	 * @param message
	 *            Message to be logged
	 */
	private static void log(int logLevel, String message) {
		
		//When LevelDebug is not set, Debug logs wont be addressed
		if (DEFAULT_LEVEL != LEVEL_DEBUG && logLevel == LEVEL_DEBUG)
			return;

		// With no application context set, the message is dropped from both logcat and the file,
		// leaving no trace.
		if (FrameworkHelper.applicationContext == null) {
			return;
		}

		if (message == null)
			message = "";

		String sourceClass = "unknown";
		String sourceMethod = "unknown";
		int lineNo = -1;

		String data = message;

		try {

			StackTraceElement[] stack = Thread.currentThread()
					.getStackTrace();

			// Frame 4 is taken as the caller on the assumption of a fixed depth: the VM and
			// Thread.getStackTrace frames, this method, then the public d, i or e wrapper. Adding
			// or removing a wrapper layer shifts which method is reported. When that frame has no
			// file name, the "unknown" values and -1 are kept.
			if (stack != null && stack.length >= 4) {
				if (stack[4].getFileName() != null) {
					sourceClass = stack[4].getFileName();
					sourceMethod = stack[4].getMethodName();
					lineNo = stack[4].getLineNumber();
				}
			}

			data = FrameworkHelper.getDateString(System.currentTimeMillis())
					+ LOG_FIELD_SEPARATOR + getStringFromLevel(logLevel)
					+ LOG_FIELD_SEPARATOR + sourceClass + LOG_FIELD_SEPARATOR
					+ lineNo + LOG_FIELD_SEPARATOR + sourceMethod
					+ LOG_FIELD_SEPARATOR + message + LOG_LINE_SEPARATOR;
		} catch (Exception e) {
			data = data + " Stack trace threw exception";

		}

		if (logLevel == LEVEL_IMPORTANT) {
			Log.v(sourceClass + " " + sourceMethod, data);

		} else if (logLevel == LEVEL_ERROR) {
			Log.e(sourceClass + " " + sourceMethod, data);
		} else if (logLevel == LEVEL_DEBUG) {
			Log.w(sourceClass + " " + sourceMethod, data);
		}

		writeIntoFile(data);
	}

	/**
	 * This runs before every write. It is synchronized so that two callers cannot both create or
	 * rotate the file. The size is checked before the new line is appended, so the file can pass
	 * MAX_LOGGER_SIZE_IN_BYTES until a later call rotates it.
	 */
	private static synchronized void initializePath() {
		if (Strings.isNullOrEmpty(logFilePathAndName)) {
			logFilePathAndName = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.LOG_FILE);
		}
		
		try {
			// This branch runs on the first call only. Opening in append mode also creates the
			// file when its directory exists. If the directory is missing, the open fails and is
			// only logged; the exists check below then creates the directories and the file and
			// opens the stream again.
			if (logFile == null) {
				logFile = new File(logFilePathAndName);
				initFileStream();
			}
			
			if (!logFile.exists()) {
				// Create a new file as one doesn't exist
				// Also initialize the OutWriter
				logFile.getParentFile().mkdirs();

				logFile.createNewFile();
				initFileStream();
			} else if (logFile.length() > MAX_LOGGER_SIZE_IN_BYTES) {
				// Move the oversized log to the backup file and start a fresh one
				File backupLogFile = new File(getBackupLogFilePath());
				
				// An old backup is removed and recreated empty so the copy below starts from an
				// empty target. Only one backup generation is kept.
				if (backupLogFile.exists()) {
					backupLogFile.delete();
					backupLogFile.createNewFile();
				}
				
				FileHelper.copyDirectory(logFile, backupLogFile);
				
				logFile.delete();
				logFile.createNewFile();
				initFileStream();
				
				// printing the cynodex release version info.
				printReleaseVersion();
			}
		} catch (Exception exception) {
			Log.e("log", "Log file exception: "+exception.getMessage());
		}
	}
	
	/**
	 * print relase info which includes :
	 * <li> kernel version
	 * <li> application version
	 * <li> kernel svn info
	 */
	public static void printReleaseVersion(){
		String frameworkReleaseVersion = FrameworkVersion.getFrameworkSVNText();
		String applicationVersion = FrameworkVersion.getApplicationVersion();
		String frameworkVersion = FrameworkVersion.getFrameworkVersion();
		Logger.i("CYNODEX KERNEL VERSION:"+frameworkVersion);
		Logger.i("APPLICATION VERSION:"+applicationVersion);
		Logger.i("CYNODEX KERNEL RELEASE INFO:"+frameworkReleaseVersion);		
	}

	/**
	 * Private worker method - Writes the data into the file:
	 * 
	 * @param data
	 */
	private static void writeIntoFile(final String data) {
		// The path is resolved, the file is created or rotated, and the stream is opened on the
		// calling thread, before the write thread is queued. The line itself is written on a
		// separate thread, and the caller does not wait for it.
		initializePath();

		Thread writeThread = new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				try {
					myOutWriter.append(data);
					myOutWriter.flush();
				} catch (Exception e) {
					Log.e("log",
							"Exception while writing to log file: "
									+ e.getMessage());
				}
			}
		});
		// Low priority keeps file writes from competing with the caller's own work.
		writeThread.setPriority(Thread.MIN_PRIORITY);
		writeThread.start();
	}

	/**
	 * For viewing the Log directly from the device Settings option.
	 * 
	 * @return String representation of all the content found in the Log file.
	 *         Returns empty string in Exception.
	 */
	private static String readFromLogFile() {
		String data = "";

		try {
			// If nothing has been logged yet, logFile is still null. The exception then ends in
			// the catch below and "" is returned.
			FileInputStream fIn = new FileInputStream(logFile);

			BufferedReader br = new BufferedReader(new InputStreamReader(fIn));

			StringBuilder sb = new StringBuilder();
			String line = null;

			// Blank lines are dropped and every kept line ends with a single '\n', so the returned
			// text can differ from the file byte for byte.
			while ((line = br.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				sb.append(line).append('\n');
			}
			data = sb.toString();
		} catch (Exception e) {
			// This error goes through the normal log path, so it is also appended to the log file.
			log(LEVEL_ERROR, Logger.class.getSimpleName(),
					"readFromLogFile",
					"Error occurred while reading Logs file content to StringBuilder."
							+ e.getMessage());
		}
		return data;
	}

	/**
	 * Retrieve the complete content of the Log File.
	 * 
	 * @return String representation of all the content found in the Logs File.
	 *         Returns empty string in Exception.
	 */
	public static String getLogs() {

		return readFromLogFile();
	}

	/**
	 * Get the path where the Log File resides.
	 * 
	 * @return Absolute Path ( Directory+FileName ) of the Log File. Returns
	 *         null if the Log File is yet to be created.
	 */
	public static String getLogFilePath() {
		return logFilePathAndName;
	}

	/**
	 * Deletes the Entire Log file & is then re-created freshly to log new
	 * events.
	 */
	public static void deleteLogs() {
		// The backup is deleted first. The writer is closed before the log file is deleted, and it
		// is reopened on the new empty file so later writes land there.
		File myFile = new File(getBackupLogFilePath());
		myFile.delete();
		try {
			myOutWriter.close();
			logFile.delete();
			logFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initFileStream();
		writeIntoFile("LOG CLEARED ON  " + FrameworkHelper.getDateString(System.currentTimeMillis()));
	}

	/**
	 * Returns the String Value of the given log level
	 * 
	 * @param value
	 *            Level as an Integer (LEVEL_ERROR/LEVEL_IMPORTANT/WARNING )
	 */
	private static String getStringFromLevel(int value) {
		// A level without a case returns null, which then appears as "null" in the level field.
		switch (value) {
		case LEVEL_DEBUG:
			return "DEBUG";
		case LEVEL_ERROR:
			return "ERROR";
		case 10:
			return "INFO";
		case LEVEL_IMPORTANT:
			return "IMPORTANT";
		case 11:
			return "WARNING";
		default:
			return null;
		}
	}

	public interface ILogSenderCallback {
		void finish();
	}

	/**
	 * Zip the contents of the Log File & return the zipped log path
	 * 
	 * @param zipPath
	 *            the complete path and name of the file where the zipped
	 *            contents of the Log file will go to
	 */
	private static String getZippedTempLogPath(String srcPath, String zipPath) {

		// A leftover zip is removed so the archive holds only the files named below.
		if (new File(zipPath).exists()) {
			new File(zipPath).delete();
		}

		String[] filesToZip = { srcPath };

		// The rotated backup is added when present, so the archive holds the given copy plus the
		// previous log generation.
		if (new File(getBackupLogFilePath()).exists()) {
			filesToZip = new String[] { srcPath, getBackupLogFilePath() };
		}
		FileHelper.zip(filesToZip, zipPath);

		return zipPath;
	}

	/**
	 * Method which fetches the Logs from the device & sends the Logs to the
	 * Server.
	 * <p>
	 * 
	 * @param logSenderCallback
	 *            - Callback object for reacting the status of the asynchronous
	 *            transaction.
	 * 
	 * @throws ApplicationException
	 */
	public static void sendLogToServerInSync(ILogSenderCallback logSenderCallback)
			throws ApplicationException {
		try {
			// This returns as soon as the thread starts. The upload and the callback both run on
			// that thread.
			new LogSenderThread(logSenderCallback).start();
		} catch (Exception e) {
			e("Exception caught while serving Log request from server.", e);
		}
	}

	/**
	 * Sends the Log file via email.
	 * 
	 * @param activity
	 *            Current Activity used to start the Email Activity.
	 * @param mailTo
	 *            Email ID of the person to whom this mail should be sent.
	 * @param subject
	 *            Subject for the email. If null or empty a default subject will be used.
	 * @param message
	 *            Message body for the email.
	 */
	public static void sendLogFileViaEmail(Activity activity, String mailTo,
			String subject, String message) {
		UserSettingsManager userSettingsManager = UserSettingsManager
				.getInstance();
		// Null becomes "" so that the mailto Uri and EXTRA_EMAIL never carry the text "null".
		mailTo = mailTo != null && !mailTo.isEmpty() ? mailTo : "";
		try {
			// If the user settings lookup throws DBException, a null or empty subject is left as
			// it was.
			subject = subject != null && !subject.isEmpty() ? subject : "Logs from "
					+ userSettingsManager.getCynodexUserId()
					+ "-"
					+ userSettingsManager.getCustomDeviceId()
					+ " for "
					+ ApplicationManager.getInstance().getApplicationName();
		} catch (DBException e) {
			e("Error while forming Email subject for Sending logs over Email.", e);
		}
		String tempLogPath = PathManager.getInstance().getAAccountsRootPath()
				+ "LOGS.txt";
		File tempLogFile = new File(tempLogPath);
		// A stale temp file is deleted and recreated so that the snapshot is written onto a fresh
		// copy. If createNewFile returns false, the send is abandoned.
		if (tempLogFile.exists()) {
			tempLogFile.delete();
		}
		if (!tempLogFile.exists()) {
			try {
				if (!tempLogFile.createNewFile()) {
					log(LEVEL_ERROR, Logger.class.getName(),
							"sendLogFileViaEmail",
							"Error while creating temp log file.");
					return;
				}
			} catch (IOException e) {
				e("IOException caught while creating temp log file", e);
				return;
			}
		}

		// This copies the live log into the temp file and appends the snapshot. The copy, not the
		// live file, goes into the zip.
		dumpFrameworkSnapshotToLog(tempLogFile);

		if (!FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").exists()) {
			FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").mkdirs();
		}

		String zipFilePath = FrameworkHelper.getApplicationContext()
				.getExternalFilesDir("temp").getAbsolutePath()
				+ "/unv_log.zip";

		File logFile = new File(getZippedTempLogPath(tempLogPath, zipFilePath));
		// The text copy is only needed until it is inside the zip.
		new File(tempLogPath).delete();

		Uri path;

		try {
			path = FileProvider.getUriForFile(activity, activity
					.getApplication().getPackageName() + ".provider",
					logFile);
		} catch (Exception e) {
			e(e.getMessage());
			path = Uri.fromFile(logFile);
		}

		Intent send = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:" + mailTo));
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, message);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_STREAM, path);
		send.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
		activity.startActivity(Intent.createChooser(send, "Send the file using:"));
	}

	private static void dumpFrameworkSnapshotToLog(File tempLogFile) {
		String addOnMessage = LOG_LINE_SEPARATOR + LOG_LINE_SEPARATOR
				+ "========================= FRAMEWORK SNAPSHOT====================================="
				+ LOG_LINE_SEPARATOR;
		addOnMessage = addOnMessage + LOG_LINE_SEPARATOR + LOG_LINE_SEPARATOR
				+ "========================= MESSAGE COUNT====================================="
				+ LOG_LINE_SEPARATOR;

		// Each table section is appended to the text as it is read. If a read fails, the sections
		// built so far are still written out below.
		try {

			IDataManager fwDataManager = FrameworkManager.getInstance()
					.getDataManager();

			IDataStructure[] dataStructures = fwDataManager.get(
					OutObject.TABLE_NAME, OutObject.class);
			if (dataStructures != null && dataStructures.length > 0) {
				addOnMessage = addOnMessage
						+ "OUTBOX COUNT "
						+ dataStructures.length
						+ "====================================================="
						+ LOG_LINE_SEPARATOR;
				addOnMessage = addOnMessage
						+ "OUTBOX CONTENT ==================================================="
						+ LOG_LINE_SEPARATOR;
				for (IDataStructure outObjects : dataStructures) {
					OutObject out = (OutObject) outObjects;
					addOnMessage = addOnMessage + out.getBEName()
							+ " " + out.getBELid()
							+ " " + out.getFunctionName()
							+ " " + out.getRequestType()
							+ " " + out.getMessageType()
							+ " " + out.getMessageSubType()
							+ " " + out.getConversationId()
							+ " " + out.getTimeStamp()
							+ LOG_LINE_SEPARATOR;
				}
			} else {
				addOnMessage = addOnMessage
						+ "OUTBOX COUNT 0 ====================================================="
						+ LOG_LINE_SEPARATOR;
			}
			dataStructures = fwDataManager.get(SentItemObject.TABLE_NAME,
					SentItemObject.class);
			if (dataStructures != null && dataStructures.length > 0) {
				addOnMessage = addOnMessage
						+ "SENTITEM COUNT "
						+ dataStructures.length
						+ "====================================================="
						+ LOG_LINE_SEPARATOR;
				addOnMessage = addOnMessage
						+ "SENTITEM CONTENT  ====================================================="
						+ LOG_LINE_SEPARATOR;
				for (IDataStructure sentItems : dataStructures) {
					SentItemObject sent = (SentItemObject) sentItems;
					addOnMessage = addOnMessage + sent.getBeName()
							+ " " + sent.getBeHeaderLid()
							+ " " + sent.getConversationId()
							+ " " + sent.getTimeStamp()
							+ LOG_LINE_SEPARATOR;
				}
			} else {
				addOnMessage = addOnMessage
						+ "SENTITEM COUNT 0 ====================================================="
						+ LOG_LINE_SEPARATOR;
			}
			dataStructures = fwDataManager.get(InObject.TABLE_NAME,
					InObject.class);
			if (dataStructures != null && dataStructures.length > 0) {
				addOnMessage = addOnMessage + "INBOX COUNT "
						+ dataStructures.length
						+ "====================================================="
						+ LOG_LINE_SEPARATOR;
				addOnMessage = addOnMessage
						+ "INBOX CONTENT  ====================================================="
						+ LOG_LINE_SEPARATOR;
				for (IDataStructure inObjects : dataStructures) {
					InObject in = (InObject) inObjects;
					addOnMessage = addOnMessage + in.getBEName()
							+ " " + in.getRequestType()
							+ " " + in.getServerId()
							+ " " + in.getMessageType()
							+ " " + in.getMessageSubType()
							+ " " + in.getConversationId()
							+ " " + in.getTimeStamp()
							+ LOG_LINE_SEPARATOR;
				}
			} else {
				addOnMessage = addOnMessage
						+ "INBOX COUNT 0 ====================================================="
						+ LOG_LINE_SEPARATOR;
			}

			dataStructures = fwDataManager.get("INFO_MESSAGE",
					InfoMessage.class);
			if (dataStructures != null && dataStructures.length > 0) {
				addOnMessage = addOnMessage
						+ "INFOMESSAGES COUNT "
						+ dataStructures.length
						+ "====================================================="
						+ LOG_LINE_SEPARATOR;
				addOnMessage = addOnMessage
						+ "INFOMESSAGES CONTENT  ====================================================="
						+ LOG_LINE_SEPARATOR+LOG_LINE_SEPARATOR;
				for (IDataStructure infoMessage : dataStructures) {
					InfoMessage info = (InfoMessage) infoMessage;
					addOnMessage = addOnMessage + info.getBEName()
							+ " " + info.getBeLid()
							+ " " + info.getCategory()
							+ " " + info.getType()
							+ " " + info.getSubType()
							+ " " + info.getMessage()
							+ " " + info.getTimeStamp()
							+ LOG_LINE_SEPARATOR;
				}
			} else {
				addOnMessage = addOnMessage
						+ "INFOMESSAGES COUNT 0 ====================================================="
						+ LOG_LINE_SEPARATOR;
			}
			addOnMessage = addOnMessage + LOG_LINE_SEPARATOR
					+ "===================THREAD STATUS=============================="
					+ LOG_LINE_SEPARATOR;
			addOnMessage = addOnMessage + "IS DATA SENDER RUNNING?============"
					+ DataSender.getInstance().isAlive() + LOG_LINE_SEPARATOR;
			addOnMessage = addOnMessage + "IS DATA RETRIEVER RUNNING?============"
					+ DataRetrieverService.getInstance().isAlive() + LOG_LINE_SEPARATOR;
			addOnMessage = addOnMessage + "IS INBOX HANDLER RUNNING?============"
					+ InboxHandler.getInstance().isAlive() + LOG_LINE_SEPARATOR;
		} catch (Exception e) {
			e("Error while creating  framework snapshot add on messages for Log ", e);
		}
		try {
			try {
				// The live log is copied first and the snapshot appended after it, so the snapshot
				// appears at the end of the sent log. This requires logFilePathAndName to be set.
				FileHelper.copyDirectory(new File(logFilePathAndName), tempLogFile);
				if (!tempLogFile.exists()) {
					log(LEVEL_ERROR, Logger.class.getName(),
							"dumpFrameworkSnapshotToLog",
							"Error while creating duplicate Log copy. ");
				} else {
					FileHelper.writeToFile(tempLogFile, addOnMessage, true);
				}
			} catch (IOException e) {
				e("IQException caught while writing framework snapshot add on messages to temp Log file.",
						e);
			}
		} catch (Exception e) {
			e("Exception caught while writing framework snapshot add on messages to temp Log file.",
					e);
		}
		log(LEVEL_DEBUG, Logger.class.getName(),
				"dumpFrameworkSnapshotToLog",
				"Log content dumped to temp log file.");
	}

	static class LogSenderThread extends Thread {

		private ILogSenderCallback logSenderCallback;

		public LogSenderThread(ILogSenderCallback logSenderCallback) {
			this.logSenderCallback = logSenderCallback;
		}

		@Override
		public void run() {
			createAndUploadLogs();

			// finish is called whether the upload succeeded, failed or returned early.
			if (logSenderCallback != null) {
				logSenderCallback.finish();
			}
		}

		private synchronized void createAndUploadLogs() {

			MessageHelper messageHelper = MessageHelper.getInstance();

			try {
				String tempLogPath = PathManager.getInstance()
						.getAAccountsRootPath()
						+ "LOGS.txt";
				File tempLogFile = new File(tempLogPath);
				if (tempLogFile.exists()) {
					tempLogFile.delete();
				}
				if (!tempLogFile.exists()) {
					try {
						if (!tempLogFile.createNewFile()) {
							log(LEVEL_ERROR,
									SystemMessageHandler.class.getName(),
									"sendLogToServerInSync",
									"Error while creating temp log file.");
							return;
						}
					} catch (IOException e) {
						e("IOException caught while creating temp log file."
								+ e.getMessage());
						return;
					}
				}

				AttachmentItem attachmentItem = new FrameworkAttachment();

				dumpFrameworkSnapshotToLog(tempLogFile);

				String zipFilePath = PathManager.getInstance()
						.getAAccountsRootPath() + "unv_log.zip";
				getZippedTempLogPath(tempLogPath, zipFilePath);
				try {
					Logger.log(LEVEL_IMPORTANT, Logger.class.getSimpleName(),
							"sendLogToServerInSync",
							"Uploaded Log File Size :"
									+ new File(zipFilePath).length()
									+ " bytes");
				} catch (Exception e) {
				}

				String appName = ApplicationManager.getInstance()
						.getApplicationName();

				attachmentItem.setFileName(appName + "_LOG");
				attachmentItem.setMimeType("application/zip");
				attachmentItem.setLocalPath(zipFilePath);

				AttachmentResponse attachmentResponse = HTTPConnection
						.uploadAttachment(attachmentItem, false, false,
								"UPLOAD_LOG");

				// Both temp files are deleted before the response is checked. The result of the
				// send is reported only by a toast.
				try {
					FileHelper.deleteFile(new File(zipFilePath));
					FileHelper.deleteFile(new File(tempLogPath));
				} catch (IOException e) {
					log(LEVEL_ERROR, Logger.class.getName(),
							"sendLogToServerInSync",
							"Error while deleting temp log file and zip file."
									+ e.getMessage());
				} // the zip is deleted after the payload is sent

				// A null response throws here, and the outer catch reports it as a failed send.
				if ("SUCCESS".equalsIgnoreCase(attachmentResponse.getStatus()))
					showToast(messageHelper.getValue("SENDING_LOG_SUCCESS"));
				else
					showToast(messageHelper.getValue("SENDING_LOG_FAILED"));

			} catch (Exception e) {
				e("Exception caught while sending Log file to server."
						+ e.getMessage());
				showToast(messageHelper.getValue("SENDING_LOG_FAILED"));
			}
		}

		private void showToast(final String message) {
			// A Toast has to be shown from a thread with a Looper, so it is posted to the main
			// thread from this worker.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(LoginParameters.getContext(), message,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * re initilaizes the internal variables. This method is kept public and
	 * should be called only after the application context is
	 * assigned/refreshed by the application.
	 * 
	 * No exholt guarantees are provided if this method is used by applications
	 */
	public static void resetLogFilePath() {
		// assign the logFilePathAndName on the fly
		if (!Strings.isNullOrEmpty(logFilePathAndName)) {
			// Clearing both makes initializePath resolve a fresh path from PathManager and build a
			// new File for it. Call this only after the application context has been set.
			logFilePathAndName = null;
			logFile = null;
		}
		// call with the complete path requested
		initializePath();
		
		// initialize the output stream
		initFileStream();
	}

	/**
	 * Get the path of the backup file used by the logger
	 * 
	 * @return the full path of the backup file
	 */
	private static String getBackupLogFilePath() {
		// The pattern is a regular expression, so the dot matches any character. For example,
		// "/x/LOG.txt" gives "/x/LOG_BACKUP.txt". This needs logFilePathAndName to have been set
		// by initializePath.
		return logFilePathAndName.replaceAll("LOG.txt", "LOG_BACKUP.txt");
	}
}
