package com.zenberix.scanditsdk;

import android.content.Context;

/**
 * A code the engine located in the camera image, turned into overlay view
 * coordinates: the camera image is landscape and is shown turned by the
 * preview rotation (and mirrored for the front camera).
 */
public class BelritraSDKRoughCode {

	private int mX;
	private int mY;
	private double mAngle;
	private int mLongSide;
	private int mShortSide;
	private int mLikelihood;

	/**
	 * @param center The centre in camera image pixels.
	 * @param angle The angle of the code's long side in the image, in radians.
	 * @param viewWidth The width of the overlay.
	 * @param viewHeight The height of the overlay.
	 * @param factorX Image to view scale along the image's long side.
	 * @param factorY Image to view scale along the image's short side.
	 * @param frontCamera Whether the picture comes from the front camera.
	 */
	public BelritraSDKRoughCode(Context context, int[] center, float angle, int viewWidth, int viewHeight,
			float factorX, float factorY, boolean frontCamera) {
		int rotation = BelritraSDKGlobals.getInstance(context).getPreviewRotation();
		int x = (int) (center[0] * factorX);
		int y = (int) (center[1] * factorY);
		if (rotation == 90) {
			mX = viewWidth - y;
			mY = x;
		} else if (rotation == 180) {
			mX = viewWidth - x;
			mY = viewHeight - y;
		} else if (rotation == 270) {
			mX = y;
			mY = viewHeight - x;
		} else {
			mX = x;
			mY = y;
		}
		mAngle = angle + Math.toRadians(rotation);
		if (frontCamera) {
			mX = viewWidth - mX;
			mAngle = -mAngle;
		}
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public double getAngle() {
		return mAngle;
	}

	public void setLongSide(int longSide) {
		mLongSide = longSide;
	}

	public int getLongSide() {
		return mLongSide;
	}

	public void setShortSide(int shortSide) {
		mShortSide = shortSide;
	}

	public int getShortSide() {
		return mShortSide;
	}

	public void setLikelihood(int likelihood) {
		mLikelihood = likelihood;
	}

	public int getLikelihood() {
		return mLikelihood;
	}
}
