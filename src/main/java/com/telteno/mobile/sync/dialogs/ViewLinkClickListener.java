package com.telteno.mobile.sync.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.util.Logger;

/**
 * Opens url in an external viewer and calls getDialog().dismiss() whether or not that worked.
 */
final class ViewLinkClickListener implements View.OnClickListener
{
	final QuotaStatusDialogFragment	fragment;

	final String					url;

	ViewLinkClickListener(QuotaStatusDialogFragment fragment, String url)
	{
		this.fragment = fragment;
		this.url = url;
	}

	@Override
	final public void onClick(View v)
	{
		Intent viewLinkIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		try
		{
			// ActivityNotFoundException is thrown when no installed app handles ACTION_VIEW for
			// this URI.
			fragment.startActivity(viewLinkIntent);
		}
		catch (ActivityNotFoundException e)
		{
			Logger.logError("QuotaStatusDialogFragment", "", e);
			SyncDialog.showDialog(
			fragment.getActivity(),
			"",
			fragment.getActivity().getString(R.string.ERROR_NO_SUITABLE_PICKER));
		}
		// This runs after the catch too, so getDialog().dismiss() is called in every case.
		fragment.getDialog().dismiss();
	}
}
