package com.cynodex.sync.in;

import java.util.Vector;

/**
 * Implemented by the application to be notified about function calls
 *
 */
public interface DataRequestFunctionCallHandler {
	
	/**
	 * Called with the names of the functions to be notified
	 * @param functionNames contains set of functions for which method is notified callFunctions 
	 */
	public void callFunctions(Vector<String> functionNames);
}
