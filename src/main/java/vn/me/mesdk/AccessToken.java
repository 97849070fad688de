package vn.me.mesdk;

import android.os.Bundle;

/**
 * A token and the time it expires, in milliseconds since 1970.
 */
public class AccessToken {
	private final String token;
	private final long expires;

	private AccessToken(String token, long expires) {
		this.token = token;
		this.expires = expires;
	}

	/** An empty token, which is never valid. */
	public static AccessToken create() {
		return new AccessToken(null, 0);
	}

	public static AccessToken create(String token, long expires) {
		return new AccessToken(token, expires);
	}

	/** From a page's answer: access_token and expires. */
	public static AccessToken create(Bundle values) {
		long expires = 0;
		try {
			expires = Long.parseLong(values.getString("expires"));
		} catch (NumberFormatException e) {
		}
		return new AccessToken(values.getString("access_token"), expires);
	}

	public String getToken() {
		return token;
	}

	public long getExpires() {
		return expires;
	}

	/** A token that expires later than now. */
	public boolean isValid() {
		return token != null && token.length() > 0 && expires > System.currentTimeMillis();
	}
}
