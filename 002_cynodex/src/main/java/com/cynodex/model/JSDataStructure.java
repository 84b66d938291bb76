/*
 * A DataStructure whose table name comes from the caller, with a public constructor and a
 * package-private one that takes an explicit column layout.
 */
package com.cynodex.model;

import com.cynodex.database.DBException;

public class JSDataStructure extends DataStructure {
	
	public JSDataStructure(String tableName, boolean isHeader) throws DBException {
		super(tableName, isHeader);
	}
	
	JSDataStructure(String tableName, boolean isHeader, String[] fieldNames, String[] fieldTypes, String[] gidFieldNames) {
	    super(tableName, isHeader, fieldNames, fieldTypes, gidFieldNames);
	}
}
