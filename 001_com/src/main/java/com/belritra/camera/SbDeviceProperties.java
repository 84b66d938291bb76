package com.belritra.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

/**
 * What the device and its camera can do.
 */
public class SbDeviceProperties {

	/* Preview images wider than this are not worth the recognition time. */
	private static final int MAX_PREVIEW_WIDTH = 1280;

	public static boolean isTabletDevice(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/* Camera.setDisplayOrientation, needed for a portrait preview, exists from API 8 on. */
	public static boolean canDisplayProperPortraitCameraPreview() {
		return Build.VERSION.SDK_INT >= 8;
	}

	public static boolean hasTorch(Camera camera) {
		if (camera == null) {
			return false;
		}
		List<String> flashModes = camera.getParameters().getSupportedFlashModes();
		return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public static String getFlashModeForTorch(Camera camera) {
		return Camera.Parameters.FLASH_MODE_TORCH;
	}

	/* No supported device needs the camera reopened to switch the torch. */
	public static boolean shouldRestartCameraOnTorchSwitch() {
		return false;
	}

	/**
	 * Picks the supported preview size whose aspect ratio comes closest to the
	 * screen's, the largest of those up to MAX_PREVIEW_WIDTH.
	 *
	 * @return {width, height}, or {0, 0} if the camera offers no preview size.
	 */
	public static int[] determinePreviewResolutionToUse(Camera camera, int screenWidth, int screenHeight) {
		int[] best = { 0, 0 };
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		if (sizes == null) {
			return best;
		}
		double screenRatio = (double) Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight);
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			if (size.width > MAX_PREVIEW_WIDTH) {
				continue;
			}
			double diff = Math.abs((double) size.width / size.height - screenRatio);
			if (diff < bestDiff - 0.01 || (diff < bestDiff + 0.01 && size.width > best[0])) {
				bestDiff = Math.min(diff, bestDiff);
				best[0] = size.width;
				best[1] = size.height;
			}
		}
		return best;
	}

	/* The highest preview frame rate the camera offers, 0 if it names none. */
	public static int determinePreviewFrameRate(Camera camera) {
		int best = 0;
		List<Integer> rates = camera.getParameters().getSupportedPreviewFrameRates();
		if (rates != null) {
			for (int rate : rates) {
				best = Math.max(best, rate);
			}
		}
		return best;
	}
}
