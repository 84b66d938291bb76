/*
 * Plain holder that pairs a LID with an object status and a sync status from IDataStructure.
 * Unlike the other model classes, it is not a DataStructure and maps to no table, and its fields
 * start as null.
 */
package com.cynodex.model;

import com.cynodex.database.IDataStructure;

public class ReconcileObject {
	private String lid;
	private IDataStructure.OBJECT_STATUS objectStatus;
	private IDataStructure.SYNC_STATUS syncStatus;
	public String getLid() {
		return lid;
	}
	public void setLid(String lid) {
		this.lid = lid;
	}
	public IDataStructure.OBJECT_STATUS getObjectStatus() {
		return objectStatus;
	}
	public void setObjectStatus(IDataStructure.OBJECT_STATUS objectStatus) {
		this.objectStatus = objectStatus;
	}
	public IDataStructure.SYNC_STATUS getSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(IDataStructure.SYNC_STATUS syncStatus) {
		this.syncStatus = syncStatus;
	}	
}
