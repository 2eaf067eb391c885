/*
 * Implements the PurchaseServerClient calls with JSON sent through requestWithRetry. getProductIds
 * reads the product_list object into an id list and fills entries with three subscription fields
 * per product. verifyPurchase posts the receipt, signature, product id and apiKey for the server
 * to check.
 */
package com.telteno.billing.v3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase server client that talks to the server with JSON messages.
 */
final class JsonPurchaseServer extends PurchaseServerClient {

	JsonPurchaseServer(String url, String appid, String oneidtoken) {
		super(url, appid, oneidtoken);
	}

	// Query server to list products.
	@Override
	protected final List getProductIds() throws PurchaseException {
		JSONObject payload = null;
		// The product request carries no body.
		JSONObject result = super.requestWithRetry("product", payload);

		// entries is replaced on each call, so details from an earlier listing do not survive.
		entries = new HashMap();
		
		try {
			JSONObject productList = result.getJSONObject("product_list");
			
			// An empty product list is only logged; an empty id list is still returned.
			if (productList.length() == 0) {
                Logger.error("PurchaseServer", "product list is empty");
			}

			Iterator keyIterator = productList.keys();
			List productIds = new LinkedList();
				
			while (keyIterator.hasNext()) {
				String productId = (String) keyIterator.next();
				productIds.add(productId);
				
				JSONObject productEntry = productList.getJSONObject(productId);
                HashMap details = new HashMap();
				
				// optString yields an empty string for a missing field, so every product gets all
				// three keys.
				details.put("subscription_length", productEntry.optString("subscription_length"));
				details.put("subscription_quota", productEntry.optString("subscription_quota"));
				details.put("subscription_type", productEntry.optString("subscription_type"));
			
				entries.put(productId, details);
			}

			log("product ids: " + productIds.toString());
			
			return productIds;
		} catch (JSONException ex) {
			// Any missing or mistyped JSON field is reported as PurchaseException code -2002.
			throw new PurchaseException(-2002, ex.toString());
		}
	}

	// Verify purchase by sending it to the server
	@Override
	protected final boolean verifyPurchase(String originalJson, String signature) {
		try {
			JSONObject postRequest = new JSONObject();
			JSONObject purchase = new JSONObject(originalJson);
			JSONObject purchaseData = new JSONObject();

			String productId = purchase.getString("productId");

			purchaseData.put("receipt", originalJson);
			purchaseData.put("signature", signature);
			
			postRequest.put("purchase_data", purchaseData);
			postRequest.put("product_id", productId);
			JSONObject authInfo = new JSONObject();
			authInfo.put("authentication_token", apiKey);
			postRequest.put("identification", authInfo);

			// The reply is not read; success means requestWithRetry returned without throwing.
			super.requestWithRetry("purchase", postRequest);
		
			// if it is successful no need to check the result
			return true;
		} catch (JSONException e) {
            Logger.error("PurchaseServer", e.toString());
		} catch (PurchaseException e) {
            Logger.error("PurchaseServer", e.toString());
        }

		// A malformed receipt or a failed request both end here as false.
		return false;
	}
}
