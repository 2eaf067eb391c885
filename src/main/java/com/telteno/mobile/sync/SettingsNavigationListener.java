/*
 * On click, opens SettingsActivity and finishes the current auto-backup settings activity.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

final class SettingsNavigationListener implements View.OnClickListener {

    final AutoBackupSettingsActivity activity;

    SettingsNavigationListener(AutoBackupSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // CLEAR_TOP is added to the existing flags, so if SettingsActivity already runs in this
        // task, the activities above it are closed.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
