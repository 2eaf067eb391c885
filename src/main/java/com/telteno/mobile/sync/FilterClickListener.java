/*
 * Opens the filter screen when its view is clicked, but only while folder mode is off; in folder
 * mode the click does nothing.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.sync.util.ClientPreferences;

final class FilterClickListener implements View.OnClickListener {

    final GridFragment fragment;
    final MainActivity activity;

    FilterClickListener(GridFragment theFragment, MainActivity main){
        fragment = theFragment;
        activity = main;
    }

    @Override
    public final void onClick(final View v) {
        if (!ClientPreferences.isFolderMode()) {
            Intent filterActivityIntent = new Intent(activity,
                    FilterActivity.class);
            // Started through the fragment, while the activity only supplies the context for the
            // intent.
            fragment.startActivity(filterActivityIntent);
        }
    }
}
