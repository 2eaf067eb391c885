/*
 * Handles the Cancel button of a JavaScript prompt: cancels the result, so the page's prompt()
 * returns null, and removes the dialog from the client's open set.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class JsPromptNegativeListener implements DialogInterface.OnClickListener {
	
	final JsDialogChromeClient client;
	final JsPromptResult result;
	
	JsPromptNegativeListener(final JsDialogChromeClient client, final JsPromptResult result) {
		this.client = client;
		this.result = result;
	}
	
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		result.cancel();
		client.openDialogs.remove(dialogInterface);
	}
}
