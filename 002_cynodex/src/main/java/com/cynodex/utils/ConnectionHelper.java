/*
 * Checks whether the server answers by posting a system message whose data element has the ping
 * subtype to ADMIN_SERVICES. It returns true only for HTTP status 200. Errors from reading
 * settings or building the document are passed on to the caller.
 */
package com.cynodex.utils;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.message.MessageType;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.response.HTTPResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConnectionHelper {

	public static boolean ping(final int timeout) throws DBException, ApplicationException {

		FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
		String serverId = frameworkSettingsManager.getServerId();

		ApplicationManager applicationManager = ApplicationManager.getInstance();
		String applicationId = applicationManager.getApplicationId();
		String applicationName = applicationManager.getApplicationName();

		// ping request
		Document dom = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, null, serverId,
				applicationName, applicationId);

		Element rootElement = dom.getDocumentElement();
		Element pingDataElement = dom.createElement("data");
		pingDataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_PING));
		rootElement.appendChild(pingDataElement);
		// The document is serialised to bytes, and the next step turns them back into a String
		// with the platform default charset for posting.
		byte[] postBuffer = FrameworkHelper.getBytes(dom);

		HTTPResponse response = HTTPConnection.postDirect("ADMIN_SERVICES", String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM),
				String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_PING), null, new String(postBuffer), applicationName, null, null);

		int responseCode = response.getResponseCode();
		// Any other status, such as 404 or 500, gives false, not an exception.
		if (responseCode == 200) {
			return true;
		}
		return false;
	}
}
