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

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
