/*
 * Checks each SDK job by making the call a game makes on Mobo. The results are read from what the
 * SDK leaves behind: the WebDialog it showed and the URL it loaded, the activities and services it
 * started, the tokens and host in Preference, the answers given to callback, and the requests the
 * PortalServer recorded. State is reset before each test by SdkTestBase. Network work that
 * finishes on another thread is waited for with InstallerTest.await.
 */
package vn.me.mesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.mirevel.installer.InstallerTest;
import com.obnenia.kidcoloring.Probe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.mesdk.utils.Utilities;

/** The SDK's jobs, each from the call a game makes. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends SdkTestBase {
	/**
	 * Each list collects what the Facebook listener below is handed, so the photo test can count
	 * successes and failures.
	 */
	private final List<Object> succeeded = new ArrayList<Object>();
	private final List<Object> failed = new ArrayList<Object>();
	/**
	 * Records results without acting on them. The lists may be filled on a background thread,
	 * which is why the tests poll them.
	 */
	private final FaceBookUtils.IFaceBookListener outcome = new FaceBookUtils.IFaceBookListener() {
		@Override
		public void onSucceed(Object data) {
			succeeded.add(data);
		}

		@Override
		public void onFailed(Object e) {
			failed.add(e);
		}
	};

	/**
	 * The app id, domain and sender id come from the manifest that initConfigurations reads in the
	 * base setup. Protocol URLs are built on that domain.
	 */
	@Test
	public void configurationComesFromTheManifestConfigAndReferrer() {
		assertEquals("mgo3t", Mobo.moboAppID);
		assertEquals("api.portal.example", Mobo.appDomain);
		assertEquals("sender-3t", Mobo.notificationSenderId);
		assertEquals("http://api.portal.example/account/login", Protocol3T.getURLProtocol("account/login"));
		assertEquals("1.0.0", MgoSDKProperties.getInstance(game).getVersion());
		assertEquals("store", MgoSDKProperties.getInstance(game).getChannel());

		// Clearing the SDK's own preferences forces the channel to be worked out again, this time
		// from the install referrer's utm_source.
		game.getSharedPreferences(MgoSDKProperties.PREFS_NAME, 0).edit().clear().commit();
		game.getSharedPreferences("installPrefrences", 0).edit().putString("utm_source", "ads").commit();
		assertEquals("ads", MgoSDKProperties.getInstance(game).getChannel());
		// Once a channel has been stored, a later referrer does not replace it.
		game.getSharedPreferences("installPrefrences", 0).edit().putString("utm_source", "later").commit();
		assertEquals("the first channel is kept", "ads", MgoSDKProperties.getInstance(game).getChannel());
	}

	/**
	 * With both tokens unexpired, openActiveSession answers before it returns, so answers already
	 * holds the bundle when the next line reads it.
	 */
	@Test
	public void aValidSavedTokenAnswersAtOnce() {
		logIn();
		preference.saveHost("127.0.0.1");
		preference.savePort("2010");
		preference.saveServerId("7");
		Mobo.openActiveSession("game", game, callback);
		Bundle answer = answers.get(0);
		assertEquals("127.0.0.1", answer.getString("ip"));
		assertEquals("2010", answer.getString("port"));
		assertEquals("7", answer.getString("server_id"));
		assertEquals("g1", answer.getString("access_token"));
		assertTrue(Mobo.getActiveSession().isOpend());
	}

	/**
	 * The game token expired a second ago, so the session cannot open at once and the account page
	 * is shown in its place.
	 */
	@Test
	public void theAccountPageLogsInThroughItsRedirect() {
		preference.saveMoboAccessToken(AccessToken.create("m1", TOMORROW));
		preference.saveAccessToken(AccessToken.create("g0", System.currentTimeMillis() - 1000));
		Mobo.openActiveSession("game", game, callback);
		assertTrue("an expired token is not valid", answers.isEmpty());
		WebDialog page = page();
		assertTrue(page.isHideCloseButton);
		assertTrue(url(page).startsWith("http://api.portal.example/account/?"));
		Bundle asked = query(page);
		assertEquals("m1", asked.getString("access_token"));
		assertEquals(Utilities.getDeviceID(game), asked.getString("device_id"));
		assertEquals("store", asked.getString("channel"));
		assertEquals("1.0.0", asked.getString("game_version"));
		assertEquals("com.obnenia.kidcoloring", asked.getString("package_name"));

		// An ordinary http redirect is left to the WebView (false). Only the app's own mgo3t
		// scheme is taken as an answer.
		assertFalse(redirect(page, "http://api.portal.example/account/next"));
		// valid_type 2 carries both tokens and the server address. All of them are saved and
		// passed to the callback, and the page closes.
		assertTrue(redirect(page, "mgo3t://?valid_type=2&mobo_access_token=m2&access_token=g2&expires=" + TOMORROW
				+ "&ip=127.0.0.1&port=2010&server_id=7"));
		assertFalse(page.isShowing());
		assertEquals(1, answers.size());
		assertEquals("g2", answers.get(0).getString("access_token"));
		assertEquals("g2", preference.getGameToken());
		assertEquals("m2", preference.getMoboToken());
		assertEquals("127.0.0.1", preference.getHost());
		assertEquals("2010", preference.getPort());
		assertEquals("7", preference.getServerId());
		assertTrue(Mobo.getActiveSession().isOpend());

		// Failure code 2 opens the account page again. Its answer does not reach the callback a
		// second time, so answers stays at one entry.
		Mobo.onLoginFail(2, game, "game");
		redirect(page(), "mgo3t://?valid_type=2&mobo_access_token=m3&access_token=g3&expires=" + TOMORROW);
		assertEquals("the callback is called once", 1, answers.size());
		WebDialog last = page();
		// Code 3 shows no new dialog, so page() still returns the same dialog.
		Mobo.onLoginFail(3, game, "game");
		assertSame("other codes open nothing", last, page());
	}

	/**
	 * With no tokens saved, openActiveSession opens the account chooser.
	 */
	@Test
	public void theChooserReloadsAndOpensTheSignInAndRegisterPages() {
		Mobo.openActiveSession("game", game, callback);
		// valid_type 1 carries only a Mobo token. It is saved, and the chooser reloads with that
		// token.
		redirect(page(), "mgo3t://?valid_type=1&access_token=m9&expires=" + TOMORROW);
		assertEquals("m9", preference.getMoboToken());
		assertEquals("m9", query(page()).getString("access_token"));

		// The login method remembers the calling activity in LoginActivity and loads the accounts
		// OAuth page with lite=1.
		redirect(page(), "mgo3t://?method=login");
		assertSame(game, LoginActivity.lastActivity);
		assertEquals("http://accounts.portal.example/oauth.html?client_id=mgo3t&scope=game&channel=store&lite=1", url(page()));
		// After failure code 1, the page that is shown takes the register method. That page adds
		// register=1 and passes the signature through.
		Mobo.onLoginFail(1, game, "game");
		redirect(page(), "mgo3t://?method=register&signature=s1");
		assertEquals("http://accounts.portal.example/oauth.html?client_id=mgo3t&scope=game&channel=store&register=1&lite=1&signature=s1", url(page()));

		// mapTryAccount builds its URL without a scope and without lite.
		Mobo.mapTryAccount("s2", game, callback);
		assertEquals("http://accounts.portal.example/oauth.html?client_id=mgo3t&channel=store&register=1&signature=s2", url(page()));
	}

	/**
	 * changeAccount shows the account page with the current Mobo token. Its answer goes to the
	 * callback given to changeAccount.
	 */
	@Test
	public void changeAccountHandsTheChoiceOn() {
		logIn();
		Mobo.changeAccount(game, "game", callback);
		assertEquals("m1", query(page()).getString("access_token"));
		redirect(page(), "mgo3t://?valid_type=2&mobo_access_token=m5&access_token=g5&expires=" + TOMORROW);
		assertEquals("g5", answers.get(0).getString("access_token"));
	}

	/**
	 * Installing a package named vn.me.mobo makes isExistApp true. With SSO login,
	 * openActiveSession then starts that app's LoginActivity for a result.
	 */
	@Test
	public void ssoStartsTheMoboApp() {
		PackageInfo mobo = new PackageInfo();
		mobo.packageName = "vn.me.mobo";
		shadowOf(game.getPackageManager()).installPackage(mobo);
		assertTrue(Mobo.isExistApp("vn.me.mobo", game));
		assertFalse(ApplicationManager.getInstance(game).isExistApp("vn.me.nothing"));
		Mobo.sessionLoginBehavior = SessionLoginBehavior.SSO;
		Mobo.openActiveSession("game", game, callback);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Mobo.REQUEST_CODE_LOGIN, started.requestCode);
		assertEquals("vn.me.mobo.LoginActivity", started.intent.getComponent().getClassName());
		assertEquals("mgo3t", started.intent.getStringExtra("appId"));
		assertEquals(Utilities.getDeviceID(game), started.intent.getStringExtra("deviceId"));
		assertEquals("store", started.intent.getStringExtra("channel"));
		assertEquals("game", started.intent.getStringExtra("scope"));
	}

	/**
	 * After logging in, processExpiresAccessToken must report the Mobo token to the relay, clear
	 * both tokens, close the session and show the account page with an empty access_token.
	 */
	@Test
	public void logoutTellsTheRelayAndClearsTheTokens() throws Exception {
		logIn();
		Mobo.openActiveSession("game", game, callback);
		Mobo.processExpiresAccessToken(game, "mgo3t", "game", callback);
		// The logout request is sent off the test thread, so the test polls the server's record
		// for it.
		InstallerTest.await(() -> server.logouts.contains("m1"));
		assertNull(preference.getGameToken());
		assertNull(preference.getMoboToken());
		assertFalse(Mobo.getActiveSession().isOpend());
		assertTrue(url(page()).startsWith("http://api.portal.example/account/?access_token=&"));
	}

	/**
	 * The social and tutorial pages are signed with one token: the MD5 of the Mobo token, the game
	 * token, the name, the character id 2, the server id 1 and the channel.
	 */
	@Test
	public void pagesOpenOnTheirSignedUrls() throws Exception {
		logIn();
		String sign = Utilities.md5("m1g1Name21store");
		Mobo.meWebview(game, "1", "2", "Name");
		assertTrue(url(page()).startsWith("http://api.portal.example/social/?app=3t&mobo_access_token=m1&game_access_token=g1"));
		assertEquals(sign, query(page()).getString("token"));
		Mobo.tutorialWebview(game, "1", "2", "Name");
		assertTrue(url(page()).startsWith("http://api.portal.example/tutorial/?app=3t"));
		assertEquals(sign, query(page()).getString("token"));

		// Saved tokens are not enough for showWebView. It throws until openActiveSession has
		// opened the session.
		try {
			Mobo.showWebView("http://api.portal.example/news", game);
			fail();
		} catch (Exception e) {
			assertEquals("Please login first.", e.getMessage());
		}
		Mobo.openActiveSession("game", game, callback);
		Mobo.showWebView("http://api.portal.example/news", game);
		assertEquals("http://api.portal.example/news?access_token=g1&channel=store", url(page()));
		// The game token and channel are added with & when the URL already has a query, and with ?
		// when it has none.
		Mobo.showWebView("http://api.portal.example/news?id=3", game);
		WebDialog page = page();
		assertEquals("http://api.portal.example/news?id=3&access_token=g1&channel=store", url(page));

		// The close icon is the first ImageView in the dialog. The last child of the same bar is
		// the reload control.
		ImageView close = (ImageView) Probe.find(page.getWindow().getDecorView(), ImageView.class);
		ViewGroup bar = (ViewGroup) close.getParent();
		// Reloading keeps the default cache mode while a network is present.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		assertEquals(1, shadowOf(webView(page)).getReloadInvocations());
		assertEquals(WebSettings.LOAD_DEFAULT, webView(page).getSettings().getCacheMode());
		close.performClick();
		assertFalse(page.isShowing());

		// With no active network, checkNetworkConnected is false and a new page is told to load
		// only from the cache.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Mobo.checkNetworkConnected(game));
		Mobo.showWebView("http://api.portal.example/news", game);
		assertEquals("offline the page comes from the cache", WebSettings.LOAD_CACHE_ONLY, webView(page()).getSettings().getCacheMode());
	}

	/**
	 * The Facebook pages and uploads first start LoginActivity. Building it runs the Facebook
	 * sign-in, and idling lets the sign-in's posted work finish. The activity is returned so the
	 * test can check that it finished.
	 */
	private Activity signInToFacebook() {
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		idle();
		return login;
	}

	/**
	 * The Facebook page's token also covers the Facebook token, which is placed between the
	 * character ids and the channel.
	 */
	@Test
	public void theFacebookPageOpensWithAFacebookToken() {
		logIn();
		Mobo.facebookWebview(game, "1", "2", "Name");
		Activity login = signInToFacebook();
		assertTrue(login.isFinishing());
		Bundle asked = query(page());
		assertTrue(url(page()).startsWith("http://social.portal.example/?app=3t&mobo_access_token=m1"));
		String fbToken = asked.getString("fb_access_token");
		// The sign-in answers with "fb-" followed by a random UUID, so only the length is checked.
		assertTrue(fbToken.length() > 3);
		assertEquals(Utilities.md5("m1g1Name21" + fbToken + "store"), asked.getString("token"));

		// Offline, the Facebook sign-in fails, yet the sign-in activity must still finish.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Mobo.facebookWebview(game, "1", "2", "Name");
		assertTrue("no sign-in screen stays behind", signInToFacebook().isFinishing());
	}

	/**
	 * Native graphics mode makes the bitmap encoders produce real image bytes for the conversion
	 * checks.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoIsUploadedOnlyWhenFacebookAndTheServerAccept() throws Exception {
		File png = new File(game.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(png);
		// A 30 by 20 blank PNG is written to the cache as the source picture.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A path with no file gives null.
		assertNull("no picture there", Mobo.getImageFromFile(png.getPath() + ".none"));
		byte[] jpeg = Mobo.getImageFromFile(png.getPath());
		// The file is handed back as JPEG data, which begins with the bytes FF D8, and its width
		// stays 30.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(30, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		// No tokens are saved yet. Facebook accepts, but the server refuses the upload, and the
		// refusal arrives as an Exception.
		Mobo.postPhoto(game, "1", "2", "Name", jpeg, outcome);
		Activity login = signInToFacebook();
		InstallerTest.await(() -> failed.size() == 1);
		assertTrue("not logged in: the server refuses", failed.get(0) instanceof Exception);
		assertTrue(login.isFinishing());

		// After logIn, the server accepts, and it keeps the exact bytes that were sent.
		logIn();
		Mobo.postPhoto(game, "1", "2", "Name", jpeg, outcome);
		signInToFacebook();
		InstallerTest.await(() -> succeeded.size() == 1);
		assertArrayEquals(jpeg, server.photos.get(0));

		// Offline, Facebook refuses at once, so the failure is already recorded without waiting.
		// It is an array whose second item is the sign-in activity, and no third upload reaches
		// the server.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Mobo.postPhoto(game, "1", "2", "Name", jpeg, outcome);
		login = signInToFacebook();
		assertEquals(2, failed.size());
		assertSame("Facebook refused", login, ((Object[]) failed.get(1))[1]);
		assertTrue(login.isFinishing());
		assertEquals(1, server.photos.size());
	}

	/**
	 * Registration goes from Mobo to GCMRegistrar, which starts the push service with a new id.
	 * The service saves the id, and the SDK reports it to the callback and to the relay.
	 */
	@Test
	public void pushRegistersThroughGcmAndSendsTheIdToTheRelay() throws Exception {
		logIn();
		final List<String> ok = new ArrayList<String>();
		final List<Object> fail = new ArrayList<Object>();
		IPushNotificationCallback told = new IPushNotificationCallback() {
			@Override
			public void onOK(String regID) {
				ok.add(regID);
			}

			@Override
			public void onFail(Object obj) {
				fail.add(obj);
			}
		};
		Mobo.registerPushNotification(game, Mobo.notificationSenderId, "1", "Name", "2", told);
		Intent registration = shadowOf(game.getApplication()).getNextStartedService();
		// Robolectric does not run started services by itself, so the registration intent is
		// delivered by building the push service and starting it.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		String id = preference.getRegNotifyID();
		assertEquals(id, GCMRegistrar.getRegistrationId(game));
		InstallerTest.await(() -> ok.size() == 1);
		assertEquals(id, ok.get(0));
		assertEquals(id, server.deviceTokens.get(0));

		// An id is already stored, so the second registration starts no service and reports the
		// stored id.
		Mobo.registerPushNotification(game, Mobo.notificationSenderId, "1", "Name", "2", told);
		assertNull("a stored id is sent at once", shadowOf(game.getApplication()).getNextStartedService());
		InstallerTest.await(() -> ok.size() == 2);

		// Clearing GCM's preferences forgets the id. Registering with a null sender then gets
		// INVALID_SENDER through the push service and onFail.
		game.getSharedPreferences("com.google.android.gcm", 0).edit().clear().commit();
		Mobo.registerPushNotification(game, null, "1", "Name", "2", told);
		Robolectric.buildService(GCMIntentService.class, shadowOf(game.getApplication()).getNextStartedService()).create().startCommand(0, 2);
		assertEquals("INVALID_SENDER", fail.get(0));
	}
}
