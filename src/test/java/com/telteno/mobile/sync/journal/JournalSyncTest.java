package com.telteno.mobile.sync.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.telteno.mobile.backend.command.DeleteFileRequest;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The journal from the stub server into SyncCacheDB, initial and incremental, paged. */
@RunWith(RobolectricTestRunner.class)
public class JournalSyncTest {
	private static final String WEB = "/me/files/devices/Web/";

	private static SyncApplication app() {
		return (SyncApplication) SyncApplication.getAppContext();
	}

	/** Runs one journal update to its end; returns the completion code of the sticky broadcast. */
	private static int sync() {
		app().getMessageStore().update();
		assertTrue(TestSession.waitFor(() -> !app().getMessageStore().isSyncing()));
		Intent last = app().registerReceiver(null,
				new IntentFilter("com.telteno.mobile.sync.journalupdater.JOURNAL_PROGRESS_BROADCAST"));
		return last.getIntExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", -1);
	}

	private static List<String> names(String parent) {
		List<String> out = new ArrayList<>();
		Cursor c = app().getSyncDatabase().rawQuery("SELECT name FROM files WHERE parent = ? ORDER BY name",
				new String[] {parent});
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	@Test
	public void journalSyncFillsAndUpdatesCache() throws Exception {
		StubServer server = TestServer.get();
		TestSession.signIn("t4-journal");
		server.putFile("t4-journal", WEB + "a.txt", "hello".getBytes());
		server.putFile("t4-journal", WEB + "b.jpg", "img".getBytes());

		assertEquals(8, sync());
		assertTrue(ClientPreferences.isInitialSyncCompleted());
		assertEquals("[a.txt, b.jpg]", names("/me/files/devices/Web").toString());

		// Incremental: an upload, a new version and a deletion elsewhere reach the cache.
		server.putFile("t4-journal", WEB + "c.mp3", "song".getBytes());
		server.putFile("t4-journal", WEB + "b.jpg", "image 2".getBytes());
		boolean[] deleted = {false};
		app().getBackendSession().sendRequest(new DeleteFileRequest(WEB + "a.txt"), r -> deleted[0] = r.isSuccessful());
		assertTrue(TestSession.waitFor(() -> deleted[0]));
		assertEquals(1, sync());
		assertEquals("[b.jpg, c.mp3]", names("/me/files/devices/Web").toString());
		assertEquals(2, MediaDatabase.getFileByPath(WEB + "b.jpg", app().getSyncDatabase()).versionId);
		// Nothing new: code 2.
		assertEquals(2, sync());
	}

	@Test
	public void initialSyncPagesUpToTheFirstJournalMax() throws Exception {
		StubServer server = TestServer.get();
		TestSession.signIn("t4-pages");
		for (int i = 0; i < 230; i++) {
			server.putFile("t4-pages", WEB + "f" + (1000 + i) + ".txt", new byte[] {1});
		}
		// An initial sync that stopped after a page (journal id 3) kept the journal max it started
		// with: the rest, 206 entries, is read in pages of 200 up to that bound, and what lies
		// beyond it comes with the next update.
		ClientPreferences.setInitialSyncJournalMax(210);
		ClientPreferences.setLastJournalRevision(3L);
		server.putFile("t4-pages", WEB + "late.txt", new byte[] {2});
		assertEquals(8, sync());
		List<String> files = names("/me/files/devices/Web");
		assertEquals(206, files.size());
		assertEquals("f1001.txt", files.get(0));
		assertEquals("f1206.txt", files.get(205));
		assertEquals(1, sync());
		files = names("/me/files/devices/Web");
		assertEquals(230, files.size());
		assertEquals("late.txt", files.get(229));
	}
}
