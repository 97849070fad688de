package com.unity3d.player;

/**
 * Stand-in for the Unity engine's native player activity (Android 2.3 and later), which is not rebuilt
 * here: it shows the game data the engine would load, as UnityPlayerActivity does.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
