/*
 * One test signs in a user with a 3 MB server file, waits for the initial sync and the timed quota
 * refresh, and then checks the quota dialog opened from the status cloud. It checks the total and
 * used texts, the warning and error texts at set usage levels, and the get-more-space button with
 * and without a purchase in progress. openQuotaDialog clicks the cloud and waits until a new
 * QuotaStatusDialogFragment under the "SyncStatusDialog" tag has a view.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.dialogs.QuotaStatusDialogFragment;
import com.telteno.mobile.sync.iap.IapActivity;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Status cloud / quota display, get more space. */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {

	private static View openQuotaDialog(MainActivity activity) {
		// The fragment shown before the click is kept, so the wait passes only for a different
		// instance and never on a dialog left over from an earlier open.
		Object before = activity.getSupportFragmentManager().findFragmentByTag("SyncStatusDialog");
		activity.findViewById(R.id.status_cloud_view_grid).findViewById(R.id.status_clickable_layout).performClick();
		assertTrue(TestSession.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SyncStatusDialog") != before
				&& activity.getSupportFragmentManager().findFragmentByTag("SyncStatusDialog") instanceof QuotaStatusDialogFragment));
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SyncStatusDialog");
		TestSession.waitFor(() -> dialog.getView() != null);
		return dialog.getView();
	}

	@Test
	public void quotaFromServerShownAndGetMoreSpaceOpensPurchase() throws Exception {
		String user = "t6-quota";
		TestSession.signIn(user);
		TestSession.setUpDevice("Phone");
		MainScreen.freshCacheWindow();
		FilterConfiguration.resetFilters();
		TestServer.get().putFile(user, "/me/files/devices/Web/big.bin", new byte[3 * 1024 * 1024]);
		Application app = RuntimeEnvironment.getApplication();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(MainScreen.waitLong(() -> ClientPreferences.isInitialSyncCompleted()));
		// The quota refresh runs on the cloud's timer (at most 10 s after the last one).
		for (int i = 0; i < 40 && ClientPreferences.getQuota().getTotalBytes() != 3 * 1024 * 1024; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}
		// Quota is 5 GB, 5368709120 bytes.
		assertEquals(5L * 1024 * 1024 * 1024, ClientPreferences.getQuota().getQuotaBytes());

		View quota = openQuotaDialog(activity);
		assertEquals("5.00 GB", ((TextView) quota.findViewById(R.id.textview_total)).getText().toString());
		// 3 MB of 5 GB is about 0.06 %, which is shown as 0%.
		assertEquals("3.00 MB (0%)", ((TextView) quota.findViewById(R.id.textview_used)).getText().toString());
		assertEquals(View.GONE, quota.findViewById(R.id.status_text).getVisibility());

		// Usage bands: from 80 % to 100 % a warning, above 100 % an error.
		StorageUsage usage = ClientPreferences.getQuota();
		// Used values at 80 %, 100 % and 101 % of the quota: 4294967296, 5368709120 and 5422396211
		// bytes (integer division). The first two give the running-out text and the last gives the
		// error.
		long[] used = {usage.getQuotaBytes() * 80 / 100, usage.getQuotaBytes(), usage.getQuotaBytes() * 101 / 100};
		int[] texts = {R.string.NOTIFICATION_QUOTA_RUNNING_OUT, R.string.NOTIFICATION_QUOTA_RUNNING_OUT,
				R.string.ERROR_USING_TOO_MUCH_CLOUD_SPACE};
		for (int i = 0; i < used.length; i++) {
			// Each level is stored, and then a fresh dialog is opened to read its status text.
			usage.setTotalBytes(used[i]);
			ClientPreferences.setQuota(usage);
			assertEquals(app.getString(texts[i]), ((TextView) openQuotaDialog(activity).findViewById(R.id.status_text)).getText().toString());
		}
		quota = openQuotaDialog(activity);

		// Get more space opens the purchase screen.
		quota.findViewById(R.id.get_more_space_button).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(IapActivity.class.getName(), started.getComponent().getClassName());

		// While a purchase is being processed, no second one starts.
		ClientPreferences.setIapPurchaseActive(true);
		openQuotaDialog(activity).findViewById(R.id.get_more_space_button).performClick();
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			assertTrue(!IapActivity.class.getName().equals(next.getComponent().getClassName()));
		}
		assertTrue(TestSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(app.getString(R.string.PURCHASE_PROCESSING_TITLE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
