package com.telteno.billing.v3;

import java.util.List;

/**
 * Results of the IabHelper operations, delivered on the main thread.
 */
public interface UiCallback {
	void onSetupFinished(ErrorInfo result);

	void onProductQueryFinished(ErrorInfo result, List productIds);

	void onQueryInventoryFinished(ErrorInfo result, Inventory inventory);

	void onPurchaseFinished(ErrorInfo result, Purchase purchase);

	void onVerifyAndProvisionStarted();

	void onConsumeFinished(ErrorInfo result);
}
