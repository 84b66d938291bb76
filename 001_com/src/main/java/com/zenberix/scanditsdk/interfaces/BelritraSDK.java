package com.zenberix.scanditsdk.interfaces;

/**
 * The public contract of the barcode picker.
 */
public interface BelritraSDK {

	public void startScanning();

	public void stopScanning();

	public void pauseScanning();

	public void resumeScanning();

	public boolean isScanning();

	public void reset();

	/**
	 * Sets the named property to a particular value: "blurryRecognition",
	 * "sharpRecognition", "2dRecognition", "checkDefaultLocation", "autofocus"
	 * (Boolean), "debugOverlay" (Integer), "stopProfiler", "dealloc".
	 */
	public void setProperty(String name, Object value);

	/**
	 * Returns the named property: "diagnostics" or "debugInfoText".
	 */
	public Object getProperty(String name);
}
