/*
 * When an identity-provider entry is tapped, shows the login screen's progress view and opens
 * OperatorActivity with that entry's URI, then waits for its result.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.sync.util.Logger;

final class IdpClickListener implements View.OnClickListener {
	
	final OperatorLoginActivity activity;
	
	final String uri;
	
	IdpClickListener(final OperatorLoginActivity activity, final String uri) {
		this.activity = activity;
		this.uri = uri;
	}
	
	@Override
	public final void onClick(final View v) {
		Logger.logVerbose("OperatorLoginActivity", "User selected IdP URI: " + this.uri);
		activity.progressView.setVisibility(View.VISIBLE);
		final Intent intent = new Intent(activity, OperatorActivity.class);
		intent.putExtra("com.telteno.mobile.sync.OperatorActivity.OPERATOR_URI", this.uri);
		// Request code 48879 marks this launch, so the activity's onActivityResult can tell the
		// operator result apart from other results.
		activity.startActivityForResult(intent, 48879);
	}
}
