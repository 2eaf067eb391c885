package com.telteno.mobile.sync;

import android.widget.CompoundButton;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.ClientPreferences;

final class ContactsCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final AutoBackupSettingsActivity activity;

    ContactsCheckedListener(AutoBackupSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Automatic upload stays on while either contacts or SMS is checked. The contacts type flag
        // follows b alone, and the button is refreshed afterwards.
        boolean enableSync = b || activity.smsAutoSyncCheckbox.isChecked();
        ClientPreferences.setAutomaticUploadEnabled(enableSync);
        ClientPreferences.setUploadFileType(ItemType2.CONTACTS, b);
        activity.setAutoSyncNowButtonEnabled();
    }
}
