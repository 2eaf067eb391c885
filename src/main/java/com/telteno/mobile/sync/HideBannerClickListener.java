/*
 * Dismisses the help overlay: it marks the overlay as presented in ClientPreferences, then hides
 * the view. ChildClickListener clears the same flag to show the tips again.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.util.ClientPreferences;

final class HideBannerClickListener implements View.OnClickListener
{
    final MainActivity activity;

    HideBannerClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        ClientPreferences.setHelpOverlayPresented(true);
        activity.helpOverlay.setVisibility(View.GONE);
    }
}
