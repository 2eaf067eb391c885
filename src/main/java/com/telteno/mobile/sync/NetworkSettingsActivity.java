package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telteno.mobile.sync.util.ClientPreferences;

import junit.framework.Assert;

/**
 * NetworkSettingsActivity displays network settings for Sync App.
 */
public class NetworkSettingsActivity extends FragmentActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Called when the activity is starting. Prepares the UI and network
	 * settings.
	 * 
	 * @param savedInstanceState
	 *            Contains the data that this activity most recently supplied in
	 *            {@link #onSaveInstanceState}. <b><i>Or null</i></b>, if there
	 *            is no such data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_settings);
		findViewById(R.id.networkSettingsUpButton).setOnClickListener(this);

		CheckBox roamingCheckbox = (CheckBox) findViewById(R.id.networkSettingsRoamingCheckbox);
		// This checkbox is inverted: checked means roaming is disabled, and onCheckedChanged
		// stores the inverse.
		roamingCheckbox.setChecked(!ClientPreferences.isRoamingEnabled());
		// Listeners are attached after setChecked, so setting the initial state does not write the
		// preferences back.
		roamingCheckbox.setOnCheckedChangeListener(this);

		CheckBox wifiCheckbox = (CheckBox) findViewById(R.id.networkSettingsWifiCheckbox);
		wifiCheckbox.setChecked(ClientPreferences.isWifiOnly());
		wifiCheckbox.setOnCheckedChangeListener(this);
		
		// Hide the Powered by logo if necessary.
		View poweredBy = (View) findViewById(R.id.poweredByLogo);
		if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
			// INVISIBLE keeps the logo's space in the layout, unlike GONE.
			poweredBy.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.networkSettingsUpButton:
			finish();
			break;
		default:
			// Any other view id fails the assertion.
			Assert.assertTrue("Unhandled onClick event", false);
		}
	}

	/**
	 * Called when a settings are changed. Changes either roaming or wifi only
	 * settings. Settings are stored to preferences.
	 * 
	 * @param buttonView
	 *            the checkbox being toggled.
	 * @param isChecked
	 *            "true" if checked or "false" if unchecked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.networkSettingsRoamingCheckbox:
			// Checked stores roaming as disabled.
			if (isChecked) {
				ClientPreferences.setRoamingEnabled(false);
			}
			else {
				ClientPreferences.setRoamingEnabled(true);
			}
			break;
		case R.id.networkSettingsWifiCheckbox:
			if (isChecked) {
				ClientPreferences.setWifiOnly(true);
			}
			else {
				ClientPreferences.setWifiOnly(false);
			}
			break;
		default:
			Assert.assertTrue("Unhandled onCheckedChanged event", false);
		}
	}

}
