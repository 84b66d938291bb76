/*
 * An animation that, on each frame, linearly interpolates a position and moves the indicator view
 * there through setLocation, leaving the Transformation untouched.
 */
package com.zenberix.scanditsdk.gui.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zenberix.scanditsdk.gui.BelritraSDKBarcodeIndicatorView;

/**
 * Moves the indicator's rectangle from one location to another.
 */
public class BelritraSDKTranslateAnimation extends Animation {

	private final int mFromX;
	private final int mFromY;
	private final int mToX;
	private final int mToY;
	private final BelritraSDKBarcodeIndicatorView mView;

	public BelritraSDKTranslateAnimation(int fromX, int fromY, int toX, int toY, BelritraSDKBarcodeIndicatorView view) {
		mFromX = fromX;
		mFromY = fromY;
		mToX = toX;
		mToY = toY;
		mView = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The int cast truncates toward zero, so 10 to 21 at time 0.5 yields 15.
		mView.setLocation((int) (mFromX + (mToX - mFromX) * interpolatedTime),
				(int) (mFromY + (mToY - mFromY) * interpolatedTime));
	}
}
