/*
 * Two tests on subscription end. A subscription ending in five days makes sign-in start
 * DialogActivity with a nag extra whose dialog states the days left, without signing out; an
 * expired one, found by MainActivity's check on resume, shows a dialog whose neutral button signs
 * out. TestServer sets the server's end date and availability; the outcome is read from
 * ClientPreferences, started activities and private fields through ReflectionHelpers.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.QuotaFetcher;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Subscription validity check and expiry nag. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 86400000L;

	@Test
	public void nagShownWhenSubscriptionEndsInFiveDays() throws Exception {
		String user = "t6-ending";
		// The extra minute of margin covers the time the sign-in takes before the days left are
		// counted.
		TestServer.get().setSubscriptionEnd(user, new Date(System.currentTimeMillis() + 5 * DAY + 60000));
		TestSession.signIn(user);
		Intent[] nag = new Intent[1];
		assertTrue(TestSession.waitFor(() -> {
			// Each poll drains the started activities and keeps a DialogActivity intent carrying
			// the nag extra.
			for (Intent i; (i = shadowOf(TestSession.app()).getNextStartedActivity()) != null;) {
				if (DialogActivity.class.getName().equals(i.getComponent().getClassName())
						&& i.hasExtra("com.telteno.sync.subscription_nag")) {
					nag[0] = i;
				}
			}
			return nag[0] != null;
		}));
		// The nag time must have been recorded within the last day.
		assertTrue(ClientPreferences.getNagLastTime().getTime() > System.currentTimeMillis() - DAY);

		DialogActivity dialogs = Robolectric.buildActivity(DialogActivity.class, nag[0]).setup().get();
		assertTrue(TestSession.waitFor(() -> dialogs.getSupportFragmentManager()
				.findFragmentByTag(DialogActivity.SUBSCRIPTION_NAG_TAG) != null));
		DialogFragment fragment = (DialogFragment) dialogs.getSupportFragmentManager().findFragmentByTag(DialogActivity.SUBSCRIPTION_NAG_TAG);
		TextView message = (TextView) fragment.getDialog().findViewById(R.id.subcriptionStatusMessage);
		assertEquals("Your subscription expires in 5 days.", message.getText().toString());
		// Still signed in: only an expired subscription logs out.
		assertFalse(TestSession.app().getBackendClient().isLoginNeeded());
	}

	@Test
	public void expiredSubscriptionFoundOnMainScreenLogsOut() throws Exception {
		String user = "t6-expired";
		TestSession.signIn(user);
		TestSession.setUpDevice("Phone");
		MainScreen.freshCacheWindow();
		FilterConfiguration.resetFilters();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		// A valid subscription passes the check, which is then not needed again.
		assertTrue(MainScreen.waitLong(() -> ClientPreferences.isInitialSyncCompleted()
				&& !ClientPreferences.isSubscriptionValidityCheckNeeded()));

		// It ends; a later account fetch asks for a new check (as AccountInfoRetriever does).
		TestServer.get().setSubscriptionEnd(user, new Date(System.currentTimeMillis() - DAY));
		ClientPreferences.setSubscriptionValidityCheckNeeded(true);
		// A failed account fetch leaves the check pending; the next resume checks again.
		TestServer.get().setUnavailable("/me/account");
		main.pause().resume();
		QuotaFetcher fetch = ReflectionHelpers.getField(activity, "subscriptionCheck");
		// The QuotaFetcher kept in subscriptionCheck clears its request field when the fetch ends,
		// which marks the failed attempt done.
		assertTrue(TestSession.waitFor(() -> ReflectionHelpers.getField(fetch, "request") == null));
		assertTrue(ClientPreferences.isSubscriptionValidityCheckNeeded());
		TestServer.get().setUnavailable(null);
		// With the server back, the next resume must show the expiry dialog under the
		// SUBCHECKDIALOG tag.
		main.pause().resume();
		String tag = "com.telteno.mobile.sync.MainActivity.SUBCHECKDIALOG";
		assertTrue(TestSession.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		assertEquals(activity.getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION), shadowOf(dialog).getMessage().toString());
		// Showing the dialog does not sign out; only its neutral button does, which then empties
		// the stored token.
		assertFalse(TestSession.app().getBackendClient().isLoginNeeded());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(TestSession.waitFor(() -> TestSession.app().getBackendClient().isLoginNeeded()));
		assertEquals("", ClientPreferences.getOneIdToken(activity));
	}
}
