/*
 * Fixed text values for a demo account: server and front-end adapter identifiers, user
 * credentials, server URL, names, company alias, device type and a local-password flag.
 */
package com.cynodex.login;

/**
 * This class holds demo id details
 */
public class DemoConstants {

	public final static String SERVER_ID="demo";
	public final static String SERVER_TYPE="demo";
	public final static String FE_ADAPTER_NAME="demo";
	public final static String FE_ADAPTER_TYPE="demo";
	public final static String FE_USER_ID_IDENTIFIER="demo";
	public final static String FE_USER_ID="demo";
	public final static String NAMESPACE="CYNODEX";
	public final static String USER_ID="demo";
	public final static String PASSWORD="demo";
	public final static String URL="http://demo.server.example/UNI/";
	public final static String FIRST_NAME="Demo";
	public final static String LAST_NAME="Demo";
	public final static String ACT_ID="demo";
	public final static String COMPANY_ALIAS="CYNODEX";
	public final static String DEVICE_TYPE="ANDROID";
	public final static String CUSTOM_DEVICE_ID="demo";
	/**
	 * Stored as the text "false", not a boolean, so callers must compare or parse it as a string.
	 */
	public final static String LOCAL_PASSWORD="false";
}
