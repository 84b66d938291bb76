/*
 * Adds a downloaded File and a three-state file status to HTTPResponse. The file status is set by
 * the constructor and can later be changed, for example to WAIT, through setFileStatus.
 */
package com.cynodex.sync.response;

import java.io.File;
import java.util.Hashtable;

public class FileResponse extends HTTPResponse {

	public enum FILE_RESPONSE_STATUS {
		SUCCESS, ERROR, WAIT
	}

	private File file;
	private String errorMessage;
	private FILE_RESPONSE_STATUS fileResponseStatus;
	/**
	 * Holds its own copy of the code, separate from the parent's. getResponseStatus reads this
	 * copy, so calling setResponseCode on the parent later does not change the status.
	 */
	private int httpResponseCode;
	private Hashtable<String, String> serverFields;

	/**
	 * Marks the status SUCCESS whatever the HTTP code is, so the file status and getResponseStatus
	 * can disagree.
	 */
	public FileResponse(int httpResponseCode, File file) {
		super(httpResponseCode);
		this.file = file;
		this.fileResponseStatus = FILE_RESPONSE_STATUS.SUCCESS;
		this.httpResponseCode = httpResponseCode;
	}

	/**
	 * Marks the status ERROR. WAIT is reached only through setFileStatus.
	 */
	public FileResponse(int httpResponseCode, String errorMessage) {
		super(httpResponseCode, errorMessage);
		this.errorMessage = errorMessage;
		this.fileResponseStatus = FILE_RESPONSE_STATUS.ERROR;
		this.httpResponseCode = httpResponseCode;
	}

	@Override
	public RESPONSE_STATUS getResponseStatus() {

		switch (this.httpResponseCode) {

		case 200:
			return RESPONSE_STATUS.SUCCESS;
		default:
			return RESPONSE_STATUS.FAILURE;

		}
	}

	public FILE_RESPONSE_STATUS getFileStatus() {
		return this.fileResponseStatus;
	}

	public void setFileStatus(FILE_RESPONSE_STATUS status) {
		this.fileResponseStatus = status;
	}

	public File getFile() {
		return this.file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
