package com.cynodex.utils.uiutils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An EditText for passwords: its text is hidden as it is typed.
 */
public class PasswordEditText extends AppCompatEditText {

	public PasswordEditText(Context context) {
		super(context);
		setPasswordInput();
	}

	public PasswordEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPasswordInput();
	}

	private void setPasswordInput() {
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
}
