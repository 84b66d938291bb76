package com.cynodex.sync.connection;

import com.cynodex.login.LoginParameters;

public class ServiceConstants {

	/**
	 * Value of the LOGIN_TYPE form field: the login type's name (CYNODEX_ID, ADS, SAP, CUSTOM, EMAIL, SAML2, O_AUTH),
	 * or null (sent as an empty value) when no login type is known.
	 */
	public static String getLoginTypeParameterValue(LoginParameters.LOGIN_TYPE loginType) {
		return loginType == null ? null : loginType.name();
	}
}
