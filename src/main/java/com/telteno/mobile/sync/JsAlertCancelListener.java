/*
 * Answers a cancelled alert or confirm dialog by cancelling its JavaScript result, then removes
 * the dialog from the client's open set so dismissAll skips it.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsAlertCancelListener implements DialogInterface.OnCancelListener {
	
	final JsDialogChromeClient client;
	final JsResult result;
	
	JsAlertCancelListener(final JsDialogChromeClient client, final JsResult result) {
		this.client = client;
		this.result = result;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		result.cancel();
		client.openDialogs.remove(dialogInterface);
	}
}
