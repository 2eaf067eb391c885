/*
 * Signs a test user in, starts the app's notification long poll and listens for its broadcasts. It
 * then changes a file and the subscription end on the test server and waits until the matching
 * content types have been broadcast.
 */
package com.telteno.mobile.sync.notification2;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification long-poll turns server changes into the UEB_NOTIFICATION broadcast. */
@RunWith(RobolectricTestRunner.class)
public class UebTest {
	@Test
	public void serverChangesArriveAsNotifications() throws Exception {
		SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
		TestSession.signIn("t4-ueb");
		TestSession.setUpDevice("T4 Phone");
		ClientPreferences.setInitialSyncCompleted(true, "");
		app.startUeb();
		try {
			List<String> types = new ArrayList<>();
			// The receiver appends each broadcast's content-type extra to the list, or null when
			// the extra is absent; the waits below read that list.
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					types.add(intent.getStringExtra("com.telteno.mobile.sync.UEB_NOTIFICATION_CONTENT_TYPE_EXTRA"));
				}
			}, new IntentFilter("com.telteno.mobile.sync.UEB_NOTIFICATION"));
			// Let the first answers (the device just made, states seen by earlier sessions) pass.
			long end = System.currentTimeMillis() + 1000;
			// The result is ignored, because the wait only lets one second pass; the types
			// gathered meanwhile are dropped on the next line.
			TestSession.waitFor(() -> System.currentTimeMillis() > end);
			types.clear();

			// A file written under the Web device folder is expected to come back as an fsio:file
			// type.
			TestServer.get().putFile("t4-ueb", "/me/files/devices/Web/n.txt", new byte[] {1});
			assertTrue(TestSession.waitFor(() -> types.contains("fsio:file")));
			// The new end date, 90 days ahead, is expected to come back as an fsio:account type.
			TestServer.get().setSubscriptionEnd("t4-ueb", new Date(System.currentTimeMillis() + 86400000L * 90));
			assertTrue(TestSession.waitFor(() -> types.contains("fsio:account")));
		} finally {
			// Stopped in finally, so a failed wait does not leave the poll running.
			app.stopUeb();
		}
	}
}
