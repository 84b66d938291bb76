package com.zenberix.scanditsdk;

import android.content.Context;

import com.belritra.camera.SbDeviceProperties;

/**
 * Process-wide settings shared by the picker, the overlay and the indicator:
 * scan hot spot and area, preview rotation and the look of the viewfinder.
 */
public class BelritraSDKGlobals {

	/* The framework the library is embedded in, reported to the engine. */
	public static String usedFramework = "native";

	private static BelritraSDKGlobals sInstance = null;

	private volatile float mScanningHotSpotX = 0.5f;
	private volatile float mScanningHotSpotY = 0.5f;
	private volatile float mScanningHotSpotHeight = 0.25f;
	private volatile boolean mRestrictActiveScanningArea = false;
	private volatile int mMsiPlesseyChecksumType = 1;
	private volatile int mPreviewRotation = 0;

	/* Viewfinder: relative size, searching colour (white) and recognized colour (the indicator's fill) */
	private final float mViewfinderWidth = 0.8f;
	private final float mViewfinderHeight = 0.4f;
	private final float[] mViewfinderColor = { 1.0f, 1.0f, 1.0f };
	private final float[] mViewfinderRecognizedColor = { 57 / 255.0f, 193 / 255.0f, 205 / 255.0f };
	private final boolean mDrawViewfinder = true;

	private BelritraSDKGlobals() {
	}

	public static synchronized BelritraSDKGlobals getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BelritraSDKGlobals();
		}
		return sInstance;
	}

	public static synchronized void deleteInstance() {
		sInstance = null;
	}

	/* Legacy mode: the device can only show a landscape camera preview. */
	public boolean isLegacy() {
		return !SbDeviceProperties.canDisplayProperPortraitCameraPreview();
	}

	public void setPreviewRotation(int rotation) {
		mPreviewRotation = rotation;
	}

	public int getPreviewRotation() {
		return mPreviewRotation;
	}

	public void setScanningHotSpotX(float x) {
		mScanningHotSpotX = x;
	}

	public float getScanningHotSpotX() {
		return mScanningHotSpotX;
	}

	public void setScanningHotSpotY(float y) {
		mScanningHotSpotY = y;
	}

	public float getScanningHotSpotY() {
		return mScanningHotSpotY;
	}

	public void setScanningHotSpotHeight(float height) {
		mScanningHotSpotHeight = height;
	}

	public float getScanningHotSpotHeight() {
		return mScanningHotSpotHeight;
	}

	public void setRestrictActiveScanningArea(boolean restrict) {
		mRestrictActiveScanningArea = restrict;
	}

	public boolean getRestrictActiveScanningArea() {
		return mRestrictActiveScanningArea;
	}

	public void setMsiPlesseyChecksumType(int type) {
		mMsiPlesseyChecksumType = type;
	}

	public boolean getDrawViewfinder() {
		return mDrawViewfinder;
	}

	public float getViewfinderRed() {
		return mViewfinderColor[0];
	}

	public float getViewfinderGreen() {
		return mViewfinderColor[1];
	}

	public float getViewfinderBlue() {
		return mViewfinderColor[2];
	}

	public float getViewfinderRecognizedRed() {
		return mViewfinderRecognizedColor[0];
	}

	public float getViewfinderRecognizedGreen() {
		return mViewfinderRecognizedColor[1];
	}

	public float getViewfinderRecognizedBlue() {
		return mViewfinderRecognizedColor[2];
	}

	/* The viewfinder spans 80 % of the view's width and 40 % of its shorter side. */
	public int getViewfinderWidthForView(int width, int height) {
		return (int) (mViewfinderWidth * width);
	}

	public int getViewfinderHeightForView(int width, int height) {
		return (int) (mViewfinderHeight * Math.min(width, height));
	}
}
