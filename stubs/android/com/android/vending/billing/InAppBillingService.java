// Stand-in: the Play billing service (a host program that is not rebuilt). It lists every product
// it is asked about and answers every purchase as not paid (ITEM_UNAVAILABLE). Only a test may set
// "paid"; then a purchase returns a buy intent whose Intent carries the purchase result.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {

	/** Set to true by tests only: purchases are then answered as paid. */
	public static boolean paid = false;

	/** Purchases made while paid and not consumed yet: token to purchase JSON. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			try {
				for (String sku : skus) {
					// Every requested SKU is echoed back with an empty price, unlike Play, which
					// lists only the products defined for the app, each with its price.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "")
							.put("title", sku).put("description", sku).toString());
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			if (!paid) {
				result.putInt("RESPONSE_CODE", 4); // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
				return result;
			}
			String token = "token-" + System.currentTimeMillis();
			String json;
			try {
				json = new JSONObject().put("orderId", token).put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			synchronized (owned) {
				owned.put(token, json);
			}
			Intent purchase = new Intent();
			purchase.putExtra("RESPONSE_CODE", 0);
			purchase.putExtra("INAPP_PURCHASE_DATA", json);
			// The signature is empty here, whereas Play signs the purchase data with a key that
			// belongs to the app.
			purchase.putExtra("INAPP_DATA_SIGNATURE", "");
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, purchase,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (owned) {
				for (String json : owned.values()) {
					try {
						items.add(new JSONObject(json).getString("productId"));
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					data.add(json);
					signatures.add("");
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (owned) {
				return owned.remove(purchaseToken) != null ? 0 : 8; // 8: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
