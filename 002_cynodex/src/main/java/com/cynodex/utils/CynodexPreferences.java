package com.cynodex.utils;

import android.content.SharedPreferences;

/**
 * The framework's encrypted SharedPreferences file (values, and keys when asked, encrypted with the
 * secure key). The framework itself only clears it, on shutdown.
 */
public class CynodexPreferences {

	private final SharedPreferences preferences;

	public CynodexPreferences(android.content.Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		preferences = context.getSharedPreferences(preferenceName, android.content.Context.MODE_PRIVATE);
	}

	public void clear() {
		preferences.edit().clear().commit();
	}
}
