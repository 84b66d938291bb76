/*
 * Inserts or deletes one QueryFunction row per given name through the framework's DataManager; a
 * null vector does nothing. Each name is handled on its own: a DBException is logged and the loop
 * moves on, so the other names are still inserted or deleted.
 */
package com.cynodex.utils;

import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.model.QueryFunction;

import java.util.Vector;

/**
 * Keeps the functions of an initial data download (PULL) in the framework
 * table QUERY_FUNCTION until the download completes.
 */
public class QueryFunctionUtility {

	public static void addFunctions(Vector<String> functionNames) {
		if (functionNames == null)
			return;
		for (String functionName : functionNames) {
			QueryFunction queryFunction = new QueryFunction();
			queryFunction.setFunctionName(functionName);
			try {
				FrameworkManager.getInstance().getDataManager().insert(queryFunction);
			} catch (DBException e) {
				Logger.e("DBException caught while adding query function " + functionName, e);
			}
		}
	}

	public static void deleteFunctions(Vector<String> functionNames) {
		if (functionNames == null)
			return;
		for (String functionName : functionNames) {
			// Each single quote is doubled so the name stays one SQL string literal: it's becomes
			// 'it''s'.
			String whereClause = QueryFunction.FUNCTION_NAME + " = '" + functionName.replace("'", "''") + "'";
			try {
				FrameworkManager.getInstance().getDataManager().delete(QueryFunction.TABLE_NAME, whereClause);
			} catch (DBException e) {
				Logger.e("DBException caught while deleting query function " + functionName, e);
			}
		}
	}
}
