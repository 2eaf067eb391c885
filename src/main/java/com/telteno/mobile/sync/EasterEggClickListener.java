package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.util.Logger;

/**
 * Manages easter egg functionality by counting clicks.
 */
final class EasterEggClickListener implements View.OnClickListener {

    final AboutActivity activity;
    private int clickCount;

    EasterEggClickListener(AboutActivity activity) {
        this.activity = activity;
        clickCount = 0;
    }

    /**
     * The byte argument is ignored; it only forwards to the one-argument constructor.
     */
    EasterEggClickListener(AboutActivity activity, byte unused) {
        this(activity);
    }

    @Override
    public final void onClick(View view) {
        ++clickCount;
        // Every fifth click sends logs and the count restarts, so clicks 5, 10, 15 send.
        if (5 <= clickCount) {
            Logger.sendLogs(activity, "");
            clickCount = 0;
        }
    }
}
