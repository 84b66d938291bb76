/*
 * Puts the application into demo mode without contacting a server. It activates a demo account,
 * runs framework and application initialization, fills the framework and user settings with
 * DemoConstants values and loads the given demo data into the application database.
 * initializeDemoMode sets the order: account, framework, settings, application, data, sync engine,
 * then the optional listener. loadDemoData parses the text as XML or JSON into business entities
 * and inserts every header and its items inside one savepoint.
 */
package com.cynodex.utils;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.logger.Logger;
import com.cynodex.login.CynodexAccount;
import com.cynodex.login.DemoConstants;
import com.cynodex.login.DemoModeListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.parser.UBJSONParser;
import com.cynodex.parser.UBXMLParser;
import com.cynodex.sync.SyncEngine;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Sets the application up in demo mode: a demo account with the DemoConstants settings, the
 * databases created from the metadata and the demo data (business entities in the XML or JSON
 * message format) loaded into the application database. No server is contacted.
 */
public class DemoHelper {

	private DemoHelper() {
	}

	public static void initializeDemoMode(String data) throws Exception {
		android.content.Context context = FrameworkHelper.getApplicationContext();
		String appName = LoginParameters.getAppName();

		// Comes before initializeFramework, so the framework starts with the demo account already
		// active.
		PathManager.getInstance().setActiveAccount(
				new CynodexAccount(DemoConstants.USER_ID, DemoConstants.COMPANY_ALIAS, DemoConstants.URL));

		RuntimeEngine runtimeEngine = RuntimeEngine.getInstance();
		runtimeEngine.initializeFramework(context, appName, FrameworkHelper.getUniqueId());

		// Written after initializeFramework and before initializeApplication, which then runs with
		// these settings in place.
		FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
		frameworkSettingsManager.setServerId(DemoConstants.SERVER_ID);
		frameworkSettingsManager.setServerType(DemoConstants.SERVER_TYPE);
		frameworkSettingsManager.setFEAdapterName(DemoConstants.FE_ADAPTER_NAME);
		frameworkSettingsManager.setFEAdapterType(DemoConstants.FE_ADAPTER_TYPE);
		frameworkSettingsManager.setFEUserIDIdentifier(DemoConstants.FE_USER_ID_IDENTIFIER);
		frameworkSettingsManager.setFrontEndUserId(DemoConstants.FE_USER_ID);
		frameworkSettingsManager.setNamespace(DemoConstants.NAMESPACE);
		frameworkSettingsManager.setActId(DemoConstants.ACT_ID);
		frameworkSettingsManager.setCompanyAlias(DemoConstants.COMPANY_ALIAS);
		frameworkSettingsManager.setUrl(DemoConstants.URL);
		frameworkSettingsManager.setLocalPassword(DemoConstants.LOCAL_PASSWORD);
		frameworkSettingsManager.setDemo(true);

		UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
		userSettingsManager.setServerUrl(DemoConstants.URL);
		userSettingsManager.setCynodexUserId(DemoConstants.USER_ID);
		userSettingsManager.setCynodexPassword(DemoConstants.PASSWORD);
		userSettingsManager.setCompanyAlias(DemoConstants.COMPANY_ALIAS);
		userSettingsManager.setDeviceType(DemoConstants.DEVICE_TYPE);
		userSettingsManager.setCustomDeviceId(DemoConstants.CUSTOM_DEVICE_ID);
		userSettingsManager.setFirstName(DemoConstants.FIRST_NAME);
		userSettingsManager.setLastName(DemoConstants.LAST_NAME);
		userSettingsManager.setLoginType(LoginParameters.LOGIN_TYPE.CYNODEX_ID);

		// Creates the databases from the LoginParameters metadata; the demo data can only be
		// inserted after this.
		runtimeEngine.initializeApplication(context, appName, LoginParameters.getMetaData());

		loadDemoData(data);

		// reads the demo mode: the sync threads are not started and submits are answered locally
		SyncEngine.getInstance().initialize();

		Logger.i("Application initialized in demo mode.");

		// The listener is optional and is called only after the data and the sync engine are
		// ready; if any step above throws, it is not called.
		DemoModeListener demoModeListener = LoginParameters.getDemoModeListener();
		if (demoModeListener != null) {
			demoModeListener.initializeApplication();
		}
	}

	private static void loadDemoData(String data) throws Exception {
		Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> businessEntities;
		// The format is picked from the first non-blank character: "  <root>" goes to the XML
		// parser, anything else to the JSON parser; null data throws here.
		if (data.trim().startsWith("<")) {
			businessEntities = new UBXMLParser(data.getBytes("UTF-8"), null).getData();
		} else {
			businessEntities = new UBJSONParser(data.getBytes("UTF-8"), null).getData();
		}

		IDataManager dataManager = ApplicationManager.getInstance().getDataManager();
		String savePointName = Utils.getSavePointName();
		// All inserts share one savepoint: on any exception it is rolled back and the exception
		// rethrown, and the finally block releases it on both paths.
		dataManager.createSavepoint(savePointName);
		try {
			for (Hashtable<IDataStructure, Vector<IDataStructure>> businessEntity : businessEntities.values()) {
				for (Map.Entry<IDataStructure, Vector<IDataStructure>> headerAndItems : businessEntity.entrySet()) {
					IDataStructure header = headerAndItems.getKey();
					header.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
					header.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
					dataManager.insert(header);

					for (IDataStructure item : headerAndItems.getValue()) {
						// Each item is linked to its header by the header's lid, read after the
						// header has been inserted.
						item.setFid(header.getLid());
						// Headers and items get GLOBAL with sync status NONE, unlike locally
						// created rows such as tracked locations, which are stored as ADD.
						item.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
						item.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
						dataManager.insert(item);
					}
				}
			}
		} catch (Exception e) {
			dataManager.rollbackToSavepoint(savePointName);
			throw e;
		} finally {
			dataManager.releaseSavepoint(savePointName);
		}
	}
}
