package vn.me.mesdk.billing.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Started by the payment page with the item to buy ("itemid"): buys it through Google Play billing,
 * consumes it, tells the player and finishes.
 */
public class MeBillingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String itemId = getIntent().getStringExtra("itemid");
		final IabHelper helper = new IabHelper(this);
		helper.launchPurchaseFlow(itemId, itemId, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (!result.isSuccess()) {
					done("Chưa mua được vật phẩm " + itemId);
					return;
				}
				helper.consume(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						done(result.isSuccess() ? "Đã mua vật phẩm " + itemId : "Chưa mua được vật phẩm " + itemId);
					}
				});
			}
		});
	}

	private void done(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		finish();
	}
}
