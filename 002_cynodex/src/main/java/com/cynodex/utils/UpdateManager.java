/*
 * isUpgrade compares the framework and application versions stored in the ApplicationMeta of the
 * app named by LoginParameters with the running ones. When either differs, it records in the
 * VERSION_UPGRADE shared preferences which databases to upgrade and the unique id, then returns
 * true; otherwise it writes nothing and returns false.
 */
package com.cynodex.utils;

import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.ApplicationMeta;

/**
 * Detects a new framework or application version against the versions stored with the deployed
 * application, and records what the VersionUpgradeActivity has to upgrade.
 */
public class UpdateManager {

	private UpdateManager() {
	}

	public static boolean isUpgrade() throws DBException {
		ApplicationMeta applicationMeta = ApplicationManager.getInstance().getApplicationMeta(LoginParameters.getAppName());
		// With no stored meta there is nothing to compare, so no upgrade is reported.
		if (applicationMeta == null) {
			return false;
		}

		// A missing stored version becomes an empty string, so it counts as changed against any
		// non-empty running version instead of throwing on equals.
		String oldFrameworkVersion = Strings.nullToEmpty(applicationMeta.getFrameworkVersion());
		String oldAppVersion = Strings.nullToEmpty(applicationMeta.getVersion());

		boolean frameworkUpgrade = !oldFrameworkVersion.equals(FrameworkVersion.getFrameworkVersion());
		boolean appUpgrade = !oldAppVersion.equals(Strings.nullToEmpty(LoginParameters.getAppVersion()));

		if (!frameworkUpgrade && !appUpgrade) {
			return false;
		}

		Logger.i("Version change found. Framework: " + oldFrameworkVersion + " -> " + FrameworkVersion.getFrameworkVersion()
				+ " Application: " + oldAppVersion + " -> " + LoginParameters.getAppVersion());

		SharedPreferences preferences = FrameworkHelper.getApplicationContext().getSharedPreferences("VERSION_UPGRADE", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("FW_DB_UPGRADE", frameworkUpgrade);
		editor.putBoolean("APP_DB_UPGRADE", appUpgrade);
		// key of the databases being upgraded, to open their backups
		editor.putString("DB_KEY", FrameworkHelper.getUniqueId());
		editor.commit();

		return true;
	}
}
