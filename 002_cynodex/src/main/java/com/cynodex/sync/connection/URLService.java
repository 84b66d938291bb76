package com.cynodex.sync.connection;

import com.google.common.base.Strings;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;

/**
 * Builds the server endpoint URLs. The server base URL has the form "http(s)://host/UMP"; the endpoints are:
 * <ul>
 * <li>base + "/API/v2/authenticate": login, register, activation acknowledgement, re-authentication</li>
 * <li>base + "/API/v2/message": every message post (sync and async data, admin and system messages)</li>
 * <li>base + "/API/v2/getmessage": fetching queued inbox messages</li>
 * <li>base + "/API/v2/notify": acknowledging a conversation id</li>
 * <li>base + "/API/v2/attachment": attachment upload and download</li>
 * </ul>
 * The methods without an argument use the server URL of the activated account (framework setting URL).
 */
public class URLService {

	private static final String API = "/API/v2/";

	public static String authenticationURL(String baseUrl) {
		return build(baseUrl, "authenticate");
	}

	public static String authenticationURL() throws DBException, ApplicationException {
		return build(getServerUrl("authenticationURL"), "authenticate");
	}

	public static String postMessageURL() throws DBException, ApplicationException {
		return build(getServerUrl("postMessageURL"), "message");
	}

	public static String getMessageURL() throws DBException, ApplicationException {
		return build(getServerUrl("getMessageURL"), "getmessage");
	}

	public static String notifyURL() throws DBException, ApplicationException {
		return build(getServerUrl("notifyURL"), "notify");
	}

	public static String getAttachmentMessageURL() throws DBException, ApplicationException {
		return build(getServerUrl("getAttachmentMessageURL"), "attachment");
	}

	private static String getServerUrl(String methodName) throws DBException, ApplicationException {
		String url = FrameworkSettingsManager.getInstance().getUrl();
		if (Strings.isNullOrEmpty(url)) {
			throw new ApplicationException(URLService.class.getName(), methodName, "Server URL is not set.");
		}
		return url;
	}

	// A null or empty base is handed back as it is, so callers can report the invalid URL.
	private static String build(String baseUrl, String endpoint) {
		if (Strings.isNullOrEmpty(baseUrl)) {
			return baseUrl;
		}
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return baseUrl + API + endpoint;
	}
}
