package com.telteno.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.dialogs.SubscriptionNagDialogFragment;

/**
 * Display a dialog in a new activity.
 */
public class DialogActivity extends FragmentActivity {

    
    /**
     * Fragment tag under which the subscription nag dialog is added to the support fragment
     * manager.
     */
    public final static String SUBSCRIPTION_NAG_TAG = "subscription_dialog_tag";
    /** Field containing the key-value pair of the error string to show */
    public final static String EXTRA_SHOW_ERROR = "com.telteno.sync.DialogActivity.extra.showerror";
    /** Field containing the key-value pair of the backup summary results to show */
    public final static String EXTRA_BACKUP_RESULTS = "com.telteno.sync.DialogActivity.extra.backupresults";

    /**
     * The cancel, nag and tracking keys are set by the static factories below. onResume only tests
     * whether a key is present, except for the nag key, whose boolean value is also read.
     */
    private final static String EXTRA_CANCEL_DOWNLOAD = "com.telteno.sync.cancel_download";
    private final static String EXTRA_CANCEL_UPLOAD = "com.telteno.sync.cancel_upload";
    private final static String EXTRA_CANCEL_OFFLINE = "com.telteno.sync.cancel_offline";
    private final static String EXTRA_SUBSCRIPTION_NAG = "com.telteno.sync.subscription_nag";
    private final static String EXTRA_NOTIFICATION = "com.telteno.sync.extra.notification";
    private final static String EXTRA_FILE_TRANSFER_PAUSED = "com.telteno.sync.file_transfer_paused";
    private final static String EXTRA_TRACKING_OPT_IN = "com.telteno.sync.tracking.opt.in";
    private SubscriptionNagDialogFragment subscriptionNagDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // This only swaps the stored intent. onResume follows onNewIntent, so the new intent's
        // dialog is shown there. Without setIntent, getIntent would keep returning the old intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Branches are tested in a fixed order and only the first match shows a dialog. The paused
        // check must stay ahead of the EXTRA_SHOW_ERROR check because the paused dialog also reads
        // its text from EXTRA_SHOW_ERROR. With the order swapped, an intent carrying both keys
        // would show the error dialog instead.
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_FILE_TRANSFER_PAUSED)) {
            Bundle bundle = intent.getExtras();
            // Every dialog here is tagged with the current time in milliseconds, so dialogs shown
            // in different milliseconds get different tags.
            SyncDialog.showFileTransferPausedDialog(this,
                    String.valueOf(System.currentTimeMillis()),
                    bundle.getString(EXTRA_SHOW_ERROR),
                    new CancelTransferListener(this));
        } else if (intent.hasExtra(EXTRA_SHOW_ERROR)) {
            Bundle bundle = intent.getExtras();
            SyncDialog.showErrorDialog(this,
                    String.valueOf(System.currentTimeMillis()),
                    bundle.getString(EXTRA_SHOW_ERROR),
                    new LicenseInfoClickListener(this, intent));
        } else if (intent.hasExtra(EXTRA_BACKUP_RESULTS)) {
            // The title is null; only the message body comes from the extra.
            Bundle bundle = intent.getExtras();
            SyncDialog.showMessageDialog(this,
                    String.valueOf(System.currentTimeMillis()),
                    null,
                    bundle.getString(EXTRA_BACKUP_RESULTS),
                    new DialogFinishListener(this));
        } else if (intent.hasExtra(EXTRA_CANCEL_DOWNLOAD) ||
                intent.hasExtra(EXTRA_CANCEL_UPLOAD) || intent.hasExtra(EXTRA_CANCEL_OFFLINE)) {
            // Offline cancellation has no wording of its own. Anything other than a download
            // cancel, including EXTRA_CANCEL_OFFLINE, gets the upload message and passes
            // download=false to the listener.
            boolean download = intent.hasExtra(EXTRA_CANCEL_DOWNLOAD);
            String message;
            if (download) {
                message = getString(R.string.CONFIRM_DOWNLOAD_CANCEL);
            } else {
                message = getString(R.string.CONFIRM_UPLOAD_CANCEL);
            }
            SyncDialog.showConfirmationDialog(this,
                    String.valueOf(System.currentTimeMillis()),
                    getString(R.string.PRODUCT_NAME),
                    message,
                    getString(R.string.YES),
                    getString(R.string.NO),
                    new CancelActionListener(this, download, intent));
        } else if (intent.hasExtra(EXTRA_SUBSCRIPTION_NAG)) {
            // A false value shows nothing.
            if (intent.getBooleanExtra(EXTRA_SUBSCRIPTION_NAG, false)) {
                // Despite its name, this bundle becomes the fragment's arguments. A missing date
                // extra becomes 0 and a missing message becomes null.
                Bundle savedInstanceState = new Bundle();
                long date = intent.getLongExtra(SubscriptionNagDialogFragment.serverDateKey, 0);
                savedInstanceState.putLong(SubscriptionNagDialogFragment.serverDateKey, date);
                long expDate = intent.getLongExtra(SubscriptionNagDialogFragment.expirationDateKey, 0);
                savedInstanceState.putLong(SubscriptionNagDialogFragment.expirationDateKey, expDate);
                String messages = intent.getStringExtra(SubscriptionNagDialogFragment.messageKey);
                savedInstanceState.putString(SubscriptionNagDialogFragment.messageKey, messages);
                // A nag fragment from an earlier intent is dismissed before the field is
                // replaced.
                if (subscriptionNagDialog != null) {
                    subscriptionNagDialog.dismissAllowingStateLoss();
                }
                subscriptionNagDialog = new SubscriptionNagDialogFragment();
                subscriptionNagDialog.setListener(new DialogDismissListener(this));
                subscriptionNagDialog.setArguments(savedInstanceState);
                subscriptionNagDialog.show(this.getSupportFragmentManager().beginTransaction(), SUBSCRIPTION_NAG_TAG);
                // Removing the key makes the check above fail on any later onResume with this same
                // intent, so each intent shows the nag once.
                intent.removeExtra(EXTRA_SUBSCRIPTION_NAG);
            }
        } else if (intent.hasExtra(EXTRA_NOTIFICATION)) {
            // This extra is itself a bundle holding a title and a message. A dialog appears only
            // when both are non-empty.
            Bundle bundle = intent.getBundleExtra(EXTRA_NOTIFICATION);
            if (bundle != null) {
                String title = bundle.getString("com.telteno.sync.extra.notification.title");
                String text = bundle.getString("com.telteno.sync.extra.notification.message");
                if (!title.equals("") && !text.equals("")) {
                    SyncDialog.showMessageDialog(this,
                            String.valueOf(System.currentTimeMillis()),
                            title,
                            text,
                            new DismissClickListener(this));
                }
            }
            // The key is removed even when nothing was shown, so the intent is handled once.
            intent.removeExtra(EXTRA_NOTIFICATION);
        } else if (intent.hasExtra(EXTRA_TRACKING_OPT_IN)) {

            // The homeUrl stored under this key is not read here; only the key's presence matters.
            SyncDialog.showConfirmationDialog(
                    this,
                    String.valueOf(System.currentTimeMillis()),
                    getString(R.string.APP_TRACKING_TITLE),
                    getString(R.string.APP_TRACKING_DESCRIPTION),
                    getString(R.string.YES),
                    getString(R.string.NO),
                    new AnalyticsConsentListener(this));
        }
    }

    /**
     * Create an intent to start this activity to show an error message.
     *
     * @param context Any typical Android context.
     * @param error The error message to display.
     *
     * @return The Intent object which can be used to start this activity.
     */
    public static Intent createErrorIntent(Context context,
            String error) {
        Intent intent = new Intent(context, DialogActivity.class);
        // Intent.filterEquals ignores extras. A per-call action keeps intents built in different
        // milliseconds from being treated as equal.
        intent.setAction("dialog_action_" + System.currentTimeMillis());
        // NEW_TASK lets the intent be started from a context that is not an Activity.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SHOW_ERROR, error);
        return intent;
    }

    /**
     * Create an intent to start this activity to show the backup results.
     *
     * @param context Any typical Android context.
     * @param backupResults The summary of the backup results to display.
     *
     * @return The Intent object which can be used to start this activity.
     */
    public static Intent createBackupResultsIntent(Context context,
            String backupResults) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setAction("dialog_action_" + System.currentTimeMillis());
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_BACKUP_RESULTS, backupResults);
        return intent;
    }

    /**
     * Create an intent to start this activity, to display a dialog to cancel download operations.
     *
     * @param context Any typical Android context.
     *
     * @return The Intent object which can be used to start this activity.
     */
    public static Intent createCancelDownloadIntent(Context context) {
        Intent intent = createBaseIntent(context);
        intent.putExtra(EXTRA_CANCEL_DOWNLOAD, true);
        return intent;
    }

    /**
     * Create an intent to start this activity, to display a dialog to cancel upload operations.
     *
     * @param context Any typical Android context.
     *
     * @return The Intent object which can be used to start this activity.
     */
    public static Intent createCancelUploadIntent(Context context) {
        Intent intent = createBaseIntent(context);
        intent.putExtra(EXTRA_CANCEL_UPLOAD, true);
        return intent;
    }

    /**
     * Create an intent to start this activity, to display a dialog to cancel offline operations.
     *
     * @param context Any typical Android context.
     *
     * @return The Intent object which can be used to start this activity.
     */
    public static Intent createCancelOfflineIntent(Context context) {
        Intent intent = createBaseIntent(context);
        intent.putExtra(EXTRA_CANCEL_OFFLINE, true);
        return intent;
    }

    /**
     * Besides NEW_TASK this adds NO_HISTORY and EXCLUDE_FROM_RECENTS. The activity is then not
     * kept once the user leaves it and does not appear in recents.
     */
    public static Intent createSubscriptionNagIntent(Context context) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_SUBSCRIPTION_NAG, true);
        intent.setAction("dialog_action_" + System.currentTimeMillis());
        intent.setFlags(intent.getFlags() |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Shared by the three cancel factories; it uses the same flags as the nag and default intents.
     */
    private static Intent createBaseIntent(Context context) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setAction("dialog_action_" + System.currentTimeMillis());
        intent.setFlags(intent.getFlags() |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Carries no dialog extra, so onResume matches no branch and shows nothing.
     */
    public static Intent createDefaultIntent(Context context) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setAction("dialog_action_" + System.currentTimeMillis());
        intent.setFlags(intent.getFlags() |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }
    
    /**
     * Only NEW_TASK is set here, so unlike the cancel and nag dialogs this one stays in history
     * and recents.
     */
    public static Intent createTrackingOptInIntent(Context context, String homeUrl) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setAction("dialog_action_" + System.currentTimeMillis());
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TRACKING_OPT_IN, homeUrl);
        return intent;
    }
}
