package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.concurrent.ExecutionException;

/**
 * Displays an End User License Agreement to the user.
 */
public class EulaActivity extends Activity {

    /**
     * WebView used to display EULA.
     */
    WebView webView;
    /**
     * ProgressBar used to indicate EULA loading progress.
     */
    ProgressBar progressBar;
    /**
     * TextView used to indicate the loading state.
     */
    TextView progressText;
    /**
     * Button used to accept the EULA.
     */
    Button acceptButton;
    /**
     * Url of the EULA.
     */
    String eulaUrl;
    boolean accepted;
    /**
     * LinearLayout containing views displayed while the EULA is loading.
     */
    LinearLayout progressLayout;
    
    private View poweredByLogo;

    /**
     * Shows that the EULA could not be loaded and turns the accept button into a retry button.
     */
    static void showEulaUnavailable(EulaActivity activity) {
        activity.progressBar.setVisibility(View.GONE);
        activity.progressText.setText(R.string.EULA_UNAVAILABLE);
        activity.acceptButton.setText(R.string.ACTION_EULA_TRY_AGAIN_TITLE);
        activity.acceptButton.setEnabled(true);
        // Replaces the listener set in showProgress, so the same button now triggers a retry.
        activity.acceptButton.setOnClickListener(new RetryEulaClickListener(activity));
    }

    /**
     * Stores the acceptance and restarts the startup flow, which no longer routes to the EULA.
     */
    static void recordAcceptance(EulaActivity activity) {
        ClientPreferences.acceptEula();

        Intent startupIntent = new Intent(activity, StartupActivity.class);
        // CLEAR_TOP removes activities above StartupActivity so startup runs again from there.
        startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(startupIntent);
        activity.finish();
    }

    /**
     * Reloads the page currently shown in the WebView.
     */
    static void reloadEula(EulaActivity activity) {
        // The URL is read first because loading about:blank replaces the page the WebView reports.
        String url = activity.webView.getUrl();
        activity.webView.loadUrl("about:blank");
        activity.webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("EulaActivity", "onCreate");

        setContentView(R.layout.eula);
        
        TextView textView = (TextView) findViewById(R.id.privacypolicytext);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml("<a href='" + getString(R.string.URL_PRIVACY_POLICY) + "'>" + getString(R.string.READ_PRIVACY_POLICY) + "</a>"));

        progressLayout = (LinearLayout) findViewById(R.id.progresslayout);
        eulaUrl = getString(R.string.URL_EULA);
        acceptButton = (Button) findViewById(R.id.Accept_button);
        
        poweredByLogo = findViewById(R.id.poweredByLogo);
        
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.progresstext);
        webView = (WebView) findViewById(R.id.eula_webview);
        webView.setWebViewClient(new EulaWebViewClient(this));

        // Puts the accept button into its disabled loading state before the load starts.
        showProgress();
        webView.loadUrl(eulaUrl);

        // Also rechecked in onConfigurationChanged, so orientation changes that don't recreate the
        // activity still update the logo.
        updateLogoVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
    
    private void updateLogoVisibility(boolean landscape) {
    	
    	// Hidden by default. It is shown only in portrait and when BOOL_SHOW_POWERED_BY_LOGO is
    	// true.
    	poweredByLogo.setVisibility(View.GONE);
    	if (landscape) {
    		return;
    	}
    	
        if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
            return;
        }
        poweredByLogo.setVisibility(View.VISIBLE);
    }

    /**
     * Initialize the UI to display progress. Sets up
     * the onClickListener of the accept button.
     */
    final void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(R.string.LOADING);
        acceptButton.setText(R.string.ACTION_ACCEPT_EULA_TITLE);
        acceptButton.setEnabled(false);
        // The listener is attached while the button is disabled, so it takes effect only after the
        // button is enabled again.
        acceptButton.setOnClickListener(new AcceptEulaClickListener(this));
    }

    /**
     * Checks with the server if the eula is available.
     *
     * @return True if the EULA is available, false otherwise.
     */
    final boolean isEulaAvailable() {
        // The calling thread blocks on get() until the task finishes. An interrupt or an exception
        // inside the task is printed and reported as false.
        ConnectionCheckTask connectionCheckTask = new ConnectionCheckTask(this);
        connectionCheckTask.execute((Object[]) new String[] {eulaUrl});

        boolean connectionAvailable = false;
        try {
            connectionAvailable = (Boolean) connectionCheckTask.get();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        }

        return (connectionAvailable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLogoVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
}
