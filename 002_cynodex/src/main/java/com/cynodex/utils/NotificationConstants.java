/*
 * Defines string constants for notification handling, grouped by blank lines into category values,
 * push payload names and push option names. The class has no state or methods.
 */
package com.cynodex.utils;

public class NotificationConstants {

	public final static String SYSTEM 					= "SYSTEM";
	public final static String USER 					= "USER";
	public final static String ATTACHMENT 				= "ATTACHMENT";
	/**
	 * DATA and TYPE hold lower-case values, unlike the upper-case SYSTEM, USER and ATTACHMENT, so
	 * case-sensitive comparisons must use these exact spellings.
	 */
	public final static String DATA 					= "data";
	public final static String TYPE 					= "type";

	public final static String CYNODEX_PUSH_NOTIFICATION = "PushNotification";
	public final static String INDIENCE_PUSH_NOTIFICATION = "IndiencePushNotification";
	/**
	 * Holds "CynodexPushNotification", a value different from CYNODEX_PUSH_NOTIFICATION's
	 * "PushNotification", so the two are not interchangeable.
	 */
	public final static String INDIENCE_PUSH_NOTIFICATION_TEMP = "CynodexPushNotification";
	public final static String PUSH_NOTIFICATION_ATTACHMENT_ID = "AttachmentID";
	public final static String CYNODEX_QR_AUTHENTICATION = "CynodexQRAuthentication";

	public final static String PUSH_NOTIFICATION_COUNT = "NotificationCount";
	public final static String PUSH_NOTIFICATION_MESSAGE = "NotificationMessage";
	public final static String PUSH_NOTIFICATION_TITLE = "Title";
	public final static String PUSH_NOTIFICATION_SILENT = "Silent";
	
	public final static String PUSH_NOTIFICATION_CATEGORY = "Category";
	public final static String PUSH_NOTIFICATION_ACTION_BUTTON = "ActionButton";
	public final static String PUSH_NOTIFICATION_SOUND = "Sound";
	/**
	 * The only key here written in lower case: "id".
	 */
	public final static String PUSH_NOTIFICATION_ACTIVATION_ID = "id";
	public final static String PUSH_NOTIFICATION_CONTEXT = "NotificationContext";


}
