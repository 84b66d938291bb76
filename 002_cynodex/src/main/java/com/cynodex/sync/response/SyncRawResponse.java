package com.cynodex.sync.response;

import com.cynodex.sync.SyncConstants;

/**
 * A sync-mode response handed back to the application as it came from the server, without parsing
 * (message sub types 900 and 700), with its message type, sub type and request type.
 */
public class SyncRawResponse extends HTTPResponse {

	/**
	 * These stay 0 and null until their setters run. The constructor takes only the HTTP code and
	 * the bytes.
	 */
	private int messageType;
	private int messageSubType;
	private SyncConstants.MESSAGE_REQUEST_TYPE requestType;

	public SyncRawResponse(int httpResponseCode, byte[] responseBytes) {
		super(httpResponseCode, responseBytes);
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setMessageSubType(int messageSubType) {
		this.messageSubType = messageSubType;
	}

	public void setRequestType(SyncConstants.MESSAGE_REQUEST_TYPE requestType) {
		this.requestType = requestType;
	}

	public int getMessageType() {
		return messageType;
	}

	public int getMessageSubType() {
		return messageSubType;
	}

	public SyncConstants.MESSAGE_REQUEST_TYPE getRequestType() {
		return requestType;
	}
}
