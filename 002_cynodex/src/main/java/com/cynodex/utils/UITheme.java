package com.cynodex.utils;

import android.app.Activity;
import android.graphics.Color;

import com.cynodex.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The look of the framework screens: an AppCompat NoActionBar theme for each activity and the colours
 * of the views built in code. A predefined THEME is chosen with setTheme; a custom theme is read with
 * setCustomTheme from key=value lines (theme=LIGHT|DARK as the base, then colorPrimary, dividerColor,
 * textColor, backgroundColor, textColorPrimary, textColorSecondary as #RRGGBB or #AARRGGBB).
 */
public class UITheme {

	public enum THEME {
		LIGHT,
		DARK
	}

	/**
	 * Set by the static block below before any getter can run, so it is never null there unless
	 * setTheme is passed null.
	 */
	private static THEME theme;
	private static int colorPrimary;
	private static int dividerColor;
	private static int textColor;
	private static int backgroundColor;
	private static int textColorPrimary;
	private static int textColorSecondary;

	static {
		// Gives every colour a value at class load, so the getters work before setTheme or
		// setCustomTheme is called.
		setTheme(THEME.LIGHT);
	}

	public static void setTheme(THEME theme) {
		UITheme.theme = theme;
		// Cards stay white in both themes, so the text colours inside them stay dark.
		textColor = 0xFFFFFFFF;
		textColorPrimary = 0xDE000000;
		textColorSecondary = 0x8A000000;
		dividerColor = 0xFF9E9E9E;
		if (theme == THEME.DARK) {
			colorPrimary = 0xFF37474F;
			backgroundColor = 0xFF303030;
		} else {
			colorPrimary = 0xFF1565C0;
			backgroundColor = 0xFFEEEEEE;
		}
	}

	/**
	 * On a read error the current theme and colours stay as they were.
	 */
	public static void setCustomTheme(InputStream inputStream) {
		Properties properties = new Properties();
		try {
			properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.log(Logger.LEVEL_ERROR, UITheme.class.getName(), "setCustomTheme", "Unable to read the custom theme: " + e.getMessage());
			return;
		}
		// setTheme first resets every colour to its base theme, so a key missing from the file
		// takes that theme's value, not one left from an earlier custom theme. Any theme value
		// other than DARK, or none, gives LIGHT.
		setTheme("DARK".equalsIgnoreCase(properties.getProperty("theme", "").trim()) ? THEME.DARK : THEME.LIGHT);
		colorPrimary = getColor(properties, "colorPrimary", colorPrimary);
		dividerColor = getColor(properties, "dividerColor", dividerColor);
		textColor = getColor(properties, "textColor", textColor);
		backgroundColor = getColor(properties, "backgroundColor", backgroundColor);
		textColorPrimary = getColor(properties, "textColorPrimary", textColorPrimary);
		textColorSecondary = getColor(properties, "textColorSecondary", textColorSecondary);
	}

	private static int getColor(Properties properties, String key, int defaultColor) {
		String value = properties.getProperty(key);
		if (value == null) {
			return defaultColor;
		}
		try {
			// A value Color.parseColor rejects with IllegalArgumentException is logged, and the
			// key keeps its base-theme colour.
			return Color.parseColor(value.trim());
		} catch (IllegalArgumentException e) {
			Logger.log(Logger.LEVEL_ERROR, UITheme.class.getName(), "setCustomTheme", "Invalid colour for " + key + ": " + value);
			return defaultColor;
		}
	}

	/**
	 * Sets the theme on the activity. Call it before setContentView.
	 */
	public static void applyTheme(Activity activity) {
		// Only the base theme chooses the style. Custom colours reach only the views that read the
		// getters.
		activity.setTheme(theme == THEME.DARK ? android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar
				: android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
	}

	public static int getColorPrimary() {
		return colorPrimary;
	}

	public static int getDividerColor() {
		return dividerColor;
	}

	public static int getTextColor() {
		return textColor;
	}

	public static int getBackgroundColor() {
		return backgroundColor;
	}

	public static int getTextColorPrimary() {
		return textColorPrimary;
	}

	public static int getTextColorSecondary() {
		return textColorSecondary;
	}
}
