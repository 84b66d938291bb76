/*
 * Draws a rounded rectangle centered on a point, with a translucent fill inside a stroked border,
 * rotated about its center. Every setter stores a value and invalidates the view, and onDraw
 * builds the shapes from the current fields, so the setters may be called in any order. The drawn
 * size is the base size times the relative size.
 */
package com.zenberix.scanditsdk.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belritra.camera.SbSystemUtils;

/**
 * Draws the barcode indicator rectangle in the viewfinder during scanning.
 */
public class BelritraSDKBarcodeIndicatorView extends View {
	
	private Paint mBorderPaint;
	private Paint mFillPaint;
	
	private int mWidth;
	private int mHeight;
	/**
	 * Not set in init, so these start at 0 and the rectangle has no size until setRelativeSize
	 * gives them values.
	 */
	private float mRelativeWidth;
	private float mRelativeHeight;
	private float mRotation;
	private int mX;
	private int mY;
	/**
	 * Starts at 0, so the fill is fully transparent until setAlpha is called.
	 */
	private float mAlpha;
	private int mFillR;
	private int mFillG;
	private int mFillB;
	private int mBorderR;
	private int mBorderG;
	private int mBorderB;
	
	public BelritraSDKBarcodeIndicatorView(Context context) {
		super(context);
		init(context);
	}

	public BelritraSDKBarcodeIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BelritraSDKBarcodeIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mWidth = 0;
		mHeight = 0;
		mRotation = 0;
		mAlpha = 0;
		mBorderR = 255;
		mBorderG = 255;
		mBorderB = 255;
		mFillR = 57;
		mFillG = 193;
		mFillB = 205;

        mBorderPaint = new Paint();
        mBorderPaint.setARGB(255, mBorderR, mBorderG, mBorderB);
        // The border stroke is 2 dp converted to pixels.
        mBorderPaint.setStrokeWidth(SbSystemUtils.pxFromDp(context, 2));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setFilterBitmap(true);
        
        mFillPaint = new Paint();
        mFillPaint.setARGB(255, mFillR, mFillG, mFillB);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setFilterBitmap(true);
	}
	
	public void setStrokeWidth(int width) {
		mBorderPaint.setStrokeWidth(width);
		invalidate();
	}
	
	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		
		invalidate();
	}
	
	public void setRelativeSize(float relativeWidth, float relativeHeight) {
		mRelativeWidth = relativeWidth;
		mRelativeHeight = relativeHeight;
		
		invalidate();
	}
	
	/**
	 * Overrides View.setRotation without calling super, so the view itself is not rotated;
	 * instead, onDraw rotates the canvas by this many degrees around (mX, mY).
	 */
	public void setRotation(float rotation) {
		mRotation = rotation;
		
		invalidate();
	}
	
	public void setLocation(int x, int y) {
		mX = x;
		mY = y;
		
		invalidate();
	}
	
	/**
	 * Overrides View.setAlpha without calling super: it only sets the fill's opacity, from 0 to 1,
	 * and leaves the border and the view's own opacity untouched.
	 */
	public void setAlpha(float alpha) {
		mAlpha = alpha;
		
		invalidate();
	}
	
	public void setBorderRGB(int r, int g, int b) {
		mBorderR = r;
		mBorderG = g;
		mBorderB = b;
		
		invalidate();
	}
	
	public void setFillRGB(int r, int g, int b) {
		mFillR = r;
		mFillG = g;
		mFillB = b;
		
		invalidate();
	}
	
    @Override 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
    	RectF fillRect = new RectF();
    	RectF borderRect = new RectF();
    	
    	int actualWidth = (int) (mRelativeWidth * mWidth);
    	int actualHeight = (int) (mRelativeHeight * mHeight);
    	
    	// The fill is inset by 2 px on each side. Example: center (100, 100) and size 40 by 20
    	// give the border rectangle 80..120 by 90..110 and the fill 82..118 by 92..108.
    	fillRect.set(mX - actualWidth / 2 + 2, mY - actualHeight / 2 + 2,
    			mX + actualWidth / 2 - 2, mY + actualHeight / 2 - 2);
    	borderRect.set(mX - actualWidth / 2, mY - actualHeight / 2,
    			mX + actualWidth / 2, mY + actualHeight / 2);
    	
    	canvas.rotate(mRotation, mX, mY);
    	
		// setARGB resets alpha to 255, so the fill alpha has to be applied after it on every draw.
		mFillPaint.setARGB(255, mFillR, mFillG, mFillB);
		mFillPaint.setAlpha((int) (255.0f * mAlpha));
		mBorderPaint.setARGB(255, mBorderR, mBorderG, mBorderB);
    	// The corner radii come from the stroke widths. The fill paint keeps Paint's default width
    	// of 0, so the fill's corners are square while the border's are rounded.
    	canvas.drawRoundRect(fillRect, mFillPaint.getStrokeWidth() * 2f, mFillPaint.getStrokeWidth() * 2.5f, mFillPaint);
    	canvas.drawRoundRect(borderRect, mBorderPaint.getStrokeWidth() * 2f, mBorderPaint.getStrokeWidth() * 2.5f, mBorderPaint);
	}
}
