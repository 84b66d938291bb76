/*
 * Collects push notifications from a SAX parse into a list, one NotificationBO per
 * PushNotification, IndiencePushNotification or CynodexPushNotification element. A start tag with
 * one of these names creates the current object. Each recognized child end tag copies its buffered
 * text into that object, and the matching end tag appends it to the list. The list keeps growing
 * if the same handler is used for more than one parse.
 */
package com.cynodex.parser;

import com.cynodex.sync.in.NotificationBO;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationXMLHandler extends DefaultHandler {

	/**
	 * This is true only between a start tag and the next end tag, so text after a closing tag,
	 * such as whitespace between siblings, is not buffered.
	 */
	Boolean currentElement = false;
	String currentValue = "";

	NotificationBO notification = null;
	private ArrayList<NotificationBO> notificationsList = new ArrayList<NotificationBO>();

	public ArrayList<NotificationBO> getNotificationsList() {
		return notificationsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		// The first two names are matched case-sensitively here, while the end-tag check below
		// matches all three ignoring case.
		if ("PushNotification".equals(localName) || "IndiencePushNotification".equals(localName) || "CynodexPushNotification".equalsIgnoreCase(localName)) {
			notification = new NotificationBO();
			notification.setNotificationType(attributes.getValue("type"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// End XMl Document element. Save temp values to Notification object.

		currentElement = false;
		// <NotificationMessage>
		if ("NotificationMessage".equalsIgnoreCase(localName)) {
			notification.setAlert(currentValue);
		}
		// <Title>
		else if ("Title".equalsIgnoreCase(localName)) {
			notification.setTitle(currentValue);
		}
		// <ActionButton>
		else if ("ActionButton".equalsIgnoreCase(localName)) {
			notification.setActionButton(currentValue);
		} 
		// <Silent>
		else if ("Silent".equalsIgnoreCase(localName)) {
			boolean isSilent = false;
			try{
				// parseBoolean does not throw. "true" in any case gives true, while "yes" or an
				// empty string gives false.
				isSilent = Boolean.parseBoolean(currentValue);
			}catch(Exception ex){	}
			notification.setSilent(isSilent);
		} 
		// <NotificationCount>
		else if ("NotificationCount".equalsIgnoreCase(localName)) {
			int count = 0;
			try{
				// A non-numeric or empty count such as "abc" throws NumberFormatException, which
				// is swallowed and leaves the badge at 0. "3" gives 3.
				count = Integer.parseInt(currentValue);
			}catch(Exception ex){	}
			notification.setBadge(count);
		} 
		// <Category>
		else if ("Category".equalsIgnoreCase(localName)) {
			notification.setCategory(currentValue);
		} 
		// <Sound>
		else if ("Sound".equalsIgnoreCase(localName)) {
			notification.setSound(currentValue);
		} 
		// <AttachmentID>
		else if ("AttachmentID".equalsIgnoreCase(localName)) {
			notification.setAttachmentUID(currentValue);
		} 
		// <NotificationContext>
		else if ("NotificationContext".equalsIgnoreCase(localName)) {
			notification.setNotificationContext(currentValue);
		} 
		// <id>
		else if ("id".equalsIgnoreCase(localName)) {
			notification.setActivationId(currentValue);
		} 
		// </PushNotification>
		else if ("PushNotification".equalsIgnoreCase(localName) || "IndiencePushNotification".equalsIgnoreCase(localName) || "CynodexPushNotification".equalsIgnoreCase(localName)) {
			// The child end tags above have already filled this object. A new one is created only
			// at the next notification start tag.
			notificationsList.add(notification);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}
	}

}
