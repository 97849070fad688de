package vn.me.mesdk;

import android.content.Context;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The app's push service: keeps the registration id it is given and tells whoever waits for it.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static IPushNotificationCallback onRegisterCompleted;

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Preference.getInstance(context).setRegNotifyID(registrationId);
		if (onRegisterCompleted != null) {
			onRegisterCompleted.onOK(registrationId);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		if (onRegisterCompleted != null) {
			onRegisterCompleted.onFail(errorId);
		}
	}
}
