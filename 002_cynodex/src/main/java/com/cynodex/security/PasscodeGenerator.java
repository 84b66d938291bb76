package com.cynodex.security;

import com.google.common.base.Strings;
import com.cynodex.exception.ApplicationException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time pin (TOTP, RFC 6238, with a one-minute time step) sent with the requests of an activated device.
 * The time is the current minute in UTC as "yyyy-MM-dd HH:mm" (the X-CYNODEX-MESSAGE-TIME value); the pin is
 * HMAC-SHA1 over that minute's step number (minutes since 1970, 8 bytes big-endian), keyed with the one-time secret
 * followed by the frontend user id, truncated to 6 digits as in RFC 4226.
 * Without a secret (first login) the result is { time }; with a secret it is { pin, time }.
 */
public class PasscodeGenerator {

	private static final long TIME_STEP = 60 * 1000L;

	public static String[] computePin(String oneTimeSecret, String feUserId) throws ApplicationException {
		long step = System.currentTimeMillis() / TIME_STEP;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = formatter.format(new Date(step * TIME_STEP));

		if (oneTimeSecret == null) {
			return new String[] { time };
		}

		byte[] key = (oneTimeSecret + Strings.nullToEmpty(feUserId)).getBytes(StandardCharsets.UTF_8);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = hash[hash.length - 1] & 0x0f;
			int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
			return new String[] { String.format(Locale.US, "%06d", binary % 1000000), time };
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ApplicationException(PasscodeGenerator.class.getName(), "computePin",
					"Cannot compute the one-time pin: " + e.getMessage());
		}
	}
}
