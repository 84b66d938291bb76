/*
 * All drawing happens in onDraw, from the fields below, and each setter except
 * setInnerBottomTextSize calls invalidate so the next draw shows the change. The ring is fitted
 * into the largest centred square; the inner fill is drawn first, then the finished and unfinished
 * arcs, then the text on top.
 */
package com.cynodex.utils.uiutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

/**
 * A ring that shows progress out of max: the finished part is drawn from the starting degree clockwise,
 * the unfinished part after it, the inside is filled with the inner background colour and the text is
 * drawn in the centre.
 */
public class DonutProgress extends View {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();

	private float finishedStrokeWidth;
	private float unfinishedStrokeWidth;
	private int finishedStrokeColor = Color.rgb(66, 145, 241);
	private int unfinishedStrokeColor = Color.rgb(204, 204, 204);
	private int innerBackgroundColor = Color.TRANSPARENT;
	private int startingDegree = 0;
	// Size of a second, smaller line under the centre text; this view has no such line of its own.
	private float innerBottomTextSize;
	private int textColor = Color.BLACK;
	private float textSize;
	private int max = 100;
	private float progress = 0;
	private String text;

	public DonutProgress(Context context) {
		super(context);
		// Defaults are given in dp and turned into pixels: at density 2 the strokes are 20 px and
		// the text 36 px.
		float density = getResources().getDisplayMetrics().density;
		finishedStrokeWidth = 10 * density;
		unfinishedStrokeWidth = 10 * density;
		innerBottomTextSize = 18 * density;
		textSize = 18 * density;
		ringPaint.setStyle(Paint.Style.STROKE);
		innerPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setFinishedStrokeWidth(float finishedStrokeWidth) {
		this.finishedStrokeWidth = finishedStrokeWidth;
		invalidate();
	}

	public void setUnfinishedStrokeWidth(float unfinishedStrokeWidth) {
		this.unfinishedStrokeWidth = unfinishedStrokeWidth;
		invalidate();
	}

	public void setFinishedStrokeColor(int finishedStrokeColor) {
		this.finishedStrokeColor = finishedStrokeColor;
		invalidate();
	}

	public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
		this.unfinishedStrokeColor = unfinishedStrokeColor;
		invalidate();
	}

	public void setInnerBackgroundColor(int innerBackgroundColor) {
		this.innerBackgroundColor = innerBackgroundColor;
		invalidate();
	}

	public void setStartingDegree(int startingDegree) {
		this.startingDegree = startingDegree;
		invalidate();
	}

	public void setInnerBottomTextSize(float innerBottomTextSize) {
		this.innerBottomTextSize = innerBottomTextSize;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		invalidate();
	}

	public void setMax(int max) {
		// Values of zero or less are ignored, so progress / max in onDraw never divides by zero.
		if (max > 0) {
			this.max = max;
			invalidate();
		}
	}

	public void setProgress(float progress) {
		// Clamped into 0..max: with max 100, 130 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		// Insetting by half the wider stroke keeps both strokes inside the square: a 300x200 view
		// with 20 px strokes gives size 200, left 50, top 0 and bounds from 60,10 to 240,190.
		float halfStroke = Math.max(finishedStrokeWidth, unfinishedStrokeWidth) / 2f;
		ringBounds.set(left + halfStroke, top + halfStroke, left + size - halfStroke, top + size - halfStroke);

		innerPaint.setColor(innerBackgroundColor);
		// The fill radius is the ring radius less half the stroke, 90 - 10 = 80 in that example,
		// so the fill reaches the stroke's inner edge.
		canvas.drawCircle(ringBounds.centerX(), ringBounds.centerY(), ringBounds.width() / 2f - halfStroke, innerPaint);

		// Float division, since progress is a float: 25 of 100 sweeps 90 degrees, clockwise from
		// startingDegree, where 0 points to the right.
		float finishedSweep = progress / max * 360f;
		ringPaint.setStrokeWidth(finishedStrokeWidth);
		ringPaint.setColor(finishedStrokeColor);
		canvas.drawArc(ringBounds, startingDegree, finishedSweep, false, ringPaint);
		ringPaint.setStrokeWidth(unfinishedStrokeWidth);
		ringPaint.setColor(unfinishedStrokeColor);
		// The unfinished arc begins where the finished one ends and sweeps the rest, so the two
		// sweeps add up to 360 degrees.
		canvas.drawArc(ringBounds, startingDegree + finishedSweep, 360f - finishedSweep, false, ringPaint);

		if (!TextUtils.isEmpty(text)) {
			textPaint.setColor(textColor);
			textPaint.setTextSize(textSize);
			// Ascent is negative and descent positive, so subtracting their mean centres the
			// glyphs on centerY: ascent -14 and descent 4 put the baseline 5 px below it.
			float baseline = ringBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
			canvas.drawText(text, ringBounds.centerX(), baseline, textPaint);
		}
	}
}
