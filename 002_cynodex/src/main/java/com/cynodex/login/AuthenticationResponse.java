/*
 * Immutable authentication result pairing a success or failure status with a message; getMessage
 * is only on this class, so callers need the concrete type to read it.
 */
package com.cynodex.login;

/**
 * Authentication Response implementation
 *
 */
public class AuthenticationResponse implements IAuthenticationResponse {

    private RESPONSE_STATUS responseStatus;
    private String message;
	
    public AuthenticationResponse(RESPONSE_STATUS responseStatus, String message){
        this.responseStatus = responseStatus;
        this.message = message;
    }
    
	@Override
	public RESPONSE_STATUS getResponseStatus() {		
		return responseStatus;
	}
	
	/**
	 * Returns the message exactly as passed to the constructor, which may be null.
	 */
	public String getMessage(){
	    return message;
	}
}
