/*
 * A viewfinder overlay that keeps a barcode indicator rectangle chasing a target position, size
 * and rotation. Callers set targets through the setTarget methods. move() then runs an endless
 * chain of 100 ms animation steps on the child view; each step covers 75% of the remaining gap and
 * starts the next from its end listener. pulse() loops a separate 2 s animation on the empty
 * sibling container. The cur fields hold where the last scheduled step ends, so they must be kept
 * in sync whenever the child is placed directly. The likelihood value switches the border between
 * the normal and recognized colors, and the default state is the viewfinder size at the scanning
 * hot spot, read from the shared globals.
 */
package com.zenberix.scanditsdk.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.BelritraSDKGlobals;
import com.zenberix.scanditsdk.gui.animations.BelritraSDKRelativeScaleAnimation;
import com.zenberix.scanditsdk.gui.animations.BelritraSDKRotateAnimation;
import com.zenberix.scanditsdk.gui.animations.BelritraSDKScaleAnimation;
import com.zenberix.scanditsdk.gui.animations.BelritraSDKTranslateAnimation;

public class BelritraSDKBarcodeIndicator extends RelativeLayout {
	
	private RelativeLayout mIndicator;
	private BelritraSDKBarcodeIndicatorView mIndicatorChild;
	private static final long sAnimationDuration = 100;
	/**
	 * Share of the remaining gap covered by each step; with 0.75, each 100 ms step covers three
	 * quarters of it.
	 */
	private static final float sRatioOfDistancePerAnimation = 0.75f;
    /**
     * The target fields are where the indicator should end up; the cur fields are where the most
     * recently started move step ends, not the on-screen position in the middle of a step.
     */
    private int targetX;
    private int targetY;
    private int curX;
    private int curY;
    private int targetWidth;
    private int targetHeight;
    private int curWidth;
    private int curHeight;
    /**
     * Values of 5 and above count as recognized; see setTargetLikelihood.
     */
    private int targetLikelihood;
    private double targetRotation;
    private double curRotation;
	/**
	 * Counts goToDefault calls since the last new target location or size.
	 */
	private int defaultCount;
	private boolean isAnimating;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BelritraSDKBarcodeIndicator(Context context) {
		super(context);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
		}
		defaultCount = 0;
		targetLikelihood = 0;
		isAnimating = false;
		
		// The child that draws the rectangle is added first and the empty container second, and
		// both fill this layout. The container only carries the pulse animation, so pulse and move
		// can run at once, since a view holds one animation at a time.
		mIndicatorChild = new BelritraSDKBarcodeIndicatorView(context);
		mIndicator = new RelativeLayout(context);
		LayoutParams rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.addView(mIndicatorChild, rParams);
		rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.addView(mIndicator, rParams);
		
		// Avoid showing the indicator if the viewfinder is disabled.
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(context);
		if (!globals.getDrawViewfinder()) {
			setVisibility(View.INVISIBLE);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Snaps both the target and the current state back to the default viewfinder box at the
		// hot spot, because sizes read from this view may have changed. A running animation is
		// restarted so that its steps start from the new state.
		targetWidth = getViewfinderWidth();
		targetHeight = getViewfinderHeight();
		targetX = getScanningHotSpotX();
    	targetY = getScanningHotSpotY();
		targetRotation = 0;

		curWidth = targetWidth;
		curHeight = targetHeight;
		curX = targetX;
    	curY = targetY;
		curRotation = 0;

		mIndicatorChild.setSize(curWidth, curHeight);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// The child's rotation is in degrees, while the indicator keeps radians.
			mIndicatorChild.setRotation((float) Math.toDegrees(curRotation));
		}
		mIndicatorChild.setLocation(curX, curY);
    	
    	if (isAnimating) {
    		stop();
    		start();
    	}
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void start() {
		// forceDefault resets the targets to the default box and already jumps there; the
		// placement and animation calls that follow then start the loops with scaling and rotation
		// enabled.
		forceDefault();
		jumpToTarget(false);
		
		mIndicatorChild.setSize(curWidth, curHeight);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mIndicatorChild.setRotation((float) Math.toDegrees(curRotation));
		}
		mIndicatorChild.setLocation(curX, curY);
		
		pulse();
		move(true, true);
		isAnimating = true;
	}
	
	/**
	 * Clears the animations on both views; isAnimating only tells onWindowFocusChanged whether to
	 * restart them.
	 */
	public void stop() {
		mIndicator.clearAnimation();
		mIndicatorChild.clearAnimation();
		isAnimating = false;
	}
	
	private void pulse() {
		// Create the animation
		BelritraSDKRelativeScaleAnimation scaleAnim = new BelritraSDKRelativeScaleAnimation(
				1, 1, 1, 1, mIndicatorChild);
		// One cycle runs 2 s forward and, with one reverse repeat, 2 s back; the end listener then
		// calls pulse again, so the animation repeats every 4 s with no end of its own.
		scaleAnim.setDuration(2000);
		scaleAnim.setInterpolator(new LinearInterpolator());
		scaleAnim.setRepeatCount(1);
		scaleAnim.setRepeatMode(ScaleAnimation.REVERSE);
		scaleAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				pulse();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		
		mIndicator.startAnimation(scaleAnim);
	}
	
	private void move(final boolean scale, final boolean rotate) {
		// Create the animation
		AnimationSet animSet = new AnimationSet(false);
        // Example: targetX 200 and curX 100 give diffX = (int)(100 * 0.75) = 75, so curX becomes
        // 175; the next step adds (int)(25 * 0.75) = 18 to reach 193.
        int diffX = (int) ((targetX - curX) * sRatioOfDistancePerAnimation);
        if (targetX == curX) diffX = 0;
        int diffY = (int) ((targetY - curY) * sRatioOfDistancePerAnimation);
        if (targetY == curY) diffY = 0;
		BelritraSDKTranslateAnimation slide = 
				new BelritraSDKTranslateAnimation(curX, curY, curX + diffX, curY + diffY, mIndicatorChild);
		slide.setDuration(sAnimationDuration);
		slide.setInterpolator(new LinearInterpolator());
		// The cur values are moved to the step's end before the step plays, so the next step
		// starts where this one stops.
		curX += diffX;
		curY += diffY;
		
		// Size follows the same 75% rule as position.
		int actualTargetWidth = curWidth + (int) ((targetWidth - curWidth) * sRatioOfDistancePerAnimation);
		if (targetWidth == curWidth) actualTargetWidth = targetWidth;
		int actualTargetHeight = curHeight + (int) ((targetHeight - curHeight) * sRatioOfDistancePerAnimation);
		if (targetHeight == curHeight) actualTargetHeight = targetHeight;
		BelritraSDKScaleAnimation scaleAnim = 
				new BelritraSDKScaleAnimation(curWidth, curHeight, actualTargetWidth, actualTargetHeight, mIndicatorChild);
		scaleAnim.setDuration(sAnimationDuration);
		scaleAnim.setInterpolator(new LinearInterpolator());
		curWidth = actualTargetWidth;
		curHeight = actualTargetHeight;
		
		// A rectangle turned by pi looks the same, so the target is also tried shifted by plus and
		// minus pi, and the shortest of the three signed differences is used.
		double angleDist = Math.abs(targetRotation - curRotation);
		double upperAngleDist = Math.abs((targetRotation + Math.PI) - curRotation);
		double lowerAngleDist = Math.abs((targetRotation - Math.PI) - curRotation);
		double actualDist = Math.min(angleDist, Math.min(upperAngleDist, lowerAngleDist));
		if (actualDist == angleDist) {
			actualDist = targetRotation - curRotation;
		} else if (actualDist == upperAngleDist) {
			actualDist = (targetRotation + Math.PI) - curRotation;
		} else if (actualDist == lowerAngleDist) {
			actualDist = (targetRotation - Math.PI) - curRotation;
		}
		
		
		// The result is folded back into [-pi/2, pi/2]. Example: cur 1.4 and target -1.4 give
		// distances 2.8, 0.34 and 5.94, so the step is 0.34 * 0.75 = 0.26. That reaches 1.66,
		// which is above pi/2 and becomes 1.66 - pi = -1.49.
		double actualTargetRotation = curRotation + actualDist * sRatioOfDistancePerAnimation;
		if (actualTargetRotation > Math.PI / 2) {	
			actualTargetRotation -= Math.PI;
		} else if (actualTargetRotation < -Math.PI / 2) {
			actualTargetRotation += Math.PI;
		}
		// The animations take degrees, so the radians are converted here.
		BelritraSDKRotateAnimation rotAnim = new BelritraSDKRotateAnimation((float) Math.toDegrees(curRotation),
				(float) Math.toDegrees(actualTargetRotation), mIndicatorChild);
		rotAnim.setDuration(sAnimationDuration);
		rotAnim.setInterpolator(new LinearInterpolator());
		curRotation = actualTargetRotation;

		// Translation is always included. The scale and rotate flags only decide whether the size
		// and angle steps play; the cur size and rotation were advanced above either way.
		animSet.addAnimation(slide);
		if (scale) animSet.addAnimation(scaleAnim);
		if (rotate) animSet.addAnimation(rotAnim);
		animSet.setInterpolator(new LinearInterpolator());
		animSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Each finished step schedules the next with the same flags, except that rotation
				// is switched on whenever the target rotation is exactly 0.
				boolean actualRotate = rotate;
				if (targetRotation == 0) {
					actualRotate = true;
				}
				
				move(scale, actualRotate);
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		mIndicatorChild.startAnimation(animSet);
	}
	
	/**
	 * A new target location or size resets the goToDefault counter; the running move loop picks up
	 * the new target at its next step.
	 */
	public void setTargetLocation(int x, int y) {
		targetX = x;
		targetY = y;
		
		defaultCount = 0;
	}
	
	public void setTargetSize(int width, int height) {
		targetWidth = width;
		targetHeight = height;
		
		defaultCount = 0;
	}
	
	/**
	 * Radians; unlike the other target setters, this one leaves defaultCount unchanged.
	 */
	public void setTargetRotation(double rotation) {
		targetRotation = rotation;
	}
	
	/**
	 * Falling from recognized to below 5 (say 7 to 3) clears the animations, restores the normal
	 * border color and resets size and rotation to the default box at the current target location,
	 * then restarts move without scaling or rotation. Rising from below 5 to 5 or more (say 3 to
	 * 6) sets the recognized color and jumps straight to the target. Changes within one side, such
	 * as 2 to 3 or 6 to 8, only store the value.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setTargetLikelihood(int likelihood) {
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
		
		// If this barcode is worse than the max, show the default indicator
		if (targetLikelihood != likelihood && likelihood < 5) {
			if (targetLikelihood > 4) {
				// The barcode is not currently the default, but we are no longer recognized
				mIndicator.clearAnimation();
				mIndicatorChild.clearAnimation();
				
				// Each color getter is multiplied by 255, so 1.0 gives a full channel.
				int r = (int) (255.0f * (globals.getViewfinderRed()));
				int g = (int) (255.0f * (globals.getViewfinderGreen()));
				int b = (int) (255.0f * (globals.getViewfinderBlue()));
				mIndicatorChild.setBorderRGB(r, g, b);
				
				// Reset everything
				targetWidth = getViewfinderWidth();
				targetHeight = getViewfinderHeight();
				targetRotation = 0;
				
				// The cur fields must match the placement applied below, or the next move step
				// would start from a stale state.
				curWidth = targetWidth;
				curHeight = targetHeight;
				curRotation = targetRotation;
		
				mIndicatorChild.setLocation(targetX, targetY);
				mIndicatorChild.setSize(targetWidth, targetHeight);
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					mIndicatorChild.setRotation((float) targetRotation);
				}
								
				move(false, false);
			}
			
			targetLikelihood = likelihood;
		} else if (likelihood > 4 && targetLikelihood < 5) {
			int r = (int) (255.0f * (globals.getViewfinderRecognizedRed()));
			int g = (int) (255.0f * (globals.getViewfinderRecognizedGreen()));
			int b = (int) (255.0f * (globals.getViewfinderRecognizedBlue()));
			mIndicatorChild.setBorderRGB(r, g, b);
			
			jumpToTarget(true);
		}
		
		targetLikelihood = likelihood;
	}
	
	/**
	 * Reads the colors from the globals again and applies the one matching the current likelihood.
	 */
	public void redrawColor() {
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
		
		if (targetLikelihood < 5) {
			int r = (int) (255.0f * (globals.getViewfinderRed()));
			int g = (int) (255.0f * (globals.getViewfinderGreen()));
			int b = (int) (255.0f * (globals.getViewfinderBlue()));
			mIndicatorChild.setBorderRGB(r, g, b);
		} else {
			int r = (int) (255.0f * (globals.getViewfinderRecognizedRed()));
			int g = (int) (255.0f * (globals.getViewfinderRecognizedGreen()));
			int b = (int) (255.0f * (globals.getViewfinderRecognizedBlue()));
			mIndicatorChild.setBorderRGB(r, g, b);
		}
	}
	
	/**
	 * Stops both loops, places the child on the target with no transition, syncs the cur fields,
	 * then restarts pulse and move. With scaleAndRotate false, the loop only translates, apart
	 * from the rotation switch in move's end listener.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void jumpToTarget(boolean scaleAndRotate) {
		mIndicator.clearAnimation();
		mIndicatorChild.clearAnimation();
		
		curX = targetX;
		curY = targetY;
		curWidth = targetWidth;
		curHeight = targetHeight;
		curRotation = targetRotation;

		mIndicatorChild.setLocation(targetX, targetY);
		mIndicatorChild.setSize(targetWidth, targetHeight);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mIndicatorChild.setRotation((float) targetRotation);
		}
				
		pulse();			
		move(scaleAndRotate, scaleAndRotate);
	}
	
	/**
	 * Only the third call in a row without a new target location or size forces the default. The
	 * test is == and softForceDefault sets the count to 3, so later calls run past 3 and do not
	 * force again until a setter resets the count.
	 */
	public void goToDefault() {
		defaultCount++;
		if (defaultCount == 3) {
			forceDefault();
		}
	}
	
	public void forceDefault() {
		softForceDefault();
		jumpToTarget(false);
	}
	
	/**
	 * Moves only the targets to the default box at the hot spot and leaves the cur fields alone,
	 * so a running move loop glides there. Setting likelihood 0 restores the normal color and, if
	 * the barcode was recognized, resets the state as setTargetLikelihood does.
	 */
	public void softForceDefault() {
		// Avoid showing the indicator if the viewfinder is disabled.
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
		if (!globals.getDrawViewfinder()) {
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
		}
		
		defaultCount = 3;
		
		targetWidth = getViewfinderWidth();
		targetHeight = getViewfinderHeight();
		targetX = getScanningHotSpotX();
    	targetY = getScanningHotSpotY();
		targetRotation = 0;
    	
    	setTargetLikelihood(0);
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
        forceDefault();
    }
	
	/**
	 * In legacy mode, width and height are swapped both in the arguments and in which viewfinder
	 * dimension is read, which turns the box by 90 degrees.
	 */
	private int getViewfinderWidth() {
		// Get sizes and scaling factors
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
		if (globals.isLegacy()) {
			return globals.getViewfinderHeightForView(getHeight(), getWidth());
		} else {
			return globals.getViewfinderWidthForView(getWidth(), getHeight());
		}
	}
	
	private int getViewfinderHeight() {
		// Get sizes and scaling factors
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
		if (globals.isLegacy()) {
			return globals.getViewfinderWidthForView(getHeight(), getWidth());
		} else {
			return globals.getViewfinderHeightForView(getWidth(), getHeight());
		}
	}
	
	/**
	 * Hot spot values are fractions of the view size, and legacy mode turns them by 90 degrees. On
	 * a 480 by 800 view with hot spot (0.5, 0.3), legacy gives x = 480 * 0.3 = 144 and y = 800 -
	 * 800 * 0.5 = 400; otherwise the point is (240, 240).
	 */
	private int getScanningHotSpotX() {
		// Get sizes and scaling factors
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
		if (globals.isLegacy()) {
			return (int) (getWidth() * globals.getScanningHotSpotY());
		} else {
			return (int) (getWidth() * globals.getScanningHotSpotX());
		}
	}
	
	private int getScanningHotSpotY() {
		// Get sizes and scaling factors
		BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
		if (globals.isLegacy()) {
			return (int) (getHeight() - getHeight() * globals.getScanningHotSpotX());
		} else {
			return (int) (getHeight() * globals.getScanningHotSpotY());
		}
	}
}
