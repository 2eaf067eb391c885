/*
 * View click handler that closes a StatusDialogFragment after logging a debug line.
 */
package com.telteno.mobile.sync.dialogs;

import android.view.View;

import com.telteno.mobile.sync.util.Logger;

/**
 * Calls fragment.dismiss() when the view is clicked.
 */
final class DismissClickListener implements View.OnClickListener
{
	final StatusDialogFragment	fragment;

	DismissClickListener(StatusDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v)
	{
		Logger.logDebug("SyncStatusDialog", "dismiss");
		// dismiss() closes the whole fragment, not only its dialog.
		fragment.dismiss();
	}
}
