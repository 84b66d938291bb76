package com.belritra.camera;

import android.hardware.Camera;
import android.widget.RelativeLayout;

/**
 * Receives the events of an {@link SbCameraPreview}.
 */
public interface SbCameraPreviewListener {

	/* The preview surface was laid out anew to the preview's aspect ratio (main thread). */
	public void didResizePreview(RelativeLayout.LayoutParams params);

	/* The preview surface is gone. */
	public void didDestroyPreview();

	/* The camera is open and its display orientation known (camera init thread). */
	public void didOpenCamera();

	/**
	 * A preview frame arrived.
	 *
	 * @return Whether the camera should focus.
	 */
	public boolean onPreviewFrame(byte[] data, Camera camera);
}
