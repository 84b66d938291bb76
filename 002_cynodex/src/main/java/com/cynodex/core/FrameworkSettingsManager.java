/*
 * Reads and writes framework settings as name/value rows of the FRAMEWORK_SETTINGS table and keeps
 * a Hashtable cache of those row objects keyed by name. Each typed getter and setter maps one
 * constant key onto getField or setField. Some of them convert the stored text: booleans stored as
 * "true"/"false" or "YES"/"NO", and integers parsed from strings. getField makes sure
 * FrameworkManager has a data manager, and on a cache miss it loads every stored row into the
 * cache at once. setField first reads through getField so an already stored setting is updated in
 * place. destroy drops both the cache and the singleton.
 */
package com.cynodex.core;

import com.google.common.base.Strings;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.logger.Logger;
import com.cynodex.model.FrameworkSettings;

import java.util.Hashtable;

public class FrameworkSettingsManager {

	/**
	 * Each constant is the key written into a settings row; renaming one leaves values stored
	 * under the old key unreachable through these accessors.
	 */
	private final String FIELD_SERVER_ID = "ServerId";
	private final String FIELD_SERVER_TYPE = "Server_Type";
	private final String FIELD_ACT_ID = "ACT_ID";
	private final String FIELD_FE_USER_ID = "FEUSERID";
	private final String FIELD_FE_ADAPTER_NAME = "FID";
	private final String FIELD_FE_ADAPTER_TYPE = "FID_TYPE";
	private final String FIELD_FE_USER_ID_IDENTIFIER = "FID_IDENTIFIER";
	private final String FIELD_ONE_TIME_SECRET = "ONE_TIME_SECRET";
	private final String FIELD_SEC_KEY = "SEC_KEY";
	private final String FIELD_SEC_LEVEL = "SEC_LEVEL";
	private final String FIELD_LOG_LEVEL = "LOG_LEVEL";
	private final String FIELD_URL = "URL";
	private final String FIELD_CSR_URL = "CSR_URL";
	private final String FIELD_LOCAL_PASSWORD = "LOCAL_PASSWORD";	
	private final String FIELD_COMPANY_ALIAS = "COMPANY_ALIAS";
	private final String FIELD_IS_DEMO = "IS_DEMO";	
	private final String FIELD_PUSH_NOTIFICATION_HOST = "PUSH_NOTIFICATION_HOST";
	private final String FIELD_PUSH_NOTIFICATION_RECEIVE_PORT = "PUSH_NOTIFICATION_RECEIVE_PORT";
	private final String FIELD_C2DM_SENDER_ID = "C2DM_SENDER_ID";
	private final String FIELD_NAMESPACE = "NAMESPACE";
	private final String FIELD_DATA_CONNECTION = "DATA_CONNECTION";
	private final String FIELD_ATTACHMENT_CONNECTION = "ATTACHMENT_CONNECTION";
	private final String FIELD_DATA_FORMAT = "DATA_FORMAT";
	private final String FIELD_COMPRESS_POST_DATA = "COMPRESS_POST_DATA";
	
	private final String FIELD_LOCATION_TRACKING = "LOCATION_TRACKING";
	private final String LOCATION_TRACKING_INTERVAL = "LOCATION_TRACKING_INTERVAL";
	private final String LOCATION_UPLOAD_INTERVAL = "LOCATION_UPLOAD_INTERVAL";
	private final String LOCATION_TRACKING_DAYS = "LOCATION_TRACKING_DAYS";
	private final String LOCATION_TRACKING_START = "LOCATION_TRACKING_START";
	private final String LOCATION_TRACKING_END = "LOCATION_TRACKING_END";
	private final String SSL_CERTIFICATE="SSL_CERTIFICATE";
	
	private final String PUSH_TOKEN = "PUSH_TOKEN";

	/**
	 * Candidate values for SEC_LEVEL. getSecLevel returns 0 when nothing is stored, which matches
	 * none of them.
	 */
	public static int SECURITY_LEVEL_SHARED_KEY_WITH_HTTP = 100;
	public static int SECURITY_LEVEL_SHARED_KEY_WITH_HTTPS = 200;
	public static int SECURITY_LEVEL_CLIENT_CERTIFICATE_WITH_HTTPS = 300;
	
	private static FrameworkSettingsManager frameworkSettingsManager;

	/**
	 * Keys are the field names exactly as stored in each row. The lookup is case-sensitive while
	 * getField's table scan matches ignoring case. For example, asking for "act_id" when the cache
	 * holds "ACT_ID" misses the cache, reloads the whole table, and still returns the value
	 * through the scan.
	 */
	private Hashtable<String,FrameworkSettings> frameworkSettingsHashtable = new Hashtable<String,FrameworkSettings>();
	
	private FrameworkSettingsManager() throws DBException {
		
	}

	/**
	 * The constructor does no work, so a new instance starts with an empty cache that fills on the
	 * first getField.
	 */
	public static FrameworkSettingsManager getInstance() throws DBException {

		if (frameworkSettingsManager == null) {
			
			frameworkSettingsManager = new FrameworkSettingsManager();	
		} 
		return frameworkSettingsManager;
	}
	
	/**
	 * Leaves the old instance without a cache; the next getInstance creates a fresh instance with
	 * an empty one. FrameworkManager's own state is not touched.
	 */
	public static void destroy() {

		if (frameworkSettingsManager != null) {
			
			frameworkSettingsManager.frameworkSettingsHashtable = null;
			frameworkSettingsManager = null;
		}
	}
	
	/**
	 * Returns "" when reading fails, because the exception is logged and swallowed. It returns
	 * null, not "", when the setting was simply never stored, since getField yields null for a
	 * missing name.
	 */
	public String getC2DMSenderId() {
		
		String res = "";
		try {
			res = getField(FIELD_C2DM_SENDER_ID);
		} catch (Exception e) {
			Logger.e("Exception caught while retrieving GCM Sender Id");
		}
		return res;
	}

	public void setC2DMSenderId(String c2dmSenderId) throws DBException {
		
		setField(FIELD_C2DM_SENDER_ID, c2dmSenderId);
	}
	
	public String getPushNotificationHost() throws DBException {
		
		return getField(FIELD_PUSH_NOTIFICATION_HOST);
	}

	public void setPushNotificationHost(String pushNotificationHost) throws DBException {
		
		setField(FIELD_PUSH_NOTIFICATION_HOST, pushNotificationHost);
	}
	
	public String getPushNotificationReceiverPort() throws DBException {
		
		return getField(FIELD_PUSH_NOTIFICATION_RECEIVE_PORT);
	}

	public void setPushNotificationReceiverPort(String pushNotificationReceiverPort) throws DBException {
		
		setField(FIELD_PUSH_NOTIFICATION_RECEIVE_PORT, pushNotificationReceiverPort);
	}
	
	/**
	 * Only a stored "true" in any case gives true; null from a never-set value or any other text
	 * gives false.
	 */
	public boolean isDemo() throws DBException {
		
		String isDemo = getField(FIELD_IS_DEMO);
		
		return ("true".equalsIgnoreCase(isDemo));
	}

	/**
	 * Writes the exact strings that isDemo compares against.
	 */
	public void setDemo(boolean isDemo) throws DBException {
		
		if(isDemo) {
			
			setField(FIELD_IS_DEMO, "true");
			
		} else {
			
			setField(FIELD_IS_DEMO, "false");
		}
	}
	public String getServerId() throws DBException {
		return getField(FIELD_SERVER_ID);
	}

	public void setServerId(String serverId) throws DBException {
		
		setField(FIELD_SERVER_ID, serverId);
	}
	
	public String getServerType() throws DBException {
		return getField(FIELD_SERVER_TYPE);
	}

	public void setServerType(String serverType) throws DBException {
		
		setField(FIELD_SERVER_TYPE, serverType);
	}

	public String getActId() throws DBException {
		return getField(FIELD_ACT_ID);
	}

	public void setActId(String actId) throws DBException {
		
		setField(FIELD_ACT_ID, actId);
	}

	public String getFEUserIDIdentifier() throws DBException {
		
		return getField(FIELD_FE_USER_ID_IDENTIFIER);
	}

	public void setFEUserIDIdentifier(String feUserIdIdentifier) throws DBException {
		
		setField(FIELD_FE_USER_ID_IDENTIFIER, feUserIdIdentifier);
	}

	public String getFEAdapterName() throws DBException {
		
		return getField(FIELD_FE_ADAPTER_NAME);
	}

	public void setFEAdapterName(String feAdapterName) throws DBException {
		
		setField(FIELD_FE_ADAPTER_NAME, feAdapterName);
	}
	
	public String getFEAdapterType() throws DBException {
		
		return getField(FIELD_FE_ADAPTER_TYPE);
	}

	public void setFEAdapterType(String feAdapterType) throws DBException {
		
		setField(FIELD_FE_ADAPTER_TYPE, feAdapterType);
	}

	public String getOneTimeSecret() throws DBException {
		
		return getField(FIELD_ONE_TIME_SECRET);
	}

	public void setOneTimeSecret(String oneTimeSecret) throws DBException {
		
		setField(FIELD_ONE_TIME_SECRET, oneTimeSecret);
	}
	
	public String getSecKey() throws DBException {
		
		return getField(FIELD_SEC_KEY);
	}

	public void setSecKey(String secKey) throws DBException {
		
		setField(FIELD_SEC_KEY, secKey);
	}
	
	/**
	 * An absent or empty value gives 0, for example "200" gives 200, and non-numeric text makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getSecLevel() throws DBException {
		
		String value = getField(FIELD_SEC_LEVEL);
		
		if(value == null || value.length() <= 0)
			return 0;
		
		return Integer.parseInt(value);
	}

	public void setSecLevel(int secLevel) throws DBException {
		
		setField(FIELD_SEC_LEVEL, String.valueOf(secLevel));
	}
	
	/**
	 * When nothing is stored, the level comes from Logger's default instead of 0.
	 */
	public int getLogLevel() throws DBException {
		
		String value = getField(FIELD_LOG_LEVEL);
		
		if(value == null || value.length() <= 0)
			return Logger.getDefaultLogLevel();
		
		return Integer.parseInt(value);
	}

	public void setLogLevel(int logLevel) throws DBException {
		
		setField(FIELD_LOG_LEVEL, String.valueOf(logLevel));
	}
	
	public String getUrl() throws DBException {
		
		return getField(FIELD_URL);
	}

	public void setUrl(String url) throws DBException {
		
		setField(FIELD_URL, url);
	}	

	public String getCsrUrl() throws DBException {
		
		return getField(FIELD_CSR_URL);
	}

	public void setCsrUrl(String csrUrl) throws DBException {
		
		setField(FIELD_CSR_URL, csrUrl);
	}	
	
	public String getLocalPassword() throws DBException {
		
		return getField(FIELD_LOCAL_PASSWORD);
	}

	public void setLocalPassword(String localPassword) throws DBException {
		
		setField(FIELD_LOCAL_PASSWORD, localPassword);
	}

	/**
	 * Unlike FrameworkManager.isActive, this reads the setting directly and does not depend on
	 * getFrameworkSettingsManager having been called.
	 */
	public boolean isActive() throws DBException {

		return (!Strings.isNullOrEmpty(getActId()));
	}

	public void setFrontEndUserId(String frontEndUserId) throws DBException {
		
		setField(FIELD_FE_USER_ID, frontEndUserId);
	}

	public String getFrontEndUserId() throws DBException {
		
		return getField(FIELD_FE_USER_ID);
	}	
	
	public String getCompanyAlias() throws DBException {
		
		return getField(FIELD_COMPANY_ALIAS);
	}

	public void setCompanyAlias(String companyAlias) throws DBException {
		
		setField(FIELD_COMPANY_ALIAS, companyAlias);
	}
	
	public String getNamespace() throws DBException {
		
		return getField(FIELD_NAMESPACE);
	}

	public void setNamespace(String namespace) throws DBException {
		
		setField(FIELD_NAMESPACE, namespace);
	}
	public String getDataConnection() throws DBException {
		
		return getField(FIELD_DATA_CONNECTION);
	}

	public void setDataConnection(String dataConnection) throws DBException {
		
		setField(FIELD_DATA_CONNECTION, dataConnection);
	}
	
		
	public String getAttachmentConnection() throws DBException {
		
		return getField(FIELD_ATTACHMENT_CONNECTION);
	}

	public void setAttachmentConnection(String attachmentConnection) throws DBException {
		
		setField(FIELD_ATTACHMENT_CONNECTION, attachmentConnection);
	}
	
	public String getLocationTracking() throws DBException {
		return getField(FIELD_LOCATION_TRACKING);
	}

	public void setLocationTracking(String locationTracking) throws DBException {
		setField(FIELD_LOCATION_TRACKING, locationTracking);
	}
	
	
	public String getLocationTrackingInterval() throws DBException{
		return getField(LOCATION_TRACKING_INTERVAL);
	}
	
	public void setLocationTrackingInterval(String locationTrackingInterval) throws DBException{
		setField(LOCATION_TRACKING_INTERVAL, locationTrackingInterval);
	}
	
	public String getLocationUoloadInterval() throws DBException{
		return getField(LOCATION_UPLOAD_INTERVAL);
	}
	
	public void setLocationUoloadInterval(String locationUploadInterval) throws DBException{
		setField(LOCATION_UPLOAD_INTERVAL, locationUploadInterval);
	}
	public String getLocationTrackingDays() throws DBException{
		return getField(LOCATION_TRACKING_DAYS);
	}
	
	public void setLocationTrackingDays(String locationTrackingDays) throws DBException{
		setField(LOCATION_TRACKING_DAYS, locationTrackingDays);
	}
	
	public String getLocationTrackingStart() throws DBException{
		return getField(LOCATION_TRACKING_START);
	}
	
	public void setLocationTrackingStart(String locationTrackingStart) throws DBException{
		setField(LOCATION_TRACKING_START, locationTrackingStart);
	}
	
	public String getLocationTrackingEnd() throws DBException{
		return getField(LOCATION_TRACKING_END);
	}
	
	public void setLocationTrackingEnd(String locationTrackingEnd) throws DBException{
		setField(LOCATION_TRACKING_END, locationTrackingEnd);
	}
	/**
	 * A null or empty value and any spelling of "xml" give "XML". Every other value, for example
	 * "json" or "csv", gives "JSON", so only these two results are ever returned.
	 */
	public String getDataFormat() throws DBException {
		
		String dataFormat = getField(FIELD_DATA_FORMAT);
		
		if(Strings.isNullOrEmpty(dataFormat)) {
			
			return "XML";
		}
		
		if("XML".equalsIgnoreCase(dataFormat)) { 
			
			return "XML";
			
		} else {
			
			return "JSON";
		}
	}

	public void setDataFormat(String dataFormat) throws DBException {
		
		setField(FIELD_DATA_FORMAT, dataFormat);
	}
	
	/**
	 * Only "YES" in any case counts as enabled; a null value from a never-written setting gives
	 * false.
	 */
	public boolean isCompressPostData() throws DBException {
		
		String isCompress = getField(FIELD_COMPRESS_POST_DATA);
		
		return ("YES".equalsIgnoreCase(isCompress));
	}

	public void setCompressPostData(boolean isCompress) throws DBException {
		
		if(isCompress) {
			
			setField(FIELD_COMPRESS_POST_DATA, "YES");
			
		} else {
			
			setField(FIELD_COMPRESS_POST_DATA, "NO");
		}
	}
	
	public String getPushToken() throws DBException {
		
		return getField(PUSH_TOKEN);
	}

	public void setPushToken(String token) throws DBException {
		
		setField(PUSH_TOKEN, token);
	}
	
	/**
	 * Keeps the row and the cache in step. The cache entry, after the read below, decides between
	 * inserting a new row and updating the existing one. For example, the first setField("URL",
	 * value) on a fresh table finds no row, so it inserts one and caches it, and a later call
	 * updates that same object.
	 */
	public void setField(String fieldName, String fieldValue) throws DBException {
				
		// This is null when FrameworkManager.initialize has not run, and then the preliminary read
		// below is skipped.
		IDataManager dataManager = FrameworkManager.getInstance().getDataManager();
		
		if (dataManager != null) {
			getField(fieldName); // a stored setting not read yet is updated, not inserted again
		}
		// A hit means the stored row object is changed in place and written with update; a miss
		// builds a new row and inserts it.
		FrameworkSettings frameworkSettings = frameworkSettingsHashtable.get(fieldName);
		
		if(frameworkSettings == null) {

			frameworkSettings = new FrameworkSettings();
			
			frameworkSettings.setFieldName(fieldName);
			frameworkSettings.setFieldValue(fieldValue);
			
			dataManager.insert(frameworkSettings);

		} else {
			
			frameworkSettings.setFieldValue(fieldValue);
			
			dataManager.update(frameworkSettings);
		}
		
		// On the update path this re-puts the object already cached; on the insert path it makes
		// later reads of this name cache hits.
		frameworkSettingsHashtable.put(fieldName, frameworkSettings);
	}

	/**
	 * Returns the cached value when present. Otherwise it reads every FRAMEWORK_SETTINGS row,
	 * caches each under its own stored name, and returns the value of the last row whose name
	 * matches ignoring case, or null if none matches. A name with no stored row is never cached,
	 * so each such read reloads the whole table.
	 */
	public String getField(String fieldName) throws DBException {
		
		// Called on every read so a data manager exists before the first table access; later calls
		// return at once.
		FrameworkManager.getInstance().initialize();
		
		FrameworkSettings frameworkSettings = frameworkSettingsHashtable.get(fieldName);
		
		String fieldValue = null;
		
		if (frameworkSettings != null) {
			
			fieldValue = frameworkSettings.getFieldValue();

		} else {
			
			IDataManager dataManager = FrameworkManager.getInstance().getDataManager();
						
			IDataStructure[] frameworkSettingsStructures = dataManager.get("FRAMEWORK_SETTINGS", 
					FrameworkSettings.class);
			
			// A null result leaves the cache as it was, and the method returns null.
			if (frameworkSettingsStructures != null) {

				String tempFieldName = null;
				String tempFieldValue = null;

				for (int i = 0; i < frameworkSettingsStructures.length; i++) {
					
					frameworkSettings = (FrameworkSettings) frameworkSettingsStructures[i];
					
					tempFieldName = frameworkSettings.getFieldName();
					tempFieldValue = frameworkSettings.getFieldValue();

					// Caching every row, not only the requested one, lets later reads of other
					// settings be served without another table load.
					frameworkSettingsHashtable.put(tempFieldName,
							frameworkSettings);

					if (tempFieldName.equalsIgnoreCase(fieldName)) {
						
						fieldValue = tempFieldValue;
					}
				}
			}
		}
		
		return fieldValue;
	}
}
