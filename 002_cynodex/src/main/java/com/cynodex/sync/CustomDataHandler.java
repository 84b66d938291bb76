/*
 * Callback interface through which code hands a byte array to an implementation.
 */
package com.cynodex.sync;

public interface CustomDataHandler {
	public void handleData(byte[] byteArray);
}
