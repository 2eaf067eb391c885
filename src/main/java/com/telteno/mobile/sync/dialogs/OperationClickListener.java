/*
 * Reports which operation view was tapped in OperationSelectionDialogFragment by mapping the view
 * to its id and passing that id to the shared static listener.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.Dialog;
import android.view.View;

final class OperationClickListener implements View.OnClickListener
{
	final OperationSelectionDialogFragment	fragment;

	OperationClickListener(OperationSelectionDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view)
	{
		// The clicked view must be a key in viewToId, because the looked-up value is unboxed to
		// int.
		int myResultId = fragment.viewToId.get(view);

		Dialog d = fragment.getDialog();
		// Nothing happens if getDialog() returns null or no listener is set.
		if (d != null)
		{
			if (OperationSelectionDialogFragment.listener != null)
			{
				d.dismiss();
				OperationSelectionDialogFragment.listener.selectOperation(myResultId);
			}
		}
	}
}
