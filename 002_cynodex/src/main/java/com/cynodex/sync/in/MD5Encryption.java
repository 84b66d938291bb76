package com.cynodex.sync.in;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest of a text (UTF-8), as 32 lower-case hex digits. Used for passwords and password-plus-pin hashes.
 */
public class MD5Encryption {

	public static String generateKey(String text) {
		if (text == null) {
			return null;
		}
		return DigestUtils.md5Hex(text);
	}
}
