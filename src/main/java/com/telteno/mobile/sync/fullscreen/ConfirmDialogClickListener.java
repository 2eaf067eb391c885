/*
 * Marks a confirmed dialog by setting the activity's pendingSeek to 1, which DialogDismissListener
 * checks when the dialog closes.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
	final FullScreenActivity activity;
	
	ConfirmDialogClickListener(FullScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.pendingSeek = 1;
	}
}
