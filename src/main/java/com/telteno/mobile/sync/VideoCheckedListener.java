/*
 * Reacts to the videos checkbox. Automatic upload stays enabled while videos or photos is checked.
 * The video type flag follows the new state alone, and the activity then updates its sync-now
 * button.
 */
package com.telteno.mobile.sync;

import android.widget.CompoundButton;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.ClientPreferences;

final class VideoCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final AutoBackupSettingsActivity activity;

    VideoCheckedListener(AutoBackupSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        boolean enableSync = b || activity.photosAutoSyncCheckbox.isChecked();
        ClientPreferences.setAutomaticUploadEnabled(enableSync);
        ClientPreferences.setUploadFileType(ItemType2.MEDIA_VIDEO, b);
        activity.setAutoSyncNowButtonEnabled();
    }
}
