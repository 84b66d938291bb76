/*
 * Result of a business-entity sync call. It carries either parsed data (info messages, a nested
 * table of data structures and metadata strings) or the raw response bytes, plus an auto-save
 * flag. Status comes only from the HTTP code.
 */
package com.cynodex.sync.response;

import com.cynodex.database.IDataStructure;
import com.cynodex.model.InfoMessage;

import java.util.Hashtable;
import java.util.Vector;

public class SyncBEResponse implements ISyncResponse {

	private int httpResponseCode;
	private String errorMessage;
	private Vector<InfoMessage> infoMessages;
	/**
	 * Keyed by String, each entry maps an IDataStructure to a Vector of IDataStructure. This field
	 * is null when the raw-bytes or error constructors are used.
	 */
	private Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> dataBEs;
	private byte[] responseBytes;
	private Vector<String> beMetaData;
	//whether the received data is to be saved automatically
	private boolean autoSave = false;
	
	/**
	 * Leaves the code at 0, so the status is FAILURE until setResponseCode is called with 200.
	 */
	public SyncBEResponse() {
		
	}
	
	public SyncBEResponse(int httpResponseCode, String errorMessage) {
		this.httpResponseCode = httpResponseCode;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Parsed-data form, with autoSave left false. responseBytes and errorMessage stay null.
	 */
	public SyncBEResponse(int httpResponseCode, 
			Vector<InfoMessage> infoMessages, Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> dataBEs, Vector<String> beMetaData) {
		this.httpResponseCode = httpResponseCode;
		this.infoMessages = infoMessages;
		this.dataBEs = dataBEs;
		this.beMetaData = beMetaData;
	}

	public SyncBEResponse(int httpResponseCode, 
			Vector<InfoMessage> infoMessages, Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> dataBEs, Vector<String> beMetaData, boolean autoSave) {
		this.httpResponseCode = httpResponseCode;
		this.infoMessages = infoMessages;
		this.dataBEs = dataBEs;
		this.beMetaData = beMetaData;
		this.autoSave = autoSave;
	}
	
	public byte[] getResponseBytes() {
		return responseBytes;
	}

	public void setResponseBytes(byte[] responseBytes) {
		this.responseBytes = responseBytes;
	}
	
	/**
	 * Raw-bytes form. dataBEs and beMetaData stay null, so callers should read getResponseBytes
	 * instead.
	 */
	public SyncBEResponse(int httpResponseCode, 
			Vector<InfoMessage> infoMessages, byte[] responseBytes, boolean autoSave) {
		this.httpResponseCode = httpResponseCode;
		this.infoMessages = infoMessages;
		this.responseBytes = responseBytes;
		this.autoSave = autoSave;
	}
	
	/**
	 * Only 200 gives SUCCESS. Any other code, including 0 from the no-argument constructor, gives
	 * FAILURE.
	 */
	@Override
	public RESPONSE_STATUS getResponseStatus() {
		
		switch(this.httpResponseCode){
		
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

	/**
	 * Always adds the code as a prefix. On a success response with no message set, this gives
	 * "Response Code: 200. null".
	 */
	public String getErrorMessage() {
		return "Response Code: " + httpResponseCode + ". " + this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Vector<InfoMessage> getInfoMessages() {
		return infoMessages;
	}

	public void setInfoMessages(Vector<InfoMessage> infoMessages) {
		this.infoMessages = infoMessages;
	}

	public Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> getDataBEs() {
		return dataBEs;
	}

	public void setDataBEs(
			Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> dataBEs) {
		this.dataBEs = dataBEs;
	}

	public Vector<String> getBeMetaData() {
		return beMetaData;
	}

	public void setBeMetaData(Vector<String> beMetaData) {
		this.beMetaData = beMetaData;
	}

	public boolean isAutoSave() {
		return autoSave;
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}
	
}
