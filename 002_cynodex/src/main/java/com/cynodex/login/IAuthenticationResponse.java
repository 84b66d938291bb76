package com.cynodex.login;

/**
 * Base Authentication Response interface
 *
 */
public interface IAuthenticationResponse {

	/**
	 * Only two outcomes exist, with no pending or partial status.
	 */
	public enum RESPONSE_STATUS {SUCCESS, FAILURE};
	
	RESPONSE_STATUS getResponseStatus();
}
