/*
 * Syncs one file whose bytes are not a real image and asks the offline store's ThumbnailCache for
 * its grid thumbnail. The callback records the result. The test then checks that a bitmap arrives
 * and that a file named by ThumbnailCache2.buildCacheKey is written under the THUMB cache folder.
 * A second request must deliver a bitmap again.
 */
package com.telteno.mobile.sync.thumbcache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Grid thumbnails are downloaded from the preview URL into the THUMB cache and then served from it. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
	/**
	 * One-slot holder that the callback writes into; a null drawable is stored as the string
	 * "null". The non-null wait then also ends when loading yields nothing, and the later cast or
	 * instanceof check fails instead of the wait timing out.
	 */
	private final Object[] loaded = new Object[1];
	private final ThumbnailCallback callback = new ThumbnailCallback() {
		@Override
		public boolean isCancelled() {
			// Never cancelled, so the load always runs to its onLoaded call.
			return false;
		}

		@Override
		public void onLoadStarted() {
		}

		@Override
		public void onLoaded(MediaItem item, BitmapDrawable drawable) {
			loaded[0] = drawable == null ? "null" : drawable;
		}
	};

	@Test
	public void gridThumbnailIsDownloadedOnceAndCached() throws Exception {
		SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
		TestSession.signIn("t4-thumb");
		TestServer.get().putFile("t4-thumb", "/me/files/devices/Web/p.jpg", "not really a jpeg".getBytes());
		app.getMessageStore().update();
		assertTrue(TestSession.waitFor(() -> ClientPreferences.isInitialSyncCompleted() && !app.getMessageStore().isSyncing()));
		MediaItem item = MediaDatabase.getFileByPath("/me/files/devices/Web/p.jpg", app.getSyncDatabase());
		assertNotNull(item.getThumbnail());

		ThumbnailCache cache = app.getOfflineStore();
		// A non-null return is expected on this first request, against null on the repeat below.
		assertNotNull(cache.fetchThumbnail(item, item.getThumbnail(), callback));
		assertTrue(TestSession.waitFor(() -> loaded[0] != null));
		BitmapDrawable drawable = (BitmapDrawable) loaded[0];
		assertTrue(drawable.getBitmap().getWidth() > 0);
		File dir = new File(app.getCacheDir(), "THUMB");
		// The expected file name is built from the item's unique key, version id and thumbnail
		// width and height; a length above zero shows that bytes were written there.
		String name = ThumbnailCache2.buildCacheKey(item.uniqueKey, item.versionId, item.getThumbnail().width,
				item.getThumbnail().height);
		assertTrue(new File(dir, name).length() > 0);

		// The second request is answered from the cache file, with no download.
		loaded[0] = null;
		// Null is expected here, while the first call returned non-null, and the callback must
		// still hand over a BitmapDrawable.
		assertNull(cache.fetchThumbnail(item, item.getThumbnail(), callback));
		assertTrue(TestSession.waitFor(() -> loaded[0] != null));
		assertTrue(loaded[0] instanceof BitmapDrawable);
	}
}
