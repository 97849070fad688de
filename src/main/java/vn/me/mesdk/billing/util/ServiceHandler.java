package vn.me.mesdk.billing.util;

import java.io.IOException;

import vn.me.mesdk.utils.Log;
import vn.me.mesdk.utils.Utilities;

/**
 * Calls a game service and gives back what it answered.
 */
public class ServiceHandler {
	public static final int GET = 1;
	public static final int POST = 2;

	/** @return the answer's body, or "" when the call failed */
	public String makeServiceCall(String url, int method) {
		try {
			return Utilities.fetch(url, method == POST ? "POST" : "GET", null);
		} catch (IOException e) {
			Log.debug("ServiceHandler", "call failed: " + e);
			return "";
		}
	}
}
