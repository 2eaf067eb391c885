/*
 * On any button, closes the dialog activity. It first opens MainActivity when the intent it was
 * built with carries the show-license-info extra, and otherwise just closes.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.content.Intent;

final class LicenseInfoClickListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    final Intent intent;

    LicenseInfoClickListener(DialogActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (this.intent.hasExtra("com.telteno.sync.MainActivity.extra.showlicenseinfo")) {
            activity.startActivity(MainActivity.newIntent(activity));
        }
        activity.finish();
    }
}
