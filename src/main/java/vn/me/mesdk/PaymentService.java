package vn.me.mesdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import vn.me.mesdk.utils.Utilities;

/**
 * Tells the player what the payment page reported. A Google in-app purchase is told by
 * MeBillingActivity, which the page's redirect started.
 */
public class PaymentService {
	private final Activity activity;

	private PaymentService(Activity activity) {
		this.activity = activity;
	}

	public static PaymentService getInstance(Activity activity) {
		return new PaymentService(activity);
	}

	public void handlePayment(Bundle values) {
		if ("google_in_app".equals(values.getString("method"))) {
			return;
		}
		String message = values.getString("message");
		if (Utilities.isNullOrEmpty(message)) {
			// nothing reported: no payment is taken as made
			message = "Giao dịch chưa hoàn tất";
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
