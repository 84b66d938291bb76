/*
 * Reads the X_CYNODEX_SYSTEM_ERROR header of a sync response and turns its numeric code into a
 * reaction on the device. Each non-empty code first stops DataSender. The code then either resets
 * the app behind an error screen, shows a message-only screen, hands off to a registered
 * password-change listener, or does nothing more. The text for ServerErrorMessageActivity goes
 * into the shared com.cynodex.utils.Context under MESSAGE_TO_DISPLAY. Static flags record which
 * kind of screen was raised, and other code can read them through the static getters.
 */
package com.cynodex.sync.out;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Strings;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.ui.ServerErrorMessageActivity;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.UIConstants;

import java.util.Hashtable;

import okhttp3.Response;

public class ServerErrors {
	
	/**
	 * Set to true by codes 4, 15 and 16 when no password-change listener takes over. Set back to
	 * false by invokeMessageAndResetApplication on every app reset.
	 */
	private static boolean isPasswordChange = false;
	
	//isDisplayMessageOnly is used when username is disabled by server
	private static boolean isDisplayMessageOnly = false;
	
	//isWaitingEmailVerification is set when error code 17 (email not verified) is received,
	//and cleared once a response without a system error arrives.
	public static boolean isWaitingEmailVerification() {
		return isWaitingEmailVerification;
	}

	/**
	 * Public, so code outside this class can also clear the flag after verification. Inside this
	 * class it is set only by code 17 and cleared only when a response arrives without an error
	 * header.
	 */
	public static void setIsWaitingEmailVerification(boolean isWaitingEmailVerification) {
		ServerErrors.isWaitingEmailVerification = isWaitingEmailVerification;
	}

	/**
	 * Stays true across calls until a response without the error header arrives. Then
	 * handleUNIErrorCodesRelatedToSync clears it.
	 */
	private static boolean isWaitingEmailVerification = false;

	/**
	 * Replaced from LoginParameters on each handled code. The private helpers start activities
	 * with it, so they depend on that assignment having run first.
	 */
	private static Context context;
	private static final MessageHelper MESSAGE_HELPER = MessageHelper
			.getInstance();
	

	/**
	 * This method checks for and handles some UNI specific error codes
	 * 
	 * Note: X_CYNODEX_SYSTEM_ERROR is server HTTP field. refer
	 * DataSender/HTTPConnection class
	 * 
	 * 
	 * @return true if supplied arguments have system errors
	 * 
	 * @param serverHTTPFields
	 *            server HTTP fields of the response
	 * @param response
	 *            HTTP response
	 */
	
	public static boolean handleUNIErrorCodesRelatedToSync(Hashtable serverHTTPFields, Response response) {

		// A null field table returns false before the response header is read. The table is used
		// only for this check.
		if (serverHTTPFields == null) {
			return false;
		}
		//To check errors generated from UNI server
		String errorCode = response.header("X_CYNODEX_SYSTEM_ERROR", "");

		// A missing header and an empty one both count as "no system error". Clearing the waiting
		// flag here ends an email-verification wait once a clean response comes back.
		if (Strings.isNullOrEmpty(errorCode)) {
			//Not guaranteed to be UNI Server error
			if (isWaitingEmailVerification)
				isWaitingEmailVerification = false;
			return false;
		}
			
		// The sender is stopped before the code is parsed or matched. This happens for every code,
		// including 11, 14, 17 and codes with no case.
		DataSender.getInstance().stop();
		// A header that is not a number throws NumberFormatException out of this method, after the
		// sender has already been stopped.
		int errCode = Integer.parseInt(errorCode);
		
		Logger.log(Logger.LEVEL_IMPORTANT, HTTPConnection.class.getName(), "handleHTTPErrorCodes", "Error Code :" + errCode);
		// The context must be set before the switch, because every branch that starts an activity,
		// including those inside handleApplicationReset, uses it.
		context = LoginParameters.getContext();
		// Codes 1, 2, 5, 6, 7, 10, 12 and 13 reset the app, code 3 shows a message only, codes 4,
		// 15 and 16 take the password path, and codes 11 and 14 only return true. Code 17 and any
		// unlisted code return false.
		switch (errCode) {
		case 1:
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. User not found. Code: "
							+ errorCode);
			//User does not exist
			String errorMessage = MESSAGE_HELPER
					.getValue("UNI_ERROR_USER_NOT_FOUND");
			// The message shown gets the user and front-end ids as a prefix when both are
			// available; see handleApplicationReset.
			handleApplicationReset(errorMessage);
			return true;

		case 2:
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. Device / frontend user not found. Code: "
							+ errorCode);
			//Activation code vs user does not exist
			
			String errorMesssage = MESSAGE_HELPER
					.getValue("UNI_ERROR_FE_USER_NOT_FOUND");
			
			handleApplicationReset(errorMesssage);
			return true;

		case 3:
			
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. User disabled. Code: "
							+ errorCode);
			
			String userDisabledMsg = MESSAGE_HELPER
					.getValue("UNI_ERROR_USER_DISABLED");
			// Unlike the reset path, this intent carries no task flags, and the password-change
			// flag is left as it was.
			setDisplayMessageOnly(true);
			com.cynodex.utils.Context.getInstance().add(UIConstants.MESSAGE_TO_DISPLAY, userDisabledMsg);
			Intent intentUserDisabled = new Intent(context, ServerErrorMessageActivity.class);
			context.startActivity(intentUserDisabled);
			return true;

		case 4:
			// The listener runs only when the app has opted in and also registered one. Otherwise
			// the reset message is stored and the error screen opens with the password-change flag
			// set.
			if (LoginParameters.getHandlePasswordChanged() && LoginParameters.getPasswordChangeListener() != null) {
				LoginParameters.getPasswordChangeListener()
						.handlePasswordChange();
				return true;
			} else {
			
			String passwordChangeMsg = MESSAGE_HELPER
					.getValue("UNI_ERROR_PASSWORD_RESET");
			setPasswordChange(true);
			com.cynodex.utils.Context.getInstance().add(UIConstants.MESSAGE_TO_DISPLAY, passwordChangeMsg);
			Intent intentPasswordChanged = new Intent(context, ServerErrorMessageActivity.class);
			context.startActivity(intentPasswordChanged);
			} 
			return true;
		case 5:
			
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. Application undeployed for user. Code: "
							+ errorCode);
			
			String appNotAssignedMsg =	MESSAGE_HELPER
					.getValue("UNI_ERROR_APP_UNDEPLOYED");
			handleApplicationReset(appNotAssignedMsg);
			return true;
			
		case 6:
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. Application deleted or not found. Code: "
							+ errorCode);
			String appNotFoundMsg = MESSAGE_HELPER
					.getValue("UNI_ERROR_APP_DELETED_OR_NOT_FOUND");
			handleApplicationReset(appNotFoundMsg);
			return true;
		case 7:
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. Application not active for user. Code: "
							+ errorCode);
		
			String appNotActive = MESSAGE_HELPER
					.getValue("UNI_ERROR_APP_NOT_ACTIVE_FOR_USER");
			handleApplicationReset(appNotActive);
			return true;

		case 10:
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. Invalid Server. Code: "
							+ errorCode);
			
			String serverIdWrong = MESSAGE_HELPER
					.getValue("UNI_ERROR_INCORRECT_SERVER_ID");
			handleApplicationReset(serverIdWrong);
			return true;

		// The code is reported as a system error, but the only action beyond the earlier sender
		// stop is this return.
		case 11:
			return true;
				
		case 12:
			String versionMismatchMsg = MESSAGE_HELPER
					.getValue("MOBILE_APP_VERSION_ERROR");
				
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. App version mismatch. Code: "
							+ errorCode);
			
			handleApplicationReset(versionMismatchMsg);
			return true;

		case 13:
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleUNIErrorCodes",
					"UNI Server Code Received. Invalid One Time Token. Code: "
							+ errorCode);
			String oneTimeTokenInvalid = MESSAGE_HELPER
					.getValue("UNI_ERROR_INCORRECT_ONE_TIME_TOKEN");
			handleApplicationReset(oneTimeTokenInvalid);
			return true;
			
		case 14:
			return true;
	
		// Handled the same way as code 4, with the same message key.
		case 15: 
			if (LoginParameters.getHandlePasswordChanged()
					&& LoginParameters.getPasswordChangeListener() != null) {
				LoginParameters.getPasswordChangeListener()
						.handlePasswordChange();
				return true;
			} else {

				String message = MESSAGE_HELPER
						.getValue("UNI_ERROR_PASSWORD_RESET");
				setPasswordChange(true);
				com.cynodex.utils.Context.getInstance().add(UIConstants.MESSAGE_TO_DISPLAY, message);
				Intent intent = new Intent(context,
						ServerErrorMessageActivity.class);
				context.startActivity(intent);
			}
			return true;
		// Handled the same way as codes 4 and 15, with the same message key.
		case 16: 
			if (LoginParameters.getHandlePasswordChanged() && LoginParameters.getPasswordChangeListener() != null) {
				LoginParameters.getPasswordChangeListener().handlePasswordChange();
				return true;
			} else {			
				String passwordExpiredMsg = MESSAGE_HELPER
						.getValue("UNI_ERROR_PASSWORD_RESET");
				setPasswordChange(true);
				com.cynodex.utils.Context.getInstance().add(UIConstants.MESSAGE_TO_DISPLAY, passwordExpiredMsg);
				Intent passwordChange = new Intent(context, ServerErrorMessageActivity.class);
				context.startActivity(passwordChange);
			}
			return true;
		// Returns false even though the sender was stopped, so the caller does not treat this
		// response as a system error.
		case 17: 
			
			String emailMessage = MESSAGE_HELPER.getValue("EMAIL_NOT_VERIFIED");
			
			//Show the message only if the error screen is not already open
			if (ServerErrorMessageActivity.activity==null) {
				setIsWaitingEmailVerification(true);
				com.cynodex.utils.Context.getInstance().add(UIConstants.MESSAGE_TO_DISPLAY, emailMessage);
				Intent emailNotVerified = new Intent(context,ServerErrorMessageActivity.class);
				context.startActivity(emailNotVerified);
			}
			return false;	
		}
		// Unlisted codes, for example 8 or 9, return false after the sender has already been
		// stopped.
		return false;
		

	}

	/**
	 * The message is prefixed as "userId, frontEndUserId: message", for example "u1, fe9: "
	 * followed by the text. If a settings lookup throws, the exception is logged and the message
	 * without a prefix is still shown.
	 */
	private static void handleApplicationReset(String errorMessage) {
		try {
			UserSettingsManager userSettingsManager = UserSettingsManager
					.getInstance();
			FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager
					.getInstance();
			String userID = userSettingsManager.getCynodexUserId();
			String appID = frameworkSettingsManager.getFrontEndUserId();
			// Both ids must be non-null. If only one is present, no prefix is added.
			if (userID != null && appID != null){
				errorMessage = userID + ", " + appID + ": " + errorMessage;
			} 
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR, ServerErrors.class.getName(),
					"handleApplicationReset", "Exception: " + e.getMessage());
		} finally {
			// Placed in finally so the reset screen opens even when reading the ids failed.
			invokeMessageAndResetApplication(errorMessage);
		}
	}

	/**
	 * NEW_TASK together with CLEAR_TASK removes the current task's activities, so the error screen
	 * becomes the only one left. The message is stored only after startActivity has been called.
	 */
	private static void invokeMessageAndResetApplication(String errorMessage) {
		Intent intent = new Intent(context, ServerErrorMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		// Clears a password-change flag that codes 4, 15 or 16 may have left set earlier.
		setPasswordChange(false);
		com.cynodex.utils.Context.getInstance().add(UIConstants.MESSAGE_TO_DISPLAY, errorMessage);
	}

	public static boolean isPasswordChange() {
		return isPasswordChange;
	}

	public static void setPasswordChange(boolean isPasswordChange) {
		ServerErrors.isPasswordChange = isPasswordChange;
	}

	public static boolean isDisplayMessageOnly() {
		return isDisplayMessageOnly;
	}

	/**
	 * Set to true only by code 3 here. Nothing in this class sets it back to false.
	 */
	public static void setDisplayMessageOnly(boolean isDisplayMessageOnly) {
		ServerErrors.isDisplayMessageOnly = isDisplayMessageOnly;
	}

}
