/*
 * Hands the game engine the downloaded game data path as its code path, null before
 * preInstallerInit runs.
 */
package com.mirevel.unityLauncher;

import com.mirevel.installer.InstallerBaseActivity;
import com.unity3d.player.UnityPlayerActivity;

public class UnityLauncherActivity extends UnityPlayerActivity {
	@Override
	public String getPackageCodePath() {
		return InstallerBaseActivity.GAME_DATA_LOCAL_PATH;
	}
}
