/*
 * Wraps the billing service with two synchronous calls: launchPurchaseFlow asks it to buy an
 * in-app item and parses the returned purchase data, then consume spends that purchase's token.
 * Each reports to its listener before returning, on the caller's thread, so a caller such as
 * MeBillingActivity can chain consume inside the purchase callback.
 */
package vn.me.mesdk.billing.util;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Buys and consumes in-app items through Google Play billing.
 */
public class IabHelper {
	public static final int BILLING_API_VERSION = 3;
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private final Context context;
	private final IInAppBillingService service;

	public IabHelper(Context context) {
		this.context = context;
		this.service = IInAppBillingService.Stub.asInterface(context);
	}

	public void launchPurchaseFlow(String sku, String developerPayload, OnIabPurchaseFinishedListener listener) {
		Bundle answer = service.purchase(BILLING_API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
		int response = answer.getInt(RESPONSE_CODE);
		// Any code but OK ends here with that code and a null purchase, so listeners must check
		// the result before using the purchase.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku + " not made"), null);
			return;
		}
		try {
			Purchase purchase = new Purchase(answer.getString(RESPONSE_INAPP_PURCHASE_DATA), answer.getString(RESPONSE_INAPP_SIGNATURE));
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku + " made"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e.getMessage()), null);
		}
	}

	public void consume(Purchase purchase, OnConsumeFinishedListener listener) {
		// The result carries the service's code unchanged; any nonzero code makes isSuccess false.
		int response = service.consumePurchase(BILLING_API_VERSION, context.getPackageName(), purchase.getToken());
		listener.onConsumeFinished(purchase, new IabResult(response, "Consumption of " + purchase.getSku()));
	}
}
