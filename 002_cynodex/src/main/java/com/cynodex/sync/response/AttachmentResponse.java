/*
 * Holds the result of an attachment request: HTTP code, a body as bytes or an error message, an
 * optional status and GUID, and server header fields. Each constructor fills only some fields and
 * leaves the others null.
 */
package com.cynodex.sync.response;

import java.util.Hashtable;

public class AttachmentResponse implements ISyncResponse {

	private int responseCode;
	private byte[] responseBytes;
	private String errorMessage;
	private String status;
	private String guid;
	private Hashtable<String,String> serverFields;
	
	public AttachmentResponse(int responseCode, byte[] responseBytes, String status, String guid) {
		this.responseCode = responseCode;
		this.responseBytes = responseBytes;
		this.status = status;
		this.guid = guid;
	}
	
	public AttachmentResponse(int responseCode, byte[] responseBytes) {
		this.responseCode = responseCode;
		this.responseBytes = responseBytes;
	}
	
	public AttachmentResponse(int responseCode, String errorMessage) {
		this.responseCode = responseCode;
		this.errorMessage = errorMessage;
	}
	
    public AttachmentResponse(int responseCode, Hashtable<String,String> serverFields, byte[] responseBytes) {
		this.responseCode = responseCode;
		this.responseBytes = responseBytes;
		this.serverFields = serverFields;
	}
	
	public AttachmentResponse(int responseCode, Hashtable<String,String> serverFields, String errorMessage) {
		this.responseCode = responseCode;
		this.serverFields = serverFields;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Only 200 counts as SUCCESS. Any other code, such as 201 or 204, reports FAILURE.
	 */
	@Override
	public RESPONSE_STATUS getResponseStatus() {
		
		switch(this.responseCode){
		
		case 200:
			return RESPONSE_STATUS.SUCCESS;
		default: 
			return RESPONSE_STATUS.FAILURE;
					
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	/**
	 * Replaces the byte body; it takes a byte array, not a stream.
	 */
	public void setInputStream(byte[] responseBytes) {
		this.responseBytes = responseBytes;
	}

	/**
	 * The HTTP code always comes first. With no message set the result ends in "null", for example
	 * "Response Code: 500. null".
	 */
	public String getErrorMessage() {
		return "Response Code: " + responseCode + ". " + this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getGUID() {
		return guid;
	}

	public void setGUID(String guid) {
		this.guid = guid;
	}
	
	public void setServerFields(Hashtable<String, String> serverFields) {
		this.serverFields = serverFields;
	}

	public Hashtable<String, String> getServerFields() {
		return serverFields;
	}
}
