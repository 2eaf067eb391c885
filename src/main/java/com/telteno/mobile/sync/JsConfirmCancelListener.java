/*
 * Handles the Cancel button of a JavaScript confirm dialog: cancels the result, so the page's
 * confirm() returns false, and removes the dialog from the client's open set.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsConfirmCancelListener implements DialogInterface.OnClickListener {
	
	final JsDialogChromeClient client;
	final JsResult result;
	
	JsConfirmCancelListener(final JsDialogChromeClient client, final JsResult result) {
		this.client = client;
		this.result = result;
	}
	
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		result.cancel();
		client.openDialogs.remove(dialogInterface);
	}
}
