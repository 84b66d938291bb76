package com.cynodex.exception;

/**
 * <p>
 * Custom Exception thrown by the framework when a table does not
 * have a field
 * 
 */
public class MissingFieldException extends Exception {

	private String message = null;

	public MissingFieldException(String tableName, String fieldName) {
		// A null table or field name appears as the text "null" in this message.
		message = "Field " + fieldName + " not found in table "
				+ tableName;
	}

	/**
	 * returns message
	 */
	public String getMessage() {
		return message;
	}
}
