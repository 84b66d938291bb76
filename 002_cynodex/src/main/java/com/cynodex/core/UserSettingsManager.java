/*
 * Stores per-user settings as field-name/value Settings rows in the framework database, cached in
 * a Hashtable keyed by field name. Each typed getter and setter goes through getField or setField,
 * and both look the row up through getSettings; on a cache miss, getSettings reads the whole table
 * into the cache. setField inserts a new row or updates the found one, then keeps the cache in
 * step. The singleton is created lazily without synchronization, and destroy drops it, so the next
 * getInstance starts with an empty cache.
 */
package com.cynodex.core;

import com.google.common.base.Strings;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.Settings;

import java.util.Hashtable;

/**
 * Settings of the activated user, kept as field/value rows in the framework table SETTINGS.
 */
public class UserSettingsManager {

	/**
	 * These names are written as each row's field name, so renaming one leaves rows saved under
	 * the old name unreachable.
	 */
	private static final String FIELD_SERVER_URL = "SERVER_URL";
	private static final String FIELD_CYNODEX_USER_ID = "CYNODEX_USER_ID";
	private static final String FIELD_CYNODEX_PASSWORD = "CYNODEX_PASSWORD";
	private static final String FIELD_MD5_PASSWORD = "MD5_PASSWORD";
	private static final String FIELD_COMPANY_ALIAS = "COMPANY_ALIAS";
	private static final String FIELD_ADS_USER_ID = "ADS_USER_ID";
	private static final String FIELD_ADS_PASSWORD = "ADS_PASSWORD";
	private static final String FIELD_ADS_DOMAIN = "ADS_DOMAIN";
	private static final String FIELD_EMAIL = "EMAIL";
	private static final String FIELD_FIRST_NAME = "FIRST_NAME";
	private static final String FIELD_LAST_NAME = "LAST_NAME";
	private static final String FIELD_CUSTOM_DEVICE_ID = "CUSTOM_DEVICE_ID";
	private static final String FIELD_DEVICE_TYPE = "DEVICE_TYPE";
	private static final String FIELD_LOGIN_TYPE = "LOGIN_TYPE";
	private static final String FIELD_CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";
	private static final String FIELD_JWT_TOKEN = "JWT_TOKEN";

	/* Connection timeout in seconds when the user has not chosen one (the first choice of the Home screen, 1 minute) */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 60;

	private static UserSettingsManager userSettingsManager = null;

	/**
	 * Holds the same Settings objects that setField modifies, so a cached row always carries the
	 * last value written through this instance.
	 */
	private Hashtable<String, Settings> settingsHashtable = new Hashtable<String, Settings>();

	private UserSettingsManager() {
	}

	public static UserSettingsManager getInstance() {
		if (userSettingsManager == null) {
			userSettingsManager = new UserSettingsManager();
		}
		return userSettingsManager;
	}

	/**
	 * The next getInstance builds a fresh instance, whose empty cache reloads from the table on
	 * first access.
	 */
	public static void destroy() {
		if (userSettingsManager != null) {
			userSettingsManager.settingsHashtable = null;
			userSettingsManager = null;
			Logger.i("Destroyed");
		} else {
			Logger.i("Destroy not required. Already null.");
		}
	}

	public String getServerUrl() throws DBException {
		return getField(FIELD_SERVER_URL);
	}

	public void setServerUrl(String serverUrl) throws DBException {
		setField(FIELD_SERVER_URL, serverUrl);
	}

	public String getCynodexUserId() throws DBException {
		return getField(FIELD_CYNODEX_USER_ID);
	}

	public void setCynodexUserId(String cynodexUserId) throws DBException {
		setField(FIELD_CYNODEX_USER_ID, cynodexUserId);
	}

	public String getCynodexPassword() throws DBException {
		return getField(FIELD_CYNODEX_PASSWORD);
	}

	public void setCynodexPassword(String cynodexPassword) throws DBException {
		setField(FIELD_CYNODEX_PASSWORD, cynodexPassword);
	}

	public String getMD5Password() throws DBException {
		return getField(FIELD_MD5_PASSWORD);
	}

	public void setMD5Password(String md5Password) throws DBException {
		setField(FIELD_MD5_PASSWORD, md5Password);
	}

	public String getCompanyAlias() throws DBException {
		return getField(FIELD_COMPANY_ALIAS);
	}

	public void setCompanyAlias(String companyAlias) throws DBException {
		setField(FIELD_COMPANY_ALIAS, companyAlias);
	}

	public String getADSUserId() throws DBException {
		return getField(FIELD_ADS_USER_ID);
	}

	public void setADSUserId(String adsUserId) throws DBException {
		setField(FIELD_ADS_USER_ID, adsUserId);
	}

	public String getADSPassword() throws DBException {
		return getField(FIELD_ADS_PASSWORD);
	}

	public void setADSPassword(String adsPassword) throws DBException {
		setField(FIELD_ADS_PASSWORD, adsPassword);
	}

	public String getADSDomain() throws DBException {
		return getField(FIELD_ADS_DOMAIN);
	}

	public void setADSDomain(String adsDomain) throws DBException {
		setField(FIELD_ADS_DOMAIN, adsDomain);
	}

	public String getEmail() throws DBException {
		return getField(FIELD_EMAIL);
	}

	public void setEmail(String email) throws DBException {
		setField(FIELD_EMAIL, email);
	}

	public String getFirstName() throws DBException {
		return getField(FIELD_FIRST_NAME);
	}

	public void setFirstName(String firstName) throws DBException {
		setField(FIELD_FIRST_NAME, firstName);
	}

	public String getLastName() throws DBException {
		return getField(FIELD_LAST_NAME);
	}

	public void setLastName(String lastName) throws DBException {
		setField(FIELD_LAST_NAME, lastName);
	}

	public String getCustomDeviceId() throws DBException {
		return getField(FIELD_CUSTOM_DEVICE_ID);
	}

	public void setCustomDeviceId(String customDeviceId) throws DBException {
		setField(FIELD_CUSTOM_DEVICE_ID, customDeviceId);
	}

	public void setDeviceType(String deviceType) throws DBException {
		setField(FIELD_DEVICE_TYPE, deviceType);
	}

	public LoginParameters.LOGIN_TYPE getLoginType() throws DBException {
		String loginType = getField(FIELD_LOGIN_TYPE);
		// Null or empty means no login type has been stored; any other value must match an enum
		// constant name, or valueOf throws IllegalArgumentException.
		if (Strings.isNullOrEmpty(loginType)) {
			return null;
		}
		return LoginParameters.LOGIN_TYPE.valueOf(loginType);
	}

	/**
	 * Stores the login type of the activation. For SAML2 the JWT the user activated with is kept
	 * as well, so that requests after a restart can still send it.
	 */
	public void setLoginType(LoginParameters.LOGIN_TYPE loginType) throws DBException {
		// Null stores a null value in the row rather than deleting it, and getLoginType then reads
		// it back as null.
		setField(FIELD_LOGIN_TYPE, loginType == null ? null : loginType.name());
		// Only SAML2 writes the token; switching to another type leaves an earlier token row as it
		// was.
		if (loginType == LoginParameters.LOGIN_TYPE.SAML2) {
			setField(FIELD_JWT_TOKEN, LoginParameters.getJwtToken());
		}
	}

	/**
	 * Connection timeout in seconds.
	 */
	public int getConnectionTimeout() throws DBException {
		String value = getField(FIELD_CONNECTION_TIMEOUT);
		// A missing or empty value falls back to 60 seconds; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		if (Strings.isNullOrEmpty(value)) {
			return DEFAULT_CONNECTION_TIMEOUT;
		}
		return Integer.parseInt(value);
	}

	public void setConnectionTimeout(int connectionTimeout) throws DBException {
		setField(FIELD_CONNECTION_TIMEOUT, String.valueOf(connectionTimeout));
	}

	/**
	 * Demo mode is the IS_DEMO framework setting written when the demo data was loaded.
	 */
	public boolean getDemoMode() throws DBException {
		return FrameworkSettingsManager.getInstance().isDemo();
	}

	/**
	 * The user id that the local login compares with: the one of the activated login type.
	 */
	public String getLocalUserId() throws DBException {
		LoginParameters.LOGIN_TYPE loginType = getLoginType();
		if (loginType == null) {
			return null;
		}
		// EMAIL logins compare with the email, ADS and SAP with the ADS user id, and every other
		// type with the Cynodex user id.
		switch (loginType) {
		case EMAIL:
			return getEmail();
		case ADS:
		case SAP:
			return getADSUserId();
		default:
			return getCynodexUserId();
		}
	}

	public String getJwtToken() throws DBException {
		return getField(FIELD_JWT_TOKEN);
	}

	private void setField(String fieldName, String fieldValue) throws DBException {
		Settings settings = getSettings(fieldName);
		IDataManager dataManager = FrameworkManager.getInstance().getDataManager();

		// No cached or stored row exists for this field, so a new one is inserted; otherwise the
		// found row is changed and updated in place.
		if (settings == null) {
			settings = new Settings();
			settings.setFieldName(fieldName);
			settings.setFieldValue(fieldValue);

			dataManager.insert(settings);

		} else {
			settings.setFieldValue(fieldValue);

			dataManager.update(settings);
		}

		// Caching the row after the write lets later reads of this field skip the table scan.
		settingsHashtable.put(fieldName, settings);
	}

	private String getField(String fieldName) throws DBException {
		Settings settings = getSettings(fieldName);
		// A missing row and a stored null value both read as null.
		return (settings == null) ? null : settings.getFieldValue();
	}

	/**
	 * Row of the field, reading the table into the cache when the field is not cached yet.
	 */
	private Settings getSettings(String fieldName) throws DBException {
		// Runs before every lookup, cache hits included, ahead of any database access.
		FrameworkManager.getInstance().initialize();

		Settings settings = settingsHashtable.get(fieldName);
		if (settings != null) {
			return settings;
		}

		IDataManager dataManager = FrameworkManager.getInstance().getDataManager();
		// One miss caches every row in the table; a field with no row keeps missing and rereads
		// the whole table on each call.
		IDataStructure[] settingsStructures = dataManager.get(Settings.TABLE_NAME, Settings.class);

		if (settingsStructures != null) {
			for (IDataStructure settingsStructure : settingsStructures) {
				Settings tempSettings = (Settings) settingsStructure;
				// If two rows share a field name, the one later in the returned order wins.
				settingsHashtable.put(tempSettings.getFieldName(), tempSettings);
			}
		}

		return settingsHashtable.get(fieldName);
	}
}
