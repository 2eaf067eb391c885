/*
 * Screen for the usage-tracking opt-in. onCreate shows the stored choice in a checkbox and only
 * then listens for changes. Each change writes the preference and switches the analytics wrapper
 * to the same value. The up button closes the screen, and the powered-by logo is hidden when the
 * boolean resource is false.
 */
package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.sync.util.ClientPreferences;

import junit.framework.Assert;

public class TrackingSettingsActivity extends FragmentActivity
                                      implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_settings);
        
        findViewById(R.id.trackingSettingsUpButton).setOnClickListener(this);
        
        CheckBox trackingEnabled = (CheckBox)findViewById(R.id.trackingSettingsEnableCheckbox);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not run onCheckedChanged or write anything.
        trackingEnabled.setChecked(ClientPreferences.isTrackingOptedIn2());
        trackingEnabled.setOnCheckedChangeListener(this);
        
        View poweredByLogo = findViewById(R.id.poweredByLogo);
        if (!this.getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
        {
            // INVISIBLE hides the logo but keeps its space in the layout.
            poweredByLogo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.trackingSettingsUpButton:
            finish();
            break;
        default:
            // Any other view id fails a JUnit assertion, which throws AssertionFailedError.
            Assert.assertTrue("Unhandled onClick event", false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (buttonView.getId())
        {
        case R.id.trackingSettingsEnableCheckbox:
            // Preference and analytics are always given the same value, which keeps them in step.
            if (isChecked) {
                ClientPreferences.setTrackingActive(true);
                OmnitureWrapper.setTrackingEnabled(true);
            } else {
                ClientPreferences.setTrackingActive(false);
                OmnitureWrapper.setTrackingEnabled(false);
            }
            break;
        default:
            Assert.assertTrue("Unhandled onCheckedChanged event", false);
        }
    }
}
