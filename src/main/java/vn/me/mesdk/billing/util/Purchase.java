/*
 * Parses purchase JSON once, keeping the raw text for toString and the fields billing needs.
 */
package vn.me.mesdk.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON (the signature is not checked here).
 */
public class Purchase {
	private final String originalJson;
	private final String sku;
	private final String token;
	private final String developerPayload;

	/**
	 * The signature is accepted but not kept.
	 */
	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.originalJson = json;
		// getString throws JSONException when productId or purchaseToken is missing, while
		// optString gives an empty payload instead.
		this.sku = o.getString("productId");
		this.token = o.getString("purchaseToken");
		this.developerPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase:" + originalJson;
	}
}
