/*
 * Handles the OK button of a JavaScript confirm dialog: confirms the result, so the page's
 * confirm() returns true, and removes the dialog from the client's open set.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsConfirmOkListener implements DialogInterface.OnClickListener {
	
	final JsDialogChromeClient client;
	final JsResult result;
	
	JsConfirmOkListener(final JsDialogChromeClient client, final JsResult result) {
		this.client = client;
		this.result = result;
	}
	
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		result.confirm();
		client.openDialogs.remove(dialogInterface);
	}
}
