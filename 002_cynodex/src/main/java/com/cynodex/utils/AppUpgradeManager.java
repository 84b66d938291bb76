/*
 * Asks the server whether a newer build of the application exists. checkForAppUpgrade builds an
 * XML system message whose data element has the check-for-upgrade subtype and carries the current
 * version, then posts it to ADMIN_SERVICES. From an HTTP 200 reply it reads NewVersion and URL
 * from the first data element into an AppUpgradeInfo. Failures are logged, not thrown, so the
 * caller gets an AppUpgradeInfo that may have only some fields set.
 */
package com.cynodex.utils;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.response.HTTPResponse;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AppUpgradeManager {

	/**
	 * No checked exception escapes. How many fields are filled depends on how far the steps got
	 * before any failure.
	 */
	public static AppUpgradeInfo checkForAppUpgrade() {

		ApplicationManager applicationManager = ApplicationManager.getInstance();
		String svrID = null;

		// If the server id lookup fails, it is only logged and svrID stays null, and the message
		// header is still built with it.
		try {
			FrameworkSettingsManager fm = FrameworkSettingsManager.getInstance();
			svrID = fm.getServerId();
		} catch (DBException ex) {
			Logger.log(Logger.LEVEL_ERROR, AppUpgradeManager.class.getSimpleName(), "AppUpgradeManager",
					"Error while retrieving Server Id from FrameworkSetting." + ex.getMessage());
		}
		AppUpgradeInfo appUpgradeInfo = new AppUpgradeInfo();

		try {

			Document dom = FrameworkHelper.getSenderDocumentRoot(
					MessageType.MESSAGE_TYPE_SYSTEM, null, svrID,
					applicationManager.getApplicationName(), applicationManager.getApplicationId());
			Element rootElement = dom.getDocumentElement();
			Element initialDataRequestDataElement = dom.createElement("data");
			initialDataRequestDataElement.setAttribute("subtype",
					String.valueOf(MessageType.MESSAGE_SUBTYPE_CHECK_FOR_APP_UPGRADE));
			rootElement.appendChild(initialDataRequestDataElement);

			Element currVersionElement = dom.createElement("CurrentVersion");
			initialDataRequestDataElement.appendChild(currVersionElement);
			String appversion = applicationManager.getApplicationMeta().getVersion();

			currVersionElement.appendChild(dom.createTextNode(appversion));

			String requestStr = "";
			try {
				requestStr = FrameworkHelper.getString(dom);
			} catch (ApplicationException e) {
				Logger.log(Logger.LEVEL_ERROR, AppUpgradeManager.class.getSimpleName(),
						"handleLogRequest",
						"ApplicationException caught while getting string from document, " + e.getMessage());
			}
			String postBuffer = requestStr;

			HTTPResponse response = HTTPConnection.postDirect("ADMIN_SERVICES", String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM),
					String.valueOf(MessageType.MESSAGE_SUBTYPE_CHECK_FOR_APP_UPGRADE),
					SyncConstants.MESSAGE_REQUEST_TYPE.RQST, postBuffer, applicationManager.getApplicationName(), null,
					null);

			byte[] responseBuffer = response.getResponseBytes();

			// The current version is recorded only once the post has returned, so a failure
			// earlier in the try leaves it unset.
			appUpgradeInfo.setCurrentVersion(applicationManager.getApplicationMeta().getVersion());

			// A non-200 code or a null body skips parsing and copies the response's error message
			// instead.
			if (response.getResponseCode() == 200 && responseBuffer != null) {

				String responseStr = new String(responseBuffer);

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				// External entities in the server response are never resolved
				dBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// The body is decoded with the platform default charset and then re-encoded as
				// UTF-8 before the parser reads it.
				Document doc = dBuilder
						.parse(new InputSource(new ByteArrayInputStream(responseStr.getBytes("utf-8"))));
				Element docEle = doc.getDocumentElement();
				docEle.normalize();
				// The search covers the whole response document, and only the first data element
				// found is read.
				NodeList nList = doc.getElementsByTagName("data");

				if (nList != null && nList.getLength() > 0) {

					Node dataNode = nList.item(0);

					Element dataElem = (Element) dataNode;
					// If NewVersion is missing, getValue throws and the outer catch ends the
					// method with no new version or URL set. If only URL is missing, the new
					// version is kept but the URL stays unset.
					String newVersion = getValue("NewVersion", dataElem);
					appUpgradeInfo.setNewVersion(newVersion);

					String url = getValue("URL", dataElem);
					appUpgradeInfo.setDownloadURL(url);
				}

			} else {
				appUpgradeInfo.setErrorMessage(response.getErrorMessage());
			}
		} catch (Exception e) {
			// Catches every exception, including parser setup and parse errors, so the partly
			// filled result is still returned.
			Logger.e("DOMException caught while created data dump request for server, " + e.getMessage(), e);
		}

		return appUpgradeInfo;
	}

	/**
	 * Returns the value of element.
	 */
	private static String getValue(final String sTag, final Element eElement) {
		// Takes the first matching descendant and its first child node. A missing tag or an empty
		// element leads to a NullPointerException here, which the caller's catch absorbs.
		NodeList nList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

		Node nValue = nList.item(0);

		return nValue.getNodeValue();
	}

}
