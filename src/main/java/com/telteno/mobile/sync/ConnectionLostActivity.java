/*
 * Shows a full-screen error for sync failures and decides what the screen's main button does
 * afterwards. Callers pass an ErrorReporter to the static handleError, which resumes services,
 * restarts MainActivity or launches this activity through startErrorActivity. The activity then
 * rebuilds the same reporter from its intent in handleIntent. showErrorState picks the title,
 * description and a BackupMode from the network restriction and error code, and onClick acts on
 * that mode. The static isForeground flag, set in onStart and cleared in onDestroy, stops a second
 * copy from being launched or redrawn while one exists.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.mobile.backend.auth.LoginManager;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

public class ConnectionLostActivity extends FragmentActivity implements View.OnClickListener, Refreshable {
    private static final String TAG = "ConnectionLostActivity";
    private static final String SPINNER_TAG = "ConnectionLostActivity.SPINNER_TAG";
    private ConnectionLostReceiver errorReceiver;

    /**
     * Static so that the static startErrorActivity can read it. It stays true from the first
     * onStart until onDestroy, including while the activity is stopped behind another screen.
     */
    private static boolean isForeground = false;

    /**
     * Set by showErrorState and read by onClick and onBackPressed. It starts as MODE_OK, so a
     * click while nothing has set it just finishes the activity.
     */
    private BackupMode retryMode = BackupMode.MODE_OK;
    private Button enableButton;

    /**
     * Static dispatcher for an error report, callable from any activity. Five error classes open
     * this screen. An established connection resumes UEB and the backup controller unless the app
     * is in offline mode. The expired-authorization class first tells the backend client that the
     * session is lost, with an IOException, and then opens this screen. Logout restarts
     * MainActivity, and any other class is only logged.
     */
    public static void handleError(ErrorReporter errorReporter, Activity activity) {
        Logger.logError(TAG, "New error: " + errorReporter.getMessage());
        ErrorClass errorClass = errorReporter.getErrorClass();

        Logger.logDebug(TAG, "Received " + errorClass.toString() + " broadcast");

        switch (errorClass) {
            case ERROR_CLASS_JOURNAL_FETCH_FAILED:
            case ERROR_CLASS_CONNECTION_LOST:
            case ERROR_CLASS_TRANSIENT_NETWORK_ERROR:
            case ERROR_CLASS_LOGIN_FAILED:
            case ERROR_CLASS_CLIENT_SIDE_ERROR:
                startErrorActivity(errorReporter, activity);
                break;

            case ERROR_CLASS_CONNECTION_ESTABLISHED:
                if (OfflineState.isOffline()) {
                    Logger.logDebug(TAG, "...but since we are at offline mode do nothing.");
                } else {
                    Logger.logDebug(TAG, "resume UEB");
                    ((SyncApplication) SyncApplication.getAppContext()).restartUebIfNotFullscreen();
                    ((SyncApplication) SyncApplication.getAppContext()).getBackupController().resume(SyncApplication.getAppContext());
                }
                break;

            case ERROR_CLASS_AUTH_FAILED_BECAUSE_TICKET_EXPIRED:
                ((SyncApplication) SyncApplication.getAppContext()).getBackendClient().handleSessionLost(new IOException("Authorization failed"));
                startErrorActivity(errorReporter, activity);
                break;

            case ERROR_CLASS_LOGOUT:
                // NEW_TASK plus CLEAR_TASK discards the current task, so MainActivity starts alone
                // with the restart extra set to true.
                Intent i = new Intent(activity, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("com.telteno.sync.MainActivity.extra.restart", true);
                activity.startActivity(i);
                break;

            default:
                Logger.logDebug(TAG, "No implementation for broadcast: " + errorClass.name());
        }
    }

    /**
     * The message store is cleared even when no activity is started. isForeground is static and is
     * reset only in onDestroy, so an existing instance, whether in the foreground or stopped,
     * suppresses the launch. Otherwise the reporter is added to the intent so that handleIntent
     * can rebuild it. CLEAR_TOP removes any activities above an existing instance in the task.
     */
    public static void startErrorActivity(ErrorReporter errorReporter, Context context) {
        ((SyncApplication) SyncApplication.getAppContext()).getMessageStore().clear();

        if (isForeground) {
            Logger.logDebug(TAG, "Error broadcast " + errorReporter.getErrorClass().toString() + " received but not starting error activity as it already exists at history stack");
            return;
        }

        Intent errorIntent = new Intent(context, ConnectionLostActivity.class);
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        errorReporter.addToIntent(errorIntent);
        context.startActivity(errorIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_lost);
        // Kept as a field because showErrorState and onClick change its text and visibility. Both
        // buttons share this activity as their click listener, and onClick tells them apart by id.
        enableButton = (Button) findViewById(R.id.connection_lost_enable);
        enableButton.setOnClickListener(this);
        View button = findViewById(R.id.connection_lost_button);
        button.setOnClickListener(this);
        View poweredByLogo = findViewById(R.id.poweredByLogo);
        if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
            poweredByLogo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver exists only between onStart and onStop. onStop unregisters it and nulls the
        // field, so each onStart must create a new one.
        errorReceiver = new ConnectionLostReceiver(this);
        IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST");
        registerReceiver(errorReceiver, filter);

        // handleIntent runs before isForeground is set, so on the first start the guard inside it
        // lets the error render. On a later onStart, such as after returning from About,
        // isForeground is already true, and only a connection-established intent is acted on.
        handleIntent(this, getIntent());
        isForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(errorReceiver);
        errorReceiver = null;
    }

    @Override
    protected void onDestroy() {
        isForeground = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving the screen in relogin mode also stops the app's services for logout.
        if (retryMode == BackupMode.MODE_TRY_RELOGIN) {
            ((SyncApplication) SyncApplication.getAppContext()).stopServicesForLogout();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.connection_error_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About is started for a result with request code 0. Other items go to the superclass,
        // whose return value becomes the result.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.connection_error_menu_about:
                Intent intent = new Intent(this, com.telteno.mobile.sync.AboutActivity.class);
                startActivityForResult(intent, 0);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Makes a two-level choice. The network restriction comes first, so a disabled radio or
     * disabled roaming shows its own message and the enable button whatever the error code is.
     * Only with ALLOW does the error code pick the texts. Every case also sets retryMode, which
     * then picks the main button's label. For example, ERROR_NOT_AUTHORIZED under ALLOW gives the
     * login-failed title, MODE_AUTHENTICATION_FAILURE, and an OK button that logs the user out on
     * click.
     */
    private void showErrorState(ErrorReporter errorReporter) {
        TextView mainMessage = (TextView) findViewById(R.id.connection_lost_error_title);
        TextView detailMessage = (TextView) findViewById(R.id.connection_lost_error_description);
        NetworkRestriction restriction = SyncApplication.getNetworkRestriction();

        switch (restriction) {
            case RADIO_DISABLED:
                retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                mainMessage.setText(R.string.CONNECTION_BLOCKED_MOBILE_DATA);
                detailMessage.setText(R.string.NEED_CONNECTION);
                enableButton.setText(R.string.CONNECTION_BLOCKED_ENABLE_MOBILE_DATA);
                // The enable button is made visible only here and in the roaming case; onClick
                // hides it again once the user enables the setting.
                enableButton.setVisibility(View.VISIBLE);
                break;

            case ROAMING_DISABLED:
                retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                mainMessage.setText(R.string.CONNECTION_BLOCKED_ROAMING);
                detailMessage.setText(R.string.NEED_CONNECTION);
                enableButton.setText(R.string.CONNECTION_BLOCKED_ENABLE_ROAMING);
                enableButton.setVisibility(View.VISIBLE);
                break;

            case ALLOW:
                ErrorCode errorCode = errorReporter.getErrorCode();

                // Three codes (AUTHENTICATION_FAILED, SYSTEM_TIME, JOURNAL_UPDATE_FAILED) use
                // MODE_OK, so OK just closes the screen. Two (NOT_AUTHORIZED,
                // FATAL_AUTHENTICATION_ERROR) use MODE_AUTHENTICATION_FAILURE, so OK logs the user
                // out. Every other code, including unlisted ones through default, restarts
                // MainActivity.
                switch (errorCode) {
                    case ERROR_AUTHENTICATION_FAILED:
                        retryMode = BackupMode.MODE_OK;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_AUTHENTICATION_FAILED);
                        break;
                    case ERROR_NOT_AUTHORIZED:
                        retryMode = BackupMode.MODE_AUTHENTICATION_FAILURE;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.HOST_CONNECTION_LOST_UNAUTH);
                        break;
                    case ERROR_TOKEN_AND_TICKET_NOT_MATCHING:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_AUTHENTICATION_FAILED);
                        break;
                    case ERROR_INVALID_USER:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_LOGIN_CHANGED_USER);
                        break;
                    case ERROR_NO_UUID_FROM_USERS_QUERY:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_NO_UUID_FROM_USERS_QUERY);
                        break;
                    case ERROR_SYSTEM_TIME:
                        retryMode = BackupMode.MODE_OK;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_LOGIN_FAILED_BECAUSE_SYSTEM_TIME);
                        break;
                    case ERROR_FATAL_AUTHENTICATION_ERROR:
                        retryMode = BackupMode.MODE_AUTHENTICATION_FAILURE;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_AUTHENTICATION_FAILED);
                        break;
                    case ERROR_NO_LOGIN_OPTIONS_FROM_IDP_QUERY:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_LOGIN_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_NO_LOGIN_OPTIONS);
                        break;
                    case ERROR_DEVICE_OUT_OF_DISK_SPACE:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_OUT_OF_STORAGE_SPACE_TITLE);
                        detailMessage.setText(R.string.ERROR_OUT_OF_STORAGE_SPACE);
                        break;
                    case ERROR_ACCESS_DENIED:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_OPERATION_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_ACCESS_DENIED);
                        break;
                    case ERROR_JOURNAL_UPDATE_FAILED:
                        retryMode = BackupMode.MODE_OK;
                        mainMessage.setText(R.string.ERROR_JOURNAL_UPDATE_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_JOURNAL_UPDATE_FAILED_DESCRIPTION);
                        break;
                    case ERROR_SERVER_NOT_FOUND:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE);
                        detailMessage.setText(R.string.HOST_CONNECTION_LOST);
                        break;
                    case ERROR_SERVICE_NOT_AVAILABLE:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE);
                        detailMessage.setText(R.string.ERROR_BAD_SERVER_RESPONSE);
                        break;
                    case ERROR_REQUEST_TIMEOUT:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE);
                        detailMessage.setText(R.string.HOST_SERVICE_UNAVAILABLE);
                        break;
                    case ERROR_NETWORK_IO_ERROR:
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE);
                        detailMessage.setText(R.string.NEED_CONNECTION);
                        break;
                    default:
                        Logger.logDebug(TAG, "Default op. failed error handling.");
                        retryMode = BackupMode.MODE_OK_RESTART_MAINACTIVITY;
                        mainMessage.setText(R.string.ERROR_OPERATION_FAILED_TITLE);
                        detailMessage.setText(R.string.ERROR_BAD_SERVER_RESPONSE);
                        break;
                }
                break;

            default:
                // Assert.fail throws, so a restriction other than the three handled ones stops
                // here before the button label is set.
                Assert.fail();
        }

        Button button = (Button) findViewById(R.id.connection_lost_button);

        // Only relogin mode gets a try-again label; the three other modes show OK.
        switch (retryMode) {
            case MODE_TRY_RELOGIN:
                button.setText(R.string.ACTION_EULA_TRY_AGAIN_TITLE);
                break;
            case MODE_OK_RESTART_MAINACTIVITY:
            case MODE_OK:
            case MODE_AUTHENTICATION_FAILURE:
                button.setText(R.string.OK);
                break;
            default:
                button.setText(R.string.OK);
                Assert.fail();
        }
    }

    @Override
    public final void refresh() {
        LoginManager backendClient = ((SyncApplication) this.getApplication()).getBackendClient();
        backendClient.cancelLogin();
    }

    /**
     * Rebuilds the ErrorReporter from the intent extras. While isForeground is true, only the
     * connection-established class gets through, so a running screen is not redrawn by repeated
     * errors but still closes once the connection is back. Classes that show an error also dismiss
     * the spinner tagged SPINNER_TAG, except the three in the second group, which leave it as it
     * is.
     */
    public final void handleIntent(Context context, Intent intent) {
        Logger.logDebug(TAG, "Received intent");
        Assert.assertNotNull(context);
        final ErrorReporter errorReporter = new ErrorReporter(intent);
        final ErrorClass errorClass = errorReporter.getErrorClass();

        Logger.logDebug(TAG, "Received " + errorClass.name());

        if (!isForeground || errorClass == ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED) {

            switch (errorClass) {
                case ERROR_CLASS_JOURNAL_FETCH_FAILED:
                case ERROR_CLASS_LOGIN_FAILED:
                    showErrorState(errorReporter);
                    SyncProgressDialog.dismissProgress(this, SPINNER_TAG);
                    break;

                case ERROR_CLASS_CONNECTION_LOST:
                    // In offline mode a lost connection is not shown: the spinner is dismissed and
                    // the screen closes.
                    if (OfflineState.isOffline()) {
                        Logger.logDebug(TAG, "Offline, so not displaying connection lost error.");
                        SyncProgressDialog.dismissProgress(this, SPINNER_TAG);
                        finish();
                    } else {
                        showErrorState(errorReporter);
                        SyncProgressDialog.dismissProgress(this, SPINNER_TAG);
                    }
                    break;

                case ERROR_CLASS_AUTH_FAILED_BECAUSE_TICKET_EXPIRED:
                case ERROR_CLASS_TRANSIENT_NETWORK_ERROR:
                case ERROR_CLASS_CLIENT_SIDE_ERROR:
                    showErrorState(errorReporter);
                    break;

                case ERROR_CLASS_CONNECTION_ESTABLISHED:
                // Both classes remove the spinner and close the screen.
                case ERROR_CLASS_LOGIN_NEEDED:
                    SyncProgressDialog.dismissProgress(this, SPINNER_TAG);
                    finish();
                    break;

                default:
                    Logger.logDebug(TAG, "unsupported error class: " + errorClass.name());
                    break;
            }
        } else {
            Logger.logDebug(TAG, "ConnectionLostActivity already at foreground so not handling the SyncError broadcast here.");
        }
    }

    @Override
    public void onClick(View view) {
        // The enable button first applies the setting named by its current text, then falls
        // through to the same retry handling as the main button. For example, after RADIO_DISABLED
        // the text is the mobile-data label. A click turns off wifi-only, hides the button and
        // shows a toast, then, with retryMode MODE_OK_RESTART_MAINACTIVITY, restarts MainActivity.
        switch (view.getId()) {
            case R.id.connection_lost_enable:
                // The choice rests on comparing the displayed text with the string resource, so
                // any text other than the mobile-data label is treated as the roaming case.
                if (enableButton.getText().equals(getString(R.string.CONNECTION_BLOCKED_ENABLE_MOBILE_DATA))) {
                    ClientPreferences.setWifiOnly(false);
                    enableButton.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, R.string.NOTIFICATION_MOBILE_DATA_ENABLED, Toast.LENGTH_SHORT).show();
                } else {
                    ClientPreferences.setRoamingEnabled(true);
                    enableButton.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, R.string.NOTIFICATION_ROAMING_ENABLED, Toast.LENGTH_SHORT).show();
                }
                // fall through
            case R.id.connection_lost_button:
                break;
            default:
                Assert.fail();
                return;
        }
        Logger.logVerbose(TAG, "User selected retry");
        switch (retryMode) {
            // Relogin returns without finishing, which leaves this screen and its spinner up while
            // the backend client logs in again.
            case MODE_TRY_RELOGIN:
                LoginManager backendClient = ((SyncApplication) this.getApplication()).getBackendClient();
                SyncProgressDialog.showProgress(this, SPINNER_TAG, this.getString(R.string.LOGGING_IN), this);
                backendClient.startRelogin();
                return; // Don't finish activity here
            case MODE_OK_RESTART_MAINACTIVITY:
                Intent restartMainActivity = new Intent(this, MainActivity.class);
                restartMainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                restartMainActivity.putExtra("com.telteno.sync.MainActivity.extra.restart", true);
                // finish runs before startActivity. The flags clear the whole task, so
                // MainActivity starts alone with the restart extra.
                finish();
                startActivity(restartMainActivity);
                return;
            // Logs the user out, then breaks to the shared finish below, as MODE_OK does through
            // default.
            case MODE_AUTHENTICATION_FAILURE:
                Logger.logDebug(TAG, "MODE_AUTHENTICATION_FAILURE, so logging user out.");
                LoginManager backendclient = ((SyncApplication) SyncApplication.getAppContext()).getBackendClient();
                backendclient.logout();
                break;
            default:
                break;
        }
        finish();
    }
}
