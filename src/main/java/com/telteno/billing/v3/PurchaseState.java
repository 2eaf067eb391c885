package com.telteno.billing.v3;

/**
 * Steps of the purchase flow. IabUIHelper saves the ordinal, so the order must stay.
 */
public enum PurchaseState {
	IDLE, QUERY_PRODUCT_IDS, QUERY_SKUS, WAIT_USER_PRODUCT_PROMPT, PURCHASING, VERIFYING, CONSUMING
}
