package vn.me.mesdk;

/**
 * Told how a push registration ended.
 */
public interface IPushNotificationCallback {
	void onOK(String regID);

	void onFail(Object obj);
}
