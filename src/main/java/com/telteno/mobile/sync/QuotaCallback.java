/*
 * Receives the storage usage fetched for the status view. When online with a positive quota, it
 * records the purchase state, stores the usage and redraws disk space. When offline, it shows the
 * offline state instead.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.QuotaListener;

final class QuotaCallback implements QuotaListener {
    final QuotaRefreshRunnable parent;

    QuotaCallback(QuotaRefreshRunnable quotaRefreshRunnable) {
        parent = quotaRefreshRunnable;
    }

    @Override
    public final void onAccountEvent(StorageUsage usage) {
        if (!OfflineState.isOffline()) {
            if (usage.getQuotaBytes() > 0L) {
                StatusCloudView.setPurchaseCompleted(parent.view, usage);
                int usagePercent = usage.getUsagePercent();
                // Free space is quota minus used bytes; for example, quota 100 and used 60 gives
                // 40, which beats a stored 30, so the exceeded flag is cleared.
                if (usage.getQuotaBytes() - usage.getTotalBytes() > ClientPreferences.getQuota().getQuotaBytes() - ClientPreferences.getQuota().getTotalBytes()) {
                    BackupService.setQuotaExceeded(false);
                }
                ClientPreferences.setQuota(usage);
                Logger.logDebug("StatusCloudView", "Quota % retrieved: " + usagePercent);
                parent.view.updateDiskSpace();
            }
        } else {
            parent.view.showOffline();
        }
        // Runs in every case, including a zero quota, so the view always redraws.
        parent.view.invalidate();
    }
}
