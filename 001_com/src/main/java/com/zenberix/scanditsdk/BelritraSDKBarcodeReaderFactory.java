/*
 * Lazily creates one shared factory, and through it one reader that every subscribeForReader call
 * returns; both creations are synchronized, so concurrent first calls get the same object.
 */
package com.zenberix.scanditsdk;

/**
 * Creates the recognition engine once and hands it to every picker.
 */
public class BelritraSDKBarcodeReaderFactory {

	private static BelritraSDKBarcodeReaderFactory sInstance = null;

	private BelritraSDKBarcodeReader mReader = null;

	public static synchronized BelritraSDKBarcodeReaderFactory getInstance() {
		if (sInstance == null) {
			sInstance = new BelritraSDKBarcodeReaderFactory();
		}
		return sInstance;
	}

	/**
	 * The reader is created on the first call and shared by all later callers.
	 */
	public synchronized BelritraSDKBarcodeReader subscribeForReader() {
		if (mReader == null) {
			mReader = new BelritraSDKBarcodeReader();
		}
		return mReader;
	}
}
