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

	public CynodexQRAuthentication() {
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
