package com.mirevel.unityLauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Started once the game data is in place: starts the Unity launcher that suits this Android version,
 * passing its extras on, and finishes.
 */
public class CustomUnityPlayerProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The native activity needs Android 2.3 (API 9) or later
		Class<?> launcher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				? UnityLauncherNativeActivity.class : UnityLauncherActivity.class;
		Intent intent = new Intent(this, launcher);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
		finish();
	}
}
