package com.cynodex.utils;

/**
 * Keys of the values handed between screens through com.cynodex.utils.Context.
 */
public class UIConstants {

	/* Message (String) shown by ServerErrorMessageActivity */
	public static final String MESSAGE_TO_DISPLAY = "MESSAGE_TO_DISPLAY";

	/* InfoMessage chosen in the list, shown by InfoMessageDetailsActivity */
	public static final String SELECTED_INFO_MESSAGE_OBJECT = "SELECTED_INFO_MESSAGE_OBJECT";

	private UIConstants() {
	}
}
