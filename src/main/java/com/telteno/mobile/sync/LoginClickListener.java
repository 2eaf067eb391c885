/*
 * Starts the proxy login on the owning activity whenever the login view is tapped.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
	
	final OperatorLoginActivity activity;
	
	LoginClickListener(final OperatorLoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {
		activity.startProxyLogin();
	}
}
