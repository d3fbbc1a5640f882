// Stand-in for Google Play's billing service, which can't be had here. It always answers unpaid: nothing
// can be bought through it, and it holds a purchase only when a test itself places one with holdPurchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A billing service in the app's own process: no price list (billing unavailable), no buy intent
 * (the user cancelled), and owned only the purchases placed by {@link #holdPurchase}; consuming
 * a held purchase removes it.
 */
public class BillingStandIn extends IInAppBillingService.Stub {

	/** Held purchases: purchase token to purchase JSON. */
	private final Map<String, String> purchases = new LinkedHashMap<String, String>();

	/**
	 * Makes the service hold an unconsumed purchase of that many papers. Only tests call this.
	 */
	public synchronized void holdPurchase(String sku, String purchaseToken, int papers) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("productId", sku);
		json.put("purchaseToken", purchaseToken);
		json.put("developerPayload", String.valueOf(papers));
		purchases.put(purchaseToken, json.toString());
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 3);
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases.values()));
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 1);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return purchases.remove(purchaseToken) != null ? 0 : 8;
	}
}
