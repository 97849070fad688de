/*
 * Drives the floating button and the payment page through the static calls a game makes on Mobo.
 * METouchService is built by Robolectric from the exact intent the SDK asked to start. Its button
 * is taken from the window manager's shadow, and touches are sent straight to the view. Saved
 * positions are read back from the shared preference. Pages are inspected and answered with
 * SdkTestBase's page, url, query and redirect helpers.
 */
package vn.me.mesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vn.me.mesdk.billing.util.MeBillingActivity;
import vn.me.mesdk.gui.METouchView;
import vn.me.mesdk.gui.TouchActivity;
import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.utils.Utilities;

/** The floating ME button and its menu, and the payment page. */
@RunWith(RobolectricTestRunner.class)
public class MeButtonPaymentTest extends SdkTestBase {

	/**
	 * Scans the views the service's context added to its window manager. It returns null when none
	 * of them is a METouchView, which is how the test checks that the button was removed.
	 */
	private METouchView button(Context service) {
		WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (view instanceof METouchView) {
				return (METouchView) view;
			}
		}
		return null;
	}

	/**
	 * xy holds four values: the start x and y, then the end x and y. The gesture is DOWN at the
	 * start, then MOVE and UP at the end, 50 ms apart.
	 */
	private static void drag(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, xy[2], xy[3], 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, xy[2], xy[3], 0));
	}

	/**
	 * Returns the next service start the application recorded. Each call takes one off the queue,
	 * so the order of calls matters.
	 */
	private Intent nextService() {
		return shadowOf(game.getApplication()).getNextStartedService();
	}

	@Test
	public void theMeButtonMovesDocksAndOpensEachPage() {
		logIn();
		// Setting the saved position first lets the assertions below show that a new button is
		// placed from the preference.
		preference.setMETouchPosition(30, 40);
		Mobo.showMEButton(false, "1", "2", "Name");
		Intent start = nextService();
		assertEquals(METouchService.class.getName(), start.getComponent().getClassName());
		ServiceController<METouchService> service = Robolectric.buildService(METouchService.class, start).create();
		METouchView button = button(service.get());
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(30, at.x);
		assertEquals(40, at.y);

		// The pointer moves by 100 and 200 from its down point, so the button at 30,40 is saved at
		// 130,240.
		drag(button, 50, 60, 150, 260);
		assertEquals(130, preference.getMETouchPositionX());
		assertEquals(240, preference.getMETouchPositionY());
		// Docking is a static flag. It is turned on here only after the free move above has been
		// checked.
		METouchView.isEnableDocking = true;
		// Released past the left edge, the docked button is saved at x 0.
		drag(button, 0, 0, -60, 0);
		assertEquals("docked left", 0, preference.getMETouchPositionX());
		// Released far to the right, it snaps so that its right side meets the display width.
		drag(button, 0, 0, 400, 0);
		int width = game.getResources().getDisplayMetrics().widthPixels;
		assertEquals("docked right", width - button.getWidth(), preference.getMETouchPositionX());

		// The order matches the order of the menu buttons, and the loop picks child i for action
		// i.
		String[] actions = { "home", "forum", "event", "facebook" };
		for (int i = 0; i < actions.length; i++) {
			// A one-pixel move counts as a tap. It opens the menu as a TouchActivity instead of
			// moving the button.
			drag(button, 10, 10, 11, 11);
			Intent menu = shadowOf(game.getApplication()).getNextStartedActivity();
			Activity touch = Robolectric.buildActivity(TouchActivity.class, menu).setup().get();
			ViewGroup content = (ViewGroup) touch.findViewById(android.R.id.content);
			// The menu's buttons are the children of the first view inside the content frame.
			Button choice = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(i);
			choice.performClick();
			WebDialog page = page();
			assertTrue(url(page).startsWith("http://api.portal.example/social_v2/?&character_name=Name&character_id=2&server_id=1&mobo_access_token=m1"));
			assertEquals(actions[i], query(page).getString("action"));
			// The token is the MD5 of the character name, the character id 2, the server id 1, the
			// Mobo token, the game token and the channel, joined in that order.
			assertEquals(Utilities.md5("Name21m1g1store"), query(page).getString("token"));
			// Opening a page stops the button's service, so the button is hidden while the page
			// shows.
			assertEquals(METouchService.class.getName(), shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
			// Dismissing the page and running the looper finishes the menu activity and starts the
			// button service again.
			page.dismiss();
			idle();
			assertTrue(touch.isFinishing());
			assertEquals("the button comes back", METouchService.class.getName(), nextService().getComponent().getClassName());
		}

		// Hiding the button stops the service. Destroying it must then remove the view from the
		// window manager.
		Mobo.hideMEButton();
		assertEquals(METouchService.class.getName(), shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(button(service.get()));
		// With assistive touch turned off, a freshly created service adds no button at all.
		preference.saveEnableAssistiveTouch(false);
		assertNull(button(Robolectric.buildService(METouchService.class).create().get()));
	}

	@Test
	public void paymentOpensThePageAndHandsOnWhatItReports() {
		logIn();
		Mobo.payment(game, "tx1", "s1");
		WebDialog page = page();
		// The carrier value between the two checked parts is not asserted, so any carrier passes.
		assertTrue(url(page).startsWith("http://api.portal.example/payment/?access_token=g1&channel=store&transaction_id=tx1&server=s1&carrier="));
		assertTrue(url(page).endsWith("&game_version=1.0.0&package_name=com.obnenia.kidcoloring&platform=ANDROID"));
		// A redirect to the app's own scheme with method google_in_app is taken. It starts the
		// billing activity for the item instead of loading the page.
		assertTrue(redirect(page, "mgo3t://?method=google_in_app&item_id=gem1"));
		Intent billing = shadowOf(game).getNextStartedActivity();
		assertEquals(MeBillingActivity.class.getName(), billing.getComponent().getClassName());
		assertEquals("gem1", billing.getStringExtra("itemid"));
		// The purchase itself shows no toast.
		assertNull("Play tells the player, not the page", ShadowToast.getLatestToast());

		Mobo.openPaymentWebDialog(game, "tx2", "s1");
		assertEquals("tx2", query(page()).getString("transaction_id"));
		// A status redirect shows its URL-decoded message as a toast; here %20 becomes a space.
		redirect(page(), "mgo3t://?status=1&message=Paid%2050000");
		assertEquals("Paid 50000", ShadowToast.getTextOfLatestToast());
		Mobo.openPaymentWebDialog(game, "tx3", "s1");
		// Without a message, the SDK shows its own fixed text and then closes the page.
		redirect(page(), "mgo3t://?status=1");
		assertEquals("Giao dịch chưa hoàn tất", ShadowToast.getTextOfLatestToast());
		assertFalse(page().isShowing());
	}
}
