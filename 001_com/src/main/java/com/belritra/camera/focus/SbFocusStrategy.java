package com.belritra.camera.focus;

import android.hardware.Camera;

/**
 * Decides how the camera focuses while scanning.
 */
public interface SbFocusStrategy {

	/**
	 * @return The focus mode to set, one of the Camera.Parameters.FOCUS_MODE_*
	 *         constants itself, or null to leave the camera's mode.
	 */
	public String getFocusMode(Camera camera);

	/* Whether Camera.autoFocus has to be called to focus. */
	public boolean shouldManuallyFocus(Camera camera);

	/* Whether to focus now, at this frame, given whether the recognition asks for a sharper image. */
	public boolean shouldAutoFocus(long frame, boolean needsFocus);

	/* Starts afresh after the camera (re)opened. */
	public void reset();
}
