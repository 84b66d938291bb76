package com.cynodex.database;

/**
 * The SQLite column types a field of the application metadata may have.
 */
public class DataTypes {

	/** The types the data managers read back from a column. */
	private static final String[] SQL_TYPES = { "TEXT", "INTEGER", "REAL", "BLOB" };

	/**
	 * @return true if fieldType (in any case) is one of the supported column
	 *         types
	 */
	public static boolean checkDataType(String fieldType) {
		for (String sqlType : SQL_TYPES) {
			if (sqlType.equalsIgnoreCase(fieldType))
				return true;
		}
		return false;
	}
}
