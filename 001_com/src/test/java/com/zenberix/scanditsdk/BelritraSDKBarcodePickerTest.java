/*
 * Robolectric tests that drive the barcode picker and check what it passes to the reader taken
 * from the factory: image count, size, hot spot, scan area, checksum type, camera and location,
 * along with the scan state and indicator target. Some tests put the picker in an activity and
 * feed it camera preview frames. Others build it on the application and hand it still images. The
 * helpers read private fields by reflection, and they prepare a camera and wait for its init
 * thread. Image counts are compared against a value read first, so no test depends on the reader's
 * count starting at zero.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceView;

import com.belritra.camera.SbCameraPreview;
import com.zenberix.scanditsdk.gui.BelritraSDKBarcodeIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BelritraSDKBarcodePickerTest {

	/* The shadow camera's preview sizes are 320x240 and 640x480; the picker takes the larger. */
	private static final int W = 640;
	private static final int H = 480;

	/**
	 * Each test reads this reader's public fields directly to see what the picker last passed on.
	 */
	private final BelritraSDKBarcodeReader mEngine = BelritraSDKBarcodeReaderFactory.getInstance().subscribeForReader();

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the owner's exact runtime class, so the named field must
		// be declared there and not inherited.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// The caller's assignment chooses T, so a mismatched type fails there with
		// ClassCastException; an int cast of a null result throws on unboxing.
		return (T) f.get(owner);
	}

	/* The indicator animates without end: frames are drawn only as the test moves the clock. */
	private static BelritraSDKBarcodePicker pickerInActivity() {
		ShadowChoreographer.setPaused(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(activity, "app-key");
		activity.setContentView(picker);
		// Lets the posted layout work run before the preview is fetched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The picker's first child is the camera preview, and the preview's first child is its
		// SurfaceView. The test calls surfaceCreated itself with that view's holder.
		SbCameraPreview preview = (SbCameraPreview) picker.getChildAt(0);
		preview.surfaceCreated(((SurfaceView) preview.getChildAt(0)).getHolder());
		return picker;
	}

	/* Waits for the camera init thread, then lets the main thread run what it posted (after the next frame). */
	private static Camera awaitCamera(BelritraSDKBarcodePicker picker) throws Exception {
		// Gives up after 500 polls of 10 ms, about 5 s, and the assert below then fails.
		for (int i = 0; i < 500 && picker.isCameraBeingStarted(); i++) {
			Thread.sleep(10);
		}
		assertFalse(picker.isCameraBeingStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The camera the preview currently holds; it changes after a facing switch.
		return field(picker.getChildAt(0), "mCamera");
	}

	@Test
	public void framesFromTheCameraReachTheEngineAndTheOverlayUntilPausedOrStopped() throws Exception {
		ShadowChoreographer.setPaused(true); // the indicator animates without end: frames are drawn as the clock moves
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(activity, "app-key");
		activity.setContentView(picker);
		SbCameraPreview preview = (SbCameraPreview) picker.getChildAt(0);
		preview.surfaceCreated(((SurfaceView) preview.getChildAt(0)).getHolder());
		picker.startScanning();
		while (picker.isCameraBeingStarted()) {
			Thread.sleep(10); // the camera opens on a thread of its own
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // runs what that thread posted
		// as the camera does with each preview frame (640x480 here): the preview hands it to the engine and the overlay
		preview.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
		// (the README's example ends here)

		BelritraSDKScanState state = field(picker, "mScanState");
		// One frame has been processed since the state was created.
		assertEquals(1, state.counter);
		// 640 is the wider of the two shadow preview sizes.
		assertEquals(W, mEngine.mImageWidth);
		assertEquals(1, mEngine.mOrientation);
		assertEquals(2, mEngine.mAutoFocusStrategy);
		// assertSame checks identity: the overlay is laid out with the same params object as the
		// preview surface.
		assertSame(preview.getChildAt(0).getLayoutParams(), picker.getOverlayView().getLayoutParams());

		Camera camera = field(preview, "mCamera");
		BelritraSDKBarcodeIndicator indicator = (BelritraSDKBarcodeIndicator) picker.getOverlayView().getChildAt(0);
		// Baseline, so the check below counts only this frame.
		int images = mEngine.mImageCount;
		picker.setScanningHotSpot(0.25f, 0.75f);
		shadowOf(camera).invokePreviewCallback(new byte[W * H * 3 / 2]);
		assertEquals(images + 1, mEngine.mImageCount);
		assertEquals(2, state.counter);
		assertEquals("", state.codeNumber);
		// With no located code, the indicator targets the hot spot as fractions of its own size,
		// for example 0.25 of its width.
		assertEquals((int) (indicator.getWidth() * 0.25f), (int) field(indicator, "targetX"));
		assertEquals((int) (indicator.getHeight() * 0.75f), (int) field(indicator, "targetY"));

		// A frame delivered while paused must leave both the reader's count and the state counter
		// unchanged.
		picker.pauseScanning();
		shadowOf(camera).invokePreviewCallback(new byte[W * H * 3 / 2]);
		assertEquals(images + 1, mEngine.mImageCount);
		assertEquals(2, state.counter);

		picker.stopScanning();
		assertFalse(picker.isScanning());
		// Stopping ends the preview and releases the camera.
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void aStillImageIsProcessedButNoCodeIsReportedSinceTheKeyIsRefused() {
		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(RuntimeEnvironment.getApplication(), "app-key");
		int images = mEngine.mImageCount;
		HashMap<String, String> result = picker.processImage(new byte[W * H], W, H);
		assertEquals(images + 1, mEngine.mImageCount);
		// A refused key still processes the image but reports an empty barcode and symbology; the
		// duration key is present either way.
		assertEquals("", result.get("barcode"));
		assertEquals("", result.get("symbology"));
		assertTrue(result.containsKey("duration"));
	}

	@Test
	public void anImageShorterThanItsDimensionsIsNotRecognised() throws Exception {
		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(RuntimeEnvironment.getApplication(), "app-key");
		int images = mEngine.mImageCount;
		// One byte short of 640 × 480: the image is dropped before the reader, and the frame
		// counter stays at 0.
		HashMap<String, String> result = picker.processImage(new byte[W * H - 1], W, H);
		assertEquals(images, mEngine.mImageCount);
		assertEquals(0, ((BelritraSDKScanState) field(picker, "mScanState")).counter);
		assertEquals("", result.get("barcode"));
	}

	@Test
	public void theHotSpotIsTurnedWithThePreviewRotation() {
		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(RuntimeEnvironment.getApplication(), "app-key");
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(picker.getContext());
		int[] rotations = { 90, 0, 270, 180 };
		// Each row gives the reader's hot spot for the same view point (0.2, 0.7). At 90 it is
		// unchanged. At 0 it becomes (1 − 0.7, 0.2) = (0.3, 0.2), at 270 (1 − 0.2, 1 − 0.7) =
		// (0.8, 0.3), and at 180 (0.7, 1 − 0.2) = (0.7, 0.8).
		float[][] expected = { { 0.2f, 0.7f }, { 0.3f, 0.2f }, { 0.8f, 0.3f }, { 0.7f, 0.8f } };
		for (int i = 0; i < rotations.length; i++) {
			globals.setPreviewRotation(rotations[i]);
			picker.setScanningHotSpot(0.2f, 0.7f);
			assertEquals(expected[i][0], mEngine.mHotSpotX, 1e-6);
			assertEquals(expected[i][1], mEngine.mHotSpotY, 1e-6);
		}
	}

	@Test
	public void theScanAreaHeightMustLieInZeroToOneAndNarrowAreasUseTheNarrowStrategy() {
		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(RuntimeEnvironment.getApplication(), "app-key");
		picker.restrictActiveScanningArea(true);
		picker.setScanningHotSpotHeight(0.05f);
		// A height of 0.05 selects detection strategy 2. Index 0 is the area's top, 0.5 − 0.05 / 2
		// = 0.475 with the default hot spot Y of 0.5, and index 2 is the height.
		assertEquals(2, mEngine.mDetectionStrategy);
		assertEquals(0.475f, mEngine.mRestrictedArea[0], 1e-6);
		assertEquals(0.05f, mEngine.mRestrictedArea[2], 1e-6);

		// Heights of 0 and 1.5 are rejected, so the 0.05 set before remains.
		picker.setScanningHotSpotHeight(0);
		picker.setScanningHotSpotHeight(1.5f);
		assertEquals(0.05f, mEngine.mRestrictedArea[2], 1e-6);

		picker.setScanningHotSpotHeight(1);
		// The full height selects strategy 1, and the top becomes 0.5 − 1 / 2 = 0.
		assertEquals(1, mEngine.mDetectionStrategy);
		assertEquals(0, mEngine.mRestrictedArea[0], 1e-6);
	}

	@Test
	public void msiPlesseyChecksumTypesOutsideZeroToFourFallBackToOne() {
		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(RuntimeEnvironment.getApplication(), "app-key");
		// Pairs of value set and value expected: 0 through 4 pass unchanged, while −1 and 5 become
		// 1.
		int[][] cases = { { 0, 0 }, { 4, 4 }, { -1, 1 }, { 5, 1 } };
		for (int[] c : cases) {
			picker.setMsiPlesseyChecksumType(c[0]);
			assertEquals(c[1], mEngine.mMsiPlesseyChecksumType);
		}
	}

	@Test
	public void torchZoomAndCameraSwitchWorkOnACameraThatHasThem() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The camera infos must be registered before the picker counts cameras, so both facings
		// are available.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		Camera.Parameters parameters = Camera.open(0).getParameters();
		// The flash mode and zoom assertions later read from this Parameters object.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");

		BelritraSDKBarcodePicker picker = pickerInActivity();
		// Before a camera is open the picker reports no torch.
		assertFalse(picker.hasTorch());
		picker.startScanning();
		awaitCamera(picker);
		assertTrue(picker.hasTorch());
		// switchTorchOn and setTorch both reach the flash mode.
		picker.switchTorchOn(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		picker.setTorch(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());

		picker.setZoom(0.5f);
		// The zoom is a fraction of max-zoom: 0.5 × 10 = 5. The value 20 is capped at the maximum
		// of 10.
		assertEquals(5, parameters.getZoom());
		picker.setZoom(20);
		assertEquals(10, parameters.getZoom());

		assertTrue(picker.supportsCameraFacing(1));
		assertTrue(picker.switchCameraFacing());
		// Switching facing reopens the camera on the init thread, so the test waits again.
		awaitCamera(picker);
		assertEquals(1, picker.getCameraFacingDirection());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, mEngine.mCameraUsed);
		picker.stopScanning();
	}

	@Test
	public void theLastKnownLocationAndEachFixWhileScanningReachTheEngine() {
		Application application = RuntimeEnvironment.getApplication();
		// The app requests the permission; Robolectric's package manager grants what an app requests.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
				.requestedPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION };
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.37);
		location.setLongitude(8.54);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		BelritraSDKBarcodePicker picker = new BelritraSDKBarcodePicker(application, "app-key");
		// The picker polls the location at most every 10 s; Robolectric's clock starts near 0.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		// The last known fix goes to the reader with the first image once the 10 s poll interval
		// has passed.
		picker.processImage(new byte[W * H], W, H);
		assertEquals(location, mEngine.mScanLocation);

		// While the picker scans, the hub hands it each fix; these have no accuracy, so the hub goes on listening.
		ShadowChoreographer.setPaused(true); // the indicator animates without end
		picker.startScanning();
		Location fix = new Location(location);
		fix.setLatitude(47.38);
		shadowOf(locationManager).simulateLocation(fix);
		// Fixes are delivered on the main looper, so it has to run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fix, mEngine.mScanLocation);
		// After stopping, a further fix must not reach the reader, which keeps the earlier one.
		picker.stopScanning();
		location.setElapsedRealtimeNanos(1000000000L); // the hub asks for fixes at least 5 ms and 5 m apart
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fix, mEngine.mScanLocation);
	}
}
