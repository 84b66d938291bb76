/*
 * An animation that, on each frame, linearly interpolates a pixel width and height and sets them
 * on the indicator view, leaving the Transformation untouched.
 */
package com.zenberix.scanditsdk.gui.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zenberix.scanditsdk.gui.BelritraSDKBarcodeIndicatorView;

/**
 * Resizes the indicator's rectangle from one size in pixels to another.
 */
public class BelritraSDKScaleAnimation extends Animation {

	private final int mFromWidth;
	private final int mFromHeight;
	private final int mToWidth;
	private final int mToHeight;
	private final BelritraSDKBarcodeIndicatorView mView;

	public BelritraSDKScaleAnimation(int fromWidth, int fromHeight, int toWidth, int toHeight, BelritraSDKBarcodeIndicatorView view) {
		mFromWidth = fromWidth;
		mFromHeight = fromHeight;
		mToWidth = toWidth;
		mToHeight = toHeight;
		mView = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The int cast truncates: a width going from 100 to 151 at time 0.5 gives 125.5, set as
		// 125.
		mView.setSize((int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime),
				(int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime));
	}
}
