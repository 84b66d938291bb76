/*
 * Receives Firebase push messages, parses the XML held under the "data" key into a NotificationBO,
 * and drops the message unless its activation id matches the one RegisterToFCM stored in shared
 * preferences. When login has succeeded, SYSTEM notifications start a background message fetch and
 * ATTACHMENT notifications wake the attachment downloader, and handling stops there. Any other
 * type, or either of those two while not logged in, is passed on a new thread to onCallBack and
 * then to the PushNotificationListener registered in RegisterToFCM. A refreshed token is forwarded
 * through RegisterToFCM only once the app has an activation id.
 */
package com.cynodex.fcm;

import com.google.common.base.Strings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationService;
import com.cynodex.parser.NotificationXMLHandler;
import com.cynodex.sync.attachment.AttachmentDownloader;
import com.cynodex.sync.in.DataRetrieverService;
import com.cynodex.sync.in.NotificationBO;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CynodexFCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
            Logger.d("From: " + remoteMessage.getFrom());
        }

        String data = null;
        // Only the "data" entry of the payload is read; an empty payload or one without that key
        // leaves data null and the message is ignored.
        if (remoteMessage.getData().size() > 0) {
            data = remoteMessage.getData().get("data");
        }
        if (data == null) return;
        final NotificationBO notification = getNotificationBO(data);

        // Checking whether intended for the current active app act id or not.
        try {
            // The stored id is "" when nothing was saved or after unRegistrationFromServer, so a
            // notification carrying "A1" then mismatches and is dropped.
            String notificationActIdForPush = RegisterToFCM.getAppActIdForPush(getApplicationContext());
            if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                Logger.d("Current Act Id for push: " + notificationActIdForPush);
            }
            // Any exception raised during this check, from reading the stored id or from the
            // parsed notification, ends handling of the message after logging.
            if (!notificationActIdForPush.equals(notification.getActivationId())){
                if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("Current Act Id for push and Act id from notification do not match");
                }
                return;
            }
        }catch (Exception e)
        {
            Logger.e("Push message received when user has logged out");
            return;
        }


        Logger.i("data: " + data + " Notification type: " + notification.getNotificationType());
	                /*if notification type is SYSTEM then call getMessagesInBackground*/
        if ("SYSTEM".equals(notification.getNotificationType())) {


            // On success the method returns here, so the callback thread below is not started for
            // SYSTEM notifications; when not logged in, control falls through to it.
            if (AuthenticationService.isLoginSuccessful()) {

                if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("Call getMessages() in Background");
                }

                //Invoke getMessages in Background
                DataRetrieverService.getInstance().getMessagesInBackground();
                return;
            }else {
                if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("App not logged in. Cannot call getMessages() in background");
                }
            }
        }
	                /*if notification type is attachment then notify AttachmentDownloader Thread*/
        else if ("ATTACHMENT".equals(notification.getNotificationType())) {
            if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                Logger.d("data: " + data + " notificationAttachmentId: " + notification.getAttachmentUID());
            }
            // As with SYSTEM, a logged-in ATTACHMENT notification returns after waking the
            // downloader with the attachment UID, and otherwise falls through to the callback.
            if (AuthenticationService.isLoginSuccessful()) {
                if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("Notify attachment downloader");
                }
                //Notify attachment downloader
                AttachmentDownloader.getInstance().notifyThread(notification.getAttachmentUID());
                return;
            }else {
                if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("App not logged in. Cannot notify attachment downloader");
                }
            }
        }
        // Running the callbacks on a separate thread lets onMessageReceived return without waiting
        // on application code; the listener is read at run time and skipped when none is
        // registered.
        Thread t = new Thread (new Runnable() {
            @Override
            public void run() {
                onCallBack(notification);
                if (RegisterToFCM.getPushNotificationListener() != null) {
                    RegisterToFCM.getPushNotificationListener().notifyUserMessage(notification);
                }
            }
        });
        t.start();
    }

    @Override
    public void onNewToken(final String token) {
        try {
            if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                Logger.d("New token received: " + token);
            }
            // The token is sent only when an activation id exists; otherwise it is just logged,
            // and any exception is logged rather than rethrown.
            if (!Strings.isNullOrEmpty(FrameworkSettingsManager.getInstance().getActId())) {
                if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("Application activated. Sending token: " + token);
                }
                RegisterToFCM.sendRegistrationToServer();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * This method sends notification callback to application
     * @deprecated  should use {@link PushNotificationListener#notifyUserMessage(NotificationBO)}
     * @param notificationBO Notification message object
     */
    @Deprecated
    public void onCallBack(NotificationBO notificationBO){
    }
    /**
     * Returns the first notification the handler collected, or null after logging if parser setup,
     * parsing or list access fails.
     */
    private NotificationBO getNotificationBO(String data) {
        try {
            if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                Logger.d("PushNotification Message Xml: " + data);
            }
            //Instance of Parser
            SAXParserFactory spf = SAXParserFactory.newInstance();

            SAXParser sp = spf.newSAXParser();

            //pass it to the xml reader
            XMLReader xr = sp.getXMLReader();
            // external entities are not resolved
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            //Instance
            NotificationXMLHandler notificationXMLHandler = new NotificationXMLHandler();

            //assign the object of the markup handler to the content handler
            xr.setContentHandler(notificationXMLHandler);

            //Parse the xml string
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new java.io.StringReader(data));
            xr.parse(inStream);

            //first notification of the parsed list
            NotificationBO notificationBO = notificationXMLHandler.getNotificationsList().get(0);
            return notificationBO;
        } catch (Exception exception) {
            Logger.e("Exception caught while parsing Notification XML, " + exception.getMessage());
            return null;
        }
    }
}
