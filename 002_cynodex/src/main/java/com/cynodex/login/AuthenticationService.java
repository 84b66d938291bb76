/*
 * Runs the device side of sign-in, from first launch to a logged-in or activated state. login()
 * reads the application name and version from metadata, prepares storage, optionally pings the
 * server and resolves the active account. It then routes to a login, local-login, version-upgrade
 * or demo-mode screen, or calls the registered LoginListener directly. Those screens call
 * authenticateAndActivate, register, authenticateLocal or reAuthenticate, which talk to the server
 * through HTTPConnection and branch on numeric message type and subtype headers; on activation
 * they persist framework settings, user settings, credentials and the active account. All state is
 * static and shared, and the response-returning methods report failures as FAILURE responses
 * carrying a message instead of throwing.
 */
package com.cynodex.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.SystemCredentialManager;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.exception.ApplicationException;
import com.cynodex.fcm.RegisterToFCM;
import com.cynodex.logger.Logger;
import com.cynodex.login.IAuthenticationResponse.RESPONSE_STATUS;
import com.cynodex.login.LoginParameters.LOGIN_TYPE;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.MobileAppSettings;
import com.cynodex.model.MobileUserSettings;
import com.cynodex.model.SystemCredential;
import com.cynodex.parser.ApplicationNameAndVersionParser;
import com.cynodex.parser.ServerAuthenticationResponseParser;
import com.cynodex.parser.ServerAuthenticationUIDParser;
import com.cynodex.parser.UBXMLParser;
import com.cynodex.security.Security;
import com.cynodex.sync.SyncEngine;
import com.cynodex.message.MessageType;
import com.cynodex.sync.in.MD5Encryption;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.out.ServerErrors;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.sync.ssl.ModifiedX509TrustManager;
import com.cynodex.ui.AccountsActivity;
import com.cynodex.ui.DemoModeSelectionActivity;
import com.cynodex.ui.LoginActivity;
import com.cynodex.ui.LoginLocalActivity;
import com.cynodex.ui.ServerErrorMessageActivity;
import com.cynodex.ui.UIStyle;
import com.cynodex.ui.VersionUpgradeActivity;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.DemoHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.TokenHelper;
import com.cynodex.utils.UpdateManager;
import com.cynodex.utils.uiutils.ProgressButton;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressLint("InlinedApi")
public class AuthenticationService {
	/**
	 * Set to true by a successful local authentication, by the non-demo branch of
	 * continueLoginWithSelectedAccount and by setLoginSuccessful; only logout resets it.
	 * handleActivationResponse does not touch it.
	 */
	private static boolean loginSuccessful = false;
	/**
	 * Set from outside this class; while true, handleActivationResponse stores the login URL (with
	 * its "?local" suffix removed) instead of any URL the server sends, and clears the flag once a
	 * suffix was actually removed.
	 */
	public static boolean containsLocalKeyword = false;
	/**
	 * Used together with progressButton: the activation button is disabled only when the standard
	 * login screen is in use and both references are non-null.
	 */
	public static Activity loginActivity = null;
	/**
	 * Touched only on loginActivity's UI thread, inside the Runnable posted by
	 * handleActivationResponse.
	 */
	public static ProgressButton progressButton = null;

	/**
	 * Entry point of the login flow; each early return leaves the app on whatever screen the
	 * failed step showed, without calling any listener. LoginParameters must already hold the
	 * metadata, because the application name is parsed from it before anything else runs.
	 */
	public static void login(Context context) throws ApplicationException,
			DBException {

		String metaData = LoginParameters.getMetaData();
		// Stored before any other step because checkAndSetActiveAccount and isAccountExist take
		// the application context from FrameworkHelper rather than from a parameter.
		FrameworkHelper.setApplicationContext(context);

		setApplicationNameAndVersion();

		// A false result from storage initialisation ends the login silently; no listener is told.
		if (!PathManager.getInstance().initializeApplicationStorage()) {
			return;
		}

		// The reachability check runs only when a server URL is configured; with a null or empty
		// URL the flow goes straight to account selection.
		if (!Strings.isNullOrEmpty(LoginParameters.getUrl())) {

			// ping reports false only when the server asked for certificate trust and the user
			// declined a certificate that was not already trusted; every other outcome, including
			// HTTP errors, counts as success here.
			boolean isSuccess = ping();

			if (!isSuccess) {
				return;
			}

		}

		// True means an account picker was started (standard AccountsActivity or the custom
		// listener), so the rest of the routing is left to that screen and this call ends here.
		if (checkAndSetActiveAccount()) {
			return;
		}

		continueLoginWithSelectedAccount(context, LoginParameters.getAppName(),
				metaData);

		// Reached only when continueLoginWithSelectedAccount returns without throwing, for example
		// not when a required listener is missing.
		Logger.printReleaseVersion();

	}

	/**
	 * Fills LoginParameters with the application name and version parsed from the metadata. A
	 * parse failure or an empty name raises ApplicationException; the version is stored as the
	 * parser returns it, even if null. Every authentication entry point calls this first, so a
	 * changed metadata file is picked up on each attempt.
	 */
	private static void setApplicationNameAndVersion()
			throws ApplicationException {
		ApplicationNameAndVersionParser parser = null;
		try {
			parser = new ApplicationNameAndVersionParser(
					LoginParameters.getMetaData());
		} catch (Exception e) {
			String errorDetails = "Application name cannot be obtained from the meta data file. Please contact your administrator."
					+ e.getMessage();
			throw new ApplicationException(
					AuthenticationService.class.getName(),
					"loginWithCynodexId", errorDetails);
		}

		String applicationName = parser.getApplicationName();
		// The name is required because it is used later for database initialisation and for the
		// activation XML; only then is the version written.
		if (applicationName == null || applicationName.length() == 0) {
			throw new ApplicationException(
					AuthenticationService.class.getName(),
					"loginWithCynodexId",
					"Invalid application name or no application name available");
		} else {
			LoginParameters.setAppName(applicationName);
		}
		LoginParameters.setAppVersion(parser.getApplicationVersion());

	}

	/**
	 * Fully logs out first (flag cleared, push unregistration, framework shutdown) so the next
	 * account starts from a freshly initialised framework, then repeats only the routing step of
	 * login. Unlike login, it does not re-read the metadata, initialise storage or ping the
	 * server.
	 */
	public static void switchAccount(Context context, CynodexAccount account)
			throws DBException, ApplicationException {
		logout();
		PathManager.getInstance().setActiveAccount(account);

		continueLoginWithSelectedAccount(context, LoginParameters.getAppName(),
				LoginParameters.getMetaData());
	}

	/**
	 * Online sign-in for a device that is not yet activated. After the metadata and
	 * duplicate-account checks it sends the credentials, then branches on HTTP status: 200 goes to
	 * header parsing, 526 to the certificate-trust dialog and a retry, and anything else to an
	 * error message. Results are AuthenticationResponse, or MultipleFrontendUsersResponse when the
	 * server returns several front-end ids to choose from.
	 */
	public static IAuthenticationResponse authenticateAndActivate(
			Context context) {

		try {
			AuthenticationService.setApplicationNameAndVersion();
		} catch (Exception e) {
			IAuthenticationResponse response = null;
			response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE,
					"Not able to read application name and version from metadata.");
			return response;
		}
		// In multi-account mode a folder that already exists for this user, company and URL blocks
		// the sign-in; isAccountExist returns the message to show, or null to continue.
		if (LoginParameters.isMultiAccEnabled()) {
			String status = isAccountExist();
			if (status != null) {
				IAuthenticationResponse response = null;
				response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
						status);
				return response;
			}
		}
		HTTPResponse httpResponse = HTTPConnection
				.authenticateAndActivate(context);

		// The status code alone decides the branch below; the response body is read only in the
		// 200 case or, for other codes, through getErrorMessage.
		int responseCode = httpResponse.getResponseCode();
		switch (responseCode) {

		case 200: {

			Hashtable<String, String> serverFields = httpResponse
					.getServerFields();
			String messageTypeString = serverFields
					.get("X-CYNODEX-MESSAGE-TYPE");
			String messageSubTypeString = serverFields
					.get("X-CYNODEX-MESSAGE-SUB-TYPE");

			int messageType;
			int messageSubType;

			// A missing header gives null, and Integer.parseInt(null) also throws
			// NumberFormatException, so absent and non-numeric headers both end here with the raw
			// header values in the message.
			try {
				messageType = Integer.parseInt(messageTypeString);
				messageSubType = Integer.parseInt(messageSubTypeString);
			} catch (NumberFormatException e) {
				String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
						+ "Technical message - Message Type: "
						+ messageTypeString
						+ "Message Sub Type: " + messageSubTypeString;

				IAuthenticationResponse response = new AuthenticationResponse(
						RESPONSE_STATUS.FAILURE, errorMessage);
				return response;
			}

			IAuthenticationResponse response = null;
			// Checked on the subtype alone, whatever the message type is. The body is decoded with
			// the platform default charset before the text test.
			if (messageSubType == MessageType.MESSAGE_SUBTYPE_GET_LOGIN_TOKEN) {
				// this is for the response having all the FrontEnd ids of the
				// users present on the server
				byte[] data = httpResponse.getResponseBytes();
				String responseText = new String(data);
				// Any body that is empty or contains the text "null" anywhere is treated as
				// "nothing to choose"; for example a body of exactly "null" returns SUCCESS whose
				// message is the subtype name instead of a list of ids.
				if (responseText.isEmpty() || responseText.contains("null")) {
					response = new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,"MESSAGE_SUBTYPE_GET_LOGIN_TOKEN");
				} else {
					response = getAllFrontEndIdsSentFromServer(data);
				}
				return response;
			} else if (messageType == MessageType.MESSAGE_TYPE_SYSTEM	&& 
					messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_MULTIPLE_FRONTEND_USERS) {
				response = getAllFrontEndIdsSentFromServer(httpResponse
						.getResponseBytes());
				return response;
			} else {
				// Passing false selects the single activation notification; register passes true
				// to get the polling variant that waits for email verification.
				response = handleActivationResponse(context, httpResponse,
						false);
			}

			// Runs for SAP and ADS logins whatever the status of the activation response. The
			// first stored system credential whose port name matches the ADS domain, compared
			// case-insensitively, gets the entered user id and password, and then the whole array
			// is saved. Any exception is only logged, so it never changes the returned response.
			LoginParameters.LOGIN_TYPE loginType = LoginParameters
					.getCurrentLoginType();
			if (loginType.equals(LoginParameters.LOGIN_TYPE.SAP) ||
					loginType.equals(LoginParameters.LOGIN_TYPE.ADS)) {
				try {
					SystemCredential[] sysCreds = SystemCredentialManager.getClientCredentials();
					
					if (sysCreds != null && sysCreds.length > 0) {
						for (SystemCredential systemCredential : sysCreds) {
							if (systemCredential.getPortName() != null
									&& systemCredential
											.getPortName()
											.equalsIgnoreCase(
													LoginParameters.getADSDomain())) {
								systemCredential.setUserId(LoginParameters.getADSUserId());
								systemCredential.setPassword(LoginParameters.getADSPassword());
								systemCredential.setPortName(LoginParameters.getADSDomain());
								SystemCredentialManager.saveOrUpdate(sysCreds);
								break;
							}
						}
					}
				} catch (Exception e) {
					Logger.e("Exception caught while saving SystemCredential on successful authentication for ADS or SAP.", e);
				}
			}

			return response;
		}
		// Status 526 is handled as a request for certificate trust: trust is installed and the
		// user answers a certificate dialog shown by ModifiedX509TrustManager.
		case 526: {
			// Set Trust for all the hosts
			try {
				HTTPConnection.trustOurHosts();
			} catch (Exception e) {
				Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class.getSimpleName(),
						"authenticateAndActivate",
						"Error while checking for trusted certificate."
								+ e.getMessage());
			}

			// The empty loop spins until ModifiedX509TrustManager clears isCertificateDialogOpen;
			// it has no sleep or timeout, so this thread stays busy while the dialog is open.
			while (ModifiedX509TrustManager.isCertificateDialogOpen) {

			}
			boolean isCertificateAccepted = ModifiedX509TrustManager
					.isCertificateAccepted();
			if (!isCertificateAccepted) {
				IAuthenticationResponse response = new AuthenticationResponse(
						RESPONSE_STATUS.FAILURE,
						"Certificate not trusted. Please contact your administrator!");
				return response;
			} else {
				// Accepting the certificate repeats the whole method, including the metadata read
				// and the account-existence check, so each further 526 from the server shows the
				// dialog again.
				return authenticateAndActivate(context);
			}

		}
		// For any other status the message depends on the environment; for example status 500 with
		// error text "E" gives the AUTH_ERROR_INVALID_RESPONSE_FROM_SERVER text, then " 500: E".
		default: {

			String errorMessage = null;
			/**
			 * For xGlass
			 */
			boolean runningOnGlass = FrameworkHelper.isRunningOnGlass();
			// Without a usable Context the status code and server text are left out, and only the
			// localised message from MessageHelper is returned.
			if (!runningOnGlass) {
				MessageHelper messageHelper = MessageHelper.getInstance();
				if (context == null || context.getResources() == null) {
					errorMessage = messageHelper
							.getValue("AUTH_ERROR_INVALID_RESPONSE_FROM_SERVER");
				} else {
					errorMessage = messageHelper
							.getValue("AUTH_ERROR_INVALID_RESPONSE_FROM_SERVER")
							+ " "
							+ responseCode
							+ ": "
							+ httpResponse.getErrorMessage();
				}
			}
			// Glass specific
			else {
				errorMessage = httpResponse.getErrorMessage();
			}
			// Glass specific end
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		}

	}

	/**
	 * Registration counterpart of authenticateAndActivate with the same metadata and
	 * duplicate-account checks. Certificate trust is settled before the request instead of
	 * reacting to status 526, and a plain activation response is processed with ui set to true, so
	 * activation keeps polling until email verification ends.
	 */
	public static IAuthenticationResponse register(Context context) {
		try {
			AuthenticationService.setApplicationNameAndVersion();
		} catch (Exception e) {
			IAuthenticationResponse response = null;
			response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE,
					"Not able to read application name and version from metadata.");
			return response;
		}
		if (LoginParameters.isMultiAccEnabled()) {
			String status = isAccountExist();

			if (status != null) {
				IAuthenticationResponse response = null;
				response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
						status);
				return response;
			}
		}
		
		if (LoginParameters.getUrl() != null
				&& LoginParameters.getUrl().toLowerCase().contains("https")) {
			try {
				HTTPConnection.trustOurHosts();
			} catch (Exception e) {
				Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class.getSimpleName(),
						"authenticateAndActivate",
						"Error while checking for trusted certificate."
								+ e.getMessage());
			}
			// When the certificate is already trusted no dialog is awaited and the request goes
			// ahead without asking the user.
			if (!ModifiedX509TrustManager.isAlreadyTrusted) {

				while (ModifiedX509TrustManager.isCertificateDialogOpen) {

				}
				boolean isCertificateAccepted = ModifiedX509TrustManager
						.isCertificateAccepted();
				if (!isCertificateAccepted) {
					IAuthenticationResponse response = new AuthenticationResponse(
							RESPONSE_STATUS.FAILURE,
							"Certificate not trusted. Please contact your administrator!");
					return response;
				}
			}
		}
		// Any status other than 200 falls to the default branch; status 526 has no separate retry
		// here.
		HTTPResponse httpResponse = HTTPConnection.register(context);

		int responseCode = httpResponse.getResponseCode();
		switch (responseCode) {

		case 200: {
			Hashtable<String, String> serverFields = httpResponse
					.getServerFields();
			String messageTypeString = serverFields
					.get("X-CYNODEX-MESSAGE-TYPE");
			String messageSubTypeString = serverFields
					.get("X-CYNODEX-MESSAGE-SUB-TYPE");

			int messageType;
			int messageSubType;

			try {
				messageType = Integer.parseInt(messageTypeString);
				messageSubType = Integer.parseInt(messageSubTypeString);
			} catch (NumberFormatException e) {
				String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
						+ "Technical message - Message Type: "
						+ messageTypeString
						+ "Message Sub Type: " + messageSubTypeString;

				IAuthenticationResponse response = new AuthenticationResponse(
						RESPONSE_STATUS.FAILURE, errorMessage);
				return response;
			}

			IAuthenticationResponse response = null;
			// Both the type and the subtype must match here, and there is no special case for the
			// login-token subtype that authenticateAndActivate handles.
			if (messageType == MessageType.MESSAGE_TYPE_SYSTEM && messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_MULTIPLE_FRONTEND_USERS) {
				// this is for the response having all the FrontEnd ids of the
				// users present on the server
				response = getAllFrontEndIdsSentFromServer(httpResponse
						.getResponseBytes());
				return response;
			} else {
				response = handleActivationResponse(context, httpResponse,
						true);
			}
			return response;
		}
		default: {

			String errorMessage = null;
			/**
			 * For xGlass
			 */
			boolean runningOnGlass = FrameworkHelper.isRunningOnGlass();
			if (!runningOnGlass) {
				MessageHelper messageHelper = MessageHelper.getInstance();
				if (context == null || context.getResources() == null) {
					errorMessage = messageHelper
							.getValue("AUTH_ERROR_INVALID_RESPONSE_FROM_SERVER");
				} else {
					errorMessage = messageHelper
							.getValue("AUTH_ERROR_INVALID_RESPONSE_FROM_SERVER")
							+ " "
							+ responseCode
							+ ": "
							+ httpResponse.getErrorMessage();
				}
			}
			// Glass specific
			else {
				errorMessage = httpResponse.getErrorMessage();
			}
			// Glass specific end
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		}
	}

	/**
	 * Offline sign-in: opens the local database through RuntimeEngine and compares the entered
	 * user id and password with the stored values, without contacting the server. On success it
	 * initialises SyncEngine, sets loginSuccessful and, in multi-account mode, records the active
	 * account as the last login.
	 */
	public static AuthenticationResponse authenticateLocal(Context context) {

		AuthenticationResponse response = null;

		MessageHelper messageHelper = MessageHelper.getInstance();
		String errorMessage;
		String appName = LoginParameters.getAppName();
		String metaData = LoginParameters.getMetaData();

		// appName and metaData above, and this key, are read before setApplicationNameAndVersion
		// runs, so initialize receives the values that LoginParameters held when the method was
		// entered.
		String frameworkKeyId = FrameworkHelper.getUniqueId();

		try {
			AuthenticationService.setApplicationNameAndVersion();
		} catch (Exception e) {
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					"Not able to read application name and version from metadata.");
			return response;
		}

		try {
			// A DBException while opening the runtime is reported to the user as invalid
			// credentials instead of as a database error.
			RuntimeEngine.getInstance().initialize(context, appName, metaData,
					frameworkKeyId);
		} catch (DBException e) {
			errorMessage = messageHelper.getValue("INVALID_CREDENTIALS");
			Logger.e("DBException caught while initialize RuntimeEngine.", e);
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		} catch (ApplicationException e) {
			errorMessage = "Application exception:" + e.getMessage();
			Logger.e(errorMessage);
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

		String databaseUserId = null;
		String databasePassword = null;
		String databaseMD5EncryptedPassword = null;
		try {
			UserSettingsManager userSettingsManager = UserSettingsManager
					.getInstance();
			LOGIN_TYPE loginType = userSettingsManager.getLoginType();
			// Chooses which stored fields to compare against. CYNODEX_ID and EMAIL also load the
			// MD5 password as a fallback; SAP and ADS have no MD5 fallback; any other login type
			// leaves all three values null.
			switch (loginType) {
			case CYNODEX_ID:
				databaseUserId = userSettingsManager.getCynodexUserId();
				databasePassword = userSettingsManager.getCynodexPassword();
				databaseMD5EncryptedPassword = userSettingsManager
						.getMD5Password();
				break;
			case EMAIL:
				databaseUserId = userSettingsManager.getEmail();
				databasePassword = userSettingsManager.getCynodexPassword();
				databaseMD5EncryptedPassword = userSettingsManager
						.getMD5Password();
				break;
			case SAP:
			case ADS:
				databaseUserId = userSettingsManager.getADSUserId();
				databasePassword = userSettingsManager.getADSPassword();
				break;
			default:
				break;
			}
		} catch (DBException e) {
			String errorDetails = "DB Exception while trying to access user credentials: "
					+ e.getMessage();
			Logger.e(errorDetails, e);
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorDetails);
			return response;
		}

		// The entered credentials are always read from the getCynodexUserId and getCynodexPassword
		// fields, whatever the stored login type is.
		String enteredUserId = LoginParameters.getCynodexUserId();
		String enteredPassword = LoginParameters.getCynodexPassword();

		try {
			UserSettingsManager userSettingsManager = UserSettingsManager
					.getInstance();
			LoginParameters.LOGIN_TYPE loginType = userSettingsManager
					.getLoginType();
			// For ADS and SAP the stored password is AES-encrypted, with the key taken as the part
			// of the security key after its last colon: "abc:xyz" yields "xyz", and a key with no
			// colon is used whole because lastIndexOf returns -1. A failed decryption is only
			// logged, so databasePassword keeps its stored value for the comparison below.
			if (loginType == LoginParameters.LOGIN_TYPE.ADS
					|| loginType == LoginParameters.LOGIN_TYPE.SAP) {
				FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager
						.getInstance();
				String activationIdWithKey = frameworkSettingsManager
						.getSecKey();
				String aesKeyStr = activationIdWithKey.substring(
						activationIdWithKey.lastIndexOf(':') + 1,
						activationIdWithKey.length());
				byte[] aesKey = aesKeyStr.getBytes();
				databasePassword = Security.decryptAES(aesKey,
						databasePassword.getBytes());
			}
		} catch (Exception e) {
			Logger.e("Exception caught while decrypting password using AES key.", e);
		}

		// When no plain password is stored but an MD5 value is, the entered password is hashed
		// with MD5Encryption.generateKey and compared with that value instead.
		if (databasePassword == null && databaseMD5EncryptedPassword != null) {
			databasePassword = databaseMD5EncryptedPassword;
			enteredPassword = MD5Encryption.generateKey(enteredPassword);
		}

		// The user id is compared ignoring case, the password exactly; for example "User1" matches
		// a stored "user1" only if the passwords are identical.
		if (databaseUserId.equalsIgnoreCase(enteredUserId)
				&& (databasePassword.equals(enteredPassword))) {

			// After a match made through the MD5 fallback, the entered plain password is stored,
			// so the next local login compares plain text. Errors here are only printed and do not
			// change the result.
			try {
				UserSettingsManager userSettingsManager = UserSettingsManager
						.getInstance();
				LoginParameters.LOGIN_TYPE loginType = userSettingsManager
						.getLoginType();
				switch (loginType) {
				case EMAIL:
				case CYNODEX_ID:
					databasePassword = userSettingsManager.getCynodexPassword();
					databaseMD5EncryptedPassword = userSettingsManager
							.getMD5Password();
					if (databasePassword == null
							&& databaseMD5EncryptedPassword != null) {
						userSettingsManager.setCynodexPassword(LoginParameters
								.getCynodexPassword());
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			String successMessage = messageHelper
					.getValue("AUTHENTICATION_SUCCESSFUL");
			// Sync is initialised only once the credentials have matched, so a failed local login
			// leaves SyncEngine untouched.
			SyncEngine syncEngine = SyncEngine.getInstance();
			syncEngine.initialize();

			loginSuccessful = true;

			// In multi-account mode the account that just logged in is remembered as the last
			// login, the same way as after activation and in setLoginSuccessful.
			if (LoginParameters.isMultiAccEnabled()) {
				PathManager.getInstance().setLastLoginCynodexAccount(
						PathManager.getInstance().getActiveAccount());

			}

			response = new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,
					successMessage);
			return response;

		} else {
			errorMessage = messageHelper.getValue("INVALID_CREDENTIALS");
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

	}

	/**
	 * Verifies the given credentials with the server for a device that is already activated. It
	 * initialises the runtime only if the framework is not yet initialised, puts userId and
	 * password into the LoginParameters fields that match the stored login type, calls
	 * HTTPConnection.authenticate, and on a successful reply rewrites the stored credentials
	 * through updateLoginCredentials.
	 */
	public static AuthenticationResponse reAuthenticate(Context context,
			String userId, String password) {
		AuthenticationResponse response = null;

		MessageHelper messageHelper = MessageHelper.getInstance();
		String errorMessage;
		String appName = LoginParameters.getAppName();
		String metaData = LoginParameters.getMetaData();

		RuntimeEngine runtimeEngine = RuntimeEngine.getInstance();
		// Captured before setApplicationNameAndVersion, so an already initialised framework is
		// never re-initialised here even if the metadata has changed.
		boolean isRuntimeEngineIntialized = RuntimeEngine
				.isFrameworkInitialized();

		try {
			AuthenticationService.setApplicationNameAndVersion();
		} catch (Exception e) {
			response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE,
					"Not able to read application name and version from metadata.");
			return response;
		}

		try {

			if (!isRuntimeEngineIntialized) {
				String frameworkKeyId = FrameworkHelper.getUniqueId();
				runtimeEngine.initialize(context, appName, metaData,
						frameworkKeyId);
			}

			UserSettingsManager userSettingsManager = UserSettingsManager
					.getInstance();
			LoginParameters.LOGIN_TYPE loginType = userSettingsManager
					.getLoginType();
			// The stored login type, not the caller, decides which credential fields receive
			// userId and password; for SAP and ADS the domain is taken from the stored settings.
			switch (loginType) {
			case CYNODEX_ID:
			case EMAIL:
				LoginParameters.setCynodexIdCredentials(userId, password);
				break;
			case SAP:
			case ADS:
				String domain = userSettingsManager.getADSDomain();
				LoginParameters.setADSCredentials(userId, password, domain);
				break;
			default:
				break;
			}
		} catch (DBException e) {
			errorMessage = messageHelper
					.getValue("LOGIN_ACTIVITY_INVALID_USER_ID");
			Logger.e(e.getMessage());
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		} catch (ApplicationException e) {
			errorMessage = "Application exception: " + e.getMessage();
			Logger.e(e.getMessage());
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

		HTTPResponse httpResponse = HTTPConnection.authenticate(context);

		int responseCode = httpResponse.getResponseCode();
		switch (responseCode) {

		case 200: {

			// A SUCCESS reply is downgraded to FAILURE if the new credentials cannot be stored; a
			// FAILURE reply is returned unchanged without touching stored credentials.
			response = handleAuthenticationResponse(httpResponse);
			if (RESPONSE_STATUS.SUCCESS == response.getResponseStatus()) {
				try {
					updateLoginCredentials(httpResponse);
				} catch (DBException e) {
					errorMessage = "DB Exception. Cannot update new password in database after verifying with server: "
							+ e.getMessage();
					Logger.e(errorMessage, e);
					response = new AuthenticationResponse(
							RESPONSE_STATUS.FAILURE, errorMessage);
					return response;
				} catch (ApplicationException e) {
					errorMessage = "Application Exception: " + e.getMessage();
					Logger.e(errorMessage, e);
					response = new AuthenticationResponse(
							RESPONSE_STATUS.FAILURE, errorMessage);
					return response;
				}
			}
			return response;
		}
		default: {

			errorMessage = messageHelper
					.getValue("AUTH_ERROR_INVALID_RESPONSE_FROM_SERVER")
					+ " "
					+ responseCode
					+ ": "
					+ httpResponse.getErrorMessage();
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

		}

	}

	/**
	 * Checks a back-end system credential through the server. On 200 the body is parsed for info
	 * messages: their texts are joined with single spaces into the returned message, each message
	 * is stored by GID, and any message whose category is exactly "FAILURE" makes the result
	 * FAILURE. For example "A" with SUCCESS and "B" with FAILURE give FAILURE with "A B".
	 */
	public static AuthenticationResponse authenticateBackendCredentials(SystemCredential systemCredential) {

		HTTPResponse response = null;
		String status = "";
		try {
			response = HTTPConnection.authenticateBackendCredentials(systemCredential);
		}catch (DBException e) {
			Logger.e("DBException : Exception caught while authenticating Backend Credentials ", e);
		} catch (ApplicationException e) {
			Logger.e("ApplicationException : Exception caught while authenticating Backend Credentials", e);
		}
		// response is still null only when HTTPConnection threw one of the two exceptions caught
		// above, which were only logged.
		if (response == null) return new AuthenticationResponse(RESPONSE_STATUS.FAILURE, "Cannot authenticate. Check the logs for more information.");

		int responseCode = response.getResponseCode();

		if (responseCode == 200) {

			byte[] responseBytes = response.getResponseBytes();
			boolean success = true;

			try {
				UBXMLParser parser = new UBXMLParser(responseBytes, null);

				Vector<InfoMessage> infoMsgs = parser.getInfoMessages();

				// A parse or database exception stops the loop but keeps success true, so the
				// result is SUCCESS carrying whatever messages were joined before the error.
				if (infoMsgs != null && infoMsgs.size() > 0) {

					for (int i = 0; i < infoMsgs.size(); i++) {
						InfoMessage msg = infoMsgs.elementAt(i);
						if (status != null && !status.equalsIgnoreCase("")) {
							status = status + " " + msg.getMessage();
						} else {
							status = msg.getMessage();
						}
						// The category match is case-sensitive, so "failure" in lower case does
						// not mark the check as failed.
						if (msg.getCategory() != null
								&& msg.getCategory().equals("FAILURE")) {
							success = false;

						}

						FrameworkManager.getInstance().getDataManager()
								.insertOrUpdateBasedOnGID(msg);
					}
				}
			} catch (DBException e) {
				Logger.e(
								"DBException while iterating through info messages received from server.",
								e);
			} catch (ApplicationException e) {
				Logger.e("ApplicationException while parsing the data.",
						e);
			}

			if (success) {
				return new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,
						status);
			} else {
				return new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
						status);
			}

		} else {
			return new AuthenticationResponse(RESPONSE_STATUS.FAILURE,response.getErrorMessage());
					
		}

	}

	/**
	 * Returns true only when a picker for two or more stored accounts was started and the caller
	 * must stop. An existing active account, no stored accounts, or exactly one account (which
	 * becomes active) all return false so login continues.
	 */
	private static boolean checkAndSetActiveAccount() {
		CynodexAccount activeAccount = PathManager.getInstance()
				.getActiveAccount();
		if (activeAccount != null) {
			return false;
		}

		List<CynodexAccount> accounts = PathManager.getInstance()
				.getAllAccounts();

		if (accounts == null || accounts.size() == 0) {
			// no accounts found on the device. Continue with normal flow
			return false;
		}

		if (accounts.size() == 1) {
			// no need to show accounts screen. Set the active account and
			// continue
			PathManager.getInstance().setActiveAccount(accounts.get(0));
			return false;
		}

		// With a custom login screen the listener shows the picker; the method returns true even
		// when no listener is registered, in which case nothing is shown.
		if (LoginParameters.getLoginScreenType().equals(
				LoginParameters.LOGIN_SCREEN_TYPE.CUSTOM)) {
			LoginListener loginListener = LoginParameters.getLoginListener();
			if (loginListener != null) {
				loginListener.invokeMultiAccountActivity(accounts);
			}

			return true;
		} else {
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context rather than from an Activity; the extra tells AccountsActivity
			// it was opened to switch accounts.
			Intent intent = new Intent(
					FrameworkHelper.getApplicationContext(),
					AccountsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("SWITCH_ACCOUNT", true);
			FrameworkHelper.getApplicationContext().startActivity(intent);
			return true;
		}

	}

	/**
	 * Chooses the next screen from three facts: whether the active account's database file exists,
	 * whether an upgrade flag is set in the "VERSION_UPGRADE" preferences, and whether demo mode
	 * is allowed. No database with demo mode gives upgrade or demo selection; database and no
	 * upgrade flag gives upgrade check, local login or the listener; everything else gives
	 * activation mode and the upgrade or login screen.
	 */
	private static void continueLoginWithSelectedAccount(Context context,
			String applicationName, String metaData) throws DBException,
			ApplicationException {
		boolean demoModeRequired = LoginParameters.isDemoModeRequired();

		// With no active account the database is treated as absent, so the flow goes to demo mode
		// or activation.
		boolean isDatabaseFileExist = false;
		if (PathManager.getInstance().getActiveAccount() != null) {
			isDatabaseFileExist = PathManager.getInstance()
					.isAppDatabaseFileExists();
		}
		// Defaults to true, but it is read only in the branch where the database exists, where it
		// is always replaced by RuntimeEngine's answer.
		boolean localPasswordRequired = true;
		if (isDatabaseFileExist) {
			localPasswordRequired = RuntimeEngine.getInstance()
					.isLocalPasswordRequired(context, metaData, applicationName);
		}

		// Demo mode is offered only when no database exists; a pending upgrade flag still takes
		// priority over the demo selection screen.
		if (!isDatabaseFileExist && demoModeRequired) {
			// no database. So start in demo mode.
			DemoModeSelectionActivity.setAppName(applicationName);
			SharedPreferences frameworkSettingsPreference = context
					.getSharedPreferences(
							"VERSION_UPGRADE", 0);
			boolean isFrameworkUpgrade = frameworkSettingsPreference
					.getBoolean(
							"FW_DB_UPGRADE",
							false);
			boolean isAppizodeUpgrade = frameworkSettingsPreference.getBoolean(
					"APP_DB_UPGRADE",
					false);
			if (isFrameworkUpgrade || isAppizodeUpgrade) {
				navigateToVersionUpgradeActivity(context);
			} else {
				invokeDemoModeSelectionActivity(context);
			}
			return;
		}

		SharedPreferences frameworkSettingsPreference = context
				.getSharedPreferences(
						"VERSION_UPGRADE", 0);

		boolean isFrameworkUpgrade = frameworkSettingsPreference.getBoolean(
				"FW_DB_UPGRADE",
				false);
		boolean isAppizodeUpgrade = frameworkSettingsPreference.getBoolean(
				"APP_DB_UPGRADE",
				false);
		boolean isVersionUpgrade = isFrameworkUpgrade || isAppizodeUpgrade;

		// Example: database present and FW_DB_UPGRADE true gives isVersionUpgrade true, so this
		// branch is skipped and the else branch sets activation mode and opens the upgrade screen.
		if (isDatabaseFileExist && !isVersionUpgrade) {
			// Database exists and not a version upgrade.
			// check for upgrade
			if (UpdateManager.isUpgrade()) {
				navigateToVersionUpgradeActivity(context);
				return;
			}

			// SAML2 logins never get the local password screen; they go straight to sync
			// initialisation and the demo or success callbacks.
			if (localPasswordRequired
					&& (LoginParameters.getCurrentLoginType() != LoginParameters.LOGIN_TYPE.SAML2)) {
				// invoke login activity in local authentication mode
				LoginParameters
						.setLoginMode(LoginParameters.LOGIN_MODE.CYNODEX_ID_LOCAL_AUTH);
				LoginParameters.setAppName(applicationName);
				invokeLoginActivity(context, true);

			} else {
				// Sync is initialised before either callback, so the application receives its
				// callback with SyncEngine already set up.
				SyncEngine syncEngine = SyncEngine.getInstance();
				syncEngine.initialize();

				boolean demoMode = UserSettingsManager.getInstance()
						.getDemoMode();
				if (demoMode) {
					// Callback to the application to say the application was
					// started in demo mode
					DemoModeListener demoModeListener = LoginParameters
							.getDemoModeListener();
					if (demoModeListener == null) {
						String errorDetails = "No demo mode listener registered";
						throw new ApplicationException(
								AuthenticationService.class.getName(),
								"loginWithCynodexId", errorDetails);

					}
					demoModeListener.applicationStartedInDemoMode(context);
				} else {
					// The flag and the last-login account are set before the listener is checked,
					// so they stay set even if the missing-listener exception below is thrown.
					loginSuccessful = true;

					if (LoginParameters.isMultiAccEnabled()) {
						PathManager.getInstance()
								.setLastLoginCynodexAccount(
										PathManager.getInstance()
												.getActiveAccount());

					}

					// Callback to the application to say the login was
					// successful
					LoginListener loginListener = LoginParameters
							.getLoginListener();
					if (loginListener == null) {
						String errorDetails = "No login listener registered";
						throw new ApplicationException(
								AuthenticationService.class.getName(),
								"loginWithCynodexId", errorDetails);
					}
					loginListener.loginSuccessful();
				}
			}
		} else {
			// application not activated. Invoke app activation screen.
			LoginParameters
					.setLoginMode(LoginParameters.LOGIN_MODE.CYNODEX_ID_AUTH_ACTIVATE);
			LoginParameters.setAppName(applicationName);
			// In activation mode the release version is logged only on the login-screen path;
			// login() logs it again after this method returns.
			if (isVersionUpgrade) {
				navigateToVersionUpgradeActivity(context);
			} else {
				Logger.printReleaseVersion();
				invokeLoginActivity(context, false);
			}
		}

	}

	/**
	 * Returns null when no account folder exists or when the check itself fails, and a
	 * human-readable message when the folder is already there. The account is keyed by the ADS
	 * user for ADS and SAP logins and by the getCynodexUserId value otherwise, together with
	 * company and URL.
	 */
	private static String isAccountExist() {
		CynodexAccount account = null;
		LOGIN_TYPE loginType = LoginParameters.getCurrentLoginType();

		if (loginType.equals(LoginParameters.LOGIN_TYPE.ADS)
				|| loginType.equals(LoginParameters.LOGIN_TYPE.SAP)) {
			account = new CynodexAccount(LoginParameters.getADSUserId(),
					LoginParameters.getCompany(), LoginParameters.getUrl());
		} else {
			account = new CynodexAccount(LoginParameters.getCynodexUserId(),
					LoginParameters.getCompany(), LoginParameters.getUrl());
		}

		String accountPath = account.getAccountPath();

		try {
			String rootDirectory;
			rootDirectory = FrameworkHelper.getApplicationContext()
					.getFilesDir().getAbsolutePath();

			// The existence test looks for <files dir>/ACCOUNTS/<account path>/FRAMEWORK; a bare
			// account folder without the FRAMEWORK subfolder does not count as existing.
			String appPath = rootDirectory + "/ACCOUNTS/"
					+ accountPath;
			appPath = appPath + "/" + "FRAMEWORK";
			File filePath = new File(appPath);
			if (!filePath.exists()) {
				return null;
			}

			String status = "Account :" + account.getCompany() + "/"
					+ account.getUserName() + " already exists!";
			Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class.getSimpleName(),
					"isAccountExist", status);
			return status;
		} catch (Exception e) {
			Logger.e(
					"Error while checking for account existence.", e);
			return null;
		}

	}

	/**
	 * Clears the flag first, then unregisters from push messaging and shuts the framework down,
	 * and finally forgets the last-login account in multi-account mode.
	 */
	public static void logout() {
		loginSuccessful = false;
		RegisterToFCM.unRegistrationFromServer();
		FrameworkHelper.shutdown();

		if (LoginParameters.isMultiAccEnabled()) {
			PathManager.getInstance().setLastLoginCynodexAccount(null);
		}
	}

	/**
	 * Lets outside code mark a login as successful, with the same last-account bookkeeping that
	 * the internal success paths perform.
	 */
	public static void setLoginSuccessful() {
		loginSuccessful = true;
		if (LoginParameters.isMultiAccEnabled()) {

			PathManager.getInstance().setLastLoginCynodexAccount(
					PathManager.getInstance().getActiveAccount());

		}
	}

	public static boolean isLoginSuccessful() {
		return loginSuccessful;
	}

	/**
	 * Here "authenticated" means only that the active account's application database file exists;
	 * it throws if the application name cannot be read from the metadata.
	 */
	public static boolean isAuthenticated() throws ApplicationException,
			DBException {
		setApplicationNameAndVersion();
		return PathManager.getInstance().isAppDatabaseFileExists();
	}

	/**
	 * Asks the server to start password recovery. On 200 the info messages are joined with spaces
	 * and stored by GID, and the result is SUCCESS whatever their categories. On any other status
	 * the result is FAILURE with an empty message, because the body is read only on 200.
	 */
	public static IAuthenticationResponse forgotPassword(){
		HTTPResponse response = null;
		String status = "";
		try {
			response = HTTPConnection.forgotPassword();
		}catch (DBException e) {
			Logger.e("DBException : Exception caught while authenticating Backend Credentials", e);
		} catch (ApplicationException e) {
			Logger.e("ApplicationException : Exception caught while authenticating Backend Credentials", e);
		}
		if (response == null) return new AuthenticationResponse(RESPONSE_STATUS.FAILURE, "Request failed. Check the logs for more information.");

		int responseCode = response.getResponseCode();
		IAuthenticationResponse authenticationResponse; 
		if (responseCode == 200) {

			byte[] responseBytes = response.getResponseBytes();

			try {
				UBXMLParser parser = new UBXMLParser(responseBytes, null);

				Vector<InfoMessage> infoMsgs = parser.getInfoMessages();

				if (infoMsgs != null && infoMsgs.size() > 0) {

					for (int i = 0; i < infoMsgs.size(); i++) {
						InfoMessage msg = infoMsgs.elementAt(i);
						if (status != null && !status.equalsIgnoreCase("")) {
							status = status + " " + msg.getMessage();
						} else {
							status = msg.getMessage();
						}
						FrameworkManager.getInstance().getDataManager()
								.insertOrUpdateBasedOnGID(msg);
					}
				}
			} catch (DBException e) {
				Logger.e(
								"DBException while iterating through info messages received from server",
								e);
			} catch (ApplicationException e) {
				Logger.e("ApplicationException while parsing the data.",
						e);
			}

			authenticationResponse = new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,	status);
		} else {
			authenticationResponse = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,	status);
		}
		return authenticationResponse;

	}

	/**
	 * Sends the token and new password to the server and builds its result exactly like
	 * forgotPassword: SUCCESS with the joined info messages on 200, otherwise FAILURE with an
	 * empty message.
	 */
	public static IAuthenticationResponse resetPassword(String token,String newPassword){
		HTTPResponse response = null;
		String status = "";
		try {
			response = HTTPConnection.resetPassword(token, newPassword);
		}catch (DBException e) {
			Logger.e("DBException : Exception caught while authenticating Backend Credentials", e);
		} catch (ApplicationException e) {
			Logger.e("ApplicationException : Exception caught while authenticating Backend Credentials", e);
		}
		if (response == null) return new AuthenticationResponse(RESPONSE_STATUS.FAILURE, "Request failed. Check the logs for more information.");

		int responseCode = response.getResponseCode();
		IAuthenticationResponse authenticationResponse; 
		if (responseCode == 200) {

			byte[] responseBytes = response.getResponseBytes();

			try {
				UBXMLParser parser = new UBXMLParser(responseBytes, null);

				Vector<InfoMessage> infoMsgs = parser.getInfoMessages();

				if (infoMsgs != null && infoMsgs.size() > 0) {

					for (int i = 0; i < infoMsgs.size(); i++) {
						InfoMessage msg = infoMsgs.elementAt(i);
						if (status != null && !status.equalsIgnoreCase("")) {
							status = status + " " + msg.getMessage();
						} else {
							status = msg.getMessage();
						}
						

						FrameworkManager.getInstance().getDataManager()
								.insertOrUpdateBasedOnGID(msg);
					}
				}
			} catch (DBException e) {
				Logger.e(
								"DBException while iterating through info messages received from server",
								e);
			} catch (ApplicationException e) {
				Logger.e("ApplicationException while parsing the data",
						e);
			}
			

			authenticationResponse = new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,	status);
		} else {
			authenticationResponse = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,	status);
		}
		return authenticationResponse;

	}

	/**
	 * Processes an HTTP 200 reply to activation or registration. A system-activation subtype
	 * completes activation on the device; an authentication-and-activate subtype or a registration
	 * failure is turned into a FAILURE carrying the server's message; any other combination ends
	 * in a generic FAILURE. The ui flag picks the activation notification variant.
	 */
	private static IAuthenticationResponse handleActivationResponse(
			Context context, HTTPResponse httpResponse, boolean ui) {
		Hashtable<String, String> serverFields = httpResponse.getServerFields();

		String serverId = serverFields.get("X-CYNODEX-SERVER-ID");
		String messageTypeString = serverFields
				.get("X-CYNODEX-MESSAGE-TYPE");
		String messageSubTypeString = serverFields
				.get("X-CYNODEX-MESSAGE-SUB-TYPE");
		String password = serverFields
				.get("X-CYNODEX-NEW-PASSWORD");

		// Unlike the callers, empty header values are also rejected here before parsing; null and
		// empty both produce the same technical message.
		if (messageTypeString == null || messageTypeString.equalsIgnoreCase("")
				|| messageSubTypeString == null
				|| messageSubTypeString.equalsIgnoreCase("")) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - Message Type: "
					+ messageTypeString
					+ "Message Sub Type: " + messageSubTypeString;

			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		int messageType;
		int messageSubType;

		try {
			messageType = Integer.parseInt(messageTypeString);
			messageSubType = Integer.parseInt(messageSubTypeString);
		} catch (NumberFormatException e) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - Message Type: "
					+ messageTypeString
					+ "Message Sub Type: " + messageSubTypeString;

			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		// A null body is rejected before parsing; an empty array is passed on and left to the
		// parser.
		byte[] responseBytes = httpResponse.getResponseBytes();
		if (responseBytes == null) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - "
					+ "incoming response stream is null or empty.";
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getName(),
				"handleActivationResponse",
				"Response from server not null. Processing started.");

		// The parser receives the server id and both codes, so the same body yields settings,
		// credentials or info messages depending on the message kind.
		ServerAuthenticationResponseParser responseParser;
		try {
			responseParser = new ServerAuthenticationResponseParser(
					responseBytes, serverId, messageType, messageSubType);
		} catch (ApplicationException e) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message: "
					+ "Cannot parse incoming response from server.";
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		// This combination in a reply means the server refused activation; the parser's info
		// message, or a generic text when there is none, becomes the failure message.
		if ((messageType == MessageType.MESSAGE_TYPE_AUTHENTICATION)
				&& (messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE)) {

			InfoMessage infoMessage = responseParser.getInfoMessage();
			String errorMessage = null;
			if (infoMessage == null) {
				errorMessage = "Authentication failed without a valid error message from the server. Please try again or contact your system administrator";
			} else {
				errorMessage = infoMessage.getMessage();
			}
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;

		} else if ((messageType == MessageType.MESSAGE_TYPE_SYSTEM)
				&& (messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION)) {

			// The button is changed through runOnUiThread because Android views may be modified
			// only on the UI thread.
			if (LoginParameters.getLoginScreenType().equals(
					LoginParameters.LOGIN_SCREEN_TYPE.CYNODEX_STANDARD_SCREEN)
					&& loginActivity != null && progressButton != null) {
				loginActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressButton.setBackground(UIStyle
								.getButtonBGDisabled());
						progressButton.setEnabled(false);

					}
				});
			}
			Hashtable<String, String> frameworkSettings = responseParser
					.getFrameworkSettings();

			if (containsLocalKeyword) {
				String url = LoginParameters.getUrl();
				if (url.contains("?local")) {
					String urlToReplaceLocal = url.substring(url
							.lastIndexOf("?"));
					url = url.replace(urlToReplaceLocal, "");
					containsLocalKeyword = false;
				}
				frameworkSettings.put("URL", url);
			} else {
				// Only the value "YES", in any case, lets the URL the user entered replace the
				// server's URL in the stored settings.
				String allowUrlOverride = frameworkSettings
						.get("OVERRIDE_UMP_URL");
				if ("YES".equalsIgnoreCase(allowUrlOverride)) {
					frameworkSettings.put("URL",
							LoginParameters.getUrl());
				}
			}

			// Token-based login, with no password but token data present: the new-password header
			// is AES-decrypted with the part of SEC_KEY after its last colon and kept as the MD5
			// password, then the token data is cleared. A decryption failure is only printed.
			if ((LoginParameters.getCynodexPassword() == null || LoginParameters
					.getCynodexPassword().isEmpty()) && TokenHelper.isTokenInfoAvailable()) {
				try {
					String key = frameworkSettings
							.get("SEC_KEY");
					String securityKey = key.substring(
							key.lastIndexOf(':') + 1, key.length());
					byte[] keyBytes = (securityKey).getBytes();
					byte[] cynodexEncryptedPassword = password.getBytes();
					LoginParameters.setMD5Password(Security.decryptAES(keyBytes,
							cynodexEncryptedPassword));
					TokenHelper.setData(null);
				} catch (ApplicationException e) {

					e.printStackTrace();
				}
			}
			String applicationId = responseParser.getApplicationId();

			// Both a non-empty settings table and an application id are required; without them
			// nothing is stored and no activation is sent.
			if (frameworkSettings == null || frameworkSettings.size() == 0
					|| applicationId == null || applicationId.length() == 0) {

				String errorMessage = "Authentication response cannot be processed on the device. "
						+ "Please contact your administrator. "
						+ "Technical message: "
						+ "Framework Settings empty or application id not present.";
				IAuthenticationResponse response = new AuthenticationResponse(
						RESPONSE_STATUS.FAILURE, errorMessage);
				return response;
			}

			IAuthenticationResponse response = null;

			// Register uses the variant that resends every 10 seconds until email verification
			// ends; authenticateAndActivate sends a single notification.
			if (ui) {
				response = applicationAssignmentAndSendActivationResponseForRegisterToServer(
						applicationId, frameworkSettings, password);

			} else {
				response = applicationAssignmentAndSendActivationResponseToServer(
						applicationId, frameworkSettings, password);
			}

			// A failed notification returns before the active account is changed, so the device
			// state stays as it was before activation.
			if (response.getResponseStatus() == RESPONSE_STATUS.FAILURE) {
				if (response instanceof AuthenticationResponse) {
					Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class
							.getSimpleName(), "handleActivationResponse",
							((AuthenticationResponse) response).getMessage());

				}

				return response;
			}

			// The account is keyed by the ADS user for ADS and SAP, by the email for EMAIL logins
			// that have one, and otherwise by the getCynodexUserId value. Its URL is the stored
			// "URL" setting, possibly replaced above.
			LOGIN_TYPE loginType = LoginParameters.getCurrentLoginType();
			String serverUrl = frameworkSettings
					.get("URL");

			CynodexAccount account = null;
			if (loginType.equals(LoginParameters.LOGIN_TYPE.ADS)
					|| loginType.equals(LoginParameters.LOGIN_TYPE.SAP)) {
				account = new CynodexAccount(LoginParameters.getADSUserId(),
						LoginParameters.getCompany(), serverUrl);
			} else if (loginType.equals(LoginParameters.LOGIN_TYPE.EMAIL)
					&& LoginParameters.getEmail() != null) {

				account = new CynodexAccount(LoginParameters.getEmail(),
						LoginParameters.getCompany(), serverUrl);

			} else {
				account = new CynodexAccount(
						LoginParameters.getCynodexUserId(),
						LoginParameters.getCompany(), serverUrl);

			}

			// reset Root directory for single account
			if (!LoginParameters.isMultiAccEnabled()) {

				// In single-account mode the account root is reset before the new account becomes
				// active, so every activation starts in a fresh root.
				PathManager.getInstance().resetAccountRootDirectory();
			}
			PathManager.getInstance().setActiveAccount(account);

			Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getSimpleName(),
					"handleActivationResponse",
					"***********Creating Account on Auth & Activation success******** ");

			Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getSimpleName(),
					"handleActivationResponse",
					"***********Account Details ******** "
							+ account.getAccountPath());

			String frameworkKeyId = FrameworkHelper.getUniqueId();

			// Order matters: the framework is initialised first, then the framework, user,
			// credential and mobile settings are written, and only then is the application
			// initialised and activated. A DBException or ApplicationException at any step stops
			// the rest and returns FAILURE.
			try {
				RuntimeEngine runtimeEngine = RuntimeEngine.getInstance();

				String appName = LoginParameters.getAppName();

				runtimeEngine.initializeFramework(context, appName,
						frameworkKeyId);

				populateFrameworkSettings(frameworkSettings);
				updateUserSettings(frameworkSettings, serverFields);
				SystemCredential[] credentialsArr = responseParser.getSystemCredential();
				SystemCredentialManager.saveOrUpdate(credentialsArr);
				
			SaveMobileAppAndUserSettings(responseParser.getMobileAppSettings(),
					responseParser.getMobileAppUserSettings());
				String metaData = LoginParameters.getMetaData();
				runtimeEngine.initializeApplication(context, appName, metaData);

				ApplicationManager appManager = ApplicationManager
						.getInstance();
				appManager.activateApplication(applicationId);

				// The accepted certificate is saved only for https URLs; commit writes the
				// preference synchronously, unlike apply in ping.
				if (LoginParameters.getUrl() != null
						&& LoginParameters.getUrl().toLowerCase()
								.contains("https")
						&& ModifiedX509TrustManager.isCertificateAccepted()) {
					SharedPreferences prefs = LoginParameters.getContext()
							.getSharedPreferences(
									"SSL_CERTIFICATE", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("SSL_CERTIFICATE",
							LoginParameters.getSSLCert());
					editor.commit();

				}
				SyncEngine syncEngine = SyncEngine.getInstance();
				syncEngine.initialize();

			} catch (DBException e) {
				String errorMessage = "Authentication response cannot be processed on the device. "
						+ "Please contact your administrator. "
						+ "Technical message: DB Exception: " + e.getMessage();
				IAuthenticationResponse authenticationResponse = new AuthenticationResponse(
						RESPONSE_STATUS.FAILURE, errorMessage);
				return authenticationResponse;
			} catch (ApplicationException e) {
				String errorMessage = "Authentication response processed on the device. "
						+ "But cannot sent activation response to server. "
						+ "Please contact your administrator. "
						+ "Technical message: Application Exception: "
						+ e.getMessage();
				IAuthenticationResponse authenticationResponse = new AuthenticationResponse(
						RESPONSE_STATUS.FAILURE, errorMessage);
				return authenticationResponse;

			}

			// This is reached only after every storage step succeeded, so the last-login account
			// is never set for a half-finished activation.
			if (LoginParameters.isMultiAccEnabled()) {
				PathManager.getInstance().setLastLoginCynodexAccount(
						PathManager.getInstance().getActiveAccount());

			}

			MessageHelper messageHelper = MessageHelper.getInstance();
			String successMessage = messageHelper
					.getValue("AUTHENTICATION_SUCCESSFUL");
			IAuthenticationResponse authenticationResponse = new AuthenticationResponse(
					RESPONSE_STATUS.SUCCESS, successMessage);
			return authenticationResponse;

		} else if ((messageType == MessageType.MESSAGE_TYPE_AUTHENTICATION)
				&& (messageSubType == MessageType.MESSAGE_SUBTYPE_REGISTER_USER)) {

			// Only a category equal to "FAILURE", case-sensitive, passes on the server's own text;
			// any other registration reply falls through to the generic failure below.
			InfoMessage infoMessage = responseParser.getInfoMessage();
			if (infoMessage != null
					&& infoMessage.getCategory().equals("FAILURE")) {
				IAuthenticationResponse response = new AuthenticationResponse(
						RESPONSE_STATUS.FAILURE, infoMessage.getMessage());
				return response;
			}
		} else {
			// The raw body is logged to help diagnose a type and subtype pair this method does not
			// handle.
			Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class.getName(),
					"handleActivationResponse", new String(responseBytes));
		}

		// Shared fallback for the registration subtype without a FAILURE message and for unknown
		// message kinds.
		String errorMessage = "Cannot authenticate. Contact your administrator. Check the logs for more information.";
		IAuthenticationResponse response = new AuthenticationResponse(
				RESPONSE_STATUS.FAILURE, errorMessage);

		return response;

	}

	/**
	 * Copies every server setting into the framework settings store, one key at a time.
	 */
	private static void populateFrameworkSettings(
			Hashtable<String, String> frameworkSettings) throws DBException {

		FrameworkManager frameworkManager = FrameworkManager.getInstance();
		FrameworkSettingsManager frameworkSettingsManager = frameworkManager
				.getFrameworkSettingsManager();

		for (Enumeration<String> e = frameworkSettings.keys(); e
				.hasMoreElements();) {
			String key = e.nextElement();

			String value = frameworkSettings.get(key);
			// Every key is stored, but the values of ONE_TIME_SECRET and SEC_KEY (matched in any
			// case) are kept out of the log.
			if (!key.equalsIgnoreCase("ONE_TIME_SECRET")
					&& !key.equalsIgnoreCase("SEC_KEY")) {
				Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getName(),
						"populateFrameworkSettings", key + ": " + value);
			}
			frameworkSettingsManager.setField(key, value);

		}
		// When the server sends no LOCAL_PASSWORD setting, it is stored as "YES".
		if (!frameworkSettings
				.containsKey("LOCAL_PASSWORD")) {
			frameworkSettingsManager
					.setLocalPassword("YES");
		}
	}

	/**
	 * Builds the activation XML (Root with the system type, CompanyAlias, ServerId,
	 * ApplicationName and ApplicationId, then a data element with the activation subtype holding
	 * ACT_ID) and sends it once. Only HTTP 200 gives SUCCESS; a send exception or any other status
	 * gives FAILURE.
	 */
	private static IAuthenticationResponse applicationAssignmentAndSendActivationResponseToServer(
			String applicationId, Hashtable<String, String> frameworkSettings,
			String password) {
		String applicationName = LoginParameters.getAppName();
		String activationId = frameworkSettings
				.get("ACT_ID");
		// The server id here comes from the "ServerId" framework setting, not from the response
		// header read in handleActivationResponse.
		String serverId = frameworkSettings.get("ServerId");
		String companyAlias = LoginParameters.getCompany();

		Document senderdocumentRoot = getSenderDocumentRoot(
				MessageType.MESSAGE_TYPE_SYSTEM, serverId,
				companyAlias, applicationName, applicationId);

		Element root = senderdocumentRoot.getDocumentElement();
		Element dataElement = senderdocumentRoot.createElement("data");
		dataElement
				.setAttribute(
						"subtype",
						String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION));
		root.appendChild(dataElement);

		Element activationIdElement = senderdocumentRoot
				.createElement("ACT_ID");
		activationIdElement.appendChild(senderdocumentRoot
				.createTextNode(activationId));
		dataElement.appendChild(activationIdElement);

		byte[] xml;
		try {
			xml = FrameworkHelper.getBytes(senderdocumentRoot);
		} catch (ApplicationException e) {
			String errorDetails = "Cannot get bytes from activation document. Exception:"
					+ e.getMessage();
			return new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorDetails);
		}
		HTTPResponse httpResponse = null;
		try {
			httpResponse = HTTPConnection.notifyApplicationActivation(xml,
					frameworkSettings, password);
		} catch (Exception e) {
			return new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					"Cannot send activation response to server. Exception: "
							+ e.getMessage());
		}

		int httpResponseCode = httpResponse.getResponseCode();

		if (httpResponseCode != 200) {
			return new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE,
					"Cannot send activation response to server. Please try again or contact your administrator.");
		}

		return new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,
				"Application activation sent to server.");

	}

	/**
	 * Builds the same activation XML as the single-send variant, then sends it repeatedly while
	 * email verification is pending. Only the last HTTP response is examined, and 200 is required
	 * for SUCCESS.
	 */
	private static IAuthenticationResponse applicationAssignmentAndSendActivationResponseForRegisterToServer(
			String applicationId, Hashtable<String, String> frameworkSettings,
			String password) {

		String applicationName = LoginParameters.getAppName();
		String activationId = frameworkSettings
				.get("ACT_ID");
		String serverId = frameworkSettings.get("ServerId");
		String companyAlias = LoginParameters.getCompany();

		Document senderdocumentRoot = getSenderDocumentRoot(
				MessageType.MESSAGE_TYPE_SYSTEM, serverId,
				companyAlias, applicationName, applicationId);

		Element root = senderdocumentRoot.getDocumentElement();
		Element dataElement = senderdocumentRoot.createElement("data");
		dataElement
				.setAttribute(
						"subtype",
						String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION));
		root.appendChild(dataElement);

		Element activationIdElement = senderdocumentRoot
				.createElement("ACT_ID");
		activationIdElement.appendChild(senderdocumentRoot
				.createTextNode(activationId));
		dataElement.appendChild(activationIdElement);

		byte[] xml;
		try {
			xml = FrameworkHelper.getBytes(senderdocumentRoot);
		} catch (ApplicationException e) {
			String errorDetails = "Cannot get bytes from activation document. Exception:"
					+ e.getMessage();
			return new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorDetails);
		}

		HTTPResponse httpResponse = null;
		// The waiting flag is raised here, and the loop exits only once
		// ServerErrors.isWaitingEmailVerification returns false, which this method never sets
		// itself.
		ServerErrors.setIsWaitingEmailVerification(true);
		// Each pass sends the notification and then sleeps 10 seconds, so the request runs at
		// least once and the method returns at least 10 seconds later. A send exception ends the
		// loop immediately with FAILURE.
		while (ServerErrors.isWaitingEmailVerification()) {
			try {
				httpResponse = HTTPConnection.notifyApplicationActivation(xml,
						frameworkSettings, password);
			} catch (Exception e) {
				return new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
						"Cannot send activation response to server. Exception: "
								+ e.getMessage());
			}

			// try again in 10 secs
			try {
				// An interrupt is only logged; the loop goes on checking the waiting flag.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class.getName(),
						"applicationAssignmentAndSendActivationResponseForRegisterToServer", "Error in Email verify waiting thread." + e.getMessage());
			}
		}

		// Closes the server error screen if one is still open once waiting has ended.
		if (ServerErrorMessageActivity.activity != null) {

			ServerErrorMessageActivity.activity.finish();
		}

		// Stays 0 when no request was made, which the check below treats as failure.
		int httpResponseCode = 0;
		if (httpResponse != null) {
			httpResponseCode = httpResponse.getResponseCode();

		}

		if (httpResponseCode != 200) {
			return new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE,
					"Cannot send activation response to server. Please try again or contact your administrator.");
		}

		return new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,
				"Application activation sent to server.");

	}

	/**
	 * Inserts each server-supplied application setting as a MobileAppSettings row and each user
	 * setting as sent. Null collections are skipped, and a failed insert is logged and skipped
	 * without stopping the others.
	 */
	private static void SaveMobileAppAndUserSettings(
			Hashtable<String, String> mobileAppSettings, Vector<MobileUserSettings> mobileUserSettings) {

		IDataManager frameworkDataManager = FrameworkManager.getInstance()
				.getDataManager();

		if (mobileAppSettings != null) {

			for (Enumeration<String> e = mobileAppSettings.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				String value = mobileAppSettings.get(key);
				MobileAppSettings appSetting = new MobileAppSettings();
				appSetting.setFieldName(key);
				appSetting.setFieldValue(value);

				try {
					frameworkDataManager.insert(appSetting);

				} catch (DBException e1) {
					Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getName(),
							"SaveMobileAppAndUserSettings",
							"Error while saving Mobile Application Settings."
									+ e1.getMessage());

				}
			}

		}

		if (mobileUserSettings != null) {
			for (int i = 0; i < mobileUserSettings.size(); i++) {
				try {
					frameworkDataManager.insert(mobileUserSettings.elementAt(i));
				} catch (DBException e) {
					Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getName(),
							"SaveMobileAppAndUserSettings",
							"Error while saving Mobile Application User Settings."
									+ e.getMessage());

				}

			}
		}

	}

	/**
	 * Writes the server's identity fields and the current login type into the user settings, then
	 * works out which password to store for that login type. Throws DBException or
	 * ApplicationException, which handleActivationResponse turns into a FAILURE response.
	 */
	private static void updateUserSettings(
			Hashtable<String, String> frameworkSettings,
			Hashtable<String, String> serverFields) throws DBException,
			ApplicationException {

		String userId = frameworkSettings
				.get("UNVIREDID");
		String serverUrl = frameworkSettings.get("URL");
		String companyId = LoginParameters.getCompany();
		String deviceType = frameworkSettings
				.get("FID_TYPE");
		String customId = frameworkSettings
				.get("FEUSERID");

		// Missing FIRST_NAME, LAST_NAME or EMAIL settings are stored as empty strings instead of
		// null.
		String EmailFirstName;
		if (frameworkSettings.containsKey("FIRST_NAME")) {
			EmailFirstName = frameworkSettings
					.get("FIRST_NAME");
		} else {
			EmailFirstName = "";
		}

		String EmailLastName;
		if (frameworkSettings.containsKey("LAST_NAME")) {
			EmailLastName = frameworkSettings
					.get("LAST_NAME");
		} else {
			EmailLastName = "";
		}

		String email;
		if (frameworkSettings.containsKey("EMAIL")) {
			email = frameworkSettings.get("EMAIL");
		} else {
			email = "";
		}

		UserSettingsManager userSettingsManager = UserSettingsManager
				.getInstance();
		userSettingsManager.setServerUrl(serverUrl);
		userSettingsManager.setCynodexUserId(userId);
		userSettingsManager.setCompanyAlias(companyId);
		userSettingsManager.setDeviceType(deviceType);
		userSettingsManager.setCustomDeviceId(customId);
		userSettingsManager.setFirstName(EmailFirstName);
		userSettingsManager.setLastName(EmailLastName);
		userSettingsManager.setEmail(email);

		LoginParameters.LOGIN_TYPE loginType = LoginParameters
				.getCurrentLoginType();
		userSettingsManager.setLoginType(loginType);

		// Stays null for login types other than EMAIL, CYNODEX_ID, SAP and ADS, so null is what
		// gets stored at the end.
		String cynodexPassword = null;
		switch (loginType) {
		case EMAIL:
		case CYNODEX_ID:
			cynodexPassword = LoginParameters.getCynodexPassword();
			String md5Password = LoginParameters.getMD5Password();
			// Without a plain password the MD5 password from LoginParameters is used, or else the
			// one decrypted from the new-password header; it is stored and the token data cleared.
			// A decryption failure is only printed and leaves md5Password empty.
			if (Strings.isNullOrEmpty(cynodexPassword)) {

				if (Strings.isNullOrEmpty(md5Password)) {

					try {
						String key = frameworkSettings
								.get("SEC_KEY");
						String securityKey = key.substring(
								key.lastIndexOf(':') + 1, key.length());

						byte[] keyBytes = (securityKey).getBytes();
						String msg = serverFields
								.get("X-CYNODEX-NEW-PASSWORD");
						byte[] cynodexEncryptedPassword = msg.getBytes();
						md5Password = Security.decryptAES(keyBytes,
								cynodexEncryptedPassword);

					} catch (ApplicationException e1) {

						e1.printStackTrace();
					}
				}

				userSettingsManager.setMD5Password(md5Password);
				TokenHelper.setData(null);
			}
			break;
		case SAP:
		case ADS:

			// For SAP and ADS the server's new password is decrypted and becomes the stored
			// password, and the ADS password is re-encrypted with the same key part so
			// authenticateLocal can decrypt it later.
			String msg = serverFields.get("X-CYNODEX-NEW-PASSWORD");
			String key = frameworkSettings
					.get("SEC_KEY");
			String securityKey = key.substring(key.lastIndexOf(":") + 1,
					key.length());
			cynodexPassword = Security.decryptAES(securityKey.getBytes(),
					msg.getBytes());

			String adsUserId = LoginParameters.getADSUserId();
			String adsPassword = LoginParameters.getADSPassword();
			String adsDomain = LoginParameters.getADSDomain();

			// A null ADS password is stored as null; any other value, even an empty one, is
			// encrypted first.
			if (adsPassword != null) {
				adsPassword = new String(Security.encryptAES(
						securityKey.getBytes(), adsPassword.getBytes()));
			}

			userSettingsManager.setADSUserId(adsUserId);
			userSettingsManager.setADSPassword(adsPassword);
			userSettingsManager.setADSDomain(adsDomain);

			break;
		default:
			break;
		}

		// Written for every login type; for EMAIL and CYNODEX_ID this is the password as entered,
		// which may be null or empty.
		userSettingsManager.setCynodexPassword(cynodexPassword);

	}

	/**
	 * Turns a multiple-users body into a response: a null body, a parse failure, a server info
	 * message or an empty id list each give FAILURE, and otherwise the ids are returned in a
	 * SUCCESS MultipleFrontendUsersResponse.
	 */
	private static IAuthenticationResponse getAllFrontEndIdsSentFromServer(
			byte[] responseBytes) {
		if (responseBytes == null) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - "
					+ "incoming response steam is null or empty.";
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getName(),
				"handleServerResponseAndGetUids",
				"Response from server not null. Processing started.");

		ServerAuthenticationUIDParser serverAuthenticationUIDParser;
		try {
			serverAuthenticationUIDParser = new ServerAuthenticationUIDParser(
					new String(responseBytes));
		} catch (ApplicationException e) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - "
					+ "incoming response steam is null or empty.";
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		InfoMessage infoMessage = serverAuthenticationUIDParser
				.getInfoMessage();
		// Any info message in the body is taken as an error, whatever its category.
		if (infoMessage != null) {
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, infoMessage.getMessage());
			return response;
		}

		Vector<String> uids = serverAuthenticationUIDParser.getFrontendIds();

		if (uids == null || uids.size() == 0) {

			String errorMessage = "Authentication failed without a valid error message from the server. Please try again or contact your system administrator";
			IAuthenticationResponse response = new AuthenticationResponse(
					RESPONSE_STATUS.FAILURE, errorMessage);
			return response;
		}

		IAuthenticationResponse response = new MultipleFrontendUsersResponse(
				RESPONSE_STATUS.SUCCESS, uids);

		return response;

	}

	/**
	 * With a custom screen type the flag is handed to the listener, and nothing happens if none is
	 * registered. With standard screens the flag is not used; the current login mode picks
	 * LoginLocalActivity or LoginActivity instead.
	 */
	private static void invokeLoginActivity(Context context,
			boolean isApplicationPasswordRequired) {
		if (LoginParameters.getLoginScreenType().equals(
				LoginParameters.LOGIN_SCREEN_TYPE.CUSTOM)) {
			LoginListener loginListener = LoginParameters.getLoginListener();

			if (loginListener != null) {

				loginListener
						.invokeAppLoginActivity(isApplicationPasswordRequired);
			}
		} else {

			if (LoginParameters.getLoginMode() == LoginParameters.LOGIN_MODE.CYNODEX_ID_LOCAL_AUTH) {
				Intent intent = new Intent(context, LoginLocalActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			} else {

				Intent intent = new Intent(context, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}

	}

	/**
	 * Starts demo mode selection; setFlags replaces all earlier flags, so the launch uses NEW_TASK
	 * together with CLEAR_TASK, which clears the existing task.
	 */
	private static void invokeDemoModeSelectionActivity(Context context) {
		Intent intent = new Intent(context, DemoModeSelectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);

	}

	/**
	 * Keeps the Context in LoginParameters before launching the upgrade screen; NEW_TASK allows
	 * the launch from a non-Activity context.
	 */
	private static void navigateToVersionUpgradeActivity(Context context) {
		LoginParameters.setContext(context);
		Intent intent = new Intent(context, VersionUpgradeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Creates a new DOM document with a Root element whose type attribute is the message type and
	 * four text children in a fixed order; callers append their own data element. A
	 * ParserConfigurationException is only logged.
	 */
	private static Document getSenderDocumentRoot(int messageType,
			String serverId, String companyAlias, String applicationName,
			String applicationId) {

		Document senderdocumentRoot;

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;

		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
					"getSenderDocumentRoot",
					"Exception while creating a dom document: " + e.getMessage());
		}

		senderdocumentRoot = documentBuilder.newDocument();

		Element root = senderdocumentRoot.createElement("Root");
		root.setAttribute("type", String.valueOf(messageType));
		senderdocumentRoot.appendChild(root);

		Element companyAliasElement = senderdocumentRoot
				.createElement("CompanyAlias");
		companyAliasElement.appendChild(senderdocumentRoot
				.createTextNode(companyAlias));
		root.appendChild(companyAliasElement);

		Element serverIdElement = senderdocumentRoot
				.createElement("ServerId");
		serverIdElement.appendChild(senderdocumentRoot.createTextNode(serverId));
		root.appendChild(serverIdElement);

		Element applicationNameElement = senderdocumentRoot
				.createElement("ApplicationName");
		applicationNameElement.appendChild(senderdocumentRoot
				.createTextNode(applicationName));
		root.appendChild(applicationNameElement);

		Element applicationIdElement = senderdocumentRoot
				.createElement("ApplicationId");
		applicationIdElement.appendChild(senderdocumentRoot
				.createTextNode(applicationId));
		root.appendChild(applicationIdElement);
		return senderdocumentRoot;
	}

	/**
	 * After a successful online check, rewrites the stored credentials for the stored login type:
	 * CYNODEX_ID and EMAIL store the entered password, and SAP and ADS store a password decrypted
	 * from the server's new-password header.
	 */
	private static void updateLoginCredentials(HTTPResponse httpResponse)
			throws DBException, ApplicationException {
		UserSettingsManager userSettingsManager = UserSettingsManager
				.getInstance();
		LOGIN_TYPE loginType = userSettingsManager.getLoginType();
		switch (loginType) {
		case CYNODEX_ID:
		case EMAIL:
			String newPassword = LoginParameters.getCynodexPassword();
			userSettingsManager.setCynodexPassword(newPassword);
			// An empty entered password means token login: the MD5 value is decrypted from the
			// new-password header and stored, and token data is cleared. A decryption failure is
			// only printed.
			if (newPassword == null || newPassword.isEmpty()) {
				try {
					FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager
							.getInstance();
					String activationIdWithKey = frameworkSettingsManager
							.getSecKey();
					String key = activationIdWithKey.substring(
							activationIdWithKey.lastIndexOf(':') + 1,
							activationIdWithKey.length());

					byte[] keyBytes = (key).getBytes();
					String msg = httpResponse
							.getServerFields()
							.get("X-CYNODEX-NEW-PASSWORD");
					byte[] cynodexEncryptedPassword = msg.getBytes();
					String md5password = Security.decryptAES(keyBytes,
							cynodexEncryptedPassword);
					userSettingsManager.setMD5Password(md5password);
					TokenHelper.setData(null);
				} catch (ApplicationException e1) {

					e1.printStackTrace();
				}

			}
			break;
		case SAP:
		case ADS:
			String adsPassword = LoginParameters.getADSPassword();
			Hashtable<String, String> serverFields = httpResponse
					.getServerFields();

			String messageFromServer = serverFields
					.get("X-CYNODEX-NEW-PASSWORD");
			FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager
					.getInstance();
			String activationIdWithKey = frameworkSettingsManager.getSecKey();
			String key = activationIdWithKey.substring(
					activationIdWithKey.lastIndexOf(":") + 1,
					activationIdWithKey.length());
			String newCynodexPasswordFromServer = Security
					.decryptAES(key.getBytes(),
							messageFromServer.getBytes());

			// An empty decrypted password makes this throw, and reAuthenticate then returns
			// FAILURE even though the server accepted the credentials.
			if (newCynodexPasswordFromServer == null
					|| newCynodexPasswordFromServer.length() == 0) {
				throw new ApplicationException(
						AuthenticationService.class.getName(),
						"updateLoginCredentials",
						"New Cynodex password from server invalid");
			}

			// The ADS password is re-encrypted with the same key part before storing; null or
			// empty values are stored as they are.
			if (adsPassword != null && !adsPassword.isEmpty()) {
				adsPassword = new String(Security.encryptAES(key.getBytes(),
						adsPassword.getBytes()));
			}

			userSettingsManager.setADSPassword(adsPassword);
			userSettingsManager
					.setCynodexPassword(newCynodexPasswordFromServer);
			break;
		default:
			break;
		}
	}

	/**
	 * Interprets a 200 reply to reAuthenticate with the same header and body checks as
	 * handleActivationResponse. Only the authentication subtype is accepted: a "SUCCESS" category,
	 * in any case, gives SUCCESS with the server text or the localised default, and anything else
	 * gives FAILURE with the server text.
	 */
	private static AuthenticationResponse handleAuthenticationResponse(
			HTTPResponse httpResponse) {

		AuthenticationResponse response = null;

		Hashtable<String, String> serverFields = httpResponse.getServerFields();

		String serverId = serverFields.get("X-CYNODEX-SERVER-ID");
		String messageTypeString = serverFields
				.get("X-CYNODEX-MESSAGE-TYPE");
		String messageSubTypeString = serverFields
				.get("X-CYNODEX-MESSAGE-SUB-TYPE");

		if (messageTypeString == null || messageTypeString.equalsIgnoreCase("")
				|| messageSubTypeString == null
				|| messageSubTypeString.equalsIgnoreCase("")) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - Message Type: "
					+ messageTypeString
					+ "Message Sub Type: " + messageSubTypeString;
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

		int messageType;
		int messageSubType;

		try {
			messageType = Integer.parseInt(messageTypeString);
			messageSubType = Integer.parseInt(messageSubTypeString);
		} catch (NumberFormatException e) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - Message Type: "
					+ messageTypeString
					+ "Message Sub Type: " + messageSubTypeString;
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

		byte[] responseBytes = httpResponse.getResponseBytes();
		if (responseBytes == null) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message - "
					+ "incoming response stream is null or empty.";
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

		Logger.log(Logger.LEVEL_IMPORTANT, AuthenticationService.class.getName(),
				"handleAuthenticationResponse",
				"Response from server not null. Processing started.");

		ServerAuthenticationResponseParser responseParser;
		try {
			responseParser = new ServerAuthenticationResponseParser(
					responseBytes, serverId, messageType, messageSubType);
		} catch (ApplicationException e) {
			String errorMessage = "Incorrect response from the server. Cannot authenticate. Please try again. "
					+ "Technical message: "
					+ "Cannot parse incoming response from server.";
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
			return response;
		}

		String errorMessage = null;
		// Any other type and subtype pair, even a valid activation reply, is reported as a generic
		// failure.
		if ((messageType == MessageType.MESSAGE_TYPE_AUTHENTICATION)
				&& (messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION)) {

			InfoMessage infoMessage = responseParser.getInfoMessage();

			if (infoMessage == null) {
				errorMessage = "Authentication failed without a valid error message from the server. Please try again or contact your system administrator";
				response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
						errorMessage);
				return response;
			}

			String category = infoMessage.getCategory();
			String message = infoMessage.getMessage();

			// An empty success text is replaced by AUTHENTICATION_SUCCESSFUL, so a successful
			// response always carries a message.
			if ("SUCCESS".equalsIgnoreCase(category)) {

				if (message == null || message.equalsIgnoreCase("")) {
					MessageHelper messageHelper = MessageHelper.getInstance();
					message = messageHelper
							.getValue("AUTHENTICATION_SUCCESSFUL");
				}
				response = new AuthenticationResponse(RESPONSE_STATUS.SUCCESS,
						message);
			} else {
				response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
						message);
			}

		} else {
			errorMessage = "Cannot authenticate. Contact your administrator. Check the logs for more information.";
			response = new AuthenticationResponse(RESPONSE_STATUS.FAILURE,
					errorMessage);
		}

		return response;
	}

	/**
	 * Rejects null or empty demo data before storing the context and handing the data to
	 * DemoHelper.
	 */
	public static void loginWithDemoData(Context context, String data)
			throws Exception {
		if (Strings.isNullOrEmpty(data)) {
			throw new Exception("Demo data cannot be Null");
		}
		FrameworkHelper.setApplicationContext(context);
		DemoHelper.initializeDemoMode(data);
	}

	/**
	 * Checks that the server is reachable; only status 526 is examined, and every other code
	 * returns true.
	 */
	private static boolean ping() {
		HTTPResponse response = HTTPConnection.ping();

		if (response.getResponseCode() == 526) {
			try {
				HTTPConnection.trustOurHosts();
			} catch (Exception e) {
				Logger.e("Error while checking for trusted certificate."
						+ e.getMessage());

			}

			// Spins until the certificate dialog closes, with no sleep or timeout.
			while (ModifiedX509TrustManager.isCertificateDialogOpen) {

			}
			boolean isCertificateAccepted = ModifiedX509TrustManager
					.isCertificateAccepted();
			if (!isCertificateAccepted) {
				// A declined certificate still passes when it was trusted earlier, so only a
				// declined, never-trusted certificate stops login.
				return ModifiedX509TrustManager.isAlreadyTrusted;

			} else {
				// The accepted certificate leads to another ping, and it is saved to preferences
				// only when that retry returns true.
				boolean isSuccess = ping();
				if (isSuccess) {
					
					SharedPreferences prefs = LoginParameters.getContext()
							.getSharedPreferences(
									"SSL_CERTIFICATE", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("SSL_CERTIFICATE",
							LoginParameters.getSSLCert());
					// apply writes the preference asynchronously, so the method returns without
					// waiting for the write.
					editor.apply();
					return true;
				}
			}
		}

		return true;
	}

}
