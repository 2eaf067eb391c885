/*
 * Answers the partial-failure dialog: the positive button shares the items that passed filtering
 * through the controller, and any other button drops the controller's pending items.
 */
package com.telteno.mobile.sync.share;

import android.content.DialogInterface;

import java.util.List;

final class ShareConfirmListener 
            implements DialogInterface.OnClickListener {
	
	final ShareController controller;
	final List items;

	ShareConfirmListener(ShareController controller, List items) {
		this.controller = controller;
		this.items = items;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			controller.startShare(items);
		}
		else {
			controller.selectedItems = null;
		}
	}
}
