/*
 * Keeps the application version and build number in static fields shared by the whole process;
 * both read null until their setters run.
 */
package com.cynodex.model;

public class ApplicationVersion {

	public static String APPLICATION_VERSION;
	
	public static String BUILD_NUMBER;

	public static String getAPPLICATION_VERSION() {
		return APPLICATION_VERSION;
	}

	public static void setAPPLICATION_VERSION(String applicationVersion) {
		APPLICATION_VERSION = applicationVersion;
	}

	public static String getBUILD_NUMBER() {
		return BUILD_NUMBER;
	}

	public static void setBUILD_NUMBER(String buildNumber) {
		BUILD_NUMBER = buildNumber;
	}

}
