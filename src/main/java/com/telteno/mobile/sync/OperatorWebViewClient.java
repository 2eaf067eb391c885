/*
 * Drives the operator login WebView by watching page loads for arrival at the local redirect
 * address, where it reads the authentication token from the configured host's cookies and hands it
 * to the AuthCallback. Load failures, and OAuth error codes in a finished page's URL, become
 * one-button dialogs. Their listeners reset errorShown and set authCompleted before reporting
 * login finished, and errorShown limits the error dialog raised by those error checks to one at a
 * time. SSL errors are keyed by the Base64 certificate: handlers for a certificate already under
 * query wait in pendingSslHandlers, and handlers for an accepted certificate proceed at once.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.telteno.mobile.backend.http.CookieUtil;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * This class implements a WebViewClient for the operator login web view.
 */
public final class OperatorWebViewClient extends WebViewClient
{
	private static final String LOG_TAG = "OperatorWebViewClient";

	final OperatorActivity activity;

	/**
	 * Key of the certificate from the latest SSL error, or empty when its saved state had no x509
	 * entry; SslDialogListener reads it when the user answers.
	 */
	String certificateKey; 

	/** Used for indicating whether the authentication token has been received. */
	boolean authCompleted = false;

	/**
	 * Indicates whether the authentication token has already provided to
	 * the callback or not.
	 */
	private boolean tokenReceived = false;

	/**
	 * Keys of certificates the user accepted; held only in memory, so a new client asks again.
	 */
	final List acceptedCertificates = new ArrayList();
	/**
	 * Maps a certificate key to the handlers waiting on its open query; the first handler in each
	 * list is also the one passed to the dialog listener.
	 */
	final Map pendingSslHandlers = new HashMap();

	/**
	 * Checked by onReceivedError and the OAuth check in onPageFinished, so only one such dialog is
	 * raised until a listener clears it.
	 */
	boolean errorShown = false; // either authentication failed or connection error

	final AuthCallback callback;
	
	private final CookieManager cookieManager;
	
	private final int defaultCode = 0;

	private final View progressBar;
	
	/**
	 * Constructor.
	 *
	 * @param activity the Activity where the WebViewClient is to be used.
	 *
	 * @param callback the callback notified of authentication events.
	 */
	public OperatorWebViewClient(final OperatorActivity activity,
			final AuthCallback callback)
	{
		// assertNotNull throws AssertionFailedError, so a null activity or callback fails here
		// rather than at the first page event.
		Assert.assertNotNull(activity);
		Assert.assertNotNull(callback);

		this.activity = activity;
		// The layout must contain this bar, since onPageStarted and onPageFinished use it without
		// a null check.
		progressBar = this.activity.findViewById(R.id.operatorProgressBar);
		CookieUtil.clearCookies(SyncApplication.getAppContext());
		
		// Make sure cookies are accepted
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		this.callback = callback;
	}

	@Override
	public final void onFormResubmission(final WebView view,
			final Message dontResend,
			final Message resend)
	{
		// Always resend the form data.
		resend.sendToTarget();
	}

	/**
	 * Shows the progress bar and, if the new URL already yields a token, stops and hides the
	 * WebView.
	 */
	@Override
	public final void onPageStarted(final WebView unused, final String url, final Bitmap favicon)
	{
		Logger.logVerbose(LOG_TAG, "onPageStarted: '" + url + "'");

		super.onPageStarted(unused, url, favicon);

		progressBar.setVisibility(View.VISIBLE);
		if (checkAuthToken(url)) {
			hideWebView();
		}
	}

	/**
	 * Returns true, keeping the WebView from loading the URL, only when the resource flag disables
	 * embedded links, the hit test reports a tapped anchor or image anchor, and an external
	 * activity was started.
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view,
			final String url)
	{
		Logger.logVerbose(LOG_TAG, "shouldOverrideUrlLoading: '" + url + "'");

		final boolean tryResolveView =
				!activity.getResources().getBoolean(R.bool.BOOL_OPEN_LOGIN_PAGE_LINKS_EMBEDDED) &&
				view != null &&
				url != null;
		if (tryResolveView && view.getHitTestResult() != null) {
			final int type = view.getHitTestResult().getType();
			Logger.logVerbose(LOG_TAG, "HitTestResult: " + type);

			if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
					type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				Logger.logVerbose(LOG_TAG, "User selected URL: '" + url + "'");

				final Uri uri = Uri.parse(url);
				final Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(webIntent);
					return true; // do not continue loading the selected URL in the Dialog's WebView
				} catch (final ActivityNotFoundException e)
				{
					// With no app to open the link, fall through and load it in the WebView.
					Logger.logInfo(LOG_TAG, "", e);
				}
			}
		}

		Logger.logVerbose(LOG_TAG, "Redirect URL: '" + url + "'");
		return false; // continue loading the redirect's URL in the Dialog's WebView
	}

	/**
	 * Errors for the local redirect address are skipped because onPageFinished decides the outcome
	 * there.
	 */
	@Override
	public final void onReceivedError(final WebView view,
			final int errorCode,
			final String description,
			final String failingUrl)
	{
		Logger.logVerbose(LOG_TAG, "Received error - error code: " + errorCode +
				", description: " + description + ", failing URL: '" +
				failingUrl + "'");
		if(!errorShown){
			if (failingUrl == null || (failingUrl != null && !failingUrl.startsWith("https://127.0.0.1/"))) {
				showLoadError(errorCode);
			}
		}
	}

	/**
	 * Checks for a token first; without one, an OAuth error key in the URL yields a dialog built
	 * from its ErrorInfo with an OAuthDialogListener, and reaching the redirect address yields the
	 * generic authentication-failed dialog.
	 */
	@Override
	public final void onPageFinished(final WebView view,
			final String url)
	{
		Logger.logVerbose(LOG_TAG, "onPageFinished: '" + url + "'");
		super.onPageFinished(view, url);
		boolean authenticated = checkAuthToken(url);
		if(!authenticated && !errorShown)
		{
			String errorKey = null;
			if((errorKey = OAuthErrorUtil.getErrorCode(url))!=null){
				Logger.logError(LOG_TAG, "oauth err received, key: " + errorKey);
				final ErrorInfo oauthInfo = OAuthErrorUtil.findErrorInfo(errorKey);
				
				final String oauthErrorMsg = activity.getString(oauthInfo.errorResId);
				final String buttonTextId = activity.getString(oauthInfo.buttonTextResId);

				final String title = activity.getString(R.string.ERROR_LOGIN_FAILED_TITLE);
				
				final String tag = OperatorWebViewClient.class.getName();
				
				SyncDialog.showOneButtonDialog(title, activity, tag,
						oauthErrorMsg, buttonTextId, new OAuthDialogListener(this, oauthInfo));
				errorShown = true;

			}
		}

		// Reaching the local redirect address without a token means authentication failed.
		if (!authenticated && url.startsWith("https://127.0.0.1/")) {
			showLoadError(1000);
		}
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Maps a load error code to a message, hides the WebView and shows a one-button dialog handled
	 * by WebViewDialogListener. For example -8 gives ERROR_REQUEST_TIMEOUT, 1000 gives
	 * ERROR_AUTHENTICATION_FAILED, and an unlisted code such as 42 logs a warning and keeps
	 * ERROR_BAD_SERVER_RESPONSE.
	 */
	private void showLoadError(int errorCode)
	{
		int error = R.string.ERROR_BAD_SERVER_RESPONSE; 
		switch (errorCode) {
			case -15:
			case -14:
			case -13:
			case -12:
			case -10:
			case -9:
			case -7:
			case -6:
			case -5:
			case -3:
			case -2:
				// ERROR_BAD_SERVER_RESPONSE 
				break;
			case -11:
				error = R.string.ERROR_LOGIN_FAILED_BECAUSE_SYSTEM_TIME;
				break;
			case -8:
				error = R.string.ERROR_REQUEST_TIMEOUT;
				break;
			case -4:
				error = R.string.ERROR_ACCOUNT_ACTIVATION_FAILED_QUERY;
				break;
			case 1000: // local redirect reached without an authentication token
				error = R.string.ERROR_AUTHENTICATION_FAILED;
				break;
			default:
				Logger.logWarning(LOG_TAG, "unknown error: " + errorCode);
				break;
		}
		Logger.logError(LOG_TAG, "err code: " + errorCode + " mapped to id: " + error);

		final String message = activity.getString(error);
		final String title = activity.getString(R.string.ERROR_LOGIN_FAILED_TITLE);
		hideWebView();
		
		SyncDialog.showOneButtonDialog(title, activity, OperatorWebViewClient.class.getName(), message,
				activity.getString(R.string.OK), new WebViewDialogListener(this));
		errorShown = true; //not to show this multiple times on some error...
	}

	/**
	 * Finds the WebView by id rather than using a callback's view; if the layout lacks it, nothing
	 * happens.
	 */
	private void hideWebView() {
		final View view = (View)activity.findViewById(R.id.operator_webview);
		if (view != null) {
			final WebView webView = (WebView)view;
			webView.stopLoading();
			webView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A certificate accepted earlier proceeds, one already under query has its handler queued, and
	 * otherwise a yes/no dialog with the certificate text is shown. Without an x509 entry the key
	 * stays empty and the dialog opens without queueing.
	 */
	@Override
	public final void onReceivedSslError(final WebView view,
			final SslErrorHandler handler,
			final SslError error)
	{
		Logger.logVerbose(LOG_TAG, "onReceivedSslError: " +
				error.getPrimaryError());

		// Reset first so an error without certificate bytes is never matched under the previous
		// key.
		certificateKey = "";

		// Base64-encoded X.509 certificate as key.
		final Bundle bundle = SslCertificate.saveState(error.getCertificate());
		if (bundle.containsKey("x509-certificate")) {
			certificateKey =
					Base64.encodeToString(bundle.getByteArray("x509-certificate"),
							Base64.NO_WRAP);

			if (acceptedCertificates.contains(certificateKey)) {
				// Temporally in memory valid user accepted certificate.
				Logger.logVerbose(LOG_TAG, "already accepted by user");
				handler.proceed();
				return;
			} else {
				final List pendingHandlers =
						(List)pendingSslHandlers.get(certificateKey);
				if (pendingHandlers != null) { // already prompting
					Logger.logVerbose(LOG_TAG, "already prompting, add to pending handlers list");
					pendingHandlers.add(handler);
					return;
				}

				final List newHandlers = new ArrayList();
				newHandlers.add(handler);
				// Registered before the dialog so later errors for this certificate queue behind
				// it instead of opening another dialog.
				pendingSslHandlers.put(certificateKey, newHandlers);
			}
		}

		SyncDialog.showTwoButtonDialog(activity,
				"OperatorWebViewClient.CERTIFICATE_QUERY",
				activity.getString(R.string.SSL_CERTIFICATE_QUERY_TITLE),
				error.getCertificate().toString(),
				activity.getString(R.string.YES),
				activity.getString(R.string.NO),
				new SslDialogListener(this, handler));
	}

	/**
	 * Clears saved form data and user names/passwords from the WebView database.
	 */
	public static void clearFormData(Context ctx)
	{
		final WebViewDatabase database = WebViewDatabase.getInstance(ctx);
		if (database != null) {
			//auto-complete
			database.clearFormData();
			database.clearUsernamePassword();
		}
	}

	/**
	 * The cookie is read only while authCompleted is false and the URL is the local redirect
	 * address; a found token reaches the callback once, since authCompleted then blocks further
	 * reads.
	 */
	private boolean checkAuthToken(String url) {
		Logger.logVerbose(LOG_TAG, "finishSequenceIfReady: '" + url + "'");
		// Check for authentication token once the local redirect address is reached
		if (!authCompleted && url.startsWith("https://127.0.0.1/")) {
			final String hostName = activity.getString(R.string.HOST_ONE_ID);
			final String cookies = cookieManager.getCookie(hostName);

			if (cookies == null) {
				Logger.logDebug(LOG_TAG, "No cookies via this response for "+hostName);
			} else {
				final String token = CookieUtil.extractCookie(cookies, "authenticationToken=(.*)");
				if (token != null) {
					Logger.logDebug(LOG_TAG, "We got authentication cookie for "+hostName);
					// When we have a token, we know for sure that login is completed
					authCompleted = true;
					callback.onTokenReceived(token);
					
					tokenReceived = true;
				} else {
					Logger.logError(LOG_TAG, "We got cookies but no token.");
				}
			}
		}
		// Stays false after a dialog listener sets authCompleted, since only a found token sets
		// it.
		return tokenReceived;
	}
}
