/*
 * Holds the message, button label and optional link for a login error; a plain error gets an OK
 * button and an empty link.
 */
package com.telteno.mobile.sync;

public final class ErrorInfo {
	final int errorResId;
	
	final int buttonTextResId;
	
	final String url;
	
	public ErrorInfo(final int errorResId) {
		this.errorResId = errorResId;
		this.buttonTextResId = R.string.OK;
		this.url = "";
	}
	
	public ErrorInfo(final String url) {
		this.errorResId = R.string.ERROR_OAUTH_LOGIN_4;
		this.buttonTextResId = R.string.BUTTON_OAUTH_LOGIN_TO_MY_BT;
		this.url = url;
	}
}
