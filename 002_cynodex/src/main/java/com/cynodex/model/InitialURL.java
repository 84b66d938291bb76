package com.cynodex.model;

/**
 * A server URL offered on the login screen: its address, a description and whether it is the default one.
 */
public class InitialURL {

	private String address;
	private String description;
	private boolean isDefault;

	public InitialURL(String address, String description, boolean isDefault) {
		this.address = address;
		this.description = description;
		this.isDefault = isDefault;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
