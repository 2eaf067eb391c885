package com.telteno.billing.v3;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Shows the purchase flow to the user. Implementations need a public no-argument constructor.
 */
public interface PurchaseListener {
	void showDialog(int dialog, FragmentActivity activity);

	void dismissDialog(FragmentActivity activity);

	void askUserToChooseProduct(FragmentManager fm, List products, String callerTag);

	void dismissProductDialog(FragmentManager fm);

	void showPurchaseCompleted(FragmentActivity activity);

	void notifyResult(int result);

	void onStateChanged(PurchaseState state);
}
