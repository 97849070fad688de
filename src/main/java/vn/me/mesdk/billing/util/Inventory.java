package vn.me.mesdk.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases Google Play holds for the player, by item.
 */
public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	@Override
	public String toString() {
		return "Inventory" + purchases.keySet();
	}
}
