package com.cynodex.utils;

import java.util.UUID;

public class Utils {

	/**
	 * @return a new unique name for a database savepoint, a valid SQL identifier
	 */
	public static String getSavePointName() {
		return "SP_" + UUID.randomUUID().toString().replace("-", "");
	}
}
