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
 * A billing service in the app's own process. It lists the paper packs' prices, never sells
 * anything (getBuyIntent answers "cancelled" with no intent), and reports as owned only the
 * purchases placed by {@link #holdPurchase}. Consuming a held purchase removes it.
 */
public class BillingStandIn extends IInAppBillingService.Stub {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final String ITEM_TYPE_INAPP = "inapp";

	/** Held purchases: purchase token to purchase JSON, in the order they were placed. */
	private final Map<String, String> purchases = new LinkedHashMap<String, String>();

	/**
	 * Makes the service hold an unconsumed purchase, as if it had been bought earlier. Only tests
	 * call this.
	 *
	 * @param sku           product id, e.g. "reclaimed.31"
	 * @param purchaseToken token used to consume it
	 * @param papers        number of papers, stored as the developer payload
	 */
	public void holdPurchase(String sku, String purchaseToken, int papers) {
		JSONObject json = new JSONObject();
		try {
			json.put("productId", sku);
			json.put("purchaseToken", purchaseToken);
			json.put("developerPayload", String.valueOf(papers));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		synchronized (purchases) {
			purchases.put(purchaseToken, json.toString());
		}
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		if (apiVersion < 3) {
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return result;
		}
		ArrayList<String> skus = skusBundle == null ? null
				: skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		if (ITEM_TYPE_INAPP.equals(type)) {
			for (String sku : skus) {
				String price = priceOf(sku);
				if (price == null) {
					// Unknown products are left out of the list, as the store does.
					continue;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("productId", sku);
					json.put("type", ITEM_TYPE_INAPP);
					json.put("price", price);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				details.add(json.toString());
			}
		}
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle result = new Bundle();
		if (apiVersion < 3) {
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return result;
		}
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		if (ITEM_TYPE_INAPP.equals(type)) {
			synchronized (purchases) {
				for (String json : purchases.values()) {
					data.add(json);
					skus.add(productIdOf(json));
				}
			}
		}
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	/**
	 * Nothing is sold here: the answer is always "user cancelled" and carries no BUY_INTENT.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion < 3) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		if (purchaseToken == null) {
			return BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
		}
		synchronized (purchases) {
			if (purchases.remove(purchaseToken) != null) {
				return BILLING_RESPONSE_RESULT_OK;
			}
		}
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	/** Catalogue price of a paper pack, by the number of papers after the last dot. */
	private static String priceOf(String sku) {
		if (sku == null) {
			return null;
		}
		if (sku.endsWith(".7")) {
			return "$1.00";
		} else if (sku.endsWith(".31")) {
			return "$2.00";
		} else if (sku.endsWith(".365")) {
			return "$10.00";
		}
		return null;
	}

	private static String productIdOf(String purchaseJson) {
		try {
			return new JSONObject(purchaseJson).getString("productId");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
