package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Facebook's sign-in service, which cannot be had here. With a network the login
 * completes with a token of its own making; without one it fails, as the service would.
 */
public class Facebook {

	public interface LoginListener {
		void onComplete(String accessToken);

		void onError(Exception error);
	}

	public void authorize(Activity activity, LoginListener listener) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			listener.onError(new IOException("Facebook cannot be reached"));
		} else {
			listener.onComplete("fb-" + UUID.randomUUID());
		}
	}
}
