/*
 * Handles the buttons of the dialog that IapActivity shows when the device has no Google account.
 * The positive button opens the system add-account settings for result with request code 100, and
 * IapActivity.onActivityResult treats that code as the cue to start buying. The other button
 * closes the activity.
 */
package com.telteno.mobile.sync.iap;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.util.Logger;

final class AddAccountClickListener implements DialogInterface.OnClickListener {
    final IapActivity activity;
    final Resources resources;

    AddAccountClickListener(IapActivity activity, Resources r) {
        this.activity = activity;
        this.resources = r;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON1) {
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            try {
                this.activity.startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                Logger.logError("IapActivity", "", e);
                // If nothing can handle the add-account intent, an error dialog is shown on the
                // host activity and IapActivity stays open.
                SyncDialog.showDialog(this.activity.hostActivity, "", resources.getString(R.string.ERROR_NO_SUITABLE_PICKER));
            }
        } else { // BUTTON2 is negative
            this.activity.finish();
        }
    }
}
