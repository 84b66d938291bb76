package com.belritra.camera.focus;

import android.hardware.Camera;

import java.util.List;

/**
 * The default strategy: the camera's auto (or else macro) focus mode, focused
 * by hand when the recognition asks for it and otherwise every FOCUS_INTERVAL
 * frames.
 */
public class SbLegacyFocusStrategy implements SbFocusStrategy {

	private static final long FOCUS_INTERVAL = 60;

	private long mLastFocusFrame = 0;

	@Override
	public String getFocusMode(Camera camera) {
		if (camera == null) {
			return null;
		}
		List<String> modes = camera.getParameters().getSupportedFocusModes();
		if (modes == null) {
			return null;
		} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			return Camera.Parameters.FOCUS_MODE_AUTO;
		} else if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
			return Camera.Parameters.FOCUS_MODE_MACRO;
		}
		return null;
	}

	@Override
	public boolean shouldManuallyFocus(Camera camera) {
		return getFocusMode(camera) != null;
	}

	@Override
	public synchronized boolean shouldAutoFocus(long frame, boolean needsFocus) {
		if (needsFocus || frame - mLastFocusFrame >= FOCUS_INTERVAL) {
			mLastFocusFrame = frame;
			return true;
		}
		return false;
	}

	@Override
	public synchronized void reset() {
		mLastFocusFrame = 0;
	}
}
