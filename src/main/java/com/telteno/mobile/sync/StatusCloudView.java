package com.telteno.mobile.sync;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.iap.QuotaInfo;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.AlphaConverter;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SizeFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Status view showing the quota usage and backup progress.
 */
public class StatusCloudView extends LinearLayout {

    /**
     * Log tag.
     */
    private static final String TAG = "StatusCloudView";

    /**
     * Delay between quota updates.
     */
    private static final long QUOTA_REFRESH_DELAY = 10000;

    /**
     * Delay between backup state polling.
     */
    private static final long BACKUP_POLL_DELAY = 5000;

    /**
     * Time of the latest quota update.
     */
    static long lastQuotaUpdate;

    private static long quotaPollCount;

    /**
     * Handler for posting delayed updates.
     */
    final Handler handler = new Handler();

    /**
     * Whether the backup state polling loop has been started.
     */
    boolean pollingScheduled;

    /**
     * Whether the quota update loop has been started.
     */
    boolean quotaUpdateScheduled;

    /**
     * The activity owning the view.
     */
    FragmentActivity activity;

    /**
     * Icon image view that indicates the actual status.
     */
    final ImageView statusIcon;

    /**
     * Text view showing the disk space usage or the offline state.
     */
    final TextView mainText;

    /**
     * Backup progress text view.
     */
    final TextView backupText;

    /**
     * Backing up progress message.
     */
    final String backingUpMessage;

    /**
     * A view flipper for backup and quota texts.
     */
    final ViewFlipper textFlipper;

    /**
     * Shows a dialog when the account quota or subscription end date differs from the purchased one.
     * 
     * @param view The status view.
     * @param accountDetails The account's storage usage from the backend.
     */
    static void setPurchaseCompleted(final StatusCloudView view, final StorageUsage accountDetails) {
        // The pattern always prints two fractional digits, so 1.5 becomes "1.50" and 100 becomes
        // "100.00".
        final DecimalFormat format = new DecimalFormat("##0.00");
        final QuotaInfo purchaseInfo = ClientPreferences.getIapState();
        final long purchasedQuota = purchaseInfo.quotaLimit;
        final long accountQuota = accountDetails.getQuotaBytes();
        final Date purchasedEndDate = purchaseInfo.subscriptionEnd;
        final Date accountEndDate = accountDetails.getSubscriptionEnd();
        Logger.logDebug(TAG, "setPurchaseCompleted");
        // Runs only while the IAP purchase flag is set. The flag is cleared below once a change
        // dialog is shown.
        if (ClientPreferences.isIapPurchaseActive()) {
            // -1 means the quota is not known from the account
            final String quotaText = accountQuota == -1L
                    ? SizeFormatter.formatSize(view.activity, purchasedQuota, format)
                    : SizeFormatter.formatSize(view.activity, accountQuota, format);
            // The time zone is forced to UTC so the printed day does not shift with the device
            // zone. The month name follows the default locale.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy 'UTC'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The account end date is preferred when present; otherwise the purchased end date is
            // shown.
            final String endDateText = accountEndDate == null ? dateFormat.format(purchasedEndDate)
                    : dateFormat.format(accountEndDate);
            final String title;
            // A quota difference takes precedence over an end date difference. An account quota of
            // -1 is never treated as changed.
            if (accountQuota != -1L && accountQuota != purchasedQuota) {
                title = view.getResources().getString(R.string.SUBSCRIPTION_QUOTA_CHANGED);
            } else {
                // Returning here leaves the purchase flag set, so the comparison runs again on the
                // next call.
                if (accountEndDate == null || purchasedEndDate == null || accountEndDate.compareTo(purchasedEndDate) == 0) {
                    Logger.logDebug(TAG, "Account not changed");
                    return;
                }
                title = view.getResources().getString(R.string.SUBSCRIPTION_END_DATE_CHANGED);
            }
            // The flag is cleared before the dialog, so a detected change leads to one dialog.
            ClientPreferences.setIapPurchaseActive(false);
            final String details = view.getResources().getString(R.string.SUBSCRIPTION_CHANGE_DETAILS, quotaText,
                    endDateText);
            SyncDialog.showMessageDialog(view.activity, String.valueOf(System.currentTimeMillis()), title, details, null);
        }
    }

    /**
     * Constructs the view.
     * 
     * @param context The context of the view.
     * @param attrs The attributes of the view.
     */
    public StatusCloudView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        pollingScheduled = false;
        quotaUpdateScheduled = false;
        inflate(context, R.layout.status_cloud_view, this);

        statusIcon = (ImageView) findViewById(R.id.status_icon);
        // Inflated without a parent, so both texts stay detached until added to the flipper. A
        // view that already has a parent cannot be added again.
        mainText = (TextView) inflate(context, R.layout.status_text_layout, null);
        backupText = (TextView) inflate(context, R.layout.status_text_layout, null);
        backingUpMessage = context.getString(R.string.NOTIFICATION_BACKING_UP);

        textFlipper = (ViewFlipper) findViewById(R.id.status_text_flipper);
        textFlipper.setInAnimation(AnimationUtils.makeInAnimation(context, true));
        textFlipper.setOutAnimation(AnimationUtils.makeOutAnimation(context, true));
        // Only the main text is a child at first. backupText is inserted while a backup runs.
        textFlipper.addView(mainText);

        // The background alpha is applied only from API 11 up. Earlier versions keep the layout
        // background unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // set alpha of the background
            final View cloudBackground = findViewById(R.id.status_cloud_layout);
            cloudBackground.getBackground().setAlpha(
                    AlphaConverter.percentToAlpha(getResources().getString(R.string.CONFIG_BAR_ALPHA_PERCENTAGE)));
        }

        // Sets the initial icon and text. In the layout editor this shows the fixed 42% value.
        updateDiskSpace();
    }

    /**
     * Binds the view to the activity.
     * 
     * @param act The activity the view is a part of.
     */
    public final void bindActivity(final FragmentActivity act) {
        activity = act;
        final LinearLayout statusLayout = (LinearLayout) findViewById(R.id.status_clickable_layout);
        statusLayout.setOnClickListener(new StatusCloudClickListener(this));
        // With an active purchase, the status update starts as soon as the activity is bound, and
        // with it the quota refresh loop. The activity is assigned first because
        // setPurchaseCompleted reads view.activity.
        if (ClientPreferences.isIapPurchaseActive()) {
            updateStatus(((SyncApplication) act.getApplication()).getBackendSession());
        }
    }

    /**
     * Updates the status and backup views.
     * 
     * @param session Backend session.
     */
    public final void updateStatus(final SessionWrapper session) {
        Logger.logDebug(TAG, "update");
        if (OfflineState.isOffline()) {
            showOffline();
        } else {
            // Update backup progress
            if (BackupService.isRunning()) {
                // Progress in percents
                final int transferCount = BackupService.getTransferCount();
                // For a message containing "%s" and a count of 37, the text ends in "37%".
                backupText.setText(String.format(backingUpMessage, String.valueOf(transferCount)) + "%");

                // Show backup text if not already shown
                if (textFlipper.indexOfChild(backupText) == -1) {
                    textFlipper.addView(backupText, 0);
                }
                textFlipper.startFlipping();

                // Schedule next poll if not already active
                if (!pollingScheduled) {
                    pollingScheduled = true;
                    Logger.logDebug(TAG, "startPollingBackupState");
                    final BackupProgressRunnable progressRunnable = new BackupProgressRunnable(this);
                    handler.postDelayed(progressRunnable, BACKUP_POLL_DELAY);
                }
            } else {
                textFlipper.removeView(backupText);
                textFlipper.stopFlipping();
            }

            // Quota icon should be up to date always
            updateDiskSpace();
            if (!quotaUpdateScheduled) {
                quotaUpdateScheduled = true;
                // Take the elapsed time since latest update into account
                final long latencyFactor = Math.max(lastQuotaUpdate + QUOTA_REFRESH_DELAY - System.currentTimeMillis(),
                        0);
                Logger.logDebug(TAG, "Next quota update scheduled after " + latencyFactor + " ms");
                final QuotaRefreshRunnable quotaRefreshRunnable = new QuotaRefreshRunnable(this, session);
                handler.postDelayed(quotaRefreshRunnable, latencyFactor);
            }
        }
        invalidate();
    }

    /**
     * Ends the backup progress polling, so the next status update can start it again.
     */
    final void hideBackupProgress() {
        pollingScheduled = false;
    }

    /**
     * Refreshes the status.
     */
    public final void refresh() {
        if (OfflineState.isOffline()) {
            showOffline();
        } else {
            updateDiskSpace();
        }
    }

    /**
     * Shows the offline state.
     */
    final void showOffline() {
        statusIcon.setImageResource(R.drawable.quota_offline);

        mainText.setText(R.string.OFFLINE);
        // removeView does nothing when backupText is not in the flipper, so this is valid in any
        // state.
        textFlipper.removeView(backupText);
        textFlipper.stopFlipping();
    }

    /**
     * Updates the disk space text and the quota icon.
     */
    final void updateDiskSpace() {
        int usedPercent = 0;
        // The layout editor preview has no preferences or tracking, so a fixed value is shown.
        if (isInEditMode()) {
            usedPercent = 42;
        } else {
            usedPercent = ClientPreferences.getQuota().getUsagePercent();
            // report the quota usage to tracking
            OmnitureWrapper.updateQuotaUsage(usedPercent);
        }

        mainText.setText(String.format(getContext().getString(R.string.ACTION_DISK_SPACE_TITLE), usedPercent + "%"));
        // Up to 10% selects quota1, and each further 10 points moves one step up to quota8 at 80%.
        // 81 to 95% selects quota9, and anything above 95% selects quota10. For example 85 gives
        // quota9 and 96 gives quota10. Negative values fall into quota1.
        statusIcon.setImageResource(usedPercent <= 10 ? R.drawable.quota1
                : usedPercent > 10 && usedPercent <= 20 ? R.drawable.quota2
                : usedPercent > 20 && usedPercent <= 30 ? R.drawable.quota3
                : usedPercent > 30 && usedPercent <= 40 ? R.drawable.quota4
                : usedPercent > 40 && usedPercent <= 50 ? R.drawable.quota5
                : usedPercent > 50 && usedPercent <= 60 ? R.drawable.quota6
                : usedPercent > 60 && usedPercent <= 70 ? R.drawable.quota7
                : usedPercent > 70 && usedPercent <= 80 ? R.drawable.quota8
                : usedPercent > 80 && usedPercent <= 95 ? R.drawable.quota9
                : R.drawable.quota10);
    }
}
