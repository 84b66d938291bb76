/*
 * Gathers named values and caught exception messages in one lazily created shared instance, then
 * renders them as plain text: values first in insertion order, then one line per exception. Every
 * method is synchronized on the instance, and clean empties both collections.
 */
package com.zenberix.scanditsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects device and camera facts and the exceptions caught on the way, for
 * the picker's "diagnostics" property.
 */
public class BelritraSDKDiagnostics {

	private static BelritraSDKDiagnostics sInstance = null;

	/**
	 * A LinkedHashMap keeps first-insertion order; adding an existing key replaces its value but
	 * keeps its place.
	 */
	private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();
	private final List<String> mExceptions = new ArrayList<String>();

	public static synchronized BelritraSDKDiagnostics getInstance() {
		if (sInstance == null) {
			sInstance = new BelritraSDKDiagnostics();
		}
		return sInstance;
	}

	public synchronized void clean() {
		mValues.clear();
		mExceptions.clear();
	}

	public synchronized void addValue(String key, Object value) {
		mValues.put(key, value);
	}

	public synchronized void addException(String message, Exception e) {
		mExceptions.add(message + " " + e);
	}

	public synchronized String getPlaintext() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> entry : mValues.entrySet()) {
			Object value = entry.getValue();
			// Int arrays go through Arrays.toString, so a resolution {1280, 720} prints as [1280,
			// 720] rather than as an array reference.
			text.append(entry.getKey()).append(": ")
					.append(value instanceof int[] ? Arrays.toString((int[]) value) : value).append('\n');
		}
		for (String exception : mExceptions) {
			text.append("exception: ").append(exception).append('\n');
		}
		return text.toString();
	}
}
