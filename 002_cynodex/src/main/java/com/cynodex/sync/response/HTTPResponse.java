/*
 * Plain result of an HTTP sync call: the code plus either body bytes or an error message,
 * optionally with server header fields. Constructors set only the fields they take, and the others
 * stay null.
 */
package com.cynodex.sync.response;

import java.util.Hashtable;

public class HTTPResponse implements ISyncResponse {

	private int httpResponseCode;
	private byte[] responseBytes;
	private String errorMessage;
	private Hashtable<String, String> serverFields;

	public HTTPResponse(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	public HTTPResponse(int httpResponseCode, byte[] responseBytes) {
		this.httpResponseCode = httpResponseCode;
		this.responseBytes = responseBytes;
	}

	public HTTPResponse(int httpResponseCode, String errorMessage) {
		this.httpResponseCode = httpResponseCode;
		this.errorMessage = errorMessage;
	}

	public HTTPResponse(int responseCode, Hashtable<String, String> serverFields, byte[] responseBytes) {
		this.httpResponseCode = responseCode;
		this.responseBytes = responseBytes;
		this.serverFields = serverFields;
	}

	public HTTPResponse(int responseCode, Hashtable<String, String> serverFields, String errorMessage) {
		this.httpResponseCode = responseCode;
		this.serverFields = serverFields;
		this.errorMessage = errorMessage;
	}

	/**
	 * Only 200 maps to SUCCESS. Any other code, including other 2xx codes, gives FAILURE.
	 */
	@Override
	public RESPONSE_STATUS getResponseStatus() {

		switch (this.httpResponseCode) {

		case 200:
			return RESPONSE_STATUS.SUCCESS;
		default:
			return RESPONSE_STATUS.FAILURE;

		}
	}

	public int getResponseCode() {
		return httpResponseCode;
	}

	public void setResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	/**
	 * Replaces the stored byte body despite its name.
	 */
	public void setInputStream(byte[] responseBytes) {
		this.responseBytes = responseBytes;
	}

	/**
	 * Returns the message as stored, without the response-code prefix that AttachmentResponse and
	 * SyncBEResponse add. It may be null.
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setServerFields(Hashtable<String, String> serverFields) {
		this.serverFields = serverFields;
	}

	public Hashtable<String, String> getServerFields() {
		return this.serverFields;
	}

}
