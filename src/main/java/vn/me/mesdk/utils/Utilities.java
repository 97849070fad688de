package vn.me.mesdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;

import vn.me.mesdk.Preference;
import vn.me.mesdk.social.facebook.FaceBookUtils;

public class Utilities {

	/** URL-encodes a value; null gives "". */
	public static String encodeParam(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The MD5 of the UTF-8 text, in lower-case hex. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String getPackageName(Activity activity) {
		return activity.getPackageName();
	}

	/** This device's id, made once and kept. */
	public static String getDeviceID(Context context) {
		Preference preference = Preference.getInstance(context);
		String id = preference.getDeviceUDID();
		if (isNullOrEmpty(id)) {
			id = UUID.randomUUID().toString();
			preference.saveDeviceUDID(id);
		}
		return id;
	}

	/** The network operator's name, URL-encoded. */
	public static String getCarrier(Activity activity) {
		TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		return encodeParam(manager == null ? "" : manager.getNetworkOperatorName());
	}

	/** The query of a redirect (what follows its '?', or all of it) as a Bundle. */
	public static Bundle decodeUrl(String url) {
		Bundle values = new Bundle();
		String query = url.substring(url.indexOf('?') + 1);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return values;
	}

	/** GETs the URL off the main thread; the listener, if any, gets the body or the error. */
	public static void sendHttpRequest(String url, FaceBookUtils.IFaceBookListener listener) {
		request(url, null, listener);
	}

	/** POSTs the photo's bytes to the URL off the main thread. */
	public static void upload(String url, byte[] data, FaceBookUtils.IFaceBookListener listener) {
		request(url, data, listener);
	}

	private static void request(final String url, final byte[] body, final FaceBookUtils.IFaceBookListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String answer = fetch(url, body == null ? "GET" : "POST", body);
					if (listener != null) {
						listener.onSucceed(answer);
					}
				} catch (IOException e) {
					Log.debug("Utilities", "request failed: " + e);
					if (listener != null) {
						listener.onFailed(e);
					}
				}
			}
		}).start();
	}

	/** Sends the request on this thread: the body of a 200 answer, else an IOException. */
	public static String fetch(String url, String method, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "image/jpeg");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " from " + conn.getURL().getHost());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			text.write(buffer, 0, n);
		}
		in.close();
		return text.toString("UTF-8");
	}
}
