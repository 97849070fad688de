/*
 * Forwards debug messages to Android's logcat under the caller's tag.
 */
package vn.me.mesdk.utils;

public class Log {
	public static void debug(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
