/*
 * Supplies UI texts by key from a properties file that is loaded once into a lazily created shared
 * instance. getInstance builds the instance on first use. The constructor reads the file through
 * IconHelper.getFileContent as UTF-8 into a Properties table, and getValue looks keys up in that
 * table. Each public constant is a key equal to its own name, so a missing entry shows the
 * constant's name on screen.
 */
package com.cynodex.ui.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The UI text catalogue. The texts are read once from the bundled file messages.properties (key=value);
 * a key without a text is returned as it is.
 */
public class MessageHelper {

	/**
	 * Resolved by IconHelper.getFileContent in the constructor and passed as it is.
	 */
	private static final String MESSAGES_FILE = "messages.properties";

	// About screen: labels and values
	public static final String ABOUT_US_ACTIVITY_APP_NAME_LABEL = "ABOUT_US_ACTIVITY_APP_NAME_LABEL";
	public static final String ABOUT_US_ACTIVITY_COMPANY_LABEL = "ABOUT_US_ACTIVITY_COMPANY_LABEL";
	public static final String ABOUT_US_ACTIVITY_WEBSITE_LABEL = "ABOUT_US_ACTIVITY_WEBSITE_LABEL";
	public static final String ABOUT_US_ACTIVITY_COPYRIGHT_LABEL = "ABOUT_US_ACTIVITY_COPYRIGHT_LABEL";
	public static final String ABOUT_US_ACTIVITY_SUPPORT_LABEL = "ABOUT_US_ACTIVITY_SUPPORT_LABEL";
	public static final String ABOUT_US_ACTIVITY_SALES_LABEL = "ABOUT_US_ACTIVITY_SALES_LABEL";
	public static final String ABOUT_US_ACTIVITY_CREDIT_LABEL = "ABOUT_US_ACTIVITY_CREDIT_LABEL";
	public static final String ABOUT_US_ACTIVITY_TRADEMARK_LABEL = "ABOUT_US_ACTIVITY_TRADEMARK_LABEL";
	public static final String ABOUT_US_ACTIVITY_APPLICATION_LABEL = "ABOUT_US_ACTIVITY_APPLICATION_LABEL";
	public static final String ABOUT_US_ACTIVITY_CYNODEX_FRAMEWORK_LABEL = "ABOUT_US_ACTIVITY_CYNODEX_FRAMEWORK_LABEL";
	public static final String ABOUT_US_ACTIVITY_COMPANY = "ABOUT_US_ACTIVITY_COMPANY";
	public static final String ABOUT_US_ACTIVITY_WEBSITE = "ABOUT_US_ACTIVITY_WEBSITE";
	public static final String ABOUT_US_ACTIVITY_COPYRIGHT = "ABOUT_US_ACTIVITY_COPYRIGHT";
	public static final String ABOUT_US_ACTIVITY_SUPPORT = "ABOUT_US_ACTIVITY_SUPPORT";
	public static final String ABOUT_US_ACTIVITY_SALES = "ABOUT_US_ACTIVITY_SALES";
	public static final String ABOUT_US_ACTIVITY_CREDIT = "ABOUT_US_ACTIVITY_CREDIT";
	public static final String ABOUT_US_ACTIVITY_TRADEMARK = "ABOUT_US_ACTIVITY_TRADEMARK";

	// Message types and subtypes
	public static final String MESSAGE_TYPE_APPLICATION = "MESSAGE_TYPE_APPLICATION";
	public static final String MESSAGE_TYPE_AUTHENTICATION = "MESSAGE_TYPE_AUTHENTICATION";
	public static final String MESSAGE_TYPE_WIPE = "MESSAGE_TYPE_WIPE";
	public static final String MESSAGE_TYPE_SYSTEM = "MESSAGE_TYPE_SYSTEM";
	public static final String MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE = "MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE";
	public static final String MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML_EXTERNAL_PUSH_FROM_BACKEND = "MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML_EXTERNAL_PUSH_FROM_BACKEND";
	public static final String MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND = "MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND";
	public static final String MESSAGE_SUBTYPE_SYSTEM_ACTIVATION = "MESSAGE_SUBTYPE_SYSTEM_ACTIVATION";
	public static final String MESSAGE_SUBTYPE_SYSTEM_DATA_DUMP = "MESSAGE_SUBTYPE_SYSTEM_DATA_DUMP";
	public static final String MESSAGE_SUBTYPE_SYSTEM_FRAMEWORK_SETTINGS = "MESSAGE_SUBTYPE_SYSTEM_FRAMEWORK_SETTINGS";
	public static final String MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA = "MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA";
	public static final String MESSAGE_SUBTYPE_SYSTEM_LOG = "MESSAGE_SUBTYPE_SYSTEM_LOG";
	public static final String MESSAGE_SUBTYPE_SYSTEM_LOG_RESET = "MESSAGE_SUBTYPE_SYSTEM_LOG_RESET";
	public static final String MESSAGE_SUBTYPE_SYSTEM_LOG_SET_DEBUG = "MESSAGE_SUBTYPE_SYSTEM_LOG_SET_DEBUG";
	public static final String MESSAGE_SUBTYPE_SYSTEM_LOG_SET_ERROR = "MESSAGE_SUBTYPE_SYSTEM_LOG_SET_ERROR";
	public static final String MESSAGE_SUBTYPE_SYSTEM_PING = "MESSAGE_SUBTYPE_SYSTEM_PING";
	public static final String MESSAGE_SUBTYPE_SYSTEM_RESET_DATA = "MESSAGE_SUBTYPE_SYSTEM_RESET_DATA";
	public static final String MESSAGE_SUBTYPE_SYSTEM_APPLICATION_ASSIGN = "MESSAGE_SUBTYPE_SYSTEM_APPLICATION_ASSIGN";
	public static final String MESSAGE_SUBTYPE_SYSTEM_APPLICATION_UNASSIGN = "MESSAGE_SUBTYPE_SYSTEM_APPLICATION_UNASSIGN";
	public static final String MESSAGE_SUBTYPE_SYSTEM_MULTIPLE_FRONTEND_USERS = "MESSAGE_SUBTYPE_SYSTEM_MULTIPLE_FRONTEND_USERS";
	public static final String MESSAGE_SUBTYPE_SYSTEM_ERROR = "MESSAGE_SUBTYPE_SYSTEM_ERROR";
	public static final String MESSAGE_SUBTYPE_SYSTEM_INFO = "MESSAGE_SUBTYPE_SYSTEM_INFO";
	public static final String MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL = "MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL";
	public static final String MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID = "MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID";
	public static final String MESSAGE_SUBTYPE_AUTHENTICATION = "MESSAGE_SUBTYPE_AUTHENTICATION";
	public static final String MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE = "MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE";
	public static final String MESSAGE_SUBTYPE_SAP_AUTHENTICATE = "MESSAGE_SUBTYPE_SAP_AUTHENTICATE";

	/**
	 * Built once and never reloaded, so changes to the file are seen only in a new process.
	 */
	private static MessageHelper instance;

	/**
	 * Stays empty when the file is missing, in which case getValue returns every key unchanged.
	 */
	private final Properties messages = new Properties();

	/**
	 * A null stream means no file was found; the instance is still created empty, and later calls
	 * don't try again.
	 */
	private MessageHelper() {
		InputStream inputStream = IconHelper.getFileContent(MESSAGES_FILE);
		if (inputStream == null) {
			return;
		}
		// The reader sets UTF-8 because Properties.load on a raw InputStream reads ISO-8859-1;
		// closing the reader also closes the stream.
		try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
			messages.load(reader);
		} catch (IOException e) {
			// The failure is only printed and the constructor returns normally, so getInstance
			// still keeps this instance.
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so two threads calling it first at the same time cannot build two instances and
	 * read the file twice.
	 */
	public static synchronized MessageHelper getInstance() {
		if (instance == null) {
			instance = new MessageHelper();
		}
		return instance;
	}

	/**
	 * Falls back to the key: getValue("MESSAGE_TYPE_WIPE") returns the file's text for that key,
	 * or "MESSAGE_TYPE_WIPE" itself if the file has none.
	 */
	public String getValue(String key) {
		return messages.getProperty(key, key);
	}
}
