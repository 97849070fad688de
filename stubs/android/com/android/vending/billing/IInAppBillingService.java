package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Google Play's in-app billing service, which cannot be had here. The Play that
 * Stub.asInterface hands out answers every purchase unpaid (RESULT_USER_CANCELED) and owns nothing to
 * consume. No app code can make it pay.
 */
public interface IInAppBillingService {
	int RESULT_OK = 0;
	int RESULT_USER_CANCELED = 1;
	int RESULT_ITEM_NOT_OWNED = 8;

	/** RESPONSE_CODE, and with RESULT_OK the purchase's INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. */
	Bundle purchase(int apiVersion, String packageName, String sku, String type, String developerPayload);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	class Stub {
		static IInAppBillingService play = new IInAppBillingService() {
			@Override
			public Bundle purchase(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
				return answer;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return RESULT_ITEM_NOT_OWNED;
			}
		};

		public static IInAppBillingService asInterface(Context context) {
			return play;
		}
	}
}
