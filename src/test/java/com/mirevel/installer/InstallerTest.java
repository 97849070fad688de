/*
 * Runs InstallerActivity through Robolectric as a user would, with a PortalServer built for each
 * test and used as a proxy. The file written to mounted external storage is compared with
 * server.gameData(). The usual path is start, a click on the activity's button, await until the
 * activity is finishing, then assertGameStarts, which follows the launch chain through the proxy
 * activity to the native game activity. Shared preferences under InstallerBaseActivity's names are
 * written directly to fake an earlier install or a partial download. The public await helper is
 * also used by DownloaderTest.
 */
package com.mirevel.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirevel.unityLauncher.CustomUnityPlayerProxyActivity;
import com.mirevel.unityLauncher.UnityLauncherNativeActivity;
import com.obnenia.kidcoloring.Probe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** The installer, run as a user would, against the stand-in entry and data servers. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	/**
	 * Size in bytes of the game data each server is built with.
	 */
	private static final int SIZE = 150000;
	private PortalServer server;
	private ActivityController<InstallerActivity> controller;

	@Before
	public void mountStorage() throws Exception {
		// Storage must read as mounted before the activity starts; the last test unmounts it to
		// get the error dialog instead of a download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new PortalServer("1_0", SIZE).useAsProxy();
	}

	@After
	public void stop() {
		// controller stays null when a test never started an activity.
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round idles before sleeping, so results posted by background threads are handled on
		// this thread. 1000 rounds of 10 ms give the bound, and the final check turns a timeout
		// into a failed assertion.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("waited ten seconds", condition.getAsBoolean());
	}

	private InstallerActivity start() {
		// Destroying the previous activity first lets one test start the installer several times.
		if (controller != null) {
			controller.destroy();
		}
		controller = Robolectric.buildActivity(InstallerActivity.class).setup();
		// Idling after setup runs anything posted during start-up, so a decision to finish at once
		// is visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static File gameData() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obnenia.kidcoloring/files/gameData.apk");
	}

	private static Button button(Activity installer) {
		// The first Button that Probe.find returns from the window's view tree is used as the
		// installer's button.
		return (Button) Probe.find(installer.getWindow().getDecorView(), Button.class);
	}

	private InstallerActivity downloadToTheEnd() throws Exception {
		final InstallerActivity installer = start();
		button(installer).performClick();
		// The download counts as done when the installer finishes itself; the file must then match
		// the server's bytes exactly.
		await(installer::isFinishing);
		assertArrayEquals(server.gameData(), Files.readAllBytes(gameData().toPath()));
		return installer;
	}

	private static void assertGameStarts(Activity installer) {
		// The installer must start the proxy activity. That activity must finish at once and start
		// the game activity, and the game activity's package code path must be the downloaded
		// file.
		Intent proxy = shadowOf(installer).getNextStartedActivity();
		assertEquals(CustomUnityPlayerProxyActivity.class.getName(), proxy.getComponent().getClassName());
		Activity proxyActivity = Robolectric.buildActivity(CustomUnityPlayerProxyActivity.class, proxy).setup().get();
		assertTrue(proxyActivity.isFinishing());
		Intent game = shadowOf(proxyActivity).getNextStartedActivity();
		assertEquals(UnityLauncherNativeActivity.class.getName(), game.getComponent().getClassName());
		Activity unity = Robolectric.buildActivity(UnityLauncherNativeActivity.class, game).setup().get();
		assertEquals(gameData().getPath(), unity.getPackageCodePath());
		// The first text view in the game window must show the file path.
		assertTrue(((TextView) Probe.find(unity.getWindow().getDecorView(), TextView.class)).getText().toString().contains(gameData().getPath()));
	}

	@Test
	public void firstStartDownloadsTheGameDataAndStartsTheGame() throws Exception {
		server.pieceDelayMillis = 20;
		InstallerActivity installer = start();
		View root = installer.getWindow().getDecorView();
		ProgressBar progress = (ProgressBar) Probe.find(root, ProgressBar.class);
		TextView message = (TextView) Probe.find(root, TextView.class);
		assertEquals("Nh\u1ea5n n\u00fat b\u1eaft \u0111\u1ea7u \u0111\u1ec3 t\u1ea3i", message.getText().toString());
		assertEquals("B\u1eaft \u0111\u1ea7u t\u1ea3i", button(installer).getText().toString());

		button(installer).performClick();
		// Checked straight after the click, before any idle, so the button is hidden
		// synchronously.
		assertEquals(View.INVISIBLE, button(installer).getVisibility());
		await(installer::isFinishing);
		assertEquals(100, progress.getProgress());
		// The message ends with the percentage, 100% once the download is complete.
		assertEquals("\u0110ang t\u1ea3i\uff1a100%", message.getText().toString());
		assertArrayEquals(server.gameData(), Files.readAllBytes(gameData().toPath()));
		assertGameStarts(installer);
	}

	@Test
	public void aSecondStartSkipsTheDownloadUntilTheVersionChanges() throws Exception {
		// With the file present, a second start finishes straight away and launches the game.
		// After the file is deleted, the next start offers the download again.
		downloadToTheEnd();
		InstallerActivity again = start();
		assertTrue(again.isFinishing());
		assertGameStarts(again);
		gameData().delete();
		downloadToTheEnd();

		// Unlike the earlier restarts, a stored version of 7 makes the next start delete the file
		// and stay open for a fresh download.
		RuntimeEnvironment.getApplication().getSharedPreferences(InstallerBaseActivity.PREFS_APP_SETTINGS, Context.MODE_PRIVATE)
				.edit().putInt(InstallerBaseActivity.PREFS_APP_VERSION, 7).commit();
		InstallerActivity updated = start();
		assertFalse(updated.isFinishing());
		assertFalse(gameData().exists());
		downloadToTheEnd();
	}

	@Test
	public void aPartialFileIsResumedOrStartedOverWhenTheServerSendsTheWholeFile() throws Exception {
		// A 50000-byte partial file, stored version 1 and a recorded bytesDownloaded of 33. The
		// single request range bytes=50000- shows the resume starts at the file's length, not at
		// the recorded count.
		gameData().getParentFile().mkdirs();
		FileOutputStream part = new FileOutputStream(gameData());
		part.write(Arrays.copyOf(server.gameData(), 50000));
		part.close();
		RuntimeEnvironment.getApplication().getSharedPreferences(InstallerBaseActivity.PREFS_APP_SETTINGS, Context.MODE_PRIVATE)
				.edit().putInt(InstallerBaseActivity.PREFS_APP_VERSION, 1).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences(InstallerBaseActivity.PREFS_GAME_DATA_DOWNLOAD, Context.MODE_PRIVATE)
				.edit().putLong("bytesDownloaded", 33).commit();

		InstallerActivity installer = downloadToTheEnd();
		assertEquals(Arrays.asList("bytes=50000-"), server.ranges);
		assertEquals(100, ((ProgressBar) Probe.find(installer.getWindow().getDecorView(), ProgressBar.class)).getProgress());

		// With ranges ignored, the server sends the whole file from byte 0. The result must still
		// equal gameData, so the 50000 kept bytes have to be replaced rather than appended to.
		server.ignoresRanges = true;
		Files.write(gameData().toPath(), Arrays.copyOf(server.gameData(), 50000));
		RuntimeEnvironment.getApplication().getSharedPreferences(InstallerBaseActivity.PREFS_GAME_DATA_DOWNLOAD, Context.MODE_PRIVATE)
				.edit().putLong("bytesDownloaded", 33).commit();
		downloadToTheEnd();
	}

	@Test
	public void aFailedDownloadSaysSoAndOkCloses() throws Exception {
		server.stop();
		// A server built with 9_9 instead of 1_0 makes this download end in the failure dialog.
		server = new PortalServer("9_9", SIZE).useAsProxy();
		final InstallerActivity installer = start();
		button(installer).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T\u1ea3i th\u1ea5t b\u1ea1i, vui l\u00f2ng th\u1eed l\u1ea1i", shadowOf(failed).getMessage().toString());
		// Pressing the dialog's positive button closes the installer.
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(installer::isFinishing);
	}

	@Test
	public void withoutExternalStorageTheButtonSaysSo() {
		// This overrides the mount done before the test. The click then shows a dialog instead of
		// downloading, and the installer stays open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		InstallerActivity installer = start();
		button(installer).performClick();
		assertEquals("Kh\u00f4ng th\u1ec3 d\u00f9ng b\u1ed9 nh\u1edb ngo\u00e0i",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(installer.isFinishing());
	}

	@Test
	public void theStubRendererReportsTheGpu() {
		final java.util.List<android.os.Message> got = new java.util.ArrayList<android.os.Message>();
		// Message.obtain(msg) keeps a copy because the looper recycles each message after
		// dispatch.
		android.os.Handler handler = new android.os.Handler(Looper.getMainLooper(), msg -> got.add(android.os.Message.obtain(msg)));
		// A dynamic proxy implements GL10 so that any call returns the vendor string when its
		// first argument is GL_VENDOR and the renderer string otherwise.
		javax.microedition.khronos.opengles.GL10 gl = (javax.microedition.khronos.opengles.GL10) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { javax.microedition.khronos.opengles.GL10.class },
				(proxy, method, args) -> (Integer) args[0] == javax.microedition.khronos.opengles.GL10.GL_VENDOR ? "Vendor X" : "Renderer Y");
		new StubRenderer(handler).onSurfaceCreated(gl, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The first message must have what 6 and carry both strings in a map under VENDOR and
		// RENDERER.
		assertEquals(6, got.get(0).what);
		java.util.Map<?, ?> gpu = (java.util.Map<?, ?>) got.get(0).obj;
		assertEquals("Vendor X", gpu.get("VENDOR"));
		assertEquals("Renderer Y", gpu.get("RENDERER"));
	}
}
