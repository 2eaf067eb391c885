/*
 * Tests the in-app storage purchase screen against a billing service bound in-process and the test
 * server. Setup signs in a subscriber, waits for the subscription end to reach the client, binds
 * the billing service and registers an account; each test then builds the activity, waits for the
 * product list, taps a product and reads the dialog that follows. The static paid flag on the
 * billing service decides the store outcome and is reset after each test.
 */
package com.telteno.mobile.sync.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.support.v4.app.ListFragment;

import com.android.vending.billing.InAppBillingService;
import com.telteno.billing.v3.SkuDetails;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** In-app purchase of storage against the Play stand-in and the purchase server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Used for string lookups and for shadow calls on the application.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// A subscriber: the account (fetched at sign-in) has a subscription end in 60 days.
		TestServer.get().setSubscriptionEnd("t6-buyer", new Date(System.currentTimeMillis() + 60 * 86400000L));
		// The subscription end is set on the server first, so the sign-in picks it up.
		TestSession.signIn("t6-buyer");
		// Without this wait a test could open the purchase screen before the expiry reaches the
		// preferences.
		assertTrue(TestSession.waitFor(() -> ClientPreferences.getSubscriptionExpiry() != null));
		app = RuntimeEnvironment.getApplication();
		// Any bind to the billing component gets this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InAppBillingService.class),
				Robolectric.buildService(InAppBillingService.class).create().get().onBind(null));
		shadowOf(AccountManager.get(app)).addAccount(new Account("t6@gmail.com", "com.google"));
	}

	@After
	public void tearDown() {
		// Clears the flag so a paid store result does not carry over to the next test.
		InAppBillingService.paid = false;
	}

	/**
	 * Waits for the fragment by tag, then for its adapter; the adapter wait is not asserted, so
	 * callers rely on the first wait.
	 */
	private ListFragment openProductList(IapActivity activity) {
		assertTrue(TestSession.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ProductListFragment") != null));
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("ProductListFragment");
		TestSession.waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	/**
	 * Polls until the latest dialog has this title, so an earlier dialog with another title is
	 * passed over, then returns its message.
	 */
	private static String dialogMessage(String title) {
		assertTrue(TestSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void productsListedAndPurchaseEndsUnpaid() {
		IapActivity activity = Robolectric.buildActivity(IapActivity.class).setup().get();
		ListFragment list = openProductList(activity);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("storage_100gb", ((SkuDetails) list.getListAdapter().getItem(0)).getSku());

		// With paid false, tapping the first product ends in the no-network message and records no
		// purchase.
		list.onListItemClick(list.getListView(), null, 0, 0);
		assertEquals(app.getString(R.string.PURCHASE_FAILED_NO_NETWORK), dialogMessage(app.getString(R.string.PURCHASE_FAILED_TITLE)));
		assertFalse(ClientPreferences.isIapPurchaseActive());
	}

	@Test
	public void paidAtStoreButServerDoesNotVerify() {
		InAppBillingService.paid = true;
		IapActivity activity = Robolectric.buildActivity(IapActivity.class).setup().get();
		ListFragment list = openProductList(activity);
		// With paid true, the second product starts the store flow for a result with code 12345,
		// and the test returns the store's own intent as RESULT_OK.
		list.onListItemClick(list.getListView(), null, 1, 1);
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(12345, store.requestCode);
		activity.onActivityResult(12345, Activity.RESULT_OK, store.intent);
		// The purchase server never verifies: the app's "cannot purchase" message.
		assertEquals(app.getString(R.string.PURCHASE_FAILED_CANNOT_PURCHASE),
				dialogMessage(app.getString(R.string.PURCHASE_FAILED_TITLE)));
		// The client still records the purchase as active though the server never verified it.
		assertTrue(ClientPreferences.isIapPurchaseActive());
	}
}
