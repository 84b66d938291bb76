/*
 * An animation that, on each frame, linearly interpolates an angle in degrees and hands it to the
 * indicator view's setRotation, leaving the Transformation untouched.
 */
package com.zenberix.scanditsdk.gui.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zenberix.scanditsdk.gui.BelritraSDKBarcodeIndicatorView;

/**
 * Turns the indicator's rectangle from one angle to another, in degrees.
 */
public class BelritraSDKRotateAnimation extends Animation {

	private final float mFromDegrees;
	private final float mToDegrees;
	private final BelritraSDKBarcodeIndicatorView mView;

	public BelritraSDKRotateAnimation(float fromDegrees, float toDegrees, BelritraSDKBarcodeIndicatorView view) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mView = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// From 0 to 90 at time 0.25 this gives 22.5 degrees.
		mView.setRotation(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
	}
}
