/*
 * An Android animation that, on each frame, linearly interpolates width and height factors from
 * the start to the end values and passes them to the indicator view's setRelativeSize. The view
 * does the drawing; the Transformation is left untouched.
 */
package com.zenberix.scanditsdk.gui.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zenberix.scanditsdk.gui.BelritraSDKBarcodeIndicatorView;

/**
 * Scales the indicator's rectangle relative to its size (the pulse).
 */
public class BelritraSDKRelativeScaleAnimation extends Animation {

	private final float mFromWidth;
	private final float mFromHeight;
	private final float mToWidth;
	private final float mToHeight;
	private final BelritraSDKBarcodeIndicatorView mView;

	public BelritraSDKRelativeScaleAnimation(float fromWidth, float fromHeight, float toWidth, float toHeight, BelritraSDKBarcodeIndicatorView view) {
		mFromWidth = fromWidth;
		mFromHeight = fromHeight;
		mToWidth = toWidth;
		mToHeight = toHeight;
		mView = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// With factors going from 1.0 to 1.2 and interpolatedTime 0.5, each becomes 1.1.
		mView.setRelativeSize(mFromWidth + (mToWidth - mFromWidth) * interpolatedTime,
				mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
	}
}
