/*
 * Checks that a streaming-state broadcast starts FileTransferService with the pause-upload or
 * resume action, and that a media-mounted broadcast starts OfflineService's resume and moves the
 * offline cache into the app's external files folder. send discards earlier started services,
 * sends the broadcast, runs the main looper and returns what it started; set writes private static
 * boolean fields by reflection to put the app in the needed state first.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.offline.OfflineService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Streaming pauses and resumes uploads; a mounted SD card brings the offline cache back. */
@RunWith(RobolectricTestRunner.class)
public class StreamingStateTest {
	private final SyncApplication app = (SyncApplication) SyncApplication.getAppContext();

	/** Sends the broadcast; returns the actions of the services it started. */
	private List<String> send(Intent intent) {
		// The empty loop discards services started earlier, so the result holds only those started
		// by this broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// Entries read "<short class name> <action>", which is why the expected prefixes below
			// end in a space.
			started.add(i.getComponent().getShortClassName() + " " + i.getAction());
		}
		return started;
	}

	/**
	 * Writes a static boolean field, hence the null target; it works for no other field kind.
	 */
	private static void set(Class<?> c, String field, boolean value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.setBoolean(null, value);
	}

	private List<String> streaming(boolean on) throws Exception {
		// The state FullScreenActivity keeps while it plays a stream, then its broadcast.
		set(FullScreenActivity.class, "streamingActive", on);
		return send(new Intent("com.telteno.mobile.sync.FullScreenActivity.STREAMING_STATE_CHANGED"));
	}

	@Test
	public void streamingAndMountsDriveServices() throws Exception {
		String transfer = ".filetransfer.FileTransferService ";
		set(OfflineState.class, "offline", false);
		assertTrue(streaming(true).contains(transfer + FileTransferService.PAUSE_UPLOAD_ACTION));
		assertTrue(streaming(false).contains(transfer + FileTransferService.RESUME_ACTION));

		// Token, uuid and a cache directory initialised with null make the app look signed in
		// before the mount; exactly one OfflineService resume must follow, and the cache path must
		// end with a separator.
		ClientPreferences.setOneIdToken(app, "token");
		ClientPreferences.setOneIdUserUuid("uuid");
		OfflineState.initCacheDirectory(null);
		List<String> started = send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		assertEquals("[.offline.OfflineService " + OfflineService.RESUME_ACTION + "]", started.toString());
		assertEquals(new File(app.getExternalFilesDir(null), "offline").getAbsolutePath() + File.separator,
				OfflineState.getCacheDirectory());
	}
}
