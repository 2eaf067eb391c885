/*
 * Shows JavaScript alert, confirm and prompt calls from a WebView as native AlertDialogs and
 * answers each JsResult through small listener classes. Each shown dialog goes into openDialogs.
 * Every OK, negative and cancel listener answers its result and takes its dialog back out, so the
 * set holds only the dialogs still waiting for an answer. dismissAll cancels whatever is left,
 * which lets the host close all pending dialogs at once.
 */
package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;

/**
 * a web chrome client for displaying javascript alert/confirm/prompt dialogs
 */
public final class JsDialogChromeClient extends WebChromeClient {
	
	/**
	 * keep track of all open alert dialogs so we can dismiss them on demand
	 */
	HashSet openDialogs = new HashSet();
	private final Context context;
	
	public JsDialogChromeClient(final Context context) {
		this.context = context;
	}

	/**
	 * dismiss all opened dialogs
	 */
	public final void dismissAll() {
		for (Object d : openDialogs)
			((AlertDialog) d).cancel();
		// cancel() answers each pending result through the dialog's cancel listener, which is
		// posted to run later, so the set is emptied here.
		openDialogs.clear();
	}
	
	@Override
	public final boolean onJsAlert(final WebView view, final String url, final String message,
			final JsResult result) {
		
		// The alert is not cancelable, so the back key cannot close it. It ends only through OK or
		// through dismissAll, whose cancel() still reaches JsAlertCancelListener.
		final AlertDialog dialog = new AlertDialog.Builder(this.context)
				.setMessage(message)
				.setPositiveButton(this.context.getString(android.R.string.ok), new JsAlertOkListener(this, result))
				.setOnCancelListener(new JsAlertCancelListener(this, result))
				.setCancelable(false)
				.create();

		dialog.show();
		// The dialog is added after show(), and each listener removes it again once the result is
		// answered.
		this.openDialogs.add(dialog);
		// Returning true tells the WebView that this client shows the dialog itself and will
		// answer the result later.
		return true;
	}
	
	@Override
	public final boolean onJsConfirm(final WebView view, final String url, final String message,
			final JsResult result) {
		// Unlike the alert, this dialog stays cancelable, so the back key cancels it through
		// JsAlertCancelListener and confirm() gets false.
		final AlertDialog dialog = new AlertDialog.Builder(this.context)
			.setMessage(message)
			.setPositiveButton(this.context.getString(android.R.string.ok), new JsConfirmOkListener(this, result))
			.setNegativeButton(this.context.getString(android.R.string.cancel), new JsConfirmCancelListener(this, result))
			.setOnCancelListener(new JsAlertCancelListener(this, result))
			.create();

		dialog.show();
		this.openDialogs.add(dialog);
		return true;
	}
	
	@Override
	public final boolean onJsPrompt(final WebView view, final String url, final String message,
			final String defaultValue, final JsPromptResult result) {
		final LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The prompt layout supplies its own message view and input field, so no setMessage is
		// used. The field starts with the page's default value.
		final View promptContentView = li.inflate(R.layout.js_prompt, null);
		final TextView typeView = (TextView) promptContentView.findViewById(R.id.jsPromptMessage);
		typeView.setText(message);
		final EditText textView = (EditText) promptContentView.findViewById(R.id.jsPromptEditText);
		textView.setText(defaultValue);
		final AlertDialog dialog = new AlertDialog.Builder(this.context)
			.setView(promptContentView)
			.setPositiveButton(this.context.getString(android.R.string.ok), new JsPromptOkListener(this, result, textView))
			.setNegativeButton(this.context.getString(android.R.string.cancel), new JsPromptNegativeListener(this, result))
			.setOnCancelListener(new JsPromptCancelListener(this, result))
			.create();

		dialog.show();
		this.openDialogs.add(dialog);
		return true;
	}
}
