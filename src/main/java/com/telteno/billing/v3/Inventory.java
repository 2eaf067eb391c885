package com.telteno.billing.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases (by SKU) and the details of the queried products.
 */
public final class Inventory {
	public final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();

	public final List getSkuDetailsList() {
		return new ArrayList<SkuDetails>(skuMap.values());
	}
}
