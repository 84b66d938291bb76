/*
 * Builds and sends the client's form-encoded requests to the sync server and turns each reply into
 * a response object. The requests cover registration, login, activation, message post and fetch,
 * password reset, backend credential checks, attachments, wipe confirmation and ping. Each public
 * request method gathers login and settings values into a list of name/value pairs, often through
 * getCommonPostParameters or getAttachmentParameters, and passes it to postToServer. postToServer
 * appends device and version fields, sends the request with a client from getOkHttpClient, and
 * maps the result into an HTTPResponse; most failures come back as code 0 responses rather than
 * exceptions. A certificate held in LoginParameters decides which CA the client trusts, and
 * clearCertificate drops it after a handshake failure.
 */
package com.cynodex.sync.out;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.SystemCredentialManager;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.LoginParameters;
import com.cynodex.message.MessageType;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.OutObject;
import com.cynodex.model.SystemCredential;
import com.cynodex.security.PasscodeGenerator;
import com.cynodex.security.Security;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.attachment.Attachment;
import com.cynodex.sync.connection.ServiceConstants;
import com.cynodex.sync.connection.URLService;
import com.cynodex.sync.in.MD5Encryption;
import com.cynodex.sync.response.AttachmentResponse;
import com.cynodex.sync.response.FileResponse;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.sync.response.ISyncResponse;
import com.cynodex.sync.ssl.ModifiedHostNameVerifier;
import com.cynodex.sync.ssl.ModifiedX509TrustManager;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkUtil;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.TokenHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;

public class HTTPConnection {
	private static long dataSentSize = 0;
	/**
	 * Maps each app-level callback to its framework callback; updateAppFrameworkCallbackMap adds
	 * entries and destroy clears them. Hashtable rejects null keys and values, so such a put
	 * throws, and the update method catches and logs it.
	 */
	public static Hashtable<ISyncAppCallback, ISyncFrameworkCallback> appFrameworkCallbackMap = new Hashtable<ISyncAppCallback, ISyncFrameworkCallback>();
	/**
	 * Maps a framework callback to the OkHttp Call that the asynchronous postToServer enqueued for
	 * it. Only the first call recorded for a given callback is kept.
	 */
	public static Hashtable<ISyncFrameworkCallback, Call> okHttpConnectionCallbackMap = new Hashtable<ISyncFrameworkCallback, Call>();

	/**
	 * Only the mappings are dropped; no call is cancelled here, so a call still in flight will
	 * finish and invoke its callback.
	 */
	public static void destroy() {
		appFrameworkCallbackMap.clear();
		okHttpConnectionCallbackMap.clear();
	}

	/**
	 * Sends a user registration message to the authentication URL and blocks until the server
	 * answers, so it has to run off the main thread; postToServer turns
	 * NetworkOnMainThreadException into a code 0 response. The password is MD5-hashed once and is
	 * not combined with the message time, unlike authenticateAndActivate. Name and email fields
	 * are taken from LoginParameters as they stand.
	 */
	public static final HTTPResponse register(Context context) {
		// Coverage is only enforced on a real device; on an emulator the request goes ahead, and
		// any network failure surfaces later from postToServer.
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		String url = LoginParameters.getUrl();
		if (url.contains("?local")) {
			String urlToBeReplaced = url.substring(url.lastIndexOf("?"));
			url = url.replace(urlToBeReplaced, "");
			AuthenticationService.containsLocalKeyword = true;
		}
		// The endpoint is derived from the trimmed base URL; the empty check below applies to this
		// derived value, not to the raw one.
		url = URLService.authenticationURL(url);

		String companyAlias = LoginParameters.getCompany();

		String applicationName = LoginParameters.getAppName();
		String deviceOrFEAdapterType = LoginParameters.getDeviceType().toString();
		String customDeviceId = LoginParameters.getDeviceId();

		String messageType = String.valueOf(MessageType.MESSAGE_TYPE_AUTHENTICATION);
		String messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_REGISTER_USER);

		if ((url != null) && (url.length() > 0)) {

			String udid = FrameworkHelper.getDeviceUUID();
			String imei = FrameworkHelper.getDeviceIMEI();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			LoginParameters.LOGIN_TYPE loginType = LoginParameters.getCurrentLoginType();
			String cynodexUserId = LoginParameters.getCynodexUserId();
			String cynodexPassword = LoginParameters.getCynodexPassword();
			
			try {
				// Element 0 of the computePin result is sent as the message time, next to an empty
				// ONE_TIME_TOKEN. If computePin or the hashing throws, the error is only logged,
				// the time fields are left out, and the PWD pair added after the try carries the
				// password as it was at that point.
				String oneTimePassword[] = PasscodeGenerator.computePin(null, null);
				cynodexPassword = MD5Encryption.generateKey(cynodexPassword);
				nameValuePairs.add(new BasicNameValuePair("ONE_TIME_TOKEN", ""));
				nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-MESSAGE-TIME", oneTimePassword[0]));
			} catch (ApplicationException e) {
				Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getSimpleName(), "authenticateAndActivate", "Error while updating cynodex password with message post time." + e.getMessage());
			}
				nameValuePairs.add(new BasicNameValuePair("MUSID", cynodexUserId));
				nameValuePairs.add(new BasicNameValuePair("PWD", cynodexPassword));
			
			nameValuePairs.add(new BasicNameValuePair("X-REGISTER-FIRST-NAME", LoginParameters.getFirstName()));
			nameValuePairs.add(new BasicNameValuePair("X-REGISTER-LAST-NAME", LoginParameters.getLastName()));
			nameValuePairs.add(new BasicNameValuePair("EMAIL", LoginParameters.getEmail()));
			
			nameValuePairs.add(new BasicNameValuePair("LOGIN_TYPE", ServiceConstants.getLoginTypeParameterValue(loginType)));
			nameValuePairs.add(new BasicNameValuePair("MSG_TYPE", messageType));
			nameValuePairs.add(new BasicNameValuePair("MSG_SUB_TYPE", messageSubType));
			nameValuePairs.add(new BasicNameValuePair("APPLICATION", applicationName));
			nameValuePairs.add(new BasicNameValuePair("COMPANY_ALIAS", companyAlias));
			nameValuePairs.add(new BasicNameValuePair("IMEI", imei));

			// A custom device id set through LoginParameters takes precedence over the device
			// UUID; either way exactly one UID pair is sent.
			if (!Strings.isNullOrEmpty(customDeviceId)) {
				nameValuePairs.add(new BasicNameValuePair("UID", customDeviceId));	
			} else {
				nameValuePairs.add(new BasicNameValuePair("UID", udid));				
			}

			// Fallback device type when none was passed: tablet or phone is decided from the
			// context first, then replaced when isRunningOnGlass reports true, so that check has
			// the last word.
			if (Strings.isNullOrEmpty(deviceOrFEAdapterType)) {
			    // If device type wasn't explicitly passed, check if the app is running on Google Glass or a phone/tablet
				boolean isTablet = FrameworkHelper.isTabletDevice(context);
				
				if (isTablet) {
					deviceOrFEAdapterType = "ANDROID_TABLET";
				} else {
					deviceOrFEAdapterType = "ANDROID_PHONE";
				}

				// Check if Device is Google Glass
				boolean isRunningOnGoogleGlass = FrameworkHelper.isRunningOnGlass(); 

				if (isRunningOnGoogleGlass) {
					deviceOrFEAdapterType = "GOOGLE_GLASS";
				}
			}

			nameValuePairs.add(new BasicNameValuePair("DEVICE_TYPE", deviceOrFEAdapterType));

				Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "authenticateAndActivate", "Auth and activate Message call to server. URL: " + url);
				// The list is handed over as is; postToServer appends version and device fields to
				// it before encoding the form.
				return postToServer(url, nameValuePairs);

		} else {
			Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticateAndActivate", "Invalid URL: " + url);
			return new HTTPResponse(0, null, "Invalid URL: " + url);
		}
	}
	
	/**
	 * Sends the combined authenticate-and-activate message and chooses the credential fields by
	 * login type. SAP and ADS send an encrypted directory password or a login token, CUSTOM sends
	 * the raw custom login string, and SAML2 sends only a UTC message time, with postToServer
	 * adding the JWT. Every other type sends a time-salted MD5 password or a token. When neither a
	 * password nor a token exists, the sub type is switched so the server is asked for a login
	 * token instead.
	 */
	public static final HTTPResponse authenticateAndActivate(Context context) {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}
		String url = LoginParameters.getUrl();
		if (url.contains("?local")) {
			String urlToBeReplaced = url.substring(url.lastIndexOf("?"));
			url = url.replace(urlToBeReplaced, "");
			AuthenticationService.containsLocalKeyword = true;
		}
		url = URLService.authenticationURL(url);
		
		String companyAlias = LoginParameters.getCompany();
		
		String applicationName = LoginParameters.getAppName();
		String deviceOrFEAdapterType = LoginParameters.getDeviceType().toString();
		String customDeviceId = LoginParameters.getDeviceId();

		String messageType = String.valueOf(MessageType.MESSAGE_TYPE_AUTHENTICATION);
		String messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE);
		
		if ((url != null) && (url.length() > 0)) {
			String udid = FrameworkHelper.getDeviceUUID();
			String imei = FrameworkHelper.getDeviceIMEI();
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			LoginParameters.LOGIN_TYPE loginType = LoginParameters.getCurrentLoginType();
			switch (loginType) {
			case SAP:
			case ADS:
				
				String ADSUserId = LoginParameters.getADSUserId();
				String ADSPassword = LoginParameters.getADSPassword();
				String ADSDomain = LoginParameters.getADSDomain();
				
				// A null or empty password falls back to the one-time login token. A failed
				// public-key encryption ends the call with a code 0 response, and nothing is sent.
				if ((ADSPassword != null) && (!ADSPassword.isEmpty())) {
					try {
						ADSPassword = Security.encryptUsingCynodexPublicKey(ADSPassword);
					} catch (ApplicationException e) {
						String message = "Exception while encrypting the ADS password: " + e.getMessage();
						Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticateAndActivate", message);
						return new HTTPResponse(0, null, message);
					}
					nameValuePairs.add(new BasicNameValuePair("PWD", ADSPassword));
				} else {
					if (TokenHelper.isTokenInfoAvailable()) {
						nameValuePairs.add(new BasicNameValuePair("X-ONE-TIME-LOGIN-TOKEN", TokenHelper.getToken()));
					} else {
						// Neither password nor token available.
						messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_GET_LOGIN_TOKEN);
					}
				}
				nameValuePairs.add(new BasicNameValuePair("MUSID", ADSUserId));
				nameValuePairs.add(new BasicNameValuePair("DOMAIN", ADSDomain));
				break;
			case CUSTOM:
				String customLoginString = LoginParameters.getCustomLoginInput();
				nameValuePairs.add(new BasicNameValuePair("MSG", customLoginString));
				nameValuePairs.add(new BasicNameValuePair("FEUSERID", LoginParameters.getFrontEndId()));
				break;
			// SAML2 sends only the current UTC time, formatted "yyyy-MM-dd HH:mm" to the minute.
			// The formatter's own zone is set to UTC because SimpleDateFormat formats in its own
			// zone, not in the Calendar's.
			case SAML2:
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				String messageTime = formatter.format(cal.getTime());
				nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-MESSAGE-TIME", messageTime));
				break;
			default:
				String cynodexUserId = LoginParameters.getCynodexUserId();
				String cynodexPassword = LoginParameters.getCynodexPassword();
				String MD5Password = LoginParameters.getMD5Password();
				// The stored MD5 password is used when no plain one is set. Worked through: plain
				// "p" gives h = MD5("p"), then PWD = MD5(h + t), where t is element 0 from
				// computePin. A stored hash skips the first step because it equals MD5Password. t
				// is also sent as the message time field.
				if ((cynodexPassword == null) || cynodexPassword.isEmpty()) {
					cynodexPassword = MD5Password;
				}
				if ((cynodexPassword != null) && (!cynodexPassword.isEmpty())) {
					try {
						String[] oneTimePassword = PasscodeGenerator.computePin(null, null);
						if (!cynodexPassword.equals(MD5Password)) {
							cynodexPassword = MD5Encryption.generateKey(cynodexPassword);
						}
						cynodexPassword = MD5Encryption.generateKey(cynodexPassword + oneTimePassword[0]);
						nameValuePairs.add(new BasicNameValuePair("ONE_TIME_TOKEN", ""));
						nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-MESSAGE-TIME", oneTimePassword[0]));
					} catch (ApplicationException e) {
						Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getSimpleName(), "authenticateAndActivate", "Error while updating cynodex password with message post time." + e.getMessage());
					}
					nameValuePairs.add(new BasicNameValuePair("PWD", cynodexPassword));
				} else {
					if (TokenHelper.isTokenInfoAvailable()) {
						nameValuePairs.add(new BasicNameValuePair("X-ONE-TIME-LOGIN-TOKEN", TokenHelper.getToken()));
					} else {
						// Neither password nor token available.
						messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_GET_LOGIN_TOKEN);
					}
				}
				nameValuePairs.add(new BasicNameValuePair("MUSID", cynodexUserId));
				break;
			}
			// The common fields are added after the switch, so a sub type changed inside the
			// switch is the one sent.
			nameValuePairs.add(new BasicNameValuePair("LOGIN_TYPE", ServiceConstants.getLoginTypeParameterValue(loginType)));
			nameValuePairs.add(new BasicNameValuePair("MSG_TYPE", messageType));
			nameValuePairs.add(new BasicNameValuePair("MSG_SUB_TYPE", messageSubType));
			nameValuePairs.add(new BasicNameValuePair("APPLICATION", applicationName));
			nameValuePairs.add(new BasicNameValuePair("COMPANY_ALIAS", companyAlias));
			nameValuePairs.add(new BasicNameValuePair("IMEI", imei));
			
			if (!Strings.isNullOrEmpty(customDeviceId)) {
				nameValuePairs.add(new BasicNameValuePair("UID", customDeviceId));	
			} else {
				nameValuePairs.add(new BasicNameValuePair("UID", udid));				
			}
			
			if (Strings.isNullOrEmpty(deviceOrFEAdapterType)) {
			    // If device type wasn't explicitly passed, check if the app is running on Google Glass or a phone/tablet
				boolean isTablet = FrameworkHelper.isTabletDevice(context);
				
				if (isTablet) {
					deviceOrFEAdapterType = "ANDROID_TABLET";
				} else {
					deviceOrFEAdapterType = "ANDROID_PHONE";
				}

				// Check if Device is Google Glass
				boolean isRunningOnGoogleGlass = FrameworkHelper.isRunningOnGlass(); 

				if (isRunningOnGoogleGlass) {
					deviceOrFEAdapterType = "GOOGLE_GLASS";
				}
			}

			nameValuePairs.add(new BasicNameValuePair("DEVICE_TYPE", deviceOrFEAdapterType));
			
			Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "authenticateAndActivate", "Auth and activate Message call to server. URL: " + url);
			return postToServer(url, nameValuePairs);
		} else {
			Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticateAndActivate", "Invalid URL: " + url);
			return new HTTPResponse(0, null, "Invalid URL: " + url);
		}
	}

	/**
	 * Re-authenticates a user already stored on the device. Login type, user ids, company and
	 * server ids are read from UserSettingsManager and FrameworkSettingsManager, while plain
	 * passwords still come from LoginParameters. Any DBException while reading them ends the call
	 * with a code 0 response.
	 */
	public static final HTTPResponse authenticate(Context context) {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		String url = null;
		try {
			// Either checked exception from building the URL is turned into a code 0 response
			// rather than thrown to the caller.
			url = URLService.authenticationURL();
		} catch (ApplicationException e) {
			String message = "Exception while getting the authenticate URL: " + e.getMessage();
			Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticate", message);
			return new HTTPResponse(0, null, message);
		} catch (DBException e) {
			String message = "Exception while getting the authenticate URL: " + e.getMessage();
			Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticate", message);
			return new HTTPResponse(0, null, message);
		}

		if ((url != null) && (url.length() > 0)) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			String companyAlias = null;
			String applicationName = null;
			String customDeviceId = null;
			String serverId;

			LoginParameters.LOGIN_TYPE loginType = null;
			try {
				UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
				loginType = userSettingsManager.getLoginType();

				switch (loginType) {
				case SAP:
				case ADS:
					String userDomain = userSettingsManager.getADSDomain();
					String userCynodexId = userSettingsManager.getADSUserId();
					String userPassword = LoginParameters.getADSPassword();

					try {
						// The token replaces the password when the password is null, or when it is
						// empty and token info is available. Any other value, including an empty
						// password with no token, is encrypted with the public key and sent as
						// PWD.
						if ((userPassword == null) || (userPassword.isEmpty() && TokenHelper.isTokenInfoAvailable())) {
							nameValuePairs.add(new BasicNameValuePair("X-ONE-TIME-LOGIN-TOKEN", TokenHelper.getToken()));
						} else {
							userPassword = Security.encryptUsingCynodexPublicKey(userPassword);
							nameValuePairs.add(new BasicNameValuePair("PWD", userPassword));
						}
					} catch (ApplicationException e) {
						String message = "Exception while encrypting the ADS password: " + e.getMessage();
						Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticate", message);
						return new HTTPResponse(0, null, message);
					}
					nameValuePairs.add(new BasicNameValuePair("MUSID", userCynodexId));
					nameValuePairs.add(new BasicNameValuePair("DOMAIN", userDomain));
					break;
				default:
					String cynodexUserId = userSettingsManager.getCynodexUserId();
					String password = LoginParameters.getCynodexPassword();
					try {
						String[] oneTimePassword = PasscodeGenerator.computePin(null, null);
						// Order of choice: a plain password is MD5-hashed, and an empty one falls
						// back to the stored MD5 password. If the result is null, or empty while a
						// token exists, the token is sent instead. Otherwise PWD = MD5(hash +
						// element 0 of computePin), sent with an empty ONE_TIME_TOKEN and that
						// element as the message time.
						if ((password == null) || (password.isEmpty())) {
							password = LoginParameters.getMD5Password();
						} else {
							password = MD5Encryption.generateKey(password);
						}
						if ((password == null) || (password.isEmpty() && (TokenHelper.isTokenInfoAvailable()))) {
							nameValuePairs.add(new BasicNameValuePair("X-ONE-TIME-LOGIN-TOKEN", TokenHelper.getToken()));
						} else {
							password = MD5Encryption.generateKey(password + oneTimePassword[0]);
							nameValuePairs.add(new BasicNameValuePair("ONE_TIME_TOKEN", ""));
							nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-MESSAGE-TIME", oneTimePassword[0]));
							nameValuePairs.add(new BasicNameValuePair("PWD", password));
						}
					} catch (ApplicationException e) {
						Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getSimpleName(), "authenticateAndActivate", "Error while updating cynodex password with message post time." + e.getMessage());
					}
					nameValuePairs.add(new BasicNameValuePair("MUSID", cynodexUserId));
					break;
				}

				// These settings reads share the try with the switch, so a DBException from any of
				// them ends the call before anything is posted.
				companyAlias = userSettingsManager.getCompanyAlias();
				applicationName = ApplicationManager.getInstance().getApplicationName();
				FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
				customDeviceId = frameworkSettingsManager.getFrontEndUserId();
				serverId = frameworkSettingsManager.getServerId();
			} catch (DBException e) {
				String message = "DB Exception: " + e.getMessage();
				Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticate", message);
				return new HTTPResponse(0, null, message);
			}

			String messageType = String.valueOf(MessageType.MESSAGE_TYPE_AUTHENTICATION);
			String messageSubType = String.valueOf(MessageType.MESSAGE_SUBTYPE_AUTHENTICATION);

			nameValuePairs.add(new BasicNameValuePair("LOGIN_TYPE", ServiceConstants.getLoginTypeParameterValue(loginType)));
			nameValuePairs.add(new BasicNameValuePair("MSG_TYPE", messageType));
			nameValuePairs.add(new BasicNameValuePair("MSG_SUB_TYPE", messageSubType));
			nameValuePairs.add(new BasicNameValuePair("APPLICATION", applicationName));
			nameValuePairs.add(new BasicNameValuePair("COMPANY_ALIAS", companyAlias));
			nameValuePairs.add(new BasicNameValuePair("FEUSERID", customDeviceId));
			nameValuePairs.add(new BasicNameValuePair("SERVER_ID", serverId));

			Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "authenticate", "Auth call to server. URL: " + url);
			return postToServer(url, nameValuePairs);
		} else {
			Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticate", "Invalid URL: " + url);
			return new HTTPResponse(0, null, "Invalid URL: " + url);
		}
	}
	
	/**
	 * Tells the server that activation finished and sends the activation XML as the message body.
	 * Identity fields come from the frameworkProperties table; a missing key yields null there and
	 * an empty value in the form body. Unlike the login calls, the PIN is computed from the
	 * one-time secret and front-end user id, and its element 1 salts the password.
	 */
	public static final HTTPResponse notifyApplicationActivation(byte[] activationXML, Hashtable<String, String> frameworkProperties, String password) throws ApplicationException, IOException {
		String URL = frameworkProperties.get("URL");
		String connectionURL = URLService.authenticationURL(URL);
		
		String serverId = frameworkProperties.get("ServerId");
		String application = LoginParameters.getAppName();
		String cynodexId = frameworkProperties.get("UNVIREDID");
		String deviceType = frameworkProperties.get("FID_TYPE");
		String frontendUserId = frameworkProperties.get("FEUSERID");
		String cynodexPassword = null;
		String company = LoginParameters.getCompany();
		String companyNamespace = frameworkProperties.get("NAMESPACE");
		String oneTimeSecret = frameworkProperties.get("ONE_TIME_SECRET");
		
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		// Element 0 is sent as ONE_TIME_TOKEN and element 1 as the message time. Both come from
		// this single computation, so the salt used in the password matches the time that is sent.
		String[] oneTimePassword = PasscodeGenerator.computePin(oneTimeSecret, frontendUserId);
		LoginParameters.LOGIN_TYPE loginType = LoginParameters.getCurrentLoginType();
		switch (loginType) {
		case SAP:
		case ADS:
			// The AES key is the part of SEC_KEY after its last colon, e.g. "a:b:KEY" gives "KEY";
			// with no colon, lastIndexOf returns -1 and the whole string is used. The password
			// argument is decrypted with this key, then MD5-hashed together with the message time.
			String secKey = frameworkProperties.get("SEC_KEY");
			secKey = secKey.substring(secKey.lastIndexOf(':') + 1, secKey.length());
			cynodexPassword = Security.decryptAES(secKey.getBytes(), password.getBytes());
			cynodexPassword = MD5Encryption.generateKey(cynodexPassword + oneTimePassword[1]);
			break;
		case CYNODEX_ID:
		// Email and user-id logins hash a plain password once, or reuse the stored MD5 one, then
		// hash again with the message time. Other login types leave PWD null, which
		// getRequestBodyFromParameters sends as an empty string.
		case EMAIL:
			cynodexPassword = LoginParameters.getCynodexPassword();
			
			if ((cynodexPassword == null) || (cynodexPassword.isEmpty())) {
				cynodexPassword = LoginParameters.getMD5Password();
			} else {
				cynodexPassword = MD5Encryption.generateKey(cynodexPassword);
			}
			
			cynodexPassword =  MD5Encryption.generateKey(cynodexPassword + oneTimePassword[1]);
			break;
		default:
			break;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("MUSID", cynodexId));
		nameValuePairs.add(new BasicNameValuePair("PWD", cynodexPassword));
		nameValuePairs.add(new BasicNameValuePair("APPLICATION", application));
		nameValuePairs.add(new BasicNameValuePair("FEUSERID", frontendUserId));
		nameValuePairs.add(new BasicNameValuePair("SERVER_ID", serverId));
		nameValuePairs.add(new BasicNameValuePair("COMPANY_ALIAS", company));
		
		nameValuePairs.add(new BasicNameValuePair("ONE_TIME_TOKEN", oneTimePassword[0]));
		nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-MESSAGE-TIME", oneTimePassword[1]));
		
		nameValuePairs.add(new BasicNameValuePair("FNC_ID", "ADMIN_SERVICES"));
		nameValuePairs.add(new BasicNameValuePair("MSG_TYPE", String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM)));
		nameValuePairs.add(new BasicNameValuePair("MSG_SUB_TYPE", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION)));
		// The XML bytes become text through the platform default charset before they are
		// form-encoded.
		nameValuePairs.add(new BasicNameValuePair("MSG", new String(activationXML)));
		nameValuePairs.add(new BasicNameValuePair("SYNC", SyncConstants.SYNC_MODE.SYNC.toString()));
		nameValuePairs.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));

		nameValuePairs.add(new BasicNameValuePair("DEVICE_TYPE", deviceType));
		nameValuePairs.add(new BasicNameValuePair("LOGIN_TYPE", ServiceConstants.getLoginTypeParameterValue(loginType)));
		
		// The log shows the base URL from the properties, while the post goes to the converted
		// authentication URL.
		Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "notifyApplicationActivation", "Notify application activation call to server. URL: " + URL);
		return postToServer(connectionURL, nameValuePairs);
	}

	/**
	 * Asks the server to verify one set of backend system credentials. The credential is wrapped
	 * in a one-element array so mergePostParameters encrypts it the same way as the stored client
	 * credentials. An incomplete credential is skipped there, and the request then goes out with a
	 * count of 0.
	 */
	public static final HTTPResponse authenticateBackendCredentials(SystemCredential systemCredential) throws DBException, ApplicationException {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}
		if (systemCredential == null) {
			String message = "Invalid Backend System Credentials";
			Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "authenticateBackendCredentials", message);
			return new HTTPResponse(0, null, message);
		}

		String connectionUrl = URLService.postMessageURL();

		FrameworkSettingsManager frameworkSettingsManager = null;
		List<NameValuePair> parameters = null;
		String companyNamespace = null;

		try {
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			companyNamespace = frameworkSettingsManager.getNamespace();
			parameters = getCommonPostParameters();
		} catch (DBException dbException) {
			// A database failure while reading settings is rethrown as ApplicationException, so
			// callers see only that type for this step.
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
			throw new ApplicationException(HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
		}

		parameters.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));
		parameters.add(new BasicNameValuePair("MSG_TYPE", String.valueOf(MessageType.MESSAGE_TYPE_AUTHENTICATION)));
		parameters.add(new BasicNameValuePair("MSG_SUB_TYPE", String.valueOf(MessageType.MESSAGE_SUBTYPE_SAP_AUTHENTICATE)));
		parameters.add(new BasicNameValuePair("SYNC", SyncConstants.SYNC_MODE.SYNC.toString()));

		SystemCredential[] systemCredentials = { systemCredential };
		List<NameValuePair> nameValuePairs = mergePostParameters(parameters, systemCredentials);

		return postToServer(connectionUrl, nameValuePairs);
	}

	/**
	 * Starts the password-reset flow for the stored user. It sends the common credential fields
	 * plus the login type and the forgot-password sub type, and returns the server's reply in an
	 * HTTPResponse.
	 */
	public static final HTTPResponse forgotPassword() throws DBException, ApplicationException {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		String connectionUrl = URLService.postMessageURL();

		FrameworkSettingsManager frameworkSettingsManager = null;
		List<NameValuePair> parameters = null;
		String companyNamespace = null;

		try {
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			companyNamespace = frameworkSettingsManager.getNamespace();
			parameters = getCommonPostParameters();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
			throw new ApplicationException(HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
		}

		LoginParameters.LOGIN_TYPE loginType = UserSettingsManager.getInstance().getLoginType();

		parameters.add(new BasicNameValuePair("LOGIN_TYPE", ServiceConstants.getLoginTypeParameterValue(loginType)));
		parameters.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));
		parameters.add(new BasicNameValuePair("MSG_TYPE", String.valueOf(MessageType.MESSAGE_TYPE_AUTHENTICATION)));
		parameters.add(new BasicNameValuePair("MSG_SUB_TYPE", String.valueOf(MessageType.MESSAGE_SUBTYPE_FORGOT_PASSWORD)));
		parameters.add(new BasicNameValuePair("SYNC", SyncConstants.SYNC_MODE.SYNC.toString()));
		return postToServer(connectionUrl, parameters);
	}

	/**
	 * Sends the forgot token and the new password as given, without hashing, under the
	 * change-password sub type, on top of the common credential fields.
	 */
	public static final HTTPResponse resetPassword(String forgotToken, String newPassword) throws DBException, ApplicationException {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		String connectionUrl = URLService.postMessageURL();

		FrameworkSettingsManager frameworkSettingsManager = null;
		List<NameValuePair> parameters = null;
		String companyNamespace = null;

		try {
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			companyNamespace = frameworkSettingsManager.getNamespace();
			parameters = getCommonPostParameters();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
			throw new ApplicationException(HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
		}
		
		LoginParameters.LOGIN_TYPE loginType = UserSettingsManager.getInstance().getLoginType();

		parameters.add(new BasicNameValuePair("X-CYNODEX-NEW-PASSWORD", newPassword));
		parameters.add(new BasicNameValuePair("X-CYNODEX-FORGOT-TOKEN", forgotToken));	
		parameters.add(new BasicNameValuePair("LOGIN_TYPE", ServiceConstants.getLoginTypeParameterValue(loginType)));
		parameters.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));
		parameters.add(new BasicNameValuePair("MSG_TYPE", String.valueOf(MessageType.MESSAGE_TYPE_AUTHENTICATION)));
		parameters.add(new BasicNameValuePair("MSG_SUB_TYPE", String.valueOf(MessageType.MESSAGE_SUBTYPE_CHANGE_PASSWORD)));
		parameters.add(new BasicNameValuePair("SYNC", SyncConstants.SYNC_MODE.SYNC.toString()));
		return postToServer(connectionUrl, parameters);
	}

	/**
	 * Fetches the next server message by posting only the common credential fields to the
	 * get-message URL. Every exception, checked or not, becomes a code 0 response, so callers need
	 * no try block here.
	 */
	public static final HTTPResponse getMessage() {
		try{

			String url = URLService.getMessageURL();
			if ((url != null) && (url.length() > 0)) {

				Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "getMessage", "Get Message call to server. URL: " + url);

				List<NameValuePair> nameValuePairs = getCommonPostParameters();
				HTTPResponse response = postToServer(url, nameValuePairs);
				Logger.i("HTTPConnection getMessage Response: " + response.getResponseCode() + ", " + response.getErrorMessage());
				return response;
			} else {
				Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "getMessage", "Invalid URL: " + url);
				return new HTTPResponse(0, null, "Invalid URL: " + url);
			}
		}
		catch(DBException dbException){
			Logger.e("DBException caught in getMessage,", dbException);
			return new HTTPResponse(0, null, "Cannot get framework settings. Db Exception: " + dbException.getMessage());
		}
		catch(ApplicationException e){
			Logger.e("Application Exception caught in getMessage ", e);
			return new HTTPResponse(0, null, "Application Exception: " + e.getMessage());
		}
		catch(Exception e){
			Logger.e("Exception caught in getMessage ", e);
			return new HTTPResponse(0, null, "Exception: " + e.getMessage());
		}
	}

	/**
	 * Posts the common credential fields plus the conversation id to the notify URL. Database and
	 * application errors become code 0 responses; unchecked exceptions propagate, unlike in
	 * getMessage.
	 */
	public static final HTTPResponse notifyMessage(String conversationId) {
		Logger.i("HTTPConnection notifyMessage: " + conversationId);
		try {
			String url = URLService.notifyURL();

			if ((url != null) && (url.length() > 0)) {

				List<NameValuePair> nameValuePairs = getCommonPostParameters();
				nameValuePairs.add(new BasicNameValuePair("CONVID", conversationId));

				HTTPResponse response = postToServer(url, nameValuePairs);
				Logger.i("HTTPConnection notifyMessage: " + conversationId + " Response: " + response.getResponseCode() + ", " + response.getErrorMessage());
				return response;
			} else {
				Logger.log(Logger.LEVEL_ERROR, "HTTPConnection", "notifyMessage", "Invalid URL: " + url);
				return new HTTPResponse(0, null, "Invalid URL: " + url);
			}
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "notifyMessage", "DBException caught: " + dbException.getMessage());
			return new HTTPResponse(0, null, "Cannot get framework settings. Db Exception: " + dbException.getMessage());
		} catch (ApplicationException e) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "notifyMessage", "Application Exception: " + e.getMessage());
			return new HTTPResponse(0, null, "Application Exception: " + e.getMessage());
		}
	}

	/**
	 * Sends one queued outbox item. The message text is read from the outbox file named by the
	 * item's lid, and the item's function, types, request type, conversation id and sync type go
	 * with it. The lid is sent again as CLIENT_MSG_ID, and mergePostParameters appends the
	 * client's stored backend credentials.
	 */
	public static final HTTPResponse post(OutObject outObject) throws ApplicationException, DBException {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage(false)) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		String connectionUrl = URLService.postMessageURL();
		String function = outObject.getFunctionName();
		String messageType = String.valueOf(outObject.getMessageType());
		String messageSubType = String.valueOf(outObject.getMessageSubType());
		String requestType = outObject.getRequestType();
		String conversationId = outObject.getConversationId();
		String message = "";
		byte[] messageByte = FrameworkHelper.readOutboxFile(outObject.getLid().toString());
		// The file bytes are decoded with the platform default charset, and the whole message
		// travels as a single form field.
		message = new String(messageByte);
		String syncType = outObject.getSyncType();

		FrameworkSettingsManager frameworkSettingsManager = null;
		List<NameValuePair> parameters = null;
		String companyNamespace = null;

		try {
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			companyNamespace = frameworkSettingsManager.getNamespace();
			parameters = getCommonPostParameters();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "post", "DBException: " + dbException.getMessage());
			throw new ApplicationException(HTTPConnection.class.getName(), "post", "DBException: " + dbException.getMessage());
		}

		parameters.add(new BasicNameValuePair("FNC_ID", function));
		parameters.add(new BasicNameValuePair("MSG_TYPE", messageType));
		parameters.add(new BasicNameValuePair("MSG_SUB_TYPE", messageSubType));
		parameters.add(new BasicNameValuePair("REQUEST_TYPE", requestType));
		parameters.add(new BasicNameValuePair("CONVID", conversationId));
		parameters.add(new BasicNameValuePair("MSG", message));
		parameters.add(new BasicNameValuePair("SYNC", syncType));
		parameters.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));
		// Adding LID
		String lid = outObject.getLid();
		parameters.add(new BasicNameValuePair("CLIENT_MSG_ID", String.valueOf(lid)));
		SystemCredential[] systemCredentials = SystemCredentialManager.getClientCredentials();
		List<NameValuePair> nameValuePairs = mergePostParameters(parameters, systemCredentials);

		return postToServer(connectionUrl, nameValuePairs);
	}

	/**
	 * Appends each complete backend credential as an encrypted BACKEND_LOGIN_LOGIN_n pair, then a
	 * BACKEND_LOGIN_COUNT. A credential counts as complete only when port, user id and password
	 * are all non-empty, and an incomplete one uses no number. Example: three credentials where
	 * the second lacks a password give _1 and _2 and a count of 2. A null or empty array adds
	 * nothing, not even the count. The input list itself is changed and returned.
	 */
	private static List<NameValuePair> mergePostParameters(List<NameValuePair> parameters, SystemCredential[] systemCredentials) throws DBException, ApplicationException {
		if ((systemCredentials != null) && (systemCredentials.length > 0)) {

			FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			String aesKey = frameworkSettingsManager.getSecKey();

			// The key is the part of the stored SEC key after its last colon, the same rule that
			// notifyApplicationActivation applies.
			aesKey = aesKey.substring(aesKey.lastIndexOf(":") + 1, aesKey.length());

			String name = null;
			String value = null;

			int count = 0;
			for (int i = 0; i < systemCredentials.length; i++) {

				String systemCredentialUserName = systemCredentials[i].getUserId();
				String systemCredentialPassword = systemCredentials[i].getPassword();
				String systemCredentialPort = systemCredentials[i].getPortName();

				if ((systemCredentialUserName != null) && (systemCredentialUserName.length() > 0) && (systemCredentialPassword != null) && (systemCredentialPassword.length() > 0)
						&& (systemCredentialPort != null) && (systemCredentialPort.length() > 0)) {

					name = "BACKEND_LOGIN_LOGIN_" + (count + 1);
					// Before encryption the value is port, user and password joined by "~!~", e.g.
					// "PORT~!~user~!~pw". It is then AES-encrypted with the key above, and the
					// encrypted text is what gets sent.
					value = systemCredentialPort + "~!~" + systemCredentialUserName + "~!~" + systemCredentialPassword;
					value = Security.encryptAES(aesKey.getBytes(), value.getBytes());
					parameters.add(new BasicNameValuePair(name, value));
					count++;
				}
			}
			parameters.add(new BasicNameValuePair("BACKEND_LOGIN_COUNT", String.valueOf(count)));
		}
		return parameters;
	}

	/**
	 * Asynchronous form of postDirect. It builds the same parameters and passes them to the
	 * callback variant of postToServer, then returns before the server answers; the result reaches
	 * frameworkCallback on another thread. Without coverage and with a callback, a code 0 response
	 * is delivered from a new thread and nothing is sent. With no callback, execution carries on
	 * and postToServer repeats the coverage check.
	 */
	public static final void postDirect(String function, String messageType, String messageSubType, SyncConstants.MESSAGE_REQUEST_TYPE requestType, String message, String applicationName, String componentName, String componentKey, final ISyncFrameworkCallback frameworkCallback) throws ApplicationException, DBException{
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			final HTTPResponse httpResponse = new HTTPResponse(0, null, "No Coverage. Please try later.");
			if(frameworkCallback != null){
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						frameworkCallback.onResponse(httpResponse);
					}
				});
				t.start();
				return;
			}
		}

		String connectionUrl = URLService.postMessageURL();

		FrameworkSettingsManager frameworkSettingsManager = null;
		List<NameValuePair> parameters = null;
		String companyNamespace = null;

		try {
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			companyNamespace = frameworkSettingsManager.getNamespace();
			parameters = getCommonPostParameters();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
			throw new ApplicationException(HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
		}

		parameters.add(new BasicNameValuePair("FNC_ID", function));
		parameters.add(new BasicNameValuePair("MSG_TYPE", messageType));
		parameters.add(new BasicNameValuePair("MSG_SUB_TYPE", messageSubType));
		parameters.add(new BasicNameValuePair("MSG", message));
		parameters.add(new BasicNameValuePair("SYNC", SyncConstants.SYNC_MODE.SYNC.toString()));
		parameters.add(new BasicNameValuePair("BCLASS", componentName));
		parameters.add(new BasicNameValuePair("BKEY", componentKey));
		parameters.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));

		// REQUEST_TYPE is optional here, whereas post(OutObject) always adds it, even when its
		// value is null.
		if (requestType != null) {
			parameters.add(new BasicNameValuePair("REQUEST_TYPE", requestType.toString()));
		}

		SystemCredential[] systemCredentials = null;
		systemCredentials = SystemCredentialManager.getClientCredentials();
		List<NameValuePair> nameValuePairs = mergePostParameters(parameters, systemCredentials);
		postToServer(connectionUrl, nameValuePairs, frameworkCallback);		
	}

	/**
	 * Blocking twin of the callback postDirect. It sends the same FNC_ID, message, BCLASS, BKEY
	 * and SYNC fields, waits for the reply and returns it as an HTTPResponse.
	 */
	public static final HTTPResponse postDirect(String function, String messageType, String messageSubType, SyncConstants.MESSAGE_REQUEST_TYPE requestType, String message, String applicationName, String componentName, String componentKey) throws ApplicationException, DBException {

		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		String connectionUrl = URLService.postMessageURL();

		FrameworkSettingsManager frameworkSettingsManager = null;
		List<NameValuePair> parameters = null;
		String companyNamespace = null;

		try {
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			companyNamespace = frameworkSettingsManager.getNamespace();
			parameters = getCommonPostParameters();
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
			throw new ApplicationException(HTTPConnection.class.getName(), "postDirect", "DBException: " + dbException.getMessage());
		}

		parameters.add(new BasicNameValuePair("FNC_ID", function));
		parameters.add(new BasicNameValuePair("MSG_TYPE", messageType));
		parameters.add(new BasicNameValuePair("MSG_SUB_TYPE", messageSubType));
		parameters.add(new BasicNameValuePair("MSG", message));
		parameters.add(new BasicNameValuePair("SYNC", SyncConstants.SYNC_MODE.SYNC.toString()));
		parameters.add(new BasicNameValuePair("BCLASS", componentName));
		parameters.add(new BasicNameValuePair("BKEY", componentKey));
		parameters.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));

		if (requestType != null) {
			parameters.add(new BasicNameValuePair("REQUEST_TYPE", requestType.toString()));
		}

		SystemCredential[] systemCredentials = null;
		systemCredentials = SystemCredentialManager.getClientCredentials();
		List<NameValuePair> nameValuePairs = mergePostParameters(parameters, systemCredentials);
		return postToServer(connectionUrl, nameValuePairs);
	}

	/**
	 * Builds the credential and identity fields that most server calls start from, reading
	 * everything from stored settings. The PIN is computed from the stored one-time secret and
	 * front-end user id. Element 0 is sent as ONE_TIME_TOKEN, and element 1 both salts the
	 * password and is sent as the message time. Database and PIN errors propagate, and each call
	 * returns a fresh list that callers may extend.
	 */
	private static final List<NameValuePair> getCommonPostParameters() throws DBException, ApplicationException {
		FrameworkSettingsManager frameworkSettingsManager = null;
		String cynodexUserId = null;
		String cynodexPassword = null;
		String applicationName = null;
		String feUserId = null;
		String serverId = null;
		String companyAlias = null;
		String oneTimePassword[] = null;
		String deviceType = null;

		UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
		frameworkSettingsManager = FrameworkSettingsManager.getInstance();
		cynodexUserId = userSettingsManager.getCynodexUserId();
		cynodexPassword = userSettingsManager.getCynodexPassword();
		applicationName = ApplicationManager.getInstance().getApplicationName();
		feUserId = frameworkSettingsManager.getFrontEndUserId();
		serverId = frameworkSettingsManager.getServerId();
		companyAlias = frameworkSettingsManager.getCompanyAlias();
		deviceType = frameworkSettingsManager.getFEAdapterType();

		String oneTimeSecret = frameworkSettingsManager.getOneTimeSecret();
		oneTimePassword = PasscodeGenerator.computePin(oneTimeSecret, feUserId);
		
		// Only user-id and email logins hash a plain password or fall back to the stored MD5 one;
		// other login types use the stored password value as is before the final salted hash.
		// Example: stored plain "p" with time t gives PWD = MD5(MD5("p") + t).
		if ((userSettingsManager.getLoginType() == LoginParameters.LOGIN_TYPE.CYNODEX_ID) || (userSettingsManager.getLoginType() == LoginParameters.LOGIN_TYPE.EMAIL)) {
			if ((cynodexPassword == null) || cynodexPassword.isEmpty()) {
				cynodexPassword = userSettingsManager.getMD5Password();
			} else {
				cynodexPassword = MD5Encryption.generateKey(cynodexPassword);
			}
		}
		cynodexPassword = MD5Encryption.generateKey(cynodexPassword + oneTimePassword[1]);
		
		LoginParameters.LOGIN_TYPE loginType = userSettingsManager.getLoginType();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("MUSID", cynodexUserId));
		nameValuePairs.add(new BasicNameValuePair("PWD", cynodexPassword));
		nameValuePairs.add(new BasicNameValuePair("APPLICATION", applicationName));
		nameValuePairs.add(new BasicNameValuePair("FEUSERID", feUserId));
		nameValuePairs.add(new BasicNameValuePair("SERVER_ID", serverId));
		nameValuePairs.add(new BasicNameValuePair("DEVICE_TYPE", deviceType));
		nameValuePairs.add(new BasicNameValuePair("COMPANY_ALIAS", companyAlias));
		nameValuePairs.add(new BasicNameValuePair("ONE_TIME_TOKEN", oneTimePassword[0]));
		nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-MESSAGE-TIME", oneTimePassword[1]));
		nameValuePairs.add(new BasicNameValuePair("LOGIN_TYPE", ServiceConstants.getLoginTypeParameterValue(loginType)));
		
		return nameValuePairs;
	}

	/**
	 * Asynchronous post. The parameter list gets the same version, device-state and JWT fields as
	 * the blocking variant, the form is sent uncompressed, and the result goes to
	 * frameworkCallback from OkHttp's worker thread. Early failures are delivered from a newly
	 * started thread instead of the caller's.
	 */
	private static final void postToServer(String connectionURL, List<NameValuePair> nameValuePairs, final ISyncFrameworkCallback frameworkCallback) {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			final HTTPResponse httpResponse = new HTTPResponse(0, null, "No Coverage. Please try later.");
			if(frameworkCallback != null){
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						frameworkCallback.onResponse(httpResponse);
					}
				});
				t.start();
				return;
			}
		}

		// The list is changed in place. A null list skips these fields, and the request then
		// carries an empty form body.
		if (nameValuePairs != null) {
			nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-APP-VER", FrameworkVersion.getApplicationVersion()));
			nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-FWK-VER", FrameworkVersion.getFrameworkVersion()));
			nameValuePairs.add(new BasicNameValuePair("X-DEVICE-OS-VERSION", FrameworkVersion.getOSVersion()));
			nameValuePairs.add(new BasicNameValuePair("X-DEVICE-MODEL", FrameworkVersion.getDeviceModel()));
			try {
				// The device state is sent only while getActId returns null or empty. A failure
				// while reading settings is logged, and the field is left out.
				if (Strings.isNullOrEmpty(FrameworkSettingsManager.getInstance().getActId())) {
					nameValuePairs.add(new BasicNameValuePair("X-DEVICE-STATE", FrameworkHelper.getDeviceState()));
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
			// SAML2 logins send the JWT from LoginParameters and fall back to the stored one; if
			// reading the stored one throws, the request goes without a JWT.
			if (LoginParameters.getCurrentLoginType() == LoginParameters.LOGIN_TYPE.SAML2) {
				if (!Strings.isNullOrEmpty(LoginParameters.getJwtToken())) {
					nameValuePairs.add(new BasicNameValuePair("JWT_TOKEN", LoginParameters.getJwtToken()));
				} else {
					try {
						nameValuePairs.add(new BasicNameValuePair("JWT_TOKEN", UserSettingsManager.getInstance().getJwtToken()));
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
			}
		}

		if (Strings.isNullOrEmpty(connectionURL)) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getCanonicalName(), "postToServer", "Invalid URL: " + connectionURL);
			final HTTPResponse httpResponse = new HTTPResponse(0, null, "Invalid URL: " + connectionURL);
			if(frameworkCallback != null){
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						frameworkCallback.onResponse(httpResponse);
					}
				});
				t.start();
			}
			return;
		}

		RequestBody formBody = getRequestBodyFromParameters(nameValuePairs);
		Request request = new Request.Builder()
		.url(connectionURL)
		.addHeader("Content-Type", "application/x-www-form-urlencoded")
		.post(formBody)
		.build();

		OkHttpClient client = getOkHttpClient();
		Call call = client.newCall(request);

		try {
			// enqueue returns at once, and OkHttp runs onResponse or onFailure on its own worker
			// thread, not on the main thread.
			call.enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					processHttpCallbackOnResponse(frameworkCallback,response);
				}
				@Override
				public void onFailure(Call call, IOException ioEx) {

					HTTPResponse httpResponse = null;
					// On a handshake failure the pinned certificate is dropped, so the next client
					// uses default trust, and a toast is shown. OkHttp's thread has no Looper, so
					// one is prepared here. Looper.loop blocks this thread until the timer's
					// onFinish quits it, so the callback below receives its response only after
					// about 10 seconds.
					if (ioEx instanceof SSLHandshakeException) {
						clearCertificate();
						MessageHelper messageHelper = MessageHelper.getInstance();
						Looper.prepare();
						final Looper toastLooper = Looper.myLooper();
						final Toast toast = Toast.makeText(LoginParameters.getContext(), messageHelper.getValue("SERVER_CERTIFICATE_UPDATED"), Toast.LENGTH_LONG);
						TextView toastMessage = (TextView) toast.getView().findViewById(android.R.id.message);
						View view = toast.getView();
						if (view != null) {
							view.setBackgroundColor(Color.argb(200, 139, 0, 0));
						}
						toastMessage.setTextColor(Color.WHITE);
						// Set the countdown to display the toast for 10 seconds
						CountDownTimer toastCountDown = new CountDownTimer(10000, 1000) {
							// Showing the toast again on every tick keeps it on screen for the
							// timer's full 10 seconds, longer than a single LENGTH_LONG toast
							// lasts.
							public void onTick(long millisUntilFinished) {
								toast.show();
							}
							public void onFinish() {
								toast.cancel();
								toastLooper.quit();
						}
						};
						toast.show();
						toastCountDown.start();
						Looper.loop();
						httpResponse = new HTTPResponse(0, null, "Server certificate has changed. Please restart the application to continue");
					}else{
						httpResponse = new HTTPResponse(0, null, "HttpConnection failed."+ioEx.getMessage());
					}

					if(frameworkCallback != null){
						frameworkCallback.onResponse(httpResponse);
					}
				}
			});

		} catch (Exception exception) {
			String message = "Exception caught while executing http post: " + exception.getMessage();
			Logger.e(message, exception);
			HTTPResponse httpResponse = new HTTPResponse(0, null, message);
			if(frameworkCallback != null){
				frameworkCallback.onResponse(httpResponse);
			}
		}

		// The call is recorded after enqueue, so the map entry can appear after the callback has
		// already run. An entry that already exists for the same callback is kept.
		if(frameworkCallback != null){
			updateOkHttpClientConnectionCallbackMap(frameworkCallback,call);
		}
	}

	/**
	 * Converts an OkHttp response into an HTTPResponse for the callback, in the same order of
	 * checks as the blocking postToServer: status code, header fields, server error headers, then
	 * body bytes. With a null callback the outcome is dropped.
	 */
	private static void processHttpCallbackOnResponse(ISyncFrameworkCallback callback , Response response) {
		// Check server response.
		int responseCode = response.code();
		String responseText = responseCode + ": " + NetworkUtil.getResponseText(responseCode);
		Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "postToServer", "Posting response: " + responseText);

		switch (responseCode) {
		case -1:
		case 0:
			HTTPResponse httpResponse = new HTTPResponse(responseCode, responseText);
			if(callback != null){
				callback.onResponse(httpResponse);
			}
			break;
		}
		Hashtable<String, String> serverHTTPFields = null;
		try {
			serverHTTPFields = getHTTPServerFields(response);

		} catch (IOException e) {
			String message = "IOException caught while getting http header fields: " + e.getMessage();
			Logger.e(message, e);
			HTTPResponse httpResponse = new HTTPResponse(0, null, message);
			if(callback != null){
				callback.onResponse(httpResponse);
			}
		}
		boolean receivedError = false;
		if ((serverHTTPFields != null) && (response != null)) {
			// The header fields are checked for a server-flagged error. When one is flagged, the
			// halted-message header is used as the error text if present; otherwise the system
			// error header is used with a prefix.
			receivedError = ServerErrors.handleUNIErrorCodesRelatedToSync(serverHTTPFields, response);
			if (receivedError) {
				String umpHaltError = response.header("X-CYNODEX-HALTED-MESSAGE", "");
				String error;
				if ((umpHaltError != null) && (!umpHaltError.isEmpty())) {
					error = umpHaltError;
				} else {
					error = "UMP server error: " + response.header("X_CYNODEX_SYSTEM_ERROR", "");
				}
				HTTPResponse httpResponse = new HTTPResponse(0, serverHTTPFields, error);
				if(callback != null){
					callback.onResponse(httpResponse);
					return;
				}
			}
		}
		byte[] responseBytes = null;
		try {
			responseBytes = getResponseBytesFromHttpResponse(response);
			if (responseBytes == null) {
				HTTPResponse httpResponse = new HTTPResponse(responseCode, serverHTTPFields, "No response from server. Please try later. Technical error - " + responseText);
				if(callback != null){
					callback.onResponse(httpResponse);
				}
				return;
			}
		} catch (IllegalStateException illegalStateException) {
			String message = "IllegalStateException caught while getting input stream from http response: " + illegalStateException.getMessage();
			Logger.e(message, illegalStateException);
			HTTPResponse httpResponse = new HTTPResponse(0, null, message);
			if(callback != null){
				callback.onResponse(httpResponse);
			}
			return;
		} catch (IOException ioException) {
			String message = "IOException caught while getting input stream from http response: " + ioException.getMessage();
			Logger.e(message, ioException);
			HTTPResponse httpResponse = new HTTPResponse(0, null, message);
			if(callback != null){
				callback.onResponse(httpResponse);
			}
			return;
		} catch (ApplicationException e) {
			String message = "ApplicationException while reading bytes from inputstream. Exception: " + e.getMessage() + " Response code: " + responseCode;
			Logger.e(message, e);
			HTTPResponse httpResponse = new HTTPResponse(0, null, message);
			if(callback != null){
				callback.onResponse(httpResponse);
			}
			return;
		}

		HTTPResponse httpResponse = new HTTPResponse(responseCode, serverHTTPFields, responseBytes);
		if(callback != null){
			callback.onResponse(httpResponse);
		}
	}

	/**
	 * Blocking post used by every synchronous request in this class. It appends version, OS,
	 * model, device-state and JWT fields to the caller's list, gzips the form when settings ask
	 * for it, executes on the current thread and maps the outcome. A handshake failure gives code
	 * 526 after the certificate is cleared; other exceptions and flagged server errors give code
	 * 0. A readable body gives the real status code, the parsed header fields and the bytes.
	 */
	private static final HTTPResponse postToServer(String connectionURL, List<NameValuePair> nameValuePairs) {
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return new HTTPResponse(0, null, "No Coverage. Please try later.");
		}

		if (nameValuePairs != null) {
			nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-APP-VER", FrameworkVersion.getApplicationVersion()));
			nameValuePairs.add(new BasicNameValuePair("X-CYNODEX-FWK-VER", FrameworkVersion.getFrameworkVersion()));
			nameValuePairs.add(new BasicNameValuePair("X-DEVICE-OS-VERSION", FrameworkVersion.getOSVersion()));
			nameValuePairs.add(new BasicNameValuePair("X-DEVICE-MODEL", FrameworkVersion.getDeviceModel()));
			try {
				if (Strings.isNullOrEmpty(FrameworkSettingsManager.getInstance().getActId())) {
					nameValuePairs.add(new BasicNameValuePair("X-DEVICE-STATE", FrameworkHelper.getDeviceState()));
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
			if (LoginParameters.getCurrentLoginType() == LoginParameters.LOGIN_TYPE.SAML2) {
				if (!Strings.isNullOrEmpty(LoginParameters.getJwtToken())) {
					nameValuePairs.add(new BasicNameValuePair("JWT_TOKEN", LoginParameters.getJwtToken()));
				} else {
					try {
						nameValuePairs.add(new BasicNameValuePair("JWT_TOKEN", UserSettingsManager.getInstance().getJwtToken()));
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
			}
		}

		if (Strings.isNullOrEmpty(connectionURL)) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getCanonicalName(), "postToServer", "Invalid URL: " + connectionURL);
			return new HTTPResponse(0, null, "Invalid URL: " + connectionURL);
		}

		Request request;
		// Compression stays off unless an active account exists and its settings request it; a
		// failure during the check also leaves it off.
		boolean isZipEnabled = false;
		try {
	        if (PathManager.getInstance().getActiveAccount() != null) {
	            isZipEnabled = FrameworkSettingsManager.getInstance().isCompressPostData();
	        }
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getSimpleName(), "postToServer", "Error while checking for isCompressPostData." + e.getMessage());
		}
		// The compressed body is sent with Content-Encoding gzip so the server knows to inflate
		// it.
		if (isZipEnabled) {
			RequestBody formBody = getRequestBodyFromParameters(nameValuePairs);
			RequestBody gzipFormBody = gzip(formBody);
			long request_length = 0;
			try {
				request_length = gzipFormBody.contentLength();
			} catch (IOException e) {
				Logger.e("HTTPConnection postToServer IOException on compressed request_length", e);
			}
			
			request = new Request.Builder()
			.url(connectionURL)
			.addHeader("Content-Encoding", "gzip")
			.addHeader("content-length", String.valueOf(request_length))
			.addHeader("Content-Type", "application/x-www-form-urlencoded")
			.post(gzipFormBody)
			.build();
		} else {
			RequestBody formBody = getRequestBodyFromParameters(nameValuePairs);
			long request_length = 0;
			try {
				request_length = formBody.contentLength();
			} catch (IOException e) {
				Logger.e("HTTPConnection postToServer IOException on uncompressed request_length", e);
			}
			request = new Request.Builder()
			.url(connectionURL)
			.addHeader("content-length", String.valueOf(request_length))
			.addHeader("Content-Type", "application/x-www-form-urlencoded")
			.post(formBody)
			.build();
		}

		OkHttpClient client = getOkHttpClient();
		Call call = client.newCall(request);

		Response response = null;
		try {
			// execute blocks the current thread. On the main thread Android throws
			// NetworkOnMainThreadException, which is caught below and returned as a code 0
			// response.
			response = call.execute();
		} catch (SSLHandshakeException ex) {
			// The certificate is cleared and DataSender is stopped before 526 is returned. A
			// failure in either step is logged and does not change the result.
			try {
				clearCertificate();
				DataSender.getInstance().stop();
			} catch (Exception e) {
				Logger.e("Exception caught while clearing SSL certificate on SSLHandshakeException." + e.getMessage(), e);
			}
			String message = "SSL handshake error while executing http post: " + ex.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postToServer", message);
			return new HTTPResponse(526, null, message);
		} catch (NetworkOnMainThreadException exception) {
			String message = "NetworkOnMainThreadException caught while executing http post in main thread. " + exception.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postToServer", message);
			return new HTTPResponse(0, null, message);
		} catch (Exception exception) {
			String message = "Exception caught while executing http post: " + exception.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postToServer", message);
			return new HTTPResponse(0, null, message);
		}

		// Check server response.
		int responseCode = response.code();
		// The text pairs the code with NetworkUtil's description, e.g. "404: " followed by the
		// text for 404, and is reused in the messages below.
		String responseText = responseCode + ": " + NetworkUtil.getResponseText(responseCode);
		Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "postToServer", "Posting response: " + responseText);

		// Codes -1 and 0 return with only the status text, before any headers or body are read.
		switch (responseCode) {
		case -1:
		case 0:
			return new HTTPResponse(responseCode, responseText);
		}
		Hashtable<String, String> serverHTTPFields = null;
		try {
			serverHTTPFields = getHTTPServerFields(response);

		} catch (IOException e) {
			String message = "IOException caught while getting http header fields: " + e.getMessage();
			Logger.e(message, e);
			return new HTTPResponse(0, null, message);
		}
		boolean receivedError = false;
		if ((serverHTTPFields != null) && (response != null)) {
			receivedError = ServerErrors.handleUNIErrorCodesRelatedToSync(serverHTTPFields, response);
			if (receivedError) {
				String umpHaltError = response.header("X-CYNODEX-HALTED-MESSAGE", "");
				String error;
				if ((umpHaltError != null) && (!umpHaltError.isEmpty())) {
					error = umpHaltError;
				} else {
					error = "UMP server error: " + response.header("X_CYNODEX_SYSTEM_ERROR", "");
				}
				return new HTTPResponse(0, serverHTTPFields, error);
			}
		}
		byte[] responseBytes = null;
		try {
			responseBytes = getResponseBytesFromHttpResponse(response);
			if (responseBytes == null) {
				return new HTTPResponse(responseCode, serverHTTPFields, "No response from server. Please try later. Technical error - " + responseText);
			}
		} catch (IllegalStateException illegalStateException) {
			String message = "IllegalStateException caught while getting input stream from http response: " + illegalStateException.getMessage();
			Logger.e(message, illegalStateException);
			return new HTTPResponse(0, null, message);
		} catch (IOException ioException) {
			String message = "IOException caught while getting input stream from http response: " + ioException.getMessage();
			Logger.e(message, ioException);
			return new HTTPResponse(0, null, message);
		} catch (ApplicationException e) {
			String message = "ApplicationException while reading bytes from inputstream. Exception: " + e.getMessage() + " Response code: " + responseCode;
			Logger.e(message, e);
			return new HTTPResponse(0, null, message);
		}

		return new HTTPResponse(responseCode, serverHTTPFields, responseBytes);
	}

	/**
	 * Builds a new client for every request. When LoginParameters holds certificate text, a fresh
	 * key store holds just that certificate under alias "ca", and the TLS context trusts only it.
	 * The stored connection timeout, in seconds, is applied to both connect and read; zero or less
	 * keeps OkHttp's defaults. Any exception is logged, and the client is built with whatever had
	 * been set up to that point.
	 */
	private static OkHttpClient getOkHttpClient() {
		OkHttpClient.Builder client = new OkHttpClient.Builder();

		try {
			// Create a KeyStore containing our trusted CAs
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty key store so that the certificate entry can be
			// added.
			trustStore.load(null, null);

			// Certificate is available so add it to the trusted CAs
			if (!Strings.isNullOrEmpty(LoginParameters.getSSLCert())) {
				InputStream certInputStream = new ByteArrayInputStream(LoginParameters.getSSLCert().getBytes());
				Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(certInputStream);
				trustStore.setCertificateEntry("ca", ca);

				// Create a TMF using the KeyStore instance.
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(trustStore);

				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, tmf.getTrustManagers(), null);
				client.sslSocketFactory(sslContext.getSocketFactory());
			}
			// In any case check for time out
			UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
			int connectionTimeOut = userSettingsManager.getConnectionTimeout();
			if (connectionTimeOut > 0) {
				client.connectTimeout(connectionTimeOut, TimeUnit.SECONDS);
				client.readTimeout(connectionTimeOut, TimeUnit.SECONDS);
			}

		} catch (Exception exception) {
			Logger.e("Exception caught while creating http client, ", exception);
		}

		return client.build();
	}

	/**
	 * Records a call only if no call is recorded yet for this callback. A null callback makes
	 * Hashtable throw, which is caught and logged.
	 */
	private static void updateOkHttpClientConnectionCallbackMap(ISyncFrameworkCallback callback, Call call) {
		try {
			boolean isContains = okHttpConnectionCallbackMap.containsKey(callback);
			if (!isContains) {
				okHttpConnectionCallbackMap.put(callback, call);
			}
		} catch (Exception ex) {
			String message = "Exception while adding Callback entry in OkHttpConnectionCallbackMap Hashtable. Exception: " + ex.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "updateOkHttpClientConnectionCallbackMap", message);
		}
	}

	/**
	 * Keeps the first framework callback recorded for an app callback; later ones for the same key
	 * are ignored, and null arguments are caught and logged.
	 */
	public static void updateAppFrameworkCallbackMap(ISyncAppCallback appCallback, ISyncFrameworkCallback frameworkCallback) {
		try {
			boolean isContains = appFrameworkCallbackMap.containsKey(appCallback);
			if (!isContains) {
				appFrameworkCallbackMap.put(appCallback, frameworkCallback);
			}
		} catch (Exception ex) {
			String message = "Exception while adding Callback entry in appFrameworkCallbackMap Hashtable. Exception: " + ex.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "updateAppFrameworkCallbackMap", message);
		}
	}

	/**
	 * Encodes the pairs as an application/x-www-form-urlencoded body, with FormBody doing the URL
	 * encoding. Null names or values become empty strings, and a pair that still fails is skipped
	 * and logged. A null or empty list gives an empty body. Pair order is kept, so repeated names
	 * are sent in the order they were added.
	 */
	protected static RequestBody getRequestBodyFromParameters(List<NameValuePair> nameValuePairs) {

		FormBody.Builder formEncoding = new FormBody.Builder();

		if ((nameValuePairs != null) && (!nameValuePairs.isEmpty())) {

			for (NameValuePair pair : nameValuePairs) {
				try {
					String key 		= pair.getName() == null ? "" : pair.getName();
					String value 	= pair.getValue() == null ? "" : pair.getValue();

					formEncoding.add(key,value);
				} catch (Exception ex) {
					Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "getRequestBodyFromParameters", "Error while adding Post parameter. Skipping this parameter." + ex.getLocalizedMessage());
				}
			}
			return formEncoding.build();
		}

		return formEncoding.build();
	}

	/**
	 * Reports a wipe to the server with a plain GET to the given URL, since no method is set on
	 * the builder. The outcome is only logged, nothing is returned, and without coverage the
	 * method returns silently.
	 */
	public static void sendWipeConfirmation(String wipeUrl) {

		if (wipeUrl == null) {
			Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "sendWipeConfirmation", "Cannot inform server after wipe. URL null. ");
			return;
		}

		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage()) {
			return;
		}

		Request request = new Request.Builder()
		.url(wipeUrl)
		.build();

		OkHttpClient client = getOkHttpClient();
		Call call = client.newCall(request);
		Response response = null;
		try {
			response  = call.execute();
			// Check server response.
			int responseCode = response.code();
			String responseText = responseCode + ": " + NetworkUtil.getResponseText(responseCode);
			Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "sendWipeConfirmation", "Posting response: " + responseText);

			if (responseCode == 200) {
				Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "sendWipeConfirmation", "Informing server about wipe successful: " + responseCode);
			} else {
				Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "sendWipeConfirmation", "Informing server about wipe unsuccessful: " + responseCode);
			}

		} catch (ClientProtocolException clientProtocolException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "sendWipeConfirmation", "ClientProtocolException caught while executing http post, " + clientProtocolException.getMessage());
		} catch (IOException ioException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "sendWipeConfirmation", "IOException caught while executing http post, " + ioException.getMessage());
		} catch (IllegalArgumentException illegalArgumentException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "sendWipeConfirmation", "IllegalArgumentException caught while creating http post object, " + illegalArgumentException.getMessage());
		}
	}

	/**
	 * Gets all the http response header fields sent from server.
	 * 
	 * @param httpResponse the server response
	 * @return httpServerFields, or null when there are none
	 */
	private static Hashtable<String, String> getHTTPServerFields(Response httpResponse) throws IOException {
		// Every lookup passes an empty default, so a header the server did not send is stored as
		// an empty string instead of being left out.
		String conversationId = httpResponse.header("X-CYNODEX-CONVERSATION-ID", "");
		String serverId = httpResponse.header("X-CYNODEX-SERVER-ID", "");
		String feUserId = httpResponse.header("X-CYNODEX-FE-USER-ID", "");
		String applicationId = httpResponse.header("X-CYNODEX-APPLICATION-ID", "");
		String applicationName = httpResponse.header("X-CYNODEX-APPLICATION-NAME", "");
		String messageType = httpResponse.header("X-CYNODEX-MESSAGE-TYPE", "");
		String messageSubType = httpResponse.header("X-CYNODEX-MESSAGE-SUB-TYPE", "");
		String numberOfPendingMessages = httpResponse.header("X-CYNODEX-NUMBER-OF-PENDING-MESSAGES", "");

		String requestType = httpResponse.header("REQUEST_TYPE", "");
		String cynodexPassword = httpResponse.header("X-CYNODEX-NEW-PASSWORD", "");
		String errorCode = httpResponse.header("X_CYNODEX_SYSTEM_ERROR", "");
		String UMPHaltMessage = httpResponse.header("X-CYNODEX-HALTED-MESSAGE", "");
		
		Hashtable<String, String> serverFields = new Hashtable<String, String>();

		if (errorCode != null) {
			serverFields.put("X_CYNODEX_SYSTEM_ERROR", errorCode);
		}
		if (conversationId != null) {
			serverFields.put("X-CYNODEX-CONVERSATION-ID", conversationId);
		}
		if (serverId != null) {
			serverFields.put("X-CYNODEX-SERVER-ID", serverId);
		}
		if (feUserId != null) {
			serverFields.put("X-CYNODEX-FE-USER-ID", feUserId);
		}
		if (applicationId != null) {
			serverFields.put("X-CYNODEX-APPLICATION-ID", applicationId);
		}
		if (applicationName != null) {
			serverFields.put("X-CYNODEX-APPLICATION-NAME", applicationName);
		}
		if (messageType != null) {
			serverFields.put("X-CYNODEX-MESSAGE-TYPE", messageType);
		}
		if (messageSubType != null) {
			serverFields.put("X-CYNODEX-MESSAGE-SUB-TYPE", messageSubType);
		}
		if (numberOfPendingMessages != null) {
			serverFields.put("X-CYNODEX-NUMBER-OF-PENDING-MESSAGES", numberOfPendingMessages);
		}
		if (requestType != null) {
			serverFields.put("REQUEST_TYPE", requestType);
		}

		if (cynodexPassword != null) {
			serverFields.put("X-CYNODEX-NEW-PASSWORD", cynodexPassword);	
		}
		
		if (UMPHaltMessage != null) {
			serverFields.put("X-CYNODEX-HALTED-MESSAGE", UMPHaltMessage);
		}
		
		// The logged copy drops the new-password header so that value never reaches the log; the
		// returned map still holds it.
		Hashtable<String, String> loggedFields = new Hashtable<String, String>(serverFields);
		loggedFields.remove("X-CYNODEX-NEW-PASSWORD");
		Logger.i("HTTPConnection httpServerFields: " + loggedFields);
		if (serverFields.size() > 0) {
			return serverFields;
		}

		return null;
	}

	/**
	 * Downloads one attachment by GUID and blocks until it is done; only HTTP 200 goes further.
	 * The X_ATTACHMENT_STATUS header then decides the result. SUCCESS streams the body to a file,
	 * and ERROR returns the body text as the message. Anything else, including a missing header
	 * (read as an empty string), gives a WAIT status.
	 */
	public static FileResponse downloadAttachment(AttachmentItem attachmentItem, String connectionURL, String guid, boolean requiredUNIPostParameters) {

		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage(true)) {
			return new FileResponse(0, "No Coverage. Please try later.");
		}

		if (Strings.isNullOrEmpty(connectionURL)) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getCanonicalName(), "attachmentDownload", "Invalid URL: " + connectionURL);
			return new FileResponse(0, "Invalid URL: " + connectionURL);
		}

		// Create the post data.
		List<NameValuePair> nameValuePairs = getAttachmentParameters();
		nameValuePairs.add(new BasicNameValuePair("ACTION", "DOWNLOAD_ATTACHMENT"));
		nameValuePairs.add(new BasicNameValuePair("GUID", guid));

		try {
			if (Strings.isNullOrEmpty(FrameworkSettingsManager.getInstance().getActId())) {
				nameValuePairs.add(new BasicNameValuePair("X-DEVICE-STATE", FrameworkHelper.getDeviceState()));
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}

		RequestBody formBody = getRequestBodyFromParameters(nameValuePairs);

		// Because Accept-Encoding is set by hand, OkHttp leaves a gzip body compressed.
		// saveAttachmentResponseToFile therefore checks Content-Encoding and inflates the body
		// itself.
		Request request = new Request.Builder()
		.url(connectionURL)
		.addHeader("Accept-Encoding", "gzip")
		.post(formBody)
		.build();

		OkHttpClient client = getOkHttpClient();
		Call call = client.newCall(request);
		Response response = null;
		try {
			response = call.execute();
		} catch (Exception exception) {
			String message = "Exception caught while executing http post: " + exception.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postToServer", message);
			return new FileResponse(0, message);
		}

		// Check server response.
		int responseCode = response.code();
		String responseText = responseCode + ": " + NetworkUtil.getResponseText(responseCode);
		Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "attachmentDownload", "Posting response: " + responseText);

		if (responseCode != 200) {
			return new FileResponse(responseCode, "Cannot connect to server. Please try later. Technical error - " + responseText);
		}
		Hashtable<String, String> serverHTTPFields = null;
		String fileStatus = null;

		try {
			serverHTTPFields = getHTTPServerFields(response);
			fileStatus = response.header("X_ATTACHMENT_STATUS", "");
		} catch (IOException e) {
			String message = "IOException caught while getting http header fields: " + e.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "attachmentDownload", message);
			return new FileResponse(responseCode, message);
		}

		FileResponse fileResponse = null;
		try {
			if (FileResponse.FILE_RESPONSE_STATUS.SUCCESS.toString().equals(fileStatus)) {
				fileResponse = saveAttachmentResponseToFile(responseCode, response, attachmentItem);
			} else if (FileResponse.FILE_RESPONSE_STATUS.ERROR.toString().equals(fileStatus)) {
				fileResponse = new FileResponse(responseCode, new String(getResponseBytesFromHttpResponse(response)));
				fileResponse.setFileStatus(FileResponse.FILE_RESPONSE_STATUS.ERROR);
			} else {
				fileResponse = new FileResponse(responseCode, responseText);
				fileResponse.setFileStatus(FileResponse.FILE_RESPONSE_STATUS.WAIT);
			}
		} catch (IllegalStateException illegalStateException) {
			String message = "IllegalStateException caught while getting input stream from http response: " + illegalStateException.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "downloadAttachment", message);
			return new FileResponse(0, message);
		} catch (IOException ioException) {
			String message = "IOException caught while getting input stream from http response: " + ioException.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "downloadAttachment", message);
			return new FileResponse(0, message);
		} catch (ApplicationException e) {
			String message = "ApplicationException while reading bytes from inputstream. Exception: " + e.getMessage() + " Response code: " + responseCode;
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "downloadAttachment", message);
			return new FileResponse(0, message);
		}

		return fileResponse;	
	}

	/**
	 * Builds the same salted credential fields as getCommonPostParameters, plus the company
	 * namespace and without device type or login type. Element 1 of the PIN salts the MD5
	 * password. Settings errors are caught and logged, and the list is built from whatever values
	 * were read.
	 */
	private static List<NameValuePair> getAttachmentParameters() {
		String cynodexUserId = null;
		String cynodexPassword = null;
		FrameworkSettingsManager frameworkSettingsManager = null;
		String feUserId = null;
		String serverId = null;
		String companyAlias = null;
		String oneTimeSecret = null;
		String[] oneTimePassword = null;
		String companyNamespace = null;
		try {
			UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
			frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			cynodexUserId = userSettingsManager.getCynodexUserId();
			cynodexPassword = userSettingsManager.getCynodexPassword();
			feUserId = frameworkSettingsManager.getFrontEndUserId();
			serverId = frameworkSettingsManager.getServerId();
			companyAlias = frameworkSettingsManager.getCompanyAlias();
			oneTimeSecret = frameworkSettingsManager.getOneTimeSecret();
			companyNamespace = frameworkSettingsManager.getNamespace();
			
			oneTimePassword = PasscodeGenerator.computePin(oneTimeSecret, feUserId);
			if ((userSettingsManager.getLoginType() == LoginParameters.LOGIN_TYPE.CYNODEX_ID) || (userSettingsManager.getLoginType() == LoginParameters.LOGIN_TYPE.EMAIL)) {
				if ((cynodexPassword == null) || cynodexPassword.isEmpty()) {
					cynodexPassword = userSettingsManager.getMD5Password();
				} else {
					cynodexPassword = MD5Encryption.generateKey(cynodexPassword);
				}
			}
			cynodexPassword = MD5Encryption.generateKey(cynodexPassword + oneTimePassword[1]);
		} catch (DBException dbException) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "getAttachmentParameters", "DBException caught while getting framework settings from database, " + dbException.getMessage());
		} catch (ApplicationException e) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "getAttachmentParameters", "ApplicationException caught while getting framework settings from database, " + e.getMessage());
		}

		String applicationName = ApplicationManager.getInstance().getApplicationName();
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("MUSID", cynodexUserId));
		parameters.add(new BasicNameValuePair("PWD", cynodexPassword));
		parameters.add(new BasicNameValuePair("APPLICATION", applicationName));
		parameters.add(new BasicNameValuePair("FEUSERID", feUserId));
		parameters.add(new BasicNameValuePair("SERVER_ID", serverId));
		parameters.add(new BasicNameValuePair("COMPANY_ALIAS", companyAlias));
		parameters.add(new BasicNameValuePair("COMPANY_NAMESPACE", companyNamespace));
		parameters.add(new BasicNameValuePair("ONE_TIME_TOKEN", oneTimePassword[0]));
		parameters.add(new BasicNameValuePair("X-CYNODEX-MESSAGE-TIME", oneTimePassword[1]));
		return parameters;
	}

	/**
	 * Uploads an attachment item and, when isUpdateItemOnSuccess is set, writes the server's
	 * answer back into the item and the database. Without that flag the raw upload response is
	 * returned and the item is left untouched.
	 */
	public static AttachmentResponse uploadAttachment(AttachmentItem item, boolean isAsyncUpload, boolean isUpdateItemOnSuccess, String attachmentServiceAction) throws ApplicationException, DBException {

			AttachmentResponse attachmentResponse = uploadAttachmentFile(URLService.getAttachmentMessageURL(), item, attachmentServiceAction);
			if (!isUpdateItemOnSuccess) {
				return attachmentResponse;
			}

			Logger.i("*****Upload Attachment******* " + item.getFileName() + " STATUS:" + attachmentResponse.getStatus() + " GUID: " + attachmentResponse.getGUID());
			// A SUCCESS status with an empty GUID returns the response without changing the item.
			// With a GUID, the item is marked uploaded, takes the GUID as its uid, is queued for
			// sync if uploaded asynchronously, gets its file renamed to include the uid, and is
			// saved by GID. A failure in these steps gives a failure response, but changes already
			// made to the item object remain.
			if ("SUCCESS".equalsIgnoreCase(attachmentResponse.getStatus())) {
				try { 
					if (Strings.isNullOrEmpty(attachmentResponse.getGUID())) {
						return attachmentResponse;
					}

					item.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.UPLOADED);
					item.setUid(attachmentResponse.getGUID());
					if (isAsyncUpload) {
						item.setSyncStatus(IDataStructure.SYNC_STATUS.QUEUED);
					}

					String originalFileName = item.getFileName();
					String newFileName = Attachment.setFileNameWithUid(item); 
					String fileNameWithUid = Attachment.renameFile(originalFileName, newFileName);
					item.setLocalPath(fileNameWithUid);

					ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(item);
					Logger.log(Logger.LEVEL_IMPORTANT,HTTPConnection.class.getName(),"uploadAttachment","status is: "+attachmentResponse.getStatus());
					return attachmentResponse;
				} catch ( Exception e) {
					Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), " uploadAttachment ", "Failed while updating attachmentItem after upload");
					return new AttachmentResponse(attachmentResponse.getResponseCode(), "Failed while updating Attachment Item after upload" + e.getMessage());
				}
			} else {
				// Any status other than SUCCESS, compared ignoring case, becomes a failure
				// response with the same response code.
				return new AttachmentResponse(attachmentResponse.getResponseCode(), "AttachmentStatus is null");
			}
		}

	/**
	 * Sends an attachment as multipart form data. Each pair becomes a form part whose value is
	 * URL-encoded in UTF-8, except the pair named "file", which marks where the file part goes.
	 * Only HTTP 200 continues; the status and GUID headers are added to the server fields, and the
	 * body bytes complete the response.
	 */
	private static AttachmentResponse postAttachmentToServer(String connectionURL, List<NameValuePair> nameValuePairs, RequestBody fileBody, String fileName) {

		try {
			if (Strings.isNullOrEmpty(FrameworkSettingsManager.getInstance().getActId())) {
				nameValuePairs.add(new BasicNameValuePair("X-DEVICE-STATE", FrameworkHelper.getDeviceState()));
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		if (!NetworkUtil.isEmulator() && !NetworkUtil.hasCoverage(true)) {
			return new AttachmentResponse(0, null, "No Coverage. Please try later.");
		}

		if (Strings.isNullOrEmpty(connectionURL)) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getCanonicalName(), "postToServer", "Invalid URL: " + connectionURL);
			return new AttachmentResponse(0, null, "Invalid URL: " + connectionURL);
		}

		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
		multiPartBuilder.setType(MultipartBody.FORM);

		try {
			for (int index=0; index < nameValuePairs.size(); index++) {

				// An exception here, such as a null value reaching URLEncoder.encode, ends the
				// loop, and the request is still sent with the parts added so far.
				if("file".equalsIgnoreCase(nameValuePairs.get(index).getName())) {
					multiPartBuilder = multiPartBuilder.addFormDataPart("file", fileName, fileBody);
				}else {
					String name = nameValuePairs.get(index).getName(); 
					String value = nameValuePairs.get(index).getValue();
					multiPartBuilder = multiPartBuilder.addFormDataPart(name,
							URLEncoder.encode(value, Charsets.UTF_8.toString()));
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postAttachmentToServer", "Exception: " + ex.getMessage());
		}


		RequestBody formBody = multiPartBuilder.build();

		Request request = new Request.Builder()
		.url(connectionURL)
		.post(formBody)
		.build();


		OkHttpClient client = getOkHttpClient();
		Call call = client.newCall(request);
		Response response = null;
		try {
			response = call.execute();
		} catch (Exception exception) {
			String message = "Exception caught while executing http post: " + exception.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postToServer", message);
			return new AttachmentResponse(0, null, message);
		}

		// Check server response.
		int responseCode = response.code();
		String responseText = responseCode + ": " + NetworkUtil.getResponseText(responseCode);
		Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "postAttachmentToServer", "Posting response: " + responseText);

		if (responseCode != 200) {
			return new AttachmentResponse(responseCode, null, "Cannot connect to server. Please try later. Technical error - " + responseText);
		}
		Hashtable<String, String> serverHTTPFields = null;

		try {
			serverHTTPFields = getHTTPServerFields(response);
			String status = response.header("X_ATTACHMENT_STATUS", "");
			String guid = response.header("X_ATTACHMENT_GUID", "");

			// Status and GUID are logged only when the default log level is debug.
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, HTTPConnection.class.getName(), "postAttachmentToServer", "Attachment Send Response Status: " + status);
				Logger.log(Logger.LEVEL_DEBUG, HTTPConnection.class.getName(), "postAttachmentToServer", "Attachment Send Response GUID: " + guid);
			}

			if (status != null) {
				if (serverHTTPFields == null) {
					serverHTTPFields = new Hashtable<String, String>();
				}
				serverHTTPFields.put("X_ATTACHMENT_STATUS", status);
			}

			if (guid != null) {
				if (serverHTTPFields == null) {
					serverHTTPFields = new Hashtable<String, String>();
				}
				serverHTTPFields.put("X_ATTACHMENT_GUID", guid);
			}

		} catch (IOException e) {
			String message = "IOException caught while getting http header fields: " + e.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postAttachmentToServer", message);
			return new AttachmentResponse(0, null, message);
		}

		byte[] responseBytes = null;
		try {
			responseBytes = getResponseBytesFromHttpResponse(response);
			if (responseBytes == null) {
				return new AttachmentResponse(responseCode, serverHTTPFields, "No response from server. Please try later. Technical error - " + responseText);
			}
		} catch (IllegalStateException illegalStateException) {
			String message = "IllegalStateException caught while getting input stream from http response: " + illegalStateException.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postAttachmentToServer", message);
			return new AttachmentResponse(0, null, message);
		} catch (IOException ioException) {
			String message = "IOException caught while getting input stream from http response: " + ioException.getMessage();
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postAttachmentToServer", message);
			return new AttachmentResponse(0, null, message);
		} catch (ApplicationException e) {
			String message = "ApplicationException while reading bytes from inputstream. Exception: " + e.getMessage() + " Response code: " + responseCode;
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "postAttachmentToServer", message);
			return new AttachmentResponse(0, null, message);
		}

		return new AttachmentResponse(responseCode, serverHTTPFields, responseBytes);
	}

	/**
	 * Streams the file at the item's local path as the file part, labelled with a fixed text media
	 * type, while the real MIME type travels as a separate field. The item's lid is sent as
	 * EXTERNAL_REFERENCE, and its uid, or an empty string, as the attachment GUID. A successful
	 * response is rebuilt with the status and GUID taken from the server fields.
	 */
	private static AttachmentResponse uploadAttachmentFile(String connectionURL, AttachmentItem item, String attachmentServiceAction) {


		String filePath = item.getLocalPath();
		String fileName = item.getFileName();
		MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");

		File myFile = new File(filePath);
		// RequestBody.create opens the file only when the request is written. A missing file
		// therefore fails during execute and comes back from postAttachmentToServer as a code 0
		// response.
		RequestBody requestBody = RequestBody.create(MEDIA_TYPE_MARKDOWN, myFile);

		String mimeType = item.getMimeType();
		String lid = String.valueOf(item.getLid());
		List<NameValuePair> nameValuePairs = getAttachmentParameters();
		nameValuePairs.add(new BasicNameValuePair("ACTION", attachmentServiceAction));
		nameValuePairs.add(new BasicNameValuePair("X_ATTACHMENT_GUID", Strings.nullToEmpty(item.getUid())));
		nameValuePairs.add(new BasicNameValuePair("URL", ""));
		nameValuePairs.add(new BasicNameValuePair("EXTERNAL_REFERENCE", lid));
		nameValuePairs.add(new BasicNameValuePair("MIME_TYPE", mimeType));
		nameValuePairs.add(new BasicNameValuePair("file", ""));

		AttachmentResponse attachmentResponse = postAttachmentToServer(connectionURL, nameValuePairs, requestBody, fileName);
		ISyncResponse.RESPONSE_STATUS responseStatus = attachmentResponse.getResponseStatus();
		// Any status other than SUCCESS is reported with the fixed message below, whatever the
		// underlying error was.
		if (responseStatus == ISyncResponse.RESPONSE_STATUS.SUCCESS) {
			Hashtable<String, String> serverFields = attachmentResponse.getServerFields();
			if (serverFields != null) {
				String status = serverFields.get("X_ATTACHMENT_STATUS");
				String guid = serverFields.get("X_ATTACHMENT_GUID");
				return new AttachmentResponse(attachmentResponse.getResponseCode(), attachmentResponse.getResponseBytes(), status, guid);
			} else {
				String message = "Response server fields is null";
				Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "uploadAttachmentFile", message);
				return new AttachmentResponse(attachmentResponse.getResponseCode(), message);
			}
		} else {
			String message = "ResponseStatus is null";
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "uploadAttachmentFile", message);
			return new AttachmentResponse(attachmentResponse.getResponseCode(), message);
		}

	}

	// Reads the response body bytes, unzipping them when the server sent gzip
	private static byte[] getResponseBytesFromHttpResponse(Response response) throws IllegalStateException, IOException, ApplicationException {
		InputStream inputStream = null;
		byte[] responseBytes = null;
		InputStream instream = null ;
		ResponseBody responseBody = response.body();
		instream = responseBody.byteStream();
		// OkHttp removes Content-Encoding when it inflates a body itself, so this header is
		// present only when the request set Accept-Encoding by hand, as downloadAttachment does.
		String contentEncoding = response.header("Content-Encoding", "");

		if ("gzip".equalsIgnoreCase(contentEncoding)) {
			instream = new GZIPInputStream(instream);
		}

		inputStream = instream;

		if (inputStream == null) {
			return null;
		}

		// The whole body is read into memory first, and only then is the body closed, which frees
		// the connection for reuse.
		responseBytes = FrameworkHelper.getBytes(inputStream);

		// Close the response body once it has been read.
		try {
			responseBody.close();
		} catch(Exception e) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getSimpleName(), "getResponseBytesFromHttpResponse", "Error while closing Http Call."+e.getMessage());
		}
		return responseBytes;
	}

	/**
	 * Saves the downloaded body in the attachment folder under a name built from the item's uid
	 * and file name. With uid "U1": "report.pdf" becomes "U1_report.pdf", "U1_report.pdf" stays as
	 * it is, "notes" becomes "U1_notes.", and a null name becomes "U1.". An existing file of that
	 * name is replaced. The item's file name and local path are saved before the bytes are
	 * written, and a database failure there is only logged.
	 */
	private static FileResponse saveAttachmentResponseToFile(int responseCode, Response response, AttachmentItem attachmentItem) throws IllegalStateException, IOException, ApplicationException {
		FileResponse fileResponse = null;
		InputStream inputStream = response.body().byteStream();

		if (inputStream == null) {
			return new FileResponse(responseCode, "Input stream is null. Cannot process further.");
		}

		String contentEncoding = response.header("Content-Encoding", "");

		if ("gzip".equalsIgnoreCase(contentEncoding)) {
			inputStream = new GZIPInputStream(inputStream);
		}

		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER);
		if (localPath == null) {
			String message = "Cannot get local path to save attachment files. BE Name :" + attachmentItem.getBEName() + " lid: " + attachmentItem.getLid();
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "saveAttachmentResponseToFile", message);
			return new FileResponse(responseCode, "Cannot get local path to save attachment files.");
		}

		String uid = attachmentItem.getUid();
		String attachmentFileName = attachmentItem.getFileName();

		String fileName = null;
		String fileExtension = null;
		String fileNameToBeSavedAs = null;
		if (attachmentFileName == null) {
			String message = "File name is empty. Saving the file only with th e UID";
			Logger.log(Logger.LEVEL_ERROR, "AttachmentDownloader", "saveFile", message);
			fileName = uid;
			fileExtension = "";
		} else {
			if (attachmentFileName.lastIndexOf(".") == -1) {
				fileName = attachmentFileName;
				fileExtension = "";
				String message = "File name has no extension in it's name. Saving the file without ext name";
				Logger.log(Logger.LEVEL_ERROR, "AttachmentDownloader", "saveFile", message);
			} else {
				fileName = attachmentFileName.substring(0, attachmentFileName.lastIndexOf("."));
				fileExtension = attachmentFileName.substring(attachmentFileName.lastIndexOf(".") + 1);
			}
		}
		// The uid prefix is added only when the base name does not already start with it, so
		// downloading the same item again keeps a single prefix.
		if (!fileName.startsWith(uid)) {
			fileNameToBeSavedAs = uid + "_" + fileName + "." + fileExtension;
		} else {
			fileNameToBeSavedAs = fileName + "." + fileExtension;
		}

		attachmentItem.setFileName(fileNameToBeSavedAs);

		File file = new File(localPath);
		//if dirs not created 
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(localPath, fileNameToBeSavedAs);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();

		attachmentItem.setLocalPath(file.getPath());
		// Update attachment item to DB about Local Path.
		try {
			ApplicationManager.getInstance().getDataManager().update(attachmentItem);
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "saveAttachmentResponseToFile", "Error while updating Attachment item Local path." + e.getMessage());
		}

		fileResponse = new FileResponse(responseCode, file);
		FrameworkHelper.saveInputStreamToFile(inputStream, fileResponse);

		return fileResponse;
	}

	/**
	 * Wraps a body so it is gzip-compressed while being written. The content type is passed
	 * through, and the length is reported as -1 because the compressed size is known only after
	 * writing.
	 */
	private static RequestBody gzip(final RequestBody body) {
		return new RequestBody() {
        @Override public MediaType contentType() {
            return body.contentType();
        }

        @Override public long contentLength() {
            return -1; // We don't know the compressed length in advance!
        }

        @Override public void writeTo(BufferedSink sink) throws IOException {
            BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
            body.writeTo(gzipSink);
            // Closing the gzip sink writes the gzip trailer; without it, the receiver would get a
            // truncated stream.
            gzipSink.close();
        }
    };
	}
	
	/**
	 * Probes the login URL with a default client. If that request fails for any reason, it retries
	 * once with ModifiedX509TrustManager and ModifiedHostNameVerifier and rethrows a second
	 * failure. The static isAlreadyTrusted flag is set true before the first try and false before
	 * the retry, and keeps that value afterwards. An empty login URL is first replaced with the
	 * get-message URL, which also changes LoginParameters for later calls.
	 */
	public static void trustOurHosts() throws Exception {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ModifiedX509TrustManager.isAlreadyTrusted = true;
        OkHttpClient client = builder.build();

        Request request;
        Call call;
		if (Strings.isNullOrEmpty(LoginParameters.getUrl())) {
			LoginParameters.setUrl(URLService.getMessageURL());
		}
        request = new Request.Builder().url(LoginParameters.getUrl()).build();
        call = client.newCall(request);
        try {
        	call.execute();
        } catch (Exception ex) {
            // Retry with the modified trust manager and host name verifier
            ModifiedX509TrustManager.isAlreadyTrusted = false;

        	ModifiedHostNameVerifier modifiedHostNameVerifier = new ModifiedHostNameVerifier(LoginParameters.getContext());
    		ModifiedX509TrustManager mod509 = new ModifiedX509TrustManager();
    		
    		TrustManager[] trustOurCerts = new TrustManager[] { mod509 };

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustOurCerts, new SecureRandom());
            // The builder from the first try is reused, so the retry client keeps its settings and
            // only adds the TLS context and host name check.
            builder.sslSocketFactory(sc.getSocketFactory(), mod509);
            builder.hostnameVerifier(modifiedHostNameVerifier);

            client = builder.build();
            request = new Request.Builder().url(LoginParameters.getUrl()).build();
            call = client.newCall(request);

        	try {
            	call.execute();
        	} catch (Exception e) {
        		throw e;
        	}
        }
	}
	
/**
 * Forgets the pinned certificate in the SSL_CERTIFICATE preferences and in LoginParameters, so the
 * next getOkHttpClient call falls back to the platform's default trust. It does nothing before the
 * framework is initialised, and errors are logged.
 */
protected static void clearCertificate() {
		
	if (!RuntimeEngine.isFrameworkInitialized()) {
		return;
	}
		
	try {
		SharedPreferences sharedPrefs = LoginParameters.getContext().getSharedPreferences("SSL_CERTIFICATE", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove("SSL_CERTIFICATE");
		// commit writes synchronously, so the removal is already stored when the caller goes on to
		// report the handshake error.
		editor.commit();
		LoginParameters.setSSLCert(null);
	} catch (Exception e) {
		Logger.log(Logger.LEVEL_ERROR, HTTPConnection.class.getName(), "clearCertificate", "Exception while clearing Certificate " + e.getMessage());
	}
}

/**
 * Apache SSLSocketFactory whose sockets come from a TLS context that trusts the certificates in
 * the given key store. The context field is created before the constructor body runs and is
 * initialised there, and both createSocket overrides delegate to it.
 */
public static class MySSLSocketFactory extends SSLSocketFactory {  
    SSLContext sslContext = SSLContext.getInstance("TLS");  

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,  
    	KeyManagementException, KeyStoreException, UnrecoverableKeyException {  
        super(truststore);  

        // Trust the certificates of the given trust store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        sslContext.init(null, tmf.getTrustManagers(), null);  
    }  

    @Override  
	public Socket createSocket(Socket socket, String host, int port,  
            boolean autoClose) throws IOException, UnknownHostException {  
        return sslContext.getSocketFactory().createSocket(socket, host, port,  
                autoClose);  
    }  

    @Override  
	public Socket createSocket() throws IOException {  
        return sslContext.getSocketFactory().createSocket();  
    }  
}  

public static long getSentDataSize() {
	return dataSentSize;
}
	
/**
 * Checks reachability with a form post to the base URL plus "/API/v2/ping". For a URL containing
 * "https", a certificate saved in preferences is first copied into LoginParameters so that
 * getOkHttpClient pins it. The null parameter list means no version fields and an empty body, and
 * any exception becomes a code 0 response.
 */
public static HTTPResponse ping() {
	try {
		if (Strings.isNullOrEmpty(LoginParameters.getUrl())) {
			Logger.e("Invalid URL: " + LoginParameters.getUrl());
			return new HTTPResponse(0, null, "Invalid URL: " + LoginParameters.getUrl());
		}
		
		String url = LoginParameters.getUrl() + "/API/v2/ping";
		Logger.i("Ping call to server. URL: " + url);
		
		if (url.toLowerCase().contains("https")) {
			SharedPreferences sharedPrefs = LoginParameters.getContext().getSharedPreferences("SSL_CERTIFICATE", 0);
			String certificate = sharedPrefs.getString("SSL_CERTIFICATE", "");
			if (!Strings.isNullOrEmpty(certificate)) {
				LoginParameters.setSSLCert(certificate);
			}
		}
		
		HTTPResponse response = postToServer(url, null);
		Logger.i("HTTPConnection Ping Response: " + response.getResponseCode() + ", " + response.getErrorMessage());
		return response;
	} catch (Exception e) {
		Logger.e("Exception caught in getMessage ", e);
		return new HTTPResponse(0, null, "Exception: " + e.getMessage());
	}
}
}
