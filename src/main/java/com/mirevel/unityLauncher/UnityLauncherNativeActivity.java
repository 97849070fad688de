/*
 * Native-activity variant that returns the downloaded game data path, which is null until
 * preInstallerInit runs.
 */
package com.mirevel.unityLauncher;

import com.mirevel.installer.InstallerBaseActivity;
import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityLauncherNativeActivity extends UnityPlayerNativeActivity {
	@Override
	public String getPackageCodePath() {
		return InstallerBaseActivity.GAME_DATA_LOCAL_PATH;
	}
}
