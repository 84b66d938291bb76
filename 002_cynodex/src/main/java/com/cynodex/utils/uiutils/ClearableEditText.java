/*
 * Keeps a clear icon in the right compound drawable slot; updateClearButton puts it there or takes
 * it away after construction and on each focus or text change. onTouchEvent empties the field when
 * a finger is lifted over that icon, and the left, top and bottom drawables are left as they are.
 */
package com.cynodex.utils.uiutils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText with a clear button at its end, shown while the field has the focus and holds text.
 * Tapping the button empties the field.
 */
public class ClearableEditText extends AppCompatEditText {

	private Drawable clearDrawable;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		Drawable drawable = AppCompatResources.getDrawable(context, android.support.v7.appcompat.R.drawable.abc_ic_clear_material);
		if (drawable != null) {
			// mutate gives this view its own drawable state, so the tint does not change the
			// shared icon where it is used elsewhere.
			clearDrawable = DrawableCompat.wrap(drawable).mutate();
			DrawableCompat.setTint(clearDrawable, getCurrentHintTextColor());
			// setCompoundDrawables draws by the drawable's own bounds, so without them the icon
			// would have no size.
			clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		}
		updateClearButton();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearButton();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClearButton();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable right = getCompoundDrawables()[2];
		if (right != null && right == clearDrawable && isEnabled() && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void updateClearButton() {
		// onTextChanged already runs in the super constructor, before the drawable exists
		if (clearDrawable == null) {
			return;
		}
		Drawable[] drawables = getCompoundDrawables();
		Drawable right = (isFocused() && length() > 0) ? clearDrawable : null;
		if (drawables[2] != right) {
			setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
		}
	}
}
