package com.telteno.mobile.sync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.sync.util.Logger;

/**
 * OperatorActivity displays operator-based login page to receive a OneID
 * token.
 */
public class OperatorActivity extends FragmentActivity implements AuthCallback {

	private static final String TAG = "OperatorActivity";
	private WebView webView;
	private JsDialogChromeClient chromeClient;

	/**
	 * Called when the activity is starting. Initializes the view elements of
	 * the WebView that is shown to the user.
	 * 
	 * @param savedInstanceState
	 *            Contains the data that this activity most recently supplied in
	 *            {@link #onSaveInstanceState}. <b><i>Or null</i></b>, if there
	 *            is no such data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operator);
		this.webView = (WebView) findViewById(R.id.operator_webview);
		webView.setScrollContainer(true);
		webView.setDrawingCacheEnabled(true);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		// The WebView stores neither form data nor passwords entered on the login page.
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);

		webView.setWebViewClient(new OperatorWebViewClient(this, this));
		chromeClient = new JsDialogChromeClient(this);
		webView.setWebChromeClient(chromeClient);
		OperatorWebViewClient.clearFormData(this);

		String operatorUri = getIntent().getStringExtra(
				"com.telteno.mobile.sync.OperatorActivity.OPERATOR_URI");
		// Without the extra nothing is loaded, but the page-displayed event is still tracked.
		if (operatorUri != null) {
			Logger.logVerbose(TAG, "Displaying URI: " + operatorUri);
			webView.loadUrl(operatorUri);
		}
		else {
			Logger.logVerbose(TAG, "No URI to display.");
		}
		OmnitureWrapper.trackEvent(AnalyticsEvent.LOGIN_PAGE_DISPLAYED);
	}

	/**
	 * Called when a token has been successfully received from operator login
	 * procedure. Used to set the result Intent.
	 * 
	 * @param token
	 *            The received token.
	 */
	@Override
	public final void onTokenReceived(final String token) {
		Intent intent = new Intent();
		// The token is returned under this extra key with RESULT_OK.
		intent.putExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.ONEID_TOKEN", token);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Called when the login has been successfully finished. Used to set the
	 * result Intent.
	 */
	@Override
	public final void onLoginFinished() {
		// RESULT_FIRST_USER marks a finished login without a token, separate from RESULT_OK with a
		// token and from RESULT_CANCELED.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		chromeClient.dismissAll();
		
		// isFinishing() is false when the system destroys the activity without finish(). In that
		// case the WebView is destroyed and the result becomes RESULT_CANCELED. The token and
		// login paths call finish() first, so their results are kept.
		if (!isFinishing()) {
			webView.destroy();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
