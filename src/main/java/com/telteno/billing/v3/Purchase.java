/*
 * Parses a purchase JSON from the billing service into its sku and token, keeping the raw JSON and
 * the signature.
 */
package com.telteno.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it.
 */
public final class Purchase {
	public final String itemType;
	final String sku;
	final String token;
	final String originalJson;
	final String signature;

	Purchase(String itemType, String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.itemType = itemType;
		this.sku = o.optString("productId");
		// Uses "token", falling back to "purchaseToken"; optString yields an empty string when
		// neither exists.
		this.token = o.optString("token", o.optString("purchaseToken"));
		this.originalJson = json;
		this.signature = signature;
	}

	@Override
	public final String toString() {
		return "Purchase(type:" + itemType + "): " + originalJson;
	}
}
