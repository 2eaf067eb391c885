/*
 * Asks for confirmation before deleting the fragment's selected items. DeleteConfirmListener then
 * deletes the non-folder paths on the positive button and closes the fragment.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;

final class DeleteItemsRunnable implements Runnable
{
	final MoreOptionsDialogFragment	fragment;

	DeleteItemsRunnable(MoreOptionsDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void run()
	{
		// dismiss when nothing is selected
		if (this.fragment.actionSet.size() == 0) { fragment.dismiss(); return; }

		// The fragment stays open while this dialog shows. DeleteConfirmListener dismisses it
		// after any button.
		SyncDialog.showTwoButtonDialog(
		fragment.getActivity(),
		getClass().getName(),
		fragment.getResources().getString(R.string.ACTION_DELETE_SELECTED_ITEM_CONFIRMATION_TITLE),
		fragment.getResources().getString(R.string.ACTION_DELETE_SELECTED_ITEM_CONFIRMATION_DETAIL),
		// Positive button
		fragment.getResources().getString(R.string.ACTION_DELETE_TITLE),
		// Negative button
		fragment.getResources().getString(R.string.CANCEL_ITEM_LABEL),
		// Button click listener
		new DeleteConfirmListener(this));
	}
}
