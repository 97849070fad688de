/*
 * Runs MeBillingActivity against the default billing stub, which fails the purchase, then against
 * a stub that buys and consumes, checking the toast, the consumed token and that the activity
 * finishes.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import vn.me.mesdk.billing.util.MeBillingActivity;

/** Buying an item through Play: unpaid as Play stands here; paid only with the paying Play below. */
@RunWith(RobolectricTestRunner.class)
public class MeBillingTest {
	private final IInAppBillingService unpaid = IInAppBillingService.Stub.play;

	/**
	 * Restores the saved stub after each test, since Stub.play is static and would otherwise leak
	 * into later tests.
	 */
	@After
	public void putPlayBack() {
		IInAppBillingService.Stub.play = unpaid;
	}

	private static Activity buy(String item) {
		// setup runs onCreate, where purchase and consumption complete synchronously, so the toast
		// and finishing are set when this returns.
		return Robolectric.buildActivity(MeBillingActivity.class, new Intent().putExtra("itemid", item)).setup().get();
	}

	@Test
	public void anItemIsBoughtOnlyWhenPlayIsPaid() {
		Activity billing = buy("gem1");
		assertEquals("Chưa mua được vật phẩm gem1", ShadowToast.getTextOfLatestToast());
		assertTrue(billing.isFinishing());

		final List<String> consumed = new ArrayList<String>();
		IInAppBillingService.Stub.play = new IInAppBillingService() {
			@Override
			public Bundle purchase(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				// Builds purchase data the way Purchase parses it, with token t- plus the item, so
				// gem2 yields t-gem2.
				answer.putString("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku
						+ "\",\"developerPayload\":\"" + developerPayload + "\"}");
				answer.putString("INAPP_DATA_SIGNATURE", "signed");
				return answer;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				consumed.add(purchaseToken);
				return RESULT_OK;
			}
		};
		billing = buy("gem2");
		assertEquals("Đã mua vật phẩm gem2", ShadowToast.getTextOfLatestToast());
		// Consumption got the token from the purchase data, once.
		assertEquals("[t-gem2]", consumed.toString());
		assertTrue(billing.isFinishing());
	}
}
