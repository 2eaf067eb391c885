/*
 * Answers a prompt dialog cancelled by the back key or by dismissAll: cancels the result, so the
 * page's prompt() gets null, and removes the dialog from the client's open set.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class JsPromptCancelListener implements DialogInterface.OnCancelListener {
	
	final JsDialogChromeClient client;
	final JsPromptResult result;
	
	JsPromptCancelListener(final JsDialogChromeClient client, final JsPromptResult result) {
		this.client = client;
		this.result = result;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		result.cancel();
		client.openDialogs.remove(dialogInterface);
	}
}
