package com.cynodex.message;

import com.cynodex.ui.resources.MessageHelper;

/**
 * Constants for Message Types
 *
 *
 */
public class MessageType {
	
	/**
	 * Constant Value indicates a message is of type Applciation Data
	 */
	public static final int MESSAGE_TYPE_APPLICATION = 8000;
	
	/**
	 * Constant Value indicates a message is of type System Notification
	 */
	public static final int MESSAGE_TYPE_SYSTEM = 9000;
	
	/**
	 * Constant Value indicates a message is of type Wipe out Request
	 */
	public static final int MESSAGE_TYPE_WIPE = 5000;
	
	/**
	 * Constant Value indicates a message is of type Authentication
	 */
	public static final int MESSAGE_TYPE_AUTHENTICATION = 4000;
	
	/**
	 * Constant Value indicates a message is of type Application data and the data is of IBXML format
	 */
	public static final int MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML = 600;
	
	
	/**
	 * Constant Value indicates a message is of type Application data and the data is of Native format
	 */
	public static final int MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE = 700;
	
	/**
	 * Application subtypes 600 to 900 reuse numbers that other types also use. For example, 700 is
	 * also RESET_DATA among system subtypes and GET_LOGIN_TOKEN among authentication subtypes. A
	 * subtype value has no meaning unless it is read together with its message type.
	 */
	public static final int MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML_EXTERNAL_PUSH_FROM_BACKEND = 800;
	
	public static final int MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND = 900;

	/**
	 * Constant Value indicates a message is of type System Notification and the message is a Ping
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_PING = 100;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is Logs
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_LOG = 200;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to reset logs
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_LOG_RESET = 210;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to set the logging level to Error
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_LOG_SET_ERROR = 220;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to set the logging level to Debug
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_LOG_SET_DEBUG = 230;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to perform a data dump
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_DATA_DUMP = 300;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to perfrom a initial data dump
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA = 400;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to perfrom a assign application
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_APPLICATION_ASSIGN = 410;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to perfrom a unassign application
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_APPLICATION_UNASSIGN = 430;

	/**
	 * Constant Value indicates a message is of type System Notification and the message is to initiate a pull
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL = 440;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message to set settings
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_FRAMEWORK_SETTINGS = 500;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message to reset data
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_RESET_DATA = 700;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message to activate 
	 * the application with a new security key 
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_ACTIVATION = 800;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message to activate the application with multiple frontend users
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_MULTIPLE_FRONTEND_USERS = 810;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is an error message
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_ERROR = 900;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message to send info message 
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_INFO = 1000;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message to set push notification id on server
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID = 610;
	
	/**
	 * Constant Value indicates a message is of type System Notification and the message is to notify completion of pull
	 */
	public static final int MESSAGE_SUBTYPE_SYSTEM_PULL_COMPLETE = 450;
	
	/**
	 * Constant Value indicates a message is of type Authentication and the message is a authentication message
	 */
	public static final int MESSAGE_SUBTYPE_AUTHENTICATION = 100;
	
	/**
	 * Constant Value indicates a message is of type Authentication and the message is a authentication with new activation.  
	 */
	public static final int MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE = 200;
	
	/**
	 * Constant Value indicates a message is of type Authentication and the message is a SAP authentication.  
	 */
	public static final int MESSAGE_SUBTYPE_SAP_AUTHENTICATE = 300;
	
	/**
	 * Constant Value indicates a message is of type Authentication and the message is a Change Password.  
	 */
	public static final int MESSAGE_SUBTYPE_CHANGE_PASSWORD = 400;
	
	/**
	 * Constant Value indicates a message is of type Authentication and the message is a Forgot Password.  
	 */
	public static final int MESSAGE_SUBTYPE_FORGOT_PASSWORD = 500;
	
	/**
	 * Constant Value indicates a message is of type Authentication and the message is a Register User.  
	 */
	public static final int MESSAGE_SUBTYPE_REGISTER_USER = 600;
	
	/**
	 * Constant Value indicates a message is of type Authentication and the message is to get a login token.  
	 */
	public static final int MESSAGE_SUBTYPE_GET_LOGIN_TOKEN = 700;
	
	/**
	 * Constant Value indicates a message is of type Application user settings update.  
	 */
	public static final int MESSAGE_SUBTYPE_APPLICATION_USER_SETTNGS_UPDATE = 625;
	
	/**
	 * None of the text lookups below has a case for 625, 1100, 1300 or 110. For these values
	 * getMessageSubTypeText returns an empty string, whatever the message type.
	 */
	public static final int MESSAGE_SUBTYPE_LOCATION_INFORMATION = 1100;
	
	public static final int MESSAGE_SUBTYPE_CHECK_FOR_APP_UPGRADE = 1300;
	
	public static final int MESSAGE_SUBTYPE_TEST_PUSH = 110;

    /**
     * The int codes above are compile-time constants, so reading them does not initialise this
     * class. MessageHelper.getInstance() runs only when the class is first initialised, for
     * example on the first call to one of the text methods.
     */
    private static final MessageHelper MESSAGE_HELPER = MessageHelper.getInstance();
	
	/**
	 * Returns the message type as a String
	 * @param messageType Type of the message
	 * @return Message type as a string
	 */
	public static String getMessageTypeText(int messageType) {
		// Starts empty, so a type that matches no case below returns an empty string.
		String messageTypeText = "";
		// Case labels must be distinct compile-time constants. If two of the type codes 4000,
		// 5000, 8000 and 9000 were given the same value, this switch would not compile.
		switch (messageType) {
			case MessageType.MESSAGE_TYPE_APPLICATION:
                messageTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_TYPE_APPLICATION);
				break;
			case MessageType.MESSAGE_TYPE_AUTHENTICATION:
                messageTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_TYPE_AUTHENTICATION);
				break;
			case MessageType.MESSAGE_TYPE_WIPE:
                messageTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_TYPE_WIPE);
				break;
			case MessageType.MESSAGE_TYPE_SYSTEM:
                messageTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_TYPE_SYSTEM);
				break;
		}
		return messageTypeText;
	}
	
	/**
	 * Returns the message sub type text
	 * @param messageType Type of the message
	 * @param messageSubType Subtype of the message
	 * @return Message subtype as a string
	 */
	public static String getMessageSubTypeText(int messageType, int messageSubType) {
		// Checks the type first because subtype numbers repeat across types. For example, subtype
		// 100 is PING under type 9000 but AUTHENTICATION under type 4000. Unknown types return an
		// empty string, and so does WIPE (5000), which has no subtype lookup, for every subtype.
		String messageSubTypeText = "";
		switch (messageType) {
			case MessageType.MESSAGE_TYPE_APPLICATION:
				messageSubTypeText = MessageType.getApplicationMessageSubTypeText(messageSubType);
				break;
			case MessageType.MESSAGE_TYPE_SYSTEM:
				messageSubTypeText = MessageType.getSystemMessageSubTypeText(messageSubType);
				break;
			case MessageType.MESSAGE_TYPE_AUTHENTICATION:
				messageSubTypeText = MessageType.getAuthenticationMessageSubTypeText(messageSubType);
				break;
		}
		return messageSubTypeText;
	}	
    
	/**
	 * Covers only the application subtypes 600, 700, 800 and 900. Any other value returns an empty
	 * string.
	 */
	private static String getApplicationMessageSubTypeText(int messageSubType) {
		String messageSubTypeText = "";
		switch (messageSubType) {
			case MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE);
				break;
			case MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE);
				break;
			case MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML_EXTERNAL_PUSH_FROM_BACKEND:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_APPLICATION_DATA_IBXML_EXTERNAL_PUSH_FROM_BACKEND);
				break;
			case MessageType.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_APPLICATION_DATA_NATIVE_EXTERNAL_PUSH_FROM_BACKEND);
				break;
		}
		return messageSubTypeText;
	}
	
    
	/**
	 * Each case value must be unique among the system subtypes, or the switch will not compile.
	 * PULL_COMPLETE (450) has no case here, so it returns an empty string.
	 */
	private static String getSystemMessageSubTypeText(int messageSubType) {
		String messageSubTypeText = "";
		switch (messageSubType) {
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_DATA_DUMP:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_DATA_DUMP);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_FRAMEWORK_SETTINGS:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_FRAMEWORK_SETTINGS);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_LOG);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG_RESET:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_LOG_RESET);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG_SET_DEBUG:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_LOG_SET_DEBUG);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_LOG_SET_ERROR:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_LOG_SET_ERROR);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_PING:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_PING);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_RESET_DATA:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_RESET_DATA);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_APPLICATION_ASSIGN:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_APPLICATION_ASSIGN);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_APPLICATION_UNASSIGN:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_APPLICATION_UNASSIGN);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_MULTIPLE_FRONTEND_USERS:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_MULTIPLE_FRONTEND_USERS);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_ERROR:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_ERROR);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_INFO:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_INFO);
				break;
			case MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_INITIATE_PULL);
				break;
			case MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SYSTEM_SEND_PUSH_NOTIFICATION_ID);
				break;
		}
		return messageSubTypeText;
	}	
    
	/**
	 * Only subtypes 100, 200 and 300 return text. Subtypes 400 to 700 (change password, forgot
	 * password, register user and login token) return an empty string.
	 */
	private static String getAuthenticationMessageSubTypeText(int messageSubType) {
		String messageSubTypeText = "";
		switch (messageSubType) {
			case MessageType.MESSAGE_SUBTYPE_AUTHENTICATION:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_AUTHENTICATION);
				break;
			case MessageType.MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE);
				break;
			case MessageType.MESSAGE_SUBTYPE_SAP_AUTHENTICATE:
                messageSubTypeText = MESSAGE_HELPER.getValue(MESSAGE_HELPER.MESSAGE_SUBTYPE_SAP_AUTHENTICATE);
				break;
		}
		return messageSubTypeText;
	}
}
