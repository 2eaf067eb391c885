/*
 * Purchase server client that reads the product list and submits purchase receipts, both through
 * requestWithRetry.
 */
package com.telteno.billing.v3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase server client without a user token: the URL ends with the app name, and requests go to
 * "<url>/<method>/".
 */
final class SimplePurchaseClient extends PurchaseServerClient {

	SimplePurchaseClient(String url) {
		// Splits at the last '/': "a/b/app" gives base "a/b" and app name "app". A URL without '/'
		// makes substring(0, -1) throw.
		super(url.substring(0, url.lastIndexOf('/')), url.substring(url.lastIndexOf('/') + 1), null);
	}

	@Override
	protected final List getProductIds() throws PurchaseException {
		JSONObject result = requestWithRetry("product", null);
		// Each call replaces entries, keyed by product id and holding only subscription_quota, so
		// getProductDetails reflects the last query.
		entries = new HashMap();
		List productIds = new LinkedList();
		try {
			JSONObject productList = result.getJSONObject("product_list");
			Iterator keys = productList.keys();
			while (keys.hasNext()) {
				String productId = (String) keys.next();
				JSONObject productEntry = productList.getJSONObject(productId);
				HashMap details = new HashMap();
				details.put("subscription_quota", productEntry.optString("subscription_quota"));
				productIds.add(productId);
				entries.put(productId, details);
			}
		} catch (JSONException ex) {
			// Errors in the JSON shape surface as PurchaseException -2002.
			throw new PurchaseException(-2002, ex.toString());
		}
		return productIds;
	}

	@Override
	protected final boolean verifyPurchase(String signedData, String signature) {
		try {
			JSONObject purchaseData = new JSONObject();
			purchaseData.put("receipt", signedData);
			purchaseData.put("signature", signature);
			requestWithRetry("purchase", new JSONObject().put("purchase_data", purchaseData));
			// Success means only that the request did not throw; the content of the reply is not
			// checked.
			return true;
		} catch (JSONException e) {
			Logger.error("PurchaseServer", e.toString());
		} catch (PurchaseException e) {
			Logger.error("PurchaseServer", e.toString());
		}
		return false;
	}
}
