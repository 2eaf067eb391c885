/*
 * Reads the login methods passed in the launching intent, picks the one of type "proxy" and builds
 * its login URL, then starts OperatorActivity for a result to get a OneID token. On RESULT_OK the
 * token is stored with a ten-minute expiry and sent to the backend client's loginWithToken with a
 * LoginCallback wrapping this activity, while onSuccess and onFailure, the LoginListener
 * callbacks, end the flow by opening StartupActivity or by resetting the session and reporting an
 * error. With the test menu enabled, each method gets its own button labelled with its URL and
 * nothing starts on its own; otherwise startProxyLogin runs straight from onCreate. The error
 * broadcast receiver is registered in onStart and unregistered in onStop, so those two calls must
 * stay paired.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.backend.auth.LoginListener;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.oneid.ProviderMethod;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Activity used to select operator and perform authentication.
 * 
 */
public class OperatorLoginActivity extends FragmentActivity implements LoginListener {

    private static final String TAG = "OperatorLoginActivity";

    final ArrayList  pendingOptions     = new ArrayList(0);

    /**
     * Login URL and key of the chosen proxy-type method. In production the first proxy entry wins
     * because the loop breaks there; with the test menu the loop keeps going, so the last proxy
     * entry overwrites both.
     */
    private String proxyUri;
    private String proxyKey;

    /**
     * Copied from the intent extra; stays null when the extra is absent.
     */
    ProviderMethod[] proxyMethods;
    /**
     * Shown while OperatorActivity and the backend login run, and hidden again on each result
     * path.
     */
    View             progressView;
    SessionWrapper          loginManager;
    /**
     * Created in onCreate; registered only between onStart and onStop.
     */
    private ErrorBroadcastReceiver errorReceiver;

    /**
     * Reports a failed login.
     * 
     * @param e cause of the failure
     */
    static void reportLoginFailure(IOException e) {
        ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED, e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.idplogin);
        progressView = findViewById(R.id.idploginProgressBar);
        View poweredByLogo = findViewById(R.id.poweredByLogo);
        // INVISIBLE keeps the logo's layout space, unlike GONE.
        if(!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
            poweredByLogo.setVisibility(View.INVISIBLE);
        
        // Each element must be a ProviderMethod, or the cast in the loop throws
        // ClassCastException.
        final Parcelable[] array = getIntent().getParcelableArrayExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.PROXY_FLOW_AUTHORIZE");
        if (array != null) {
            this.proxyMethods = new ProviderMethod[array.length];
            for (int i = 0; i < this.proxyMethods.length; ++i) {
                this.proxyMethods[i] = (ProviderMethod) array[i];
            }
            
            // An empty array skips the loop, leaving proxyUri null, which is reported as a login
            // failure below.
            if(this.proxyMethods != null && this.proxyMethods.length > 0){
                for(ProviderMethod pm : this.proxyMethods){
                    // Test mode adds one inflated button per method, whose click listener is given
                    // that method's full login URL.
                    if(SyncApplication.isTestMenuEnabled()){
                        // Links for testing
                        View inflate = View.inflate(this, R.layout.proxy_flow_login, null);
                        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.idplogin_login_options_layout);
                        Button proxyButton = (Button)inflate.findViewById(R.id.proxy_flow_button);
                        String loginUrl = buildLoginUrl(pm.getUri());
                        proxyButton.setText(loginUrl);
                        
                        int padding = getResources().getDimensionPixelSize(R.dimen.PADDING_DIM);
                        proxyButton.setPadding(0, padding, 0, padding);
                        proxyButton.setOnClickListener(new IdpClickListener(this, loginUrl));
                        
                        // The index is min(childCount, 4), so each new button lands at position 4,
                        // or at the end when fewer children exist. With six children, the first
                        // button goes to index 4 and the second also goes to index 4, pushing the
                        // first one to 5.
                        linearLayout.addView(inflate, Math.min(linearLayout.getChildCount(), 4));
                    }
                    else{
                        // Without the test menu, the layout's own proxy button is hidden, because
                        // the login starts automatically instead.
                        View proxyButton = this.findViewById(R.id.proxy_flow_button);
                        if(proxyButton != null)
                            proxyButton.setVisibility(View.GONE);
                    }
                    
                    // The type is compared without regard to case, so "Proxy" and "PROXY" also
                    // match.
                    if(pm.getType().equalsIgnoreCase("proxy")){
                        this.proxyUri = buildLoginUrl(pm.getUri());
                        this.proxyKey = pm.getKey();
                        
                        if(!SyncApplication.isTestMenuEnabled()) // No alternatives in production code
                            break;
                    }
                }
            }
            
        }

        // Covers both a missing proxy method and a proxy method whose URI was empty, since
        // buildLoginUrl returns "" for that. Only a report is made here; onCreate carries on.
        if (this.proxyUri == null || this.proxyUri.length() <= 0) {
            ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
        }

        // The application's backend session; startProxyLogin uses it to cancel a login that is
        // still ongoing.
        this.loginManager = ((SyncApplication) getApplication()).getBackendSession();
        //initialize our receiver
        this.errorReceiver = new ErrorBroadcastReceiver(this);
        // Production starts the login at once. Test mode hides the layout button and waits for a
        // tap on one of the inflated buttons.
        if(!SyncApplication.isTestMenuEnabled())
            this.startProxyLogin();
        else{
            View proxyButton = this.findViewById(R.id.proxy_flow_button);
            proxyButton.setVisibility(View.GONE);
        }
    }
    
    private String buildLoginUrl(final String uri){
        String result = "";
        if(uri != null && uri.length() > 0){
            result = uri + "?app_id=" + getString(R.string.ANDROID_ONEID_APP_ID) + "&operator_key=" + getString(R.string.OPERATOR_ID) + "&redirect_url=https://127.0.0.1/";
            if(ClientPreferences.isOneId3InUse(this)){
                String brand = getString(R.string.BRAND_NAME);
                if(brand != null && brand.length() > 0)
                    result += "&brand=" + brand;
                result += "&display=mdialog&locale=" + Locale.getDefault().getLanguage();
            }
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every start, so the listener is replaced each time the activity becomes visible.
        findViewById(R.id.proxy_flow_button).setOnClickListener(new LoginClickListener(this));
        //register error receiver
        IntentFilter intentFilter = new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST");
        this.registerReceiver(this.errorReceiver, intentFilter);
    }

    /**
     * Starts OAuth Proxy flow login -sequence, by first cancelling any ongoing
     * login and then opening an operator activity window.
     */
    final void startProxyLogin() {
        // Detaching first keeps two logins from running on the same session.
        if (this.loginManager.isLoginOngoing()) {
            Logger.logVerbose(TAG, "Login already ongoing, cancelling previous login before requesting new one...");
            this.loginManager.detach();
        }

        if (this.proxyUri != null) {
            Logger.logVerbose(TAG, "User selected Proxy flow login -sequence, start login...");
            // Saves the method key, not the URL, under the relogin preference.
            ClientPreferences.setOneIdReloginUrl(this.proxyKey);

            progressView.setVisibility(View.VISIBLE);
            Intent oneIdLoginIntent = new Intent(this, OperatorActivity.class);
            oneIdLoginIntent.putExtra("com.telteno.mobile.sync.OperatorActivity.OPERATOR_URI", this.proxyUri);
            // The request code 48879 must match the check in onActivityResult, or the token result
            // is passed to super and lost.
            this.startActivityForResult(oneIdLoginIntent, 48879);
        } else {
            ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(this.errorReceiver);
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String oneIdToken;

        // Any other request code belongs to the superclass.
        if (48879 != requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (Activity.RESULT_OK == resultCode) {
                // On RESULT_OK the returned intent is read without a null check.
                oneIdToken = data.getStringExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.ONEID_TOKEN");
                Logger.logDebug(TAG, "Actual token expiration date not available from OneID for the OAuth Proxy flow -call. Hardcoded expiration after ten minutes.");
                //current time plus ten minutes
                Date dateInTenMins = new Date();
                // 1000 * 60 * 10 = 600,000 ms, so expiry is ten minutes from now; the value fits
                // easily in an int.
                dateInTenMins.setTime(dateInTenMins.getTime() + 1000 * 60 * 10);

                // Only a non-null token is stored and sent to loginWithToken. The progress view
                // stays visible until onSuccess or onFailure.
                if (oneIdToken != null) {
                    ClientPreferences.setOneIdToken(this, oneIdToken);
                    ClientPreferences.setTokenExpiryDates(this, dateInTenMins);
                    ((SyncApplication) SyncApplication.getAppContext()).getBackendClient().loginWithToken(oneIdToken, new LoginCallback(this));
                } else {
                    // A missing token hides progress and reports failure, but keeps the activity
                    // open, unlike the error result code below.
                    progressView.setVisibility(View.GONE);
                    ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                // A user cancel closes the activity silently.
                progressView.setVisibility(View.GONE);
                this.finish();
            } else {
                // Any other result code counts as failure: it is reported and the activity closes.
                progressView.setVisibility(View.GONE);
                ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
                this.finish();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onSuccess() {
        progressView.setVisibility(View.GONE);
        // CLEAR_TOP removes the activities above an existing StartupActivity; the streaming
        // monitor is started before that screen opens.
        Intent mainActivity = new Intent(OperatorLoginActivity.this, StartupActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SyncApplication.initStreamingMonitor();
        startActivity(mainActivity);
        this.finish();
    }

    /** {@inheritDoc} */
    @Override
    public final void onFailure(IOException e, int i) {
        // The session is reset so that the next attempt starts fresh. The int argument is not
        // used, and the activity stays open for a retry.
        progressView.setVisibility(View.GONE);
        ((SyncApplication) SyncApplication.getAppContext()).getBackendClient().resetSession();
        ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED, e);
    }
}
