/*
 * Checked exception whose getMessage returns its own field, set either verbatim or built from the
 * table and field names.
 */
package com.cynodex.exception;

public class MissingFieldTypeException extends Exception {

    private String message = null;

    public MissingFieldTypeException(String message) {
        this.message = message;
    }

    public MissingFieldTypeException(String tableName, String fieldName) {
        message = "Field type not found for field " + fieldName + " in table " + tableName;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
