/*
 * Handles the buy-more button of a QuotaStatusDialogFragment. With no in-app purchase under way,
 * it records an analytics event and opens the purchase screen. Otherwise it shows a
 * purchase-processing message. The dialog closes in either case.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.iap.IapActivity;
import com.telteno.mobile.sync.util.ClientPreferences;

final class BuyMoreClickListener implements View.OnClickListener
{
	final QuotaStatusDialogFragment	fragment;

	BuyMoreClickListener(QuotaStatusDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v)
	{
		// A purchase already in progress gets the processing notice instead of a second purchase
		// screen.
		if (!ClientPreferences.isIapPurchaseActive())
		{
			OmnitureWrapper.trackEvent(AnalyticsEvent.ACCOUNT_BUY_MORE);
			Intent showPurchaseIntent = new Intent(fragment.getActivity(), IapActivity.class);
			fragment.startActivity(showPurchaseIntent);
			fragment.getDialog().dismiss();
		}
		else
		{
			String title = fragment.getResources().getString(R.string.PURCHASE_PROCESSING_TITLE);
			String description = fragment.getResources().getString(R.string.PURCHASE_PROCESSING_DESCRIPTION);
			// A fresh time-based string is passed as the dialog's second argument on each click.
			SyncDialog.showMessageDialog(fragment.getActivity(), String.valueOf(System.currentTimeMillis()), title, description, null);
			// Both branches call getDialog().dismiss().
			fragment.getDialog().dismiss();
		}
	}
}
