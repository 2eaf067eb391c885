package com.telteno.mobile.sync.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.metadata.StarringRequestBuilder;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A metadata change notice runs the changed-metadata search, whose keys are marked
 * outdated and filled in again from the server by the metadata worker.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataSyncTest {
	@Test
	public void changedMetadataIsSearchedAndFilledIn() throws Exception {
		SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
		// A search of an earlier application in this JVM may still be outstanding.
		SearchManager.currentSearch = null;
		SearchManager.pendingSearch = null;
		String key = "/me/files/devices/Web/x.jpg";
		TestSession.signIn("t4-meta");
		TestServer.get().putFile("t4-meta", key, "jpeg".getBytes());
		TestServer.get().putFile("t4-meta", "/me/files/devices/Web/y.txt", "text".getBytes());
		app.getMessageStore().update();
		assertTrue(TestSession.waitFor(() -> ClientPreferences.isInitialSyncCompleted() && !app.getMessageStore().isSyncing()));
		String since = ClientPreferences.getLastSearchTimestamp();
		MediaItem item = MediaDatabase.getFileByPath(key, app.getSyncDatabase());
		assertFalse(item.isStarred());

		// Starred by another client: the server's user metadata changes, the cached row not yet.
		boolean[] done = {false};
		app.getBackendSession().sendRequest(new StarringRequestBuilder(Collections.singletonMap(item, true)).getBatch(),
				r -> done[0] = r.isSuccessful());
		assertTrue(TestSession.waitFor(() -> done[0]));
		assertFalse(MediaDatabase.getFileByPath(key, app.getSyncDatabase()).isStarred());
		shadowOf(app).clearBroadcastIntents();

		// What the notification session calls for an fsio:metadata notice.
		app.onMetadataChanged();
		assertTrue(TestSession.waitFor(() -> MediaDatabase.getFileByPath(key, app.getSyncDatabase()).isStarred()));
		assertTrue(TestSession.waitFor(() -> broadcast("com.telteno.mobile.sync.METADATA_UPDATE_PROGRESS")));
		item = MediaDatabase.getFileByPath(key, app.getSyncDatabase());
		assertEquals(1, item.loadState);
		// The search moved on: the next one asks only for what changed after the starring.
		assertTrue(ClientPreferences.getLastSearchTimestamp().compareTo(since) > 0);
	}

	private static boolean broadcast(String action) {
		for (Intent i : shadowOf((SyncApplication) SyncApplication.getAppContext()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}
}
