package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.sync.util.ClientPreferences;

final class DeclineEulaClickListener implements View.OnClickListener {
    final EulaActivity activity;

    DeclineEulaClickListener(EulaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        ClientPreferences.acceptEula();

        Intent startupIntent = new Intent(activity, StartupActivity.class);
        // CLEAR_TOP removes activities above StartupActivity so startup runs again from there.
        startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(startupIntent);
        activity.finish();
    }
}
