package com.cynodex.utils.uiutils;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button that shows a spinning progress wheel beside its text while work runs. The button stays
 * clickable, so the caller can offer to cancel the work through it.
 * startRotate()/start() begin the busy state, stop() ends it and reports the end of the animation to the
 * onAnimFinish listener, removeDrawable() takes the wheel away and leaves the plain button.
 */
public class ProgressButton extends AppCompatButton {

	public interface onAnimFinish {
		void onFinish();
	}

	private CircularProgressDrawable progressDrawable;
	private onAnimFinish onAnimFinishListener;
	private boolean busy = false;

	public ProgressButton(Context context) {
		super(context);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnAnimFinishListener(onAnimFinish onAnimFinishListener) {
		this.onAnimFinishListener = onAnimFinishListener;
	}

	public void startRotate() {
		if (progressDrawable == null) {
			progressDrawable = new CircularProgressDrawable(getContext());
			progressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
			int size = (int) Math.ceil(2 * (progressDrawable.getCenterRadius() + progressDrawable.getStrokeWidth()));
			progressDrawable.setBounds(0, 0, size, size);
		}
		progressDrawable.setColorSchemeColors(getCurrentTextColor());
		setCompoundDrawables(progressDrawable, null, null, null);
		progressDrawable.start();
		busy = true;
	}

	public void start() {
		startRotate();
	}

	public void stop() {
		if (progressDrawable != null) {
			progressDrawable.stop();
		}
		if (busy) {
			busy = false;
			if (onAnimFinishListener != null) {
				onAnimFinishListener.onFinish();
			}
		}
	}

	public void removeDrawable() {
		if (progressDrawable != null) {
			progressDrawable.stop();
		}
		setCompoundDrawables(null, null, null, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (progressDrawable != null) {
			progressDrawable.stop();
		}
		super.onDetachedFromWindow();
	}
}
