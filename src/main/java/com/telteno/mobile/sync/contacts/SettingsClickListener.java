/*
 * Opens the auto-backup settings screen when the notice shown while contacts backup is off is
 * tapped.
 */
package com.telteno.mobile.sync.contacts;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.sync.AutoBackupSettingsActivity;

final class SettingsClickListener implements View.OnClickListener {
    final ContactsFragment fragment;

    SettingsClickListener(ContactsFragment contactsFragment) {
        fragment = contactsFragment;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(fragment.getActivity(), AutoBackupSettingsActivity.class);
        fragment.startActivity(intent);
    }
}
