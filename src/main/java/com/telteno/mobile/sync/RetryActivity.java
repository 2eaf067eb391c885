/*
 * Shows a retry screen chosen by the launching intent's action. RETRY_ACTION shows the title and
 * description from the extras. RETRY_WITH_CONNECTIVITY_CHECK_ACTION checks the current network
 * restriction, offers to enable mobile data or roaming, and registers a NetworkStateReceiver for
 * connectivity changes; handleBroadcast refreshes the screen when such a change arrives under that
 * action. Every screen state schedules one RetryRunnable 1500 ms later on the handler, tracked in
 * pendingRetry, and onDestroy cancels it and unregisters the receivers. The static helpers give
 * listener classes access to the activity's state.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity that is displayed when a temporary/permanent error under which the
 * component in question cannot function occurs.
 * 
 */
public class RetryActivity extends FragmentActivity {

    private TextView titleView;
    private TextView descriptionView;
    private Button firstButton;
    private Button secondButton;

    /**
     * Created with the activity, so it posts to the thread that built it.
     */
    private Handler handler = new Handler();
    /**
     * Null means no retry is queued; isRetryIdle tests exactly this.
     */
    Runnable pendingRetry;
    /**
     * One shared listener serves the second button in every screen state.
     */
    private View.OnClickListener clickListener = new RetryCancelListener(this);
    /**
     * Keyed by broadcast action, so repeated onResume calls register at most one receiver per
     * action.
     */
    final LinkedHashMap actionReceivers = new LinkedHashMap();

    /**
     * Refreshes the screen when connectivity changes while a connectivity
     * check is requested.
     */
    static void handleBroadcast(RetryActivity activity, Intent intent) {
        // Both actions must match; a RETRY_ACTION screen ignores connectivity broadcasts.
        String action = activity.getIntent().getAction();
        String receivedAction = intent.getAction();
        if (action.equals("com.telteno.mobile.sync.RetryActivity.RETRY_WITH_CONNECTIVITY_CHECK_ACTION")
                && receivedAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            activity.refreshState();
        }
    }

    static boolean isRetryIdle(RetryActivity activity) {
        return activity.pendingRetry == null;
    }

    static void enableMobileData(RetryActivity activity) {
        // Turning off Wi-Fi-only and then refreshing lets refreshState re-evaluate the restriction
        // and switch screens.
        ClientPreferences.setWifiOnly(false);
        activity.refreshState();
    }

    static void enableRoaming(RetryActivity activity) {
        ClientPreferences.setRoamingEnabled(true);
        activity.refreshState();
    }

    /**
     * Only nulls the field, without removing a queued callback, and always returns null.
     */
    static Runnable clearPendingRetry(RetryActivity activity) {
        activity.pendingRetry = null;
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.retry);
        titleView = (TextView)findViewById(R.id.retry_title);
        descriptionView = (TextView)findViewById(R.id.retry_description);
        firstButton = (Button)findViewById(R.id.retry_first_button);
        secondButton = (Button)findViewById(R.id.retry_second_button);
        
        View poweredByLogo = findViewById(R.id.poweredByLogo);
        if(!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
            poweredByLogo.setVisibility(View.INVISIBLE);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = this.getIntent();
        final String action = intent.getAction();
        // Runs on every resume, so the screen is re-evaluated whenever the activity returns to the
        // foreground.
        if (action.equals("com.telteno.mobile.sync.RetryActivity.RETRY_WITH_CONNECTIVITY_CHECK_ACTION")) {
            refreshState();
            // The receiver is not unregistered on pause; it stays until onDestroy.
            if (!actionReceivers.containsKey(ConnectivityManager.CONNECTIVITY_ACTION)) {
                //register receiver
                final NetworkStateReceiver receiver = new NetworkStateReceiver(this, ConnectivityManager.CONNECTIVITY_ACTION);
                receiver.register();
                actionReceivers.put(ConnectivityManager.CONNECTIVITY_ACTION, receiver);
            }
        } else if (action.equals("com.telteno.mobile.sync.RetryActivity.RETRY_ACTION")) {
            showRetryScreen();
        } else {
            Logger.logError("RetryActivity", "Invalid action: " + action);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // The retry is cancelled before teardown so that it cannot run against a destroyed
        // activity.
        cancelRetry();
        //unregister network receivers
        if (!actionReceivers.isEmpty()) {
            for (final Iterator it = actionReceivers.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry)it.next();
                final NetworkStateReceiver receiver = (NetworkStateReceiver)entry.getValue();
                receiver.unregister();
            }
            // Clearing the map leaves no stale receiver references.
            actionReceivers.clear();
        }
        super.onDestroy();
    }

    /**
     * Refreshes the state of the elements in the screen.
     */
    final void refreshState() {
        final NetworkRestriction networkState = SyncApplication.getNetworkRestriction();
        // There are three outcomes: mobile data blocked, roaming blocked, or no restriction, which
        // falls through to the generic retry screen.
        if (networkState.equals(NetworkRestriction.RADIO_DISABLED)) {
            // The caller's description is used when given; otherwise the generic NEED_CONNECTION
            // text.
            String description = getIntent().getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION");
            if (description == null) {
                description = getString(R.string.NEED_CONNECTION);
            }

            titleView.setText(R.string.CONNECTION_BLOCKED_MOBILE_DATA);
            descriptionView.setText(description);
            firstButton.setText(R.string.CONNECTION_BLOCKED_ENABLE_MOBILE_DATA);
            firstButton.setOnClickListener(new EnableMobileDataListener(this));
            secondButton.setOnClickListener(clickListener);
            
            // A retry is still scheduled while blocked, so the check repeats after 1500 ms.
            this.scheduleRetry();
        } else if (networkState.equals(NetworkRestriction.ROAMING_DISABLED)){
            String description = getIntent().getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION");
            if (description == null) {
                description = getString(R.string.NEED_CONNECTION);
            }

            titleView.setText(R.string.CONNECTION_BLOCKED_ROAMING);
            descriptionView.setText(description);
            firstButton.setText(R.string.CONNECTION_BLOCKED_ENABLE_ROAMING);
            firstButton.setOnClickListener(new EnableRoamingListener(this));
            secondButton.setOnClickListener(clickListener);
            
            this.scheduleRetry();
        } else {
            showRetryScreen();
        }
    }

    private void showRetryScreen() {
        final Intent intent = getIntent();
        final String title = intent.getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_TITLE");
        final String description = intent.getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION");

        // A missing title falls back to the retry string resource.
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.ACTION_RETRY_TITLE);
        }

        if (description != null) {
            descriptionView.setText(description);
        } else {
            // An empty string clears any description left over from a connectivity screen.
            descriptionView.setText("");
        }

        firstButton.setText(R.string.ACTION_RETRY_TITLE);
        firstButton.setOnClickListener(new RetryClickListener2(this));
        secondButton.setOnClickListener(clickListener);
        scheduleRetry();
    }

    private void scheduleRetry() {
        // cancelRetry nulls pendingRetry, so this loop runs at most once. If scheduleRetry is
        // called twice within 1.5 s, the first runnable is removed and only the second fires, 1500
        // ms after the second call.
        while (pendingRetry != null) {
            cancelRetry();
        }
        pendingRetry = new RetryRunnable(this);
        handler.postDelayed(pendingRetry, 1500);
    }

    private void cancelRetry() {
        if (pendingRetry != null) {
            handler.removeCallbacks(pendingRetry);
            pendingRetry = null;
        }
    }

}
