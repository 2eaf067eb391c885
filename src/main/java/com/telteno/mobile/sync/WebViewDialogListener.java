/*
 * Handles the button of a load-error dialog from OperatorWebViewClient by clearing errorShown and
 * setting authCompleted, which stops further token checks, then reporting login finished to the
 * callback.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

import com.telteno.mobile.sync.util.Logger;

final class WebViewDialogListener implements DialogInterface.OnClickListener
{
	final OperatorWebViewClient owner;
	
	WebViewDialogListener(OperatorWebViewClient caller) {
		this.owner = caller;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int id)
	{
		Logger.logVerbose("OperatorWebViewClient", "webview dialog completed");
		owner.errorShown = false;
		owner.authCompleted = true;
		owner.callback.onLoginFinished();
	}
}
