package com.zenberix.scanditsdk.gui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.BelritraSDKBarcodePicker;
import com.zenberix.scanditsdk.BelritraSDKRoughCode;
import com.zenberix.scanditsdk.BelritraSDKScanState;

/**
 * The scan interface over the camera preview: the barcode indicator, moved
 * after every processed frame, and the beep and vibration when a code is
 * decoded.
 */
public class BelritraSDKOverlayView extends RelativeLayout {

	private final BelritraSDKBarcodePicker mPicker;
	private final long mFeedbackDuration;
	private final BelritraSDKBarcodeIndicator mIndicator;
	private ToneGenerator mBeep = null;

	/**
	 * @param feedbackDuration How long the beep and the vibration last, in ms.
	 */
	public BelritraSDKOverlayView(Context context, BelritraSDKBarcodePicker picker, long feedbackDuration) {
		super(context);
		mPicker = picker;
		mFeedbackDuration = feedbackDuration;
		mIndicator = new BelritraSDKBarcodeIndicator(context);
		addView(mIndicator, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/* Prepares the scan sound; without a working tone generator the scanner stays silent. */
	public synchronized void loadBeep() {
		if (mBeep == null) {
			try {
				mBeep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			} catch (RuntimeException e) {
				mBeep = null;
			}
		}
	}

	public void didUpdateStatus(BelritraSDKScanState scanState) {
		if (scanState.stayAtDefaultLocation) {
			// park at the hot spot; the running animation glides there
			mIndicator.softForceDefault();
		} else if (scanState.roughCodes.isEmpty()) {
			// back to the hot spot once no code was located for a few frames
			mIndicator.goToDefault();
		} else {
			BelritraSDKRoughCode code = scanState.roughCodes.get(0);
			mIndicator.setTargetLocation(code.getX(), code.getY());
			mIndicator.setTargetSize(code.getLongSide(), code.getShortSide());
			mIndicator.setTargetRotation(code.getAngle());
			mIndicator.setTargetLikelihood(code.getLikelihood());
		}

		if (scanState.codeDecoded && scanState.counterCodeDecodedChanged == scanState.counter) {
			synchronized (this) {
				if (mBeep != null) {
					mBeep.startTone(ToneGenerator.TONE_PROP_BEEP, (int) mFeedbackDuration);
				}
			}
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(mFeedbackDuration);
			}
		}
	}

	public void resetGUI() {
		mIndicator.softForceDefault();
	}

	public void startIndicator() {
		mIndicator.start();
	}

	public void stopIndicator() {
		mIndicator.stop();
	}

	public void switchTorchOn(boolean on) {
		mPicker.setTorch(on);
	}
}
