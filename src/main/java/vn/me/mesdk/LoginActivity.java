package vn.me.mesdk;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;

import vn.me.mesdk.social.facebook.FaceBookUtils;

/**
 * The activity in which the SDK signs in to Facebook; the caller finishes it once it has a token, and
 * it finishes itself once it has handed an error on.
 */
public class LoginActivity extends Activity {
	/** The game activity from which the last sign-in page was opened. */
	public static Activity lastActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FaceBookUtils.IFaceBookListener listener = FaceBookUtils.takePendingListener();
		if (listener == null) {
			finish();
			return;
		}
		new Facebook().authorize(this, new Facebook.LoginListener() {
			@Override
			public void onComplete(String accessToken) {
				listener.onSucceed(new Object[] { accessToken, LoginActivity.this });
			}

			@Override
			public void onError(Exception error) {
				listener.onFailed(new Object[] { error, LoginActivity.this });
				finish();
			}
		});
	}
}
