/*
 * Static helpers around networking. Two hasCoverage variants read the active network from
 * ConnectivityManager and accept only Wi-Fi, mobile or Ethernet types. The variant taking a flag
 * also applies the attachment connection preference from the framework settings. isEmulator
 * guesses from Build fields whether the app runs on an emulator, and getResponseText maps HTTP
 * status codes to readable messages.
 */
package com.cynodex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;

import java.net.HttpURLConnection;

public class NetworkUtil {
	
	/**
	 * Checks only the type of the active network, not whether it reports itself connected; any
	 * type other than the three listed, or no active network at all, gives false.
	 */
	public static final boolean hasCoverage() {
		ConnectivityManager connManager = (ConnectivityManager) FrameworkHelper
			.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// getSystemService can return null, which is treated as no coverage.
		if (connManager == null)
			return false;

		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}

		boolean wifiConnectionAvailable = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		boolean mobileConnectionAvailable = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		boolean ethernetConnectionAvailable = networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;

		if (wifiConnectionAvailable ||mobileConnectionAvailable ||  ethernetConnectionAvailable
		) {
			return true;
		}
		return false;
	}

	/**
	 * Applies the same type check, then consults settings. Example: on a mobile network with an
	 * attachment preference of "wifi", an attachment call returns false while a non-attachment
	 * call returns true.
	 */
	public static final boolean hasCoverage(boolean isAttachmentOperation) {

		ConnectivityManager connManager = (ConnectivityManager) FrameworkHelper
			.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connManager == null)
			return false;

		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}

		boolean wifiConnectionAvailable = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		boolean mobileConnectionAvailable = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		boolean ethernetConnectionAvailable = networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;

		if (wifiConnectionAvailable || mobileConnectionAvailable || ethernetConnectionAvailable) {
			try {
				// The settings manager is fetched on every call, even when the flag is false, so a
				// DBException here makes any call return false.
				FrameworkSettingsManager frameworkSettingsManager = FrameworkManager
					.getInstance()
					.getFrameworkSettingsManager();

				if (isAttachmentOperation) {
					String networkPrefForAttachment = frameworkSettingsManager
						.getAttachmentConnection();
					// The constant is the receiver of equalsIgnoreCase, so a null preference does
					// not throw and falls through to true.
					if ("WIFI".equalsIgnoreCase(networkPrefForAttachment)) {
						// for attachment operation only wifi is/are allowed
						if (wifiConnectionAvailable) {
							return true;
						}
						return false;
					}
					// Any preference other than "WIFI", in any letter case, lets all three network
					// types carry attachments.
					return true;
				}
				return true;
			} catch (DBException e) {
				Logger.e(
					"DBException caught while checking for connection preference(wifi/mobile data) in database:"
						+ e.getMessage(), e);
				// A settings read failure is reported as no coverage rather than passed to the
				// caller.
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns true if any one of these Build field tests matches. The BRAND and DEVICE tests must
	 * both start with "generic" to count, while FINGERPRINT alone starting with "generic" or
	 * "unknown" is enough.
	 */
	public static final boolean isEmulator(){
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}
	/**
	 * Returns a fixed message for the status codes listed and the empty string, never null, for
	 * any other code; for example 404 gives the "Not found" text and 302 gives "".
	 */
	public static final String getResponseText(int responseCode) {

		String responseText = "";

		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
			responseText = "Successful.";
			break;

		case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
			responseText = "Not acceptable.";
			break;
			
		case HttpURLConnection.HTTP_BAD_REQUEST:
			responseText = "Bad request. The request could not be understood by the server due to malformed syntax.";
			break;

		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			responseText = "Internal server error. The server encountered an unexpected condition which prevented it from fulfilling the request.";
			break;

		case HttpURLConnection.HTTP_NOT_FOUND:
			responseText = "Not found. The server has not found anything matching the Request-URI.";
			break;

		case HttpURLConnection.HTTP_FORBIDDEN:
			responseText = "Forbidden. The server understood the request, but is refusing to fulfill it.";
			break;

		case HttpURLConnection.HTTP_UNAVAILABLE:
			responseText = "Service unavailable. The server is currently unable to handle the request due to a temporary overloading or maintenance of the server.";
			break;
			
		case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
			responseText = "Not implemented. The server does not support the functionality required to fulfill the request.";
			break;

		case HttpURLConnection.HTTP_BAD_GATEWAY:
			responseText = "Bad gateway. The server, while acting as a gateway or proxy, received an invalid response from the upstream server it accessed in attempting to fulfill the request.";
			break;

		case HttpURLConnection.HTTP_BAD_METHOD:
			responseText = "Method not allowed. The method specified in the Request-Line is not allowed for the resource identified by the Request-URI.";
			break;

		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			responseText = "Request timeout. The client did not produce a request within the time that the server was prepared to wait.";
			break;

		case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			responseText = "Gateway timeout. The server, while acting as a gateway or proxy, did not receive a timely response from the upstream server specified by the URI.";
			break;

		case HttpURLConnection.HTTP_GONE:
			responseText = "Gone. The requested resource is no longer available at the server and no forwarding address is known.";
			break;

		case HttpURLConnection.HTTP_VERSION:
			responseText = "HTTP version not supported. The server does not support, or refuses to support, the HTTP protocol version that was used in the request message.";
			break;

		case HttpURLConnection.HTTP_PROXY_AUTH:
			responseText = "Proxy authentication required.";
			break;

		case HttpURLConnection.HTTP_NO_CONTENT:
			responseText = "No content. The server successfully processed the request, but is not returning any content.";
			break;

		case HttpURLConnection.HTTP_UNAUTHORIZED:
			responseText = "Unauthorized request. The request requires user authentication.";
			break;
			
		// HttpURLConnection.getResponseCode returns -1 when the response is not valid HTTP; -1 and
		// 0 share the connection-failure message.
		case -1:
        case 0:
            responseText = "Cannot connect to server. Please try again later.";
            break;

		// Unlisted codes keep the empty string set at the start.
		default:
			break;
		}

		return responseText;
	}
}
