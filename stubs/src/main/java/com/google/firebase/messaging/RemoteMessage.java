// Plain stand-in for Firebase messaging's RemoteMessage, which is not served here.
// Only the members the framework uses, plus a public constructor so a test or the host can make one.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final Map<String, String> data;

	public RemoteMessage(String from, Map<String, String> data) {
		this.from = from;
		this.data = data == null ? Collections.<String, String>emptyMap()
				: Collections.unmodifiableMap(new HashMap<String, String>(data));
	}

	/** The sender of the message. */
	public String getFrom() {
		return from;
	}

	/** The message's data payload. */
	public Map<String, String> getData() {
		return data;
	}
}
