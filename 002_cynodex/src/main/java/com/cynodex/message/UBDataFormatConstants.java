/*
 * Defines only string constants that name parts of messages, grouped under heading comments: root
 * and data nodes, type and subtype attributes, business entity headers, items and fields, indexes,
 * framework settings, info messages, system credentials, user settings and location tags. There
 * are no methods and the groups share no state. Many values repeat across groups, so a string read
 * from a message does not by itself show which constant it matches. Each public static final
 * String is a compile-time constant, so Java copies its value into the classes that use it, and
 * those classes must be recompiled after a value changes.
 */
package com.cynodex.message;

/**
 * Class for datatype format constants for all Cynodex Gateway messages
 */
public class UBDataFormatConstants {

    /**
     * Matching is by exact case: "Root", "ConversationId" and "ServerId" are capitalised, while
     * the data, type and subtype names below are lower case.
     */
    public static final String CYNODEX_MESSAGE_NODE = "Root";
    public static final String CYNODEX_MESSAGE_CONVERSATION_ID_NODE = "ConversationId";
    
    public static final String CYNODEX_MESSAGE_COMPANY_ALIAS = "CompanyAlias";
    public static final String CYNODEX_MESSAGE_SERVER_ID_NODE = "ServerId";
    
    /**
     * Holds "data", the same value as CYNODEX_MESSAGE_DATA_SUB_TYPE; the two are separate
     * constants, so changing one leaves the other at "data".
     */
    public static final String CYNODEX_MESSAGE_DATA_NODE = "data";
    public static final String CYNODEX_REQUEST_TYPE_ATTRIBUTE = "requestType";
    public static final String CYNODEX_MESSAGE_TYPE_ATTRIBUTE = "type";
    public static final String CYNODEX_MESSAGE_SUB_TYPE_ATTRIBUTE = "subtype";
    public static final String CYNODEX_MESSAGE_APPLICATION_NAME_NODE = "ApplicationName";
    public static final String CYNODEX_MESSAGE_APPLICATION_ID_NODE = "ApplicationId";
    public static final String CYNODEX_MESSAGE_DATA_SUB_TYPE = "data";
    
    /**
     * "name" is the value of this constant and of several later ones (metadata item and field
     * names, application name, index name and index field name), and each can be changed alone
     * without affecting the others.
     */
    public static final String METADATA_BE_NAME_ATTRIBUTE = "name";
    public static final String METADATA_BE_HEADER_NODE = "header";
    public static final String METADATA_BE_ITEM_NODE = "item";
    public static final String METADATA_BE_ITEM_NAME_ATTRIBUTE = "name";
    public static final String METADATA_BE_NODE = "BusinessEntity";
    /**
     * Metadata uses full words ("header", "item", "Field"), while the BE group below uses the
     * one-letter values "H", "I" and "F"; "Field" is also the value of INDEX_FIELD.
     */
    public static final String METADATA_BE_FIELD_NODE = "Field";
    public static final String METADATA_BE_FIELD_NAME_ATTRIBUTE = "name";
    
    //Messages relating to Application Assign and Unassign
    public static final String APPLICATION_NODE = "Application";
    public static final String APPLICATION_ID_ATTRIBUTE = "id";
    public static final String APPLICATION_NAME_ATTRIBUTE = "name";
    public static final String APPLICATION_DESCRIPTION_ATTRIBUTE = "description";
    public static final String APPLICATION_VERSION_ATTRIBUTE = "version";
    public static final String APPLICATION_NAMESPACE_ATTRIBUTE = "namespace";
    
    public static final String BE_META_DATA = "Meta";
    public static final String META_DATA_BE_NAME = "BEName";
    public static final String BE_META_DATA_DELETE_ATTRIBUTE = "d";
    
    //Messages relating to Object Data Dump, Initial Data Pull , Error Messages & Object Data Push
    public static final String BE_NODE = "BE";
    public static final String BE_DESCRIPTION_ATTRIBUTE = "description";
    public static final String BE_ATTACHMENTS_ATTRIBUTE = "attachments";
    public static final String BE_ONCONFLICT_ATTRIBUTE = "onConflict";
    /**
     * "n" is also the value of BE_ITEM_NAME_ATTRIBUTE, BE_FIELD_NAME_ATTRIBUTE and
     * INITIAL_DATA_REQUEST_FUNCTION_NAME, while the description attributes in this group keep the
     * full word "description".
     */
    public static final String BE_NAME_ATTRIBUTE = "n";
    public static final String BE_SAVE_ATTRIBUTE = "save";
    /**
     * The BE and item action attributes share "a", which is also the value of LOCATION_ATTR_A_TAG
     * at the end of the class.
     */
    public static final String BE_ACTION_ATTRIBUTE = "a";
    public static final String BE_HEADER_NODE = "H";
    public static final String BE_ITEM_NODE = "I";
    public static final String BE_ITEM_INDEX = "index";
    public static final String BE_ITEM_DESCRIPTION_ATTRIBUTE = "description";
    public static final String BE_ITEM_NAME_ATTRIBUTE = "n";
    public static final String BE_ITEM_CLASSNAME_ATTRIBUTE = "className";
    public static final String BE_ITEM_ATTACHMENT_ATTRIBUTE = "attachment";
    public static final String BE_ITEM_ACTION_ATTRIBUTE = "a";
    public static final String BE_FIELD_NODE = "F";
    public static final String BE_FIELD_DESCRIPTION_ATTRIBUTE = "description";
    public static final String BE_FIELD_NAME_ATTRIBUTE = "n";
    public static final String BE_FIELD_SQL_TYPE_ATTRIBUTE = "sqlType";
    public static final String BE_FIELD_LENGTH_ATTRIBUTE = "length";
    public static final String BE_FIELD_MANDATORY_ATTRIBUTE = "mandatory";
    public static final String BE_FIELD_ISGID_ATTRIBUTE = "isGid";
    
    //Messages relating to Object Data Dump, Initial Data Pull 
    public static final String INDEX_NODE = "Index";
    /**
     * The index group mixes lower-case attribute names ("name", "structureName", "tableName") with
     * the capitalised child names "Field" and "Fields", which differ only by the trailing "s".
     */
    public static final String INDEX_NAME = "name";
    public static final String INDEX_DESCRIPTION = "description";
    public static final String INDEX_STRUCTURE_NAME = "structureName";
    public static final String INDEX_FIELD = "Field";
    public static final String INDEX_FIELD_NAME = "name";
    public static final String INDEX_FIELDS = "Fields";
    public static final String INDEX_TABLE_NAME = "tableName";
    
    //Task Screen
    public static final String TASK_SCREEN_NODE = "screen";
    
    //Application Assign Message Constants
    public static final String APP_ID_ATTRIBUTE = "APPID";
    /**
     * Upper-case "APPID" and "NAME" differ from the lower-case "id" and "name" of the Application
     * group above, so the two sets do not match the same strings.
     */
    public static final String APP_NAME_ATTRIBUTE = "NAME";
    
    
    //Framework message constants
    public static final String FRAMEWORK_SERVER_ID_ATTRIBUTE = "ServerId";
    /**
     * Apart from FRAMEWORK_SERVER_ID_ATTRIBUTE, which shares "ServerId" with
     * CYNODEX_MESSAGE_SERVER_ID_NODE, the framework values are upper-case words joined by
     * underscores.
     */
    public static final String FRAMEWORK_ACTIVATION_ID_ATTRIBUTE = "ACT_ID";
    public static final String FRAMEWORK_FE_USER_ID_ATTRIBUTE = "FEUSERID";
    public static final String FRAMEWORK_FE_ID_ATTRIBUTE = "FID";
    public static final String FRAMEWORK_FE_ID_TYPE_ATTRIBUTE = "FID_TYPE";
    public static final String FRAMEWORK_FE_ID_IDENTIFIER_ATTRIBUTE = "FID_IDENTIFIER";
    public static final String FRAMEWORK_ONE_TIME_SECRET_ATTRIBUTE = "ONE_TIME_SECRET";
    public static final String FRAMEWORK_SEC_KEY_ATTRIBUTE = "SEC_KEY";
    public static final String FRAMEWORK_SEC_LEVEL_ATTRIBUTE = "SEC_LEVEL";
    public static final String FRAMEWORK_URL_ATTRIBUTE = "URL";
    public static final String FRAMEWORK_CSR_URL_ATTRIBUTE = "CSR_URL";
    public static final String FRAMEWORK_NAMESPACE_ATTRIBUTE = "NAMESPACE";
    public static final String FRAMEWORK_LOG_LEVEL_ATTRIBUTE = "LOG_LEVEL";
    public static final String FRAMEWORK_LOCAL_PASSWORD_ATTRIBUTE = "LOCAL_PASSWORD";
    public static final String FRAMEWORK_CYNODEX_ID_ATTRIBUTE = "UNVIREDID";
    public static final String FRAMEWORK_USER_FIRST_NAME = "FIRST_NAME";
    public static final String FRAMEWORK_USER_LAST_NAME = "LAST_NAME";
    public static final String FRAMEWORK_EMAIL = "EMAIL";
    public static final String OVERRIDE_UMP_URL = "OVERRIDE_UMP_URL";
    public static final String INFO_ATTRIBUTE = "INFO";
    
    
    //Wipe Messages
    public static final String WIPE_URL_ATTRIBUTE = "URL";
    
    //Information Messages
    public static final String INFO_MESSAGE_NODE = "InfoMessage";
    public static final String INFO_MESSAGE_TYPE_NODE = "type";
    public static final String INFO_MESSAGE_SUB_TYPE_NODE = "subtype";
    public static final String INFO_MESSAGE_CATEGORY_NODE = "category";
    public static final String INFO_MESSAGE_MESSAGE_NODE = "message";
    public static final String INFO_MESSAGE_BENAME_NODE = "bename";
    public static final String INFO_MESSAGE_BELID_NODE = "belid";
    public static final String INFO_MESSAGE_MESSAGE_DETAILS_NODE = "messagedetails";
    
    //System Credentials
    public static final String SYSTEM_CREDENTIAL_PORT_NAME = "PORT_NAME";
    public static final String SYSTEM_CREDENTIAL_PORT_TYPE = "PORT_TYPE";
    public static final String SYSTEM_CREDENTIAL_PORT_DESC = "PORT_DESCR";
    public static final String SYSTEM_CREDENTIAL_SYSTEM_DESC = "SYSTEM_DESCR";
    public static final String SYSTEM_CREDENTIAL_SYSTEMS = "SYSTEMS";
    public static final String SYSTEM_CREDENTIAL_SYSTEM = "SYSTEM";

    //Message constants
    public static final String NAMESPACE = "Namespace";
    public static final String APP_CURRENT_VERSION = "CurrentVersion";
    public static final String APP_NEW_VERSION = "NewVersion";
    /**
     * "URL" is the value of FRAMEWORK_URL_ATTRIBUTE, WIPE_URL_ATTRIBUTE, this constant and
     * CYNODEX_QRCODE_AUTH_URL, so a lookup by any one of the four finds the same key.
     */
    public static final String APP_DOWNLOAD_URL = "URL";
    public static final String INITIAL_DATA_REQUEST_FUNCTIONS = "Functions";
    public static final String INITIAL_DATA_REQUEST_FUNCTION = "Function";
    public static final String INITIAL_DATA_REQUEST_FUNCTION_NAME = "n";
    public static final String INITIAL_DATA_REQUEST_FUNCTION_INPUT = "input";
    public static final String INITIATE_PULL_FUNCTION_NAME = "FUNC_NAME";
    
    public static final String SEND_PUSH_NOTIFICATION_ID = "PushId";

    // Multiple Frontend user message
    public static final String FRONTEND = "FRONTEND";
    /**
     * FRONTEND_TYPE holds "FID", the same value as FRAMEWORK_FE_ID_ATTRIBUTE, while
     * "FID_DESCRIPTION" has no counterpart in the framework group.
     */
    public static final String FRONTEND_TYPE = "FID";
    public static final String FRONTEND_DESCRIPTION = "FID_DESCRIPTION";
    
    //QR Code Auth based Activation
    public static final String CYNODEX_QRCODE_AUTH_URL = "URL";
    public static final String CYNODEX_QRCODE_AUTH_USER_NAME = "USER";
    public static final String CYNODEX_QRCODE_AUTH_PASSWORD = "PASSWORD";
    public static final String CYNODEX_QRCODE_AUTH_COMPANY = "COMPANY";
    public static final String CYNODEX_QRCODE_AUTH_DOMAIN = "DOMAIN";  
    
    public static final String FRONTEND_UIDS = "UIDS";
    public static final String FRONTEND_UID = "UID";
    
    //User Settings
    public static final String APPLICATION_SETTINGS = "APPLICATION_SETTINGS";
    public static final String APPLICATION_USER_SETTINGS = "APPLICATION_USER_SETTINGS";
    public static final String SETTING = "SETTING";
    public static final String VALUE = "VALUE";
    /**
     * "keyname" is the only lower-case value in the user settings group; the others are upper-case
     * words.
     */
    public static final String KEYNAME_ATTR = "keyname";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String DEFAULT = "DEFAULT";
    public static final String CURRENT = "CURRENT";
    public static final String MANDATORY = "MANDATORY";
    public static final String SECURE = "SECURE";
    /**
     * Only the exact upper-case "YES" equals this value; "yes" or "Yes" would not match under
     * equals.
     */
    public static final String YES = "YES";
    
    /**
     * "value" differs from the settings group's "VALUE" only by case, so the two do not match each
     * other under equals.
     */
    public static final String BE_FIELD_TEXT_ATTRIBUTE = "value";

    /**
     * Both format names are upper case, so a caller comparing with equals must supply "XML" or
     * "JSON" exactly.
     */
    public static final String DATA_FORMAT_XML = "XML";
    public static final String DATA_FORMAT_JSON = "JSON";
    
    /**
     * Main messsage tag
     */
	private static String mainMessageTag = null;
	//Location message tags-------------------------------------------------------------------
	public static String LOCATION_TAG = "LOCATION";
    /**
     * Like LOCATION_TAG above and unlike the other public constants, the location tags are static
     * but not final, so they are not compile-time constants: users read the current field value at
     * run time, and any code can assign a new one.
     */
    public static String LOCATION_L_TAG = "L";
    public static String LOCATION_ATTR_T_TAG = "t";
    public static String LOCATION_ATTR_A_TAG = "a";
    public static String LOCATION_ATTR_O_TAG = "o";
	
}
