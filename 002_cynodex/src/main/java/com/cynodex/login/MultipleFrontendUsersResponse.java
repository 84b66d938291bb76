/*
 * Authentication result that carries a status and the list of front-end user ids returned for it.
 */
package com.cynodex.login;

import java.util.Vector;

/**
 * Implementation of a multiple front end users response.
 *
 */
public class MultipleFrontendUsersResponse implements IAuthenticationResponse {

	private RESPONSE_STATUS responseStatus;
	private Vector<String>frontendIds;
	
	public MultipleFrontendUsersResponse(RESPONSE_STATUS responseStatus, Vector<String> frontendIds){
		this.responseStatus = responseStatus;
		this.frontendIds = frontendIds;
	}
	
	@Override
	public RESPONSE_STATUS getResponseStatus() {		
		return responseStatus;
	}

	/**
	 * Returns the same Vector that was passed to the constructor, so changes made through either
	 * reference are visible to both.
	 */
	public Vector<String> getFrontendIds() {
		return frontendIds;
	}
}
