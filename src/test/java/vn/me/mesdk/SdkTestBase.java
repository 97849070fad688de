/*
 * Gives each SDK test a clean start, then helpers for reading and answering pages. Before each
 * test, the Preference and MgoSDKProperties singletons, the session token, the login behaviour and
 * the login callback are reset, and a PortalServer is started as the proxy. Then a plain Activity
 * stands as the game and Mobo is configured from the manifest. The page helpers find the latest
 * WebDialog and read its private WebView, loaded URL and query. redirect calls the WebViewClient
 * as a loading page would.
 */
package vn.me.mesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnenia.kidcoloring.Probe;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;
import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.utils.Utilities;

/**
 * A game's activity with the SDK configured from the manifest, the stand-in servers, and a page's
 * redirect played as the host would (HOST.md: a WebView loads nothing here).
 */
public abstract class SdkTestBase {
	/**
	 * Computed once when the class loads, a day ahead, so tokens made with it stay unexpired for
	 * the whole run.
	 */
	protected static final long TOMORROW = System.currentTimeMillis() + 86400000L;
	protected Activity game;
	protected PortalServer server;
	protected Preference preference;
	protected final List<Bundle> answers = new ArrayList<Bundle>();
	/**
	 * Records only the values. The error is ignored, so a failed answer still adds its values to
	 * answers.
	 */
	protected final OnCompleteListener callback = (values, error) -> answers.add(values);

	@Before
	public void configure() throws Exception {
		// The Preference singleton is cleared through reflection, so the previous test's instance
		// is not reused.
		Field instance = Preference.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		MgoSDKProperties.mgoSDKProperties = null;
		Mobo.getActiveSession().setAccessToken(AccessToken.create());
		Mobo.sessionLoginBehavior = SessionLoginBehavior.WEBVIEW;
		Mobo.loginCallBack = null;
		server = new PortalServer("1_0", 10).useAsProxy();
		game = Robolectric.setupActivity(Activity.class);
		// Configuration runs after the resets and after the server is in place. Preference is
		// fetched afterwards, so it binds to this test's game activity.
		Mobo.initConfigurations(game, false);
		preference = Preference.getInstance(game);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void logIn() {
		preference.saveMoboAccessToken(AccessToken.create("m1", TOMORROW));
		preference.saveAccessToken(AccessToken.create("g1", TOMORROW));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest page dialog shown. */
	protected static WebDialog page() {
		// Idling first lets dialogs that were posted to be shown appear. The search runs from the
		// end, so the newest WebDialog wins. The shown list still holds dismissed dialogs, so the
		// result may be a dialog that has closed.
		idle();
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof WebDialog) {
				return (WebDialog) shown.get(i);
			}
		}
		return null;
	}

	protected static WebView webView(WebDialog dialog) {
		return Probe.field(dialog, "webView");
	}

	protected static String url(WebDialog dialog) {
		return shadowOf(webView(dialog)).getLastLoadedUrl();
	}

	/**
	 * Decodes the query of the last loaded URL into a Bundle of its parameters.
	 */
	protected static Bundle query(WebDialog dialog) {
		return Utilities.decodeUrl(url(dialog));
	}

	/** The page starts loading, then redirects; true when the dialog took the redirect as its answer. */
	protected static boolean redirect(WebDialog dialog, String to) {
		WebView view = webView(dialog);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The page start is reported with the current URL before the redirect is offered, in the
		// order a loading page would call them.
		client.onPageStarted(view, url(dialog), null);
		boolean taken = client.shouldOverrideUrlLoading(view, to);
		// Work the dialog posted in answer, such as closing, opening another page or showing a
		// toast, has run before the caller checks it.
		idle();
		return taken;
	}
}
