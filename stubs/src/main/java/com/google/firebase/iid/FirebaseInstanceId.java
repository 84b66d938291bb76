// Plain stand-in for Firebase's FirebaseInstanceId, which is not served here.
// Only the members the framework uses. The push token is made once (a random UUID) and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance = null;

	private final String token = UUID.randomUUID().toString();

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	/** The push token of this installation. */
	public String getToken() {
		return token;
	}
}
