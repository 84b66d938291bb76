package com.cynodex.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Holds the one-time login token of a "send link to login" e-mail or of a SAML2 SSO login until it is used.
 * The link has the form
 * <pre>cynodex://?action=login&amp;token=TOKEN&amp;ump=SERVER_URL&amp;company=COMPANY&amp;email=EMAIL&amp;domain=DOMAIN</pre>
 * with URL-encoded values; only token is needed, the others may be left out. setData(null) clears the token.
 */
public class TokenHelper {

	private static String token = null;
	private static String ump = null;
	private static String company = null;
	private static String email = null;
	private static String domain = null;

	public static synchronized void setData(String url) {
		token = null;
		ump = null;
		company = null;
		email = null;
		domain = null;

		if (url == null || url.indexOf('?') < 0) {
			return;
		}

		for (String parameter : url.substring(url.indexOf('?') + 1).split("&")) {
			int index = parameter.indexOf('=');
			if (index < 0) {
				continue;
			}
			String value;
			try {
				value = URLDecoder.decode(parameter.substring(index + 1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			switch (parameter.substring(0, index)) {
			case "token":
				token = value;
				break;
			case "ump":
				ump = value;
				break;
			case "company":
				company = value;
				break;
			case "email":
				email = value;
				break;
			case "domain":
				domain = value;
				break;
			default:
				break;
			}
		}
	}

	public static synchronized boolean isTokenInfoAvailable() {
		return token != null && !token.isEmpty();
	}

	public static synchronized String getToken() {
		return token;
	}

	public static synchronized String getUMP() {
		return ump;
	}

	public static synchronized String getCompany() {
		return company;
	}

	public static synchronized String getEmail() {
		return email;
	}

	public static synchronized String getDomain() {
		return domain;
	}
}
