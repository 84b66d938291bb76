package com.zenberix.scanditsdk.interfaces;

/**
 * The public contract of the barcode picker.
 */
public interface BelritraSDK {

	/**
	 * Sets the named property to a particular value: "blurryRecognition",
	 * "sharpRecognition", "2dRecognition", "checkDefaultLocation", "autofocus"
	 * (Boolean), "debugOverlay" (Integer), "stopProfiler", "dealloc".
	 */
	public void setProperty(String name, Object value);
}
