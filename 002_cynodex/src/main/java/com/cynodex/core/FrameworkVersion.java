package com.cynodex.core;

import android.os.Build;

import com.google.common.base.Strings;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.ApplicationMeta;

/**
 * Version strings of the framework, the application and the device, for the About screen, the log and the HTTP headers.
 */
public class FrameworkVersion {

	private static final String FRAMEWORK_VERSION = "1.0.0";
	private static final String FRAMEWORK_BUILD_NUMBER = "1";
	private static final String FRAMEWORK_SVN_TEXT = "Cynodex framework " + FRAMEWORK_VERSION + " build " + FRAMEWORK_BUILD_NUMBER;

	private FrameworkVersion() {
	}

	public static String getFrameworkVersion() {
		return FRAMEWORK_VERSION;
	}

	public static String getFrameworkBuildNumber() {
		return FRAMEWORK_BUILD_NUMBER;
	}

	public static String getFrameworkSVNText() {
		return FRAMEWORK_SVN_TEXT;
	}

	/**
	 * The application version of the metadata.
	 */
	public static String getApplicationVersion() {
		return Strings.nullToEmpty(LoginParameters.getAppVersion());
	}

	/**
	 * The version of the application metadata deployed in the framework database.
	 */
	public static String getApplicationMetaVersion() {
		try {
			ApplicationMeta applicationMeta = ApplicationManager.getInstance().getApplicationMeta();
			if (applicationMeta != null) {
				return Strings.nullToEmpty(applicationMeta.getVersion());
			}
		} catch (Exception e) {
			// framework database not available
		}
		return "";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}
}
