package com.cynodex.core;

import android.content.Context;

import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.ApplicationMeta;
import com.cynodex.parser.ApplicationNameAndVersionParser;
import com.cynodex.utils.FrameworkHelper;

/**
 * Brings up the framework: first the framework database of the active account, then the
 * application database created from the application metadata.
 */
public class RuntimeEngine {

	private static RuntimeEngine runtimeEngine = null;

	private static boolean frameworkInitialized = false;

	private boolean html5Framework = false;

	private String frameworkKeyId = null;

	private RuntimeEngine() {
	}

	public static RuntimeEngine getInstance() {
		if (runtimeEngine == null) {
			runtimeEngine = new RuntimeEngine();
		}
		return runtimeEngine;
	}

	public static boolean isFrameworkInitialized() {
		return frameworkInitialized;
	}

	public static void destroy() {
		frameworkInitialized = false;
		if (runtimeEngine != null) {
			runtimeEngine = null;
			Logger.i("Destroyed");
		} else {
			Logger.i("Destroy not required. Already null.");
		}
	}

	/**
	 * Opens (or creates) the framework database and the application database, deploying the metadata.
	 */
	public void initialize(Context context, String appName, String metaData, String frameworkKeyId)
			throws DBException, ApplicationException {
		if (frameworkInitialized) {
			return;
		}
		initializeFramework(context, appName, frameworkKeyId);
		initializeApplication(context, appName, metaData);
	}

	public void initializeFramework(Context context, String appName, String frameworkKeyId) throws DBException {
		if (FrameworkHelper.applicationContext == null) {
			FrameworkHelper.setApplicationContext(context);
		}
		this.frameworkKeyId = frameworkKeyId;

		Logger.i("Initializing framework database for application: " + appName);
		FrameworkManager frameworkManager = FrameworkManager.getInstance();
		frameworkManager.initialize();
		frameworkManager.openOrCreateDatabase(frameworkKeyId);
	}

	public void initializeApplication(Context context, String appName, String metaData)
			throws DBException, ApplicationException {
		String appVersion = new ApplicationNameAndVersionParser(metaData).getApplicationVersion();
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		// a deployed application's database keeps its version until VersionUpgradeActivity upgrades it from a backup
		ApplicationMeta deployed = applicationManager.getApplicationMeta(appName);
		if (deployed != null && deployed.getVersion() != null) {
			appVersion = deployed.getVersion();
		}

		Logger.i("Initializing application database: " + appName + " version: " + appVersion);
		applicationManager.initialize(appName, frameworkKeyId, getDatabaseVersion(appVersion));
		applicationManager.deployApplication(metaData);

		frameworkInitialized = true;
	}

	/**
	 * Whether an existing account has to log in locally: opens the databases and reads the
	 * LOCAL_PASSWORD framework setting ("YES" unless the server said otherwise).
	 */
	public boolean isLocalPasswordRequired(Context context, String metaData, String applicationName)
			throws DBException, ApplicationException {
		initialize(context, applicationName, metaData, FrameworkHelper.getUniqueId());

		String localPassword = FrameworkSettingsManager.getInstance().getLocalPassword();
		return !("NO".equalsIgnoreCase(localPassword) || "false".equalsIgnoreCase(localPassword));
	}

	public boolean isHTML5Framework() {
		return html5Framework;
	}

	public void setApplicationTypeAsHTML5() {
		html5Framework = true;
	}

	/**
	 * The application database version is the whole-number part of the metadata version, as DatabaseRestore reads it back.
	 */
	private static int getDatabaseVersion(String appVersion) {
		try {
			return Math.max(1, Integer.parseInt(appVersion.trim().split("\\.")[0]));
		} catch (Exception e) {
			return 1;
		}
	}
}
