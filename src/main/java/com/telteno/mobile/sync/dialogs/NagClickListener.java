/*
 * Button handler for SubscriptionNagDialogFragment. The positive button opens the purchase screen
 * when the purchase feature is on, and every button closes the dialog.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.iap.IapActivity;

final class NagClickListener implements DialogInterface.OnClickListener
{
	final SubscriptionNagDialogFragment	fragment;

	NagClickListener(SubscriptionNagDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (DialogInterface.BUTTON_POSITIVE == which)
		{
			if (SyncApplication.isPurchaseFeatureOn())
			{
				fragment.startActivity(new Intent(fragment.getActivity(), IapActivity.class));
			}
		}
		// Any button calls getDialog().dismiss() and notifies the listener, if one is set.
		fragment.getDialog().dismiss();
		// The listener is a static field shared by all instances of the fragment, and it runs only
		// after the dialog is dismissed.
		if (SubscriptionNagDialogFragment.listener != null) SubscriptionNagDialogFragment.listener.onDismissed();
	}
}
