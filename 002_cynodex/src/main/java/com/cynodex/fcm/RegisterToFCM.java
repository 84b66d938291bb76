/*
 * Keeps push registration tied to the app activation: it saves the activation id under "ACT_ID" in
 * the "FCM" shared preferences, which CynodexFCMMessagingService compares against incoming
 * notifications. The Firebase token goes to the server through SyncEngine only when it differs
 * from the push token held by FrameworkSettingsManager, and unregistration blanks both the token
 * and the saved id. It also holds the process-wide PushNotificationListener that the messaging
 * service notifies.
 */
package com.cynodex.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.PushNotificationListener;

public class RegisterToFCM {

    /**
     * Static, so the most recent setPushNotificationListener call wins for every message; null
     * means no listener is notified.
     */
    private static PushNotificationListener pushNotificationListener = null;

    public static void sendRegistrationToServer () {
        //send the push token to the server if it changed
        try {
            // The activation id is saved before the token comparison, so it is stored even if the
            // send below fails.
            setAppActIdForPush(FrameworkSettingsManager.getInstance().getActId());
            String newToken = FirebaseInstanceId.getInstance().getToken();
            String storedToken = FrameworkManager.getInstance().getFrameworkSettingsManager().getPushToken();
            // Example: stored "t1" and new "t1" only logs; new "t2" is sent, and failures are
            // logged instead of propagated.
            if (newToken.equals(storedToken)) {
                if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("New and Old token are same. Token: " + newToken);
                }  
            }else {
                if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
                    Logger.d("New is different from Old token: " + newToken);
                }
                SyncEngine.getInstance().sendPushNotificationIdToServer(newToken);
            }
        } catch (Exception e) {
            Logger.e("sendRegistrationToServer: Error caught while sending FCM token to server. " + e.getMessage());
        }
    }

    public static void unRegistrationFromServer() {
        try {
            //This will set the empty push token,
            FrameworkSettingsManager.getInstance().setPushToken("");
            //This will set the empty application activation id
            setAppActIdForPush("");
        } catch (Exception e) {
            Logger.e("unRegistrationFromServer: Error caught while clearing FCM token in device. " + e.getMessage());
        }
    }

    /**
     * Returns "" when no activation id has been saved, which no notification with a non-empty id
     * will match.
     */
    static String getAppActIdForPush (Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("FCM", context.MODE_PRIVATE);
        String actId = sharedPref.getString("ACT_ID", "");
        return actId;
    }

    private static void setAppActIdForPush (String actID) {
        if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
            Logger.d("Saving activation id in Shared Preferences. Act Id: " + actID);
        }

        // Uses the context from LoginParameters, so that must be set before this runs; apply
        // updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences pref = LoginParameters.getContext().getApplicationContext()
                .getSharedPreferences("FCM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ACT_ID",actID);
        editor.apply();
    }

    public static void setPushNotificationListener(PushNotificationListener pushnotificationListener) {
        pushNotificationListener = pushnotificationListener;
    }

    public static PushNotificationListener getPushNotificationListener() {
        return pushNotificationListener;
    }
}
