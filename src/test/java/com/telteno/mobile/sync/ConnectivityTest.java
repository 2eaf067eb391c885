/*
 * Robolectric tests that set the active network on the shadow ConnectivityManager and check how
 * the app reacts. network() sets a connected NetworkInfo of a given type as the active network, or
 * clears it when the type is negative. change() does the same, then sends the system connectivity
 * broadcast and reports what FileTransferService was asked to do. The first test checks the
 * offline state and its notification title after each broadcast. The second reads
 * SyncApplication.getNetworkRestriction() right after network(), with no broadcast at all.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network changes move the app offline and online, pausing and resuming its services. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
	private final SyncApplication app = (SyncApplication) SyncApplication.getAppContext();

	private void network(int type, boolean roaming) {
		// A negative type means no network, so the active info becomes null. Otherwise the info is
		// CONNECTED, of the given type, with subtype 0 and marked available.
		NetworkInfo info = type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		if (info != null) {
			// Roaming can only be marked on a real info; for no network there is nothing to mark.
			info.setRoaming(roaming);
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The system's connectivity broadcast; returns the action of the next FileTransferService start. */
	private String change(int type) {
		network(type, false);
		// The empty loop body is meant: it drains services started earlier, so the loop below sees
		// only starts caused by this broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Receivers run on the main looper, so it must idle before the started services are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Other services' starts are used up and skipped; null comes back when no
		// FileTransferService start is queued.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (FileTransferService.class.getName().equals(i.getComponent().getClassName())) {
				return i.getAction();
			}
		}
		return null;
	}

	@Test
	public void networkChangesSwitchOfflineState() throws Exception {
		// Online, with no recent online request, whatever earlier tests in this JVM left.
		Field offline = OfflineState.class.getDeclaredField("offline");
		offline.setAccessible(true);
		// Both fields are static, so the target object is null.
		offline.set(null, false);
		Field lastOnline = OfflineState.class.getDeclaredField("lastOnlineRequest");
		lastOnline.setAccessible(true);
		lastOnline.set(null, 0L);
		ClientPreferences.setWifiOnly(false);
		assertEquals(FileTransferService.PAUSE_UPLOAD_ACTION, change(-1));
		assertTrue(OfflineState.isOffline());
		assertEquals(app.getString(R.string.OFFLINE_NOTIFICATION_TITLE_CONNECTION_NOT_AVAILABLE),
				OfflineState.getNotificationTitle(app));

		// Wi-Fi only: a mobile connection keeps the app offline, for another reason.
		ClientPreferences.setWifiOnly(true);
		// The returned action is not checked here; only the offline state and the reason in its
		// title are.
		change(ConnectivityManager.TYPE_MOBILE);
		assertTrue(OfflineState.isOffline());
		assertEquals(app.getString(R.string.OFFLINE_NOTIFICATION_TITLE_MOBILE_DATA_BLOCKED),
				OfflineState.getNotificationTitle(app));

		// Wi-Fi meets the Wi-Fi-only setting, so the app goes online and the transfer service is
		// told to resume.
		assertEquals(FileTransferService.RESUME_ACTION, change(ConnectivityManager.TYPE_WIFI));
		assertFalse(OfflineState.isOffline());
	}

	@Test
	public void networkRestrictionFollowsWifiOnlyAndRoaming() {
		ClientPreferences.setWifiOnly(false);
		ClientPreferences.setRoamingEnabled(false);
		network(-1, false);
		// With no active network the result is ALLOW.
		assertEquals(NetworkRestriction.ALLOW, SyncApplication.getNetworkRestriction());
		network(ConnectivityManager.TYPE_MOBILE, false);
		assertEquals(NetworkRestriction.ALLOW, SyncApplication.getNetworkRestriction());
		network(ConnectivityManager.TYPE_MOBILE, true);
		// Mobile while roaming, with roaming off, gives ROAMING_DISABLED; turning roaming on lifts
		// it.
		assertEquals(NetworkRestriction.ROAMING_DISABLED, SyncApplication.getNetworkRestriction());
		ClientPreferences.setRoamingEnabled(true);
		assertEquals(NetworkRestriction.ALLOW, SyncApplication.getNetworkRestriction());

		ClientPreferences.setWifiOnly(true);
		// The roaming mobile network from above is still active, and Wi-Fi-only now blocks it.
		assertEquals(NetworkRestriction.RADIO_DISABLED, SyncApplication.getNetworkRestriction());
		network(ConnectivityManager.TYPE_WIFI, false);
		assertEquals(NetworkRestriction.ALLOW, SyncApplication.getNetworkRestriction());
		// Even under Wi-Fi-only, having no network at all gives ALLOW.
		network(-1, false);
		assertEquals(NetworkRestriction.ALLOW, SyncApplication.getNetworkRestriction());
	}
}
