/*
 * Handles the button of the dialog raised for an OAuth error on the login page. It resets the
 * owner client's error state and reports login finished, then opens the error's URL, if not empty,
 * in an external app, showing a no-picker dialog when no app can handle it.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telteno.mobile.sync.util.Logger;

final class OAuthDialogListener implements DialogInterface.OnClickListener
{
	final OperatorWebViewClient owner;
	final ErrorInfo oauthInfo;

	OAuthDialogListener(OperatorWebViewClient caller, ErrorInfo oauthInfo) {
		this.owner = caller;
		this.oauthInfo = oauthInfo;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int id)
	{
		Logger.logVerbose("OperatorWebViewClient", "oauth dialog completed");
		// Lets a later load error raise its own dialog again.
		owner.errorShown = false;
		owner.authCompleted = true;
		owner.callback.onLoginFinished();

		final String url = oauthInfo.url;
		if(!url.equals("")){
			final Uri uri = Uri.parse(url);
			final Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
			try
			{
			owner.activity.startActivity(webIntent);
			} catch(ActivityNotFoundException e)
			{
				Logger.logWarning("OperatorWebViewClient", "", e);
				SyncDialog.showDialog(
						owner.activity,
						"",
						owner.activity.getString(R.string.ERROR_NO_SUITABLE_PICKER));
			}
		}
	}
}
