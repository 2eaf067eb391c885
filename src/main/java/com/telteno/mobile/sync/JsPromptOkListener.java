/*
 * Handles the OK button of a JavaScript prompt: confirms with the input field's text at the moment
 * of the click, which becomes prompt()'s return value (an empty string if the field is empty),
 * then removes the dialog from the client's open set.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

final class JsPromptOkListener implements DialogInterface.OnClickListener {
	
	final JsDialogChromeClient client;
	final JsPromptResult result;
	final EditText input;
	
	JsPromptOkListener(final JsDialogChromeClient client, final JsPromptResult result, final EditText input) {
		this.client = client;
		this.result = result;
		this.input = input;
	}
	
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		result.confirm(input.getText().toString());
		client.openDialogs.remove(dialogInterface);
	}
}
