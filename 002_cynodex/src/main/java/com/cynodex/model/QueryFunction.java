/*
 * Persists a function name as the single data column of a QUERY_FUNCTION row, beside the LID and
 * TIME_STAMP columns that every table here starts with, and passes no GID fields to the
 * superclass.
 */
package com.cynodex.model;

public class QueryFunction extends DataStructure {
	public static String TABLE_NAME = "QUERY_FUNCTION";
	public static String FUNCTION_NAME ="FUNCTION_NAME";

	public final static String[] PRIMARY_KEYS = {"LID"};
	public final static String[] GID_FIELDS = {};
	public final static String[] FIELD_NAMES = {"LID", "TIME_STAMP", FUNCTION_NAME};
	public final static String[] FIELD_TYPES = {"TEXT", "INTEGER", "TEXT"};
	
	public QueryFunction() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);
	}
	
	public String getFunctionName() {
		return (String) getField(FUNCTION_NAME);
	}

	public void setFunctionName(String functionName) {
        setField(FUNCTION_NAME, functionName);
	}
}
