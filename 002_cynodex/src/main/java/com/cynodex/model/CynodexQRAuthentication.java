/*
 * Plain holder for the five login values taken from a QR code; no method checks or changes a
 * value.
 */
package com.cynodex.model;

/**
 * Login data read from a Cynodex QR code (see CynodexQRAuthenticationParser): server URL, user, password, company and
 * domain.
 */
public class CynodexQRAuthentication {

	private String url;
	private String userId;
	private String password;
	private String company;
	private String domain;

	/**
	 * Every field starts null, and each setter stores its argument as given, null included.
	 */
	public CynodexQRAuthentication() {
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
