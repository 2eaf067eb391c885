/*
 * When the status view is clicked, shows the offline status dialog if offline and the quota status
 * dialog otherwise, both on the view's activity.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.dialogs.StatusDialogFragment;
import com.telteno.mobile.sync.offline.OfflineState;

final class StatusCloudClickListener implements View.OnClickListener {
    final StatusCloudView view;

    StatusCloudClickListener(StatusCloudView statusCloudView) {
        view = statusCloudView;
    }

    @Override
    public final void onClick(View view) {
        if (OfflineState.isOffline()) {
            // Here this.view is the status view field, because the parameter shadows it.
            StatusDialogFragment.showOfflineStatus(this.view.activity);
        } else {
            StatusDialogFragment.showQuotaStatus(this.view.activity);
        }
    }
}
