/*
 * Adds a square overlay button to the window manager on creation, placed from the saved position,
 * and removes it on destruction.
 */
package vn.me.mesdk;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import vn.me.mesdk.gui.METouchView;

/**
 * Shows the floating ME button while it runs, where the player last left it, if assistive touch is
 * enabled; removes it when stopped.
 */
public class METouchService extends Service {
	private METouchView button;

	@Override
	public void onCreate() {
		super.onCreate();
		Preference preference = Preference.getInstance(this);
		if (!preference.isEnableAssistiveTouch()) {
			// The button stays null, so onDestroy has nothing to remove.
			return;
		}
		// 56 density-independent pixels in device pixels; at density 2.0 that is 112.
		int size = (int) (56 * getResources().getDisplayMetrics().density);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// Top-left gravity makes x and y offsets from the screen's top-left corner, which
		// METouchView's dragging and docking arithmetic assumes.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = preference.getMETouchPositionX();
		params.y = preference.getMETouchPositionY();
		button = new METouchView(this);
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(button, params);
	}

	@Override
	public void onDestroy() {
		if (button != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(button);
			button = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding: the service only runs while started.
		return null;
	}
}
