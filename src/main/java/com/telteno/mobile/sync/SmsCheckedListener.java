package com.telteno.mobile.sync;

import android.widget.CompoundButton;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.ClientPreferences;

final class SmsCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final AutoBackupSettingsActivity activity;

    SmsCheckedListener(AutoBackupSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Automatic upload stays on while either SMS or contacts is checked. The SMS type flag
        // follows b alone, and the button is refreshed afterwards.
        boolean enableSync = b || activity.contactsAutoSyncCheckbox.isChecked();
        ClientPreferences.setAutomaticUploadEnabled(enableSync);
        ClientPreferences.setUploadFileType(ItemType2.SMS, b);
        activity.setAutoSyncNowButtonEnabled();
    }
}
