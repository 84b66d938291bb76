/*
 * Holds one data-change event: a business entity name, the kind of action taken on it, and an LID
 * string. The no-argument constructor leaves all three fields null until their setters are called.
 */
package com.cynodex.sync.notifier;

import com.cynodex.sync.SyncConstants;

public class DataNotification {

	private String beName;
	private SyncConstants.BE_ACTION_TYPE actionType;
	private String lid;
	
	public DataNotification() {
	}
	
	public DataNotification(String name, SyncConstants.BE_ACTION_TYPE type, String lid) {
		this.beName = name;
		this.actionType = type;
		this.lid = lid;
	}
	
	public String getBeName() {
		return beName;
	}
	public void setBeName(String beName) {
		this.beName = beName;
	}
	public SyncConstants.BE_ACTION_TYPE getActionType() {
		return actionType;
	}
	public void setActionType(SyncConstants.BE_ACTION_TYPE actionType) {
		this.actionType = actionType;
	}
	public String getLid() {
		return lid;
	}
	public void setLid(String lid) {
		this.lid = lid;
	}
}
