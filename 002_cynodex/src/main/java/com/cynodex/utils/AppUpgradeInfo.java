package com.cynodex.utils;

/**
 * Result of AppUpgradeManager.checkForAppUpgrade: the installed and the newest application version,
 * where to download it, or why the check failed.
 */
public class AppUpgradeInfo {

	private String currentVersion;
	private String newVersion;
	private String downloadURL;
	private String errorMessage;

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
