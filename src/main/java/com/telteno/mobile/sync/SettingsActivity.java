/*
 * Settings hub: onCreate makes this activity the click listener for each entry, showing the
 * refresh entry only with the test menu and the tracking entry only when its resource flag allows
 * it. onClick switches on the view id to open a sub-screen, log out, refresh or return to
 * MainActivity. The backup screen is started for a result with request code 0, and a result code
 * of 1 from it is passed on as this activity's own result.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Activity to navigate to the sub settings
 * 
 *
 */
public class SettingsActivity extends FragmentActivity implements View.OnClickListener {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        // All entries share one listener and are told apart by view id in onClick.
        findViewById(R.id.settingsBackup).setOnClickListener(this);
        findViewById(R.id.settingsNetwork).setOnClickListener(this);
        findViewById(R.id.settingsUpButton).setOnClickListener(this);
        findViewById(R.id.settingsLogout).setOnClickListener(this);
        
        if (SyncApplication.isTestMenuEnabled()) {
            // The refresh entry is made visible and given a listener only in test mode.
            final View refreshView = findViewById(R.id.settingsRefresh);
            refreshView.setVisibility(View.VISIBLE);
            refreshView.setOnClickListener(this);
        }
        View poweredByLogo = findViewById(R.id.poweredByLogo);
        if(!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
            poweredByLogo.setVisibility(View.INVISIBLE);
        
        if(getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER)){
            View tracking = findViewById(R.id.settingsTracking);
            tracking.setVisibility(View.VISIBLE);
            tracking.setOnClickListener(this);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.settingsUpButton: {
                final Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity, removing this screen and any
                // above it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.settingsBackup: {
                startActivityForResult(new Intent(this, AutoBackupSettingsActivity.class), 0);
                break;
            }
            case R.id.settingsNetwork: {
                startActivity(new Intent(this, NetworkSettingsActivity.class));
                break;
            }
            case R.id.settingsTracking: {
                startActivity(new Intent(this, TrackingSettingsActivity.class));
                break;
            }
            case R.id.settingsLogout: {
                // Settings closes after logout.
                LogoutHelper.logout(this);
                finish();
                break;
            }
            // Asks the message store to refresh, then closes settings.
            case R.id.settingsRefresh: {
                ((SyncApplication)getApplication()).getMessageStore().refresh();
                finish();
                break;
            }
            default:
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1 from the backup screen (request 0) is forwarded to this activity's caller;
        // any other result is ignored.
        if (requestCode == 0 && resultCode == 1) {
            setResult(1);
        }
    }

}
