// Plain stand-in for Firebase messaging's FirebaseMessagingService, which is not served here.
// Only the members the framework uses: the service base class and the two callbacks it overrides.
// Nothing delivers push messages by itself; a test or the host hands a RemoteMessage to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	/** Called with a push message received for this application. */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	/** Called when a new push token has been made for this installation. */
	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means nothing can bind; Firebase's own service returns a binder.
		return null;
	}
}
