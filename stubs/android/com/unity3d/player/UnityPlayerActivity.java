package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player activity, which is not rebuilt here: it shows the game data
 * that the engine would load (getPackageCodePath), so that a launch can be seen.
 */
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("Unity player stand-in\ngame data: " + getPackageCodePath());
		setContentView(view);
	}
}
