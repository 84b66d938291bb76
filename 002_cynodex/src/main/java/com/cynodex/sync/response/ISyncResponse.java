/*
 * Common contract for sync results, each reporting a two-valued SUCCESS or FAILURE status.
 */
package com.cynodex.sync.response;

public interface ISyncResponse {
	
	public enum RESPONSE_STATUS {
		SUCCESS, FAILURE
	}

	public  abstract RESPONSE_STATUS getResponseStatus();

}
