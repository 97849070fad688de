package vn.me.mesdk.social.facebook;

import android.app.Activity;
import android.content.Intent;

import vn.me.mesdk.LoginActivity;

/**
 * Gets a Facebook access token: the sign-in runs in a LoginActivity started over the caller.
 */
public class FaceBookUtils {

	public interface IFaceBookListener {
		void onSucceed(Object data);

		void onFailed(Object e);
	}

	private static IFaceBookListener pendingListener;

	/**
	 * The listener gets {token, activity} on success and {error, activity} on failure, where the
	 * activity is the LoginActivity that signed in.
	 */
	public static void getAccessToken(Activity activity, IFaceBookListener listener) {
		pendingListener = listener;
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	/** Hands the waiting listener to the LoginActivity that signs in; null if nobody waits. */
	public static IFaceBookListener takePendingListener() {
		IFaceBookListener listener = pendingListener;
		pendingListener = null;
		return listener;
	}
}
