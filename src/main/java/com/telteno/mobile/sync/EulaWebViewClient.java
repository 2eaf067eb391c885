package com.telteno.mobile.sync;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.mobile.sync.util.Logger;

/**
 * Limits the web view to the EULA page and tracks load errors in activity.accepted, which is true
 * after an error.
 */
final class EulaWebViewClient extends WebViewClient {
    /** Activity which uses this client */
    final EulaActivity activity;

    EulaWebViewClient(EulaActivity activity) {
        this.activity = activity;
    }

    /*
     * Only the EULA page itself is loaded; other links are not followed.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true cancels the navigation, so any URL other than the EULA is not loaded.
        if (url.equals(activity.eulaUrl)) {
            // default handling for the EULA itself
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            // other pages are not loaded
            return true;
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // proceed only if no error was reported and the EULA page itself has finished loading
        if (!activity.accepted && activity.eulaUrl.equals(view.getUrl()) && activity.isEulaAvailable()) {
            // reveal the content once the eula has loaded
            activity.progressLayout.setVisibility(View.GONE);
            activity.acceptButton.setEnabled(true);
        } else {
            // something went wrong
            Logger.logDebug("EulaActivity", "Failed to load EULA.");
            EulaActivity.showEulaUnavailable(activity);
        }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        // Loading of the EULA page clears an earlier error state
        String eulaUrl = activity.eulaUrl;
        if (url.equals(eulaUrl)) {
            // A fresh load of the EULA clears the error recorded by onReceivedError.
            activity.accepted = false;
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // An error for the EULA page prevents accepting it
        String eulaUrl = activity.eulaUrl;
        if (failingUrl.equals(eulaUrl)) {
            // Only errors for the EULA URL itself block acceptance. Other failures are just
            // logged.
            activity.accepted = true;
        }

        String errorMsg = "onReceivedError " + errorCode + " " + failingUrl + ": " + description;
        Logger.logError("EulaActivity", errorMsg);
    }
}
