// Stand-in for the closed native decoding engine of the Belritra SDK (the class whose methods were
// native in libscanditsdk-android-4.0.1). It keeps the settings and hints the picker gives it and
// answers every call the picker makes. The app key is a licence check that stays in force: no key
// is accepted here, so the engine never reports a decoded or located code.
// The load of the native library itself (System.loadLibrary in BelritraSDKBarcodePicker) is made a
// no-op by Robolectric, which instruments this package (001_com/src/test/resources/robolectric.properties).
package com.zenberix.scanditsdk;

import android.location.Location;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BelritraSDKBarcodeReader {

	/* Device and licence data */
	File mDataDirectory;
	String mAppKey;
	String mPackageName;
	final Map<String, String> mDevice = new HashMap<String, String>();
	Location mScanLocation;

	/* Orientation, camera and scan area hints */
	int mDefaultDetectorAngle;
	int mOrientation;
	int mCameraUsed;
	int mAutoFocusStrategy;
	float mHotSpotX = 0.5f;
	float mHotSpotY = 0.5f;
	float[] mRestrictedArea = { 0, 0, 1, 1 };
	int mDetectionStrategy;

	/* Symbologies and recognition hints */
	final Set<String> mEnabledSymbologies = new HashSet<String>();
	int mMsiPlesseyChecksumType = 1;
	final Map<String, Boolean> mHints = new HashMap<String, Boolean>();

	/* The images handed in */
	int mImageCount;
	int mImageWidth;
	int mImageHeight;

	public void initialize(File dataDirectory) {
		mDataDirectory = dataDirectory;
	}

	/* Every key is refused: the licence check of the closed engine cannot be had here. */
	public void setupLicenseInformation(String appKey, String packageName) {
		mAppKey = appKey;
		mPackageName = packageName;
	}

	public void setLegacyDeviceId(String id) {
		mDevice.put("legacyDeviceId", id);
	}

	public void setDeviceId(String id) {
		mDevice.put("deviceId", id);
	}

	public void setDeviceModel(String model) {
		mDevice.put("deviceModel", model);
	}

	public void setPlatform(String platform) {
		mDevice.put("platform", platform);
	}

	public void setPlatformVersion(String version) {
		mDevice.put("platformVersion", version);
	}

	public void setUsedFramework(String framework) {
		mDevice.put("usedFramework", framework);
	}

	public void setScanLocation(Location location) {
		mScanLocation = location;
	}

	public void setDefaultDetectorAngle(int angle) {
		mDefaultDetectorAngle = angle;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public void setCameraUsed(int camera) {
		mCameraUsed = camera;
	}

	public void setAutoFocusStrategy(int strategy) {
		mAutoFocusStrategy = strategy;
	}

	public void setHotSpot(float x, float y) {
		mHotSpotX = x;
		mHotSpotY = y;
	}

	public void setRelativeRestrictedArea(float x, float y, float width, float height) {
		mRestrictedArea = new float[] { x, y, width, height };
	}

	public void setDetectionStrategy(int strategy) {
		mDetectionStrategy = strategy;
	}

	private void enable(String symbology, boolean enabled) {
		if (enabled) {
			mEnabledSymbologies.add(symbology);
		} else {
			mEnabledSymbologies.remove(symbology);
		}
	}

	public void enableEan13Upc12(boolean enabled) { enable("ean13upc12", enabled); }
	public void enableEan8(boolean enabled) { enable("ean8", enabled); }
	public void enableUpce(boolean enabled) { enable("upce", enabled); }
	public void enableCode39(boolean enabled) { enable("code39", enabled); }
	public void enableEan128(boolean enabled) { enable("code128", enabled); }
	public void enableItf(boolean enabled) { enable("itf", enabled); }
	public void enableQR(boolean enabled) { enable("qr", enabled); }
	public void enableDataMatrix(boolean enabled) { enable("datamatrix", enabled); }
	public void enablePdf417(boolean enabled) { enable("pdf417", enabled); }
	public void enableMsiPlessey(boolean enabled) { enable("msi", enabled); }
	public void enableGS1DataBar(boolean enabled) { enable("gs1databar", enabled); }
	public void enableGS1DataBarExpanded(boolean enabled) { enable("gs1databarexpanded", enabled); }

	public void setMsiPlesseyChecksumType(int type) {
		mMsiPlesseyChecksumType = type;
	}

	public void setInverseDetectionActive(boolean active) { mHints.put("inverseDetection", active); }
	public void setImprovedMicroDataMatrixRecognitionActive(boolean active) { mHints.put("microDataMatrix", active); }
	public void force2dRecognition(boolean force) { mHints.put("force2d", force); }
	public void setEnableBlurryRecognition(boolean enabled) { mHints.put("blurryRecognition", enabled); }
	public void setEnableSharpRecognition(boolean enabled) { mHints.put("sharpRecognition", enabled); }
	public void setEnable2dRecognition(boolean enabled) { mHints.put("2dRecognition", enabled); }
	public void setEnableCheckDefaultLocation(boolean enabled) { mHints.put("checkDefaultLocation", enabled); }

	/* The image is taken in; without an accepted key nothing in it is located or decoded. */
	public void processImage(byte[] data, int pixels, int width, int height) {
		mImageCount++;
		mImageWidth = width;
		mImageHeight = height;
	}

	/* "<code>:symbology:<type>" of a decoded code; always empty, since the key is refused. */
	public byte[] fetchResult() {
		return new byte[0];
	}

	/* The centre of a located code, or null: nothing is located. */
	public int[] getCodeCenter() {
		return null;
	}

	public int[] getCodeSize() {
		return new int[] { 0, 0 };
	}

	public float getCodeAngle() {
		return 0;
	}

	public int getCodeConfidence() {
		return 0;
	}

	public boolean needsFocusedImage() {
		return false;
	}

	public boolean shouldIndicatorStayAtDefaultLocation() {
		return true;
	}

	/* The engine is ready at once: it has no tables to build. */
	public boolean canDealloc() {
		return true;
	}

	/* No code is held, so there is nothing to forget or cancel. */
	public void resetEngine() {
	}

	public void reportCancellation() {
	}

	/* No profiler runs and no native memory is held. */
	public void stopProfiler() {
	}

	public void deallocRecognitionEngine() {
	}

	public String getDebugInfoText() {
		return "images: " + mImageCount + " (" + mImageWidth + "x" + mImageHeight + "), app key refused";
	}

	/* The localisation image (RGBA) of the last image: blank, since nothing is located. */
	public byte[] getLocalizationDebugImageBytes() {
		return new byte[mImageWidth * mImageHeight * 4];
	}

	public int getLocalizationDebugImageWidth() {
		return mImageWidth;
	}

	public int getLocalizationDebugImageHeight() {
		return mImageHeight;
	}
}
