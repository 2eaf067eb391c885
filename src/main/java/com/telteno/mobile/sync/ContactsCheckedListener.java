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
        // Automatic upload is turned on when b is true or contactsAutoSyncCheckbox is checked. The
        // contacts type flag follows b alone, and the button is refreshed afterwards.
        boolean enableSync = b || activity.contactsAutoSyncCheckbox.isChecked();
        ClientPreferences.setAutomaticUploadEnabled(enableSync);
        ClientPreferences.setUploadFileType(ItemType2.CONTACTS, b);
        activity.setAutoSyncNowButtonEnabled();
    }
}
