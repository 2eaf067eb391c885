/*
 * Reacts to the photos checkbox. Automatic upload stays enabled while photos or videos is checked.
 * The image type flag follows the new state alone, and the activity then updates its sync-now
 * button.
 */
package com.telteno.mobile.sync;

import android.widget.CompoundButton;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.ClientPreferences;

final class ImageCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final AutoBackupSettingsActivity activity;

    ImageCheckedListener(AutoBackupSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        boolean enableSync = b || activity.videosAutoSyncCheckbox.isChecked();
        ClientPreferences.setAutomaticUploadEnabled(enableSync);
        ClientPreferences.setUploadFileType(ItemType2.MEDIA_IMAGE, b);
        activity.setAutoSyncNowButtonEnabled();
    }
}
