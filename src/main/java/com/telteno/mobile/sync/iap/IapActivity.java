/*
 * Hosts the in-app purchase screen and drives a retained IabUIHelper fragment through setup,
 * purchase and disposal as the activity starts and ends. onCreate reads the purchase endpoint, app
 * id and stored user identifiers and checks for a Google account. If there is none, it asks the
 * user to add one through AddAccountClickListener. onStart then sends the setup request and begins
 * the purchase only when an account is known. The add-account settings return through
 * onActivityResult with request code 100, which marks the account present and begins the purchase.
 * Every other result goes to the helper, and IapBillingObserver receives the helper's callbacks.
 */
package com.telteno.mobile.sync.iap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.telteno.billing.v3.IabUIHelper;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

/**
 * Presents in-app purchase product selection and handles purchase flow.
 *
 */

public class IapActivity extends FragmentActivity {

    private String authToken;
    private String baseUrl;
    private String deviceId;
    /**
     * Always this activity once onCreate has run; AddAccountClickListener reads it to show its
     * error dialog.
     */
    FragmentActivity hostActivity;
    /**
     * Starts true; onCreate clears it when no Google account exists and onActivityResult sets it
     * again, so onStart begins a purchase only once an account is known.
     */
    private boolean hasGoogleAccount = true;
    private String appId;
    private IabUIHelper billingHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = this;

        this.setContentView(R.layout.iap);
        findViewById(R.id.iapUpButton).setOnClickListener(
            new UpButtonClickListener(this));

        View pbLogoLayout = findViewById(R.id.poweredByLogo);
        if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
            pbLogoLayout.setVisibility(View.INVISIBLE);
        }

        FragmentManager fragMgr = getSupportFragmentManager();
        // After the activity is recreated, the helper fragment added below is still registered
        // under this tag, so it is reused rather than added a second time.
        billingHelper = (IabUIHelper) fragMgr.findFragmentByTag("IabUiHelper");

        baseUrl = getResources().getString(R.string.HOST_IAPS) + "/inapp/v1/app";
        appId = getResources().getString(R.string.ANDROID_IAPS_APP_ID);
        deviceId = ClientPreferences.getOneIdToken(this);
        authToken = ClientPreferences.getSebeCustomerId();
        Logger.logDebug("IapActivity", baseUrl + "/" + appId);

        // Check google account is set before trying to buy anything
        AccountManager am = AccountManager.get(this);
        Account[] gAccounts = am.getAccountsByType("com.google");
        if (gAccounts.length == 0) {

            hasGoogleAccount = false;

            Resources res = getResources();
            String title = res.getString(R.string.PURCHASE_GOOGLE_ACCOUNT_NOT_CONFIGURED_TITLE);
            String message = res.getString(R.string.PURCHASE_ADD_GOOGLE_ACCOUNT);
            String pos = res.getString(R.string.CONFIGURE_BUTTON_TITLE);
            String neg = res.getString(R.string.CANCEL_ITEM_LABEL);
            long id = System.currentTimeMillis();
            DialogInterface.OnClickListener onClick = new AddAccountClickListener(this, res);

            SyncDialog.showTwoButtonDialog(hostActivity, String.valueOf(id),
                title, message, pos, neg, onClick);
        }

        if (billingHelper == null) {
            // IapBillingObserver is passed as a class, together with the purchase endpoint, the
            // app id and the two stored user identifiers.
            billingHelper = IabUIHelper.newInstance(baseUrl, appId, authToken, IapBillingObserver.class, deviceId);
            fragMgr.beginTransaction().add(billingHelper, "IabUiHelper").commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        billingHelper.sendSetupRequest(baseUrl);
        if (hasGoogleAccount) {
            billingHelper.beginPurchase();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingHelper.sendDisposeRequest(appId);
        billingHelper.disposeHelper();
    }

    /**
     * Starts the purchase after returning from the add account settings
     * (request code 100); other results are passed to the billing helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("IapActivity", "onActivityResult: req.code: " + requestCode + ", res.code: " + resultCode);
        if (requestCode == 100) {
            hasGoogleAccount = true;
            billingHelper.beginPurchase();
        } else {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
