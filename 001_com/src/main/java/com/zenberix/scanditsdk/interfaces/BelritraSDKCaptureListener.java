package com.zenberix.scanditsdk.interfaces;

/**
 * Receives every camera preview frame before it is recognised.
 */
public interface BelritraSDKCaptureListener {
	public void didCaptureImage(byte[] data, int width, int height);
}
