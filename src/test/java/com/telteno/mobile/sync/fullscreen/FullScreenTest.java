package com.telteno.mobile.sync.fullscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telteno.mobile.sync.FilterConfiguration;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.MainScreen;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.cache.CacheSelections;
import com.telteno.mobile.sync.cache.CacheWindow;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Full-screen viewer. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
	static final String PHONE = "/me/files/devices/Phone/";

	static MediaPlayerService player;

	static SyncApplication app() {
		return (SyncApplication) SyncApplication.getAppContext();
	}

	static View cell(GridView grid) {
		grid.getAdapter().getView(0, null, grid);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return grid.getAdapter().getView(0, null, grid);
	}

	/** Waits until no cache window refresh is in flight. */
	static void settle() throws Exception {
		java.lang.reflect.Field refresh = CacheWindow.class.getDeclaredField("refreshThread");
		refresh.setAccessible(true);
		TestSession.waitFor(() -> refresh.get(MediaDatabase.getCacheManager()) == null);
	}

	/** Signs in with `name` (and 2 KB files `beside`, stored before it) on the server and taps `name` in the main grid; returns the viewer. */
	static ActivityController<FullScreenActivity> openInViewer(String login, String name, byte[] bytes, String... beside) throws Exception {
		TestSession.signIn(login);
		TestSession.setUpDevice("Phone");
		MainScreen.freshCacheWindow();
		FilterConfiguration.resetFilters();
		CacheSelections.clearSelections();
		for (String other : beside) {
			TestServer.get().putFile(login, PHONE + other, new byte[2048]);
		}
		TestServer.get().putFile(login, PHONE + name, bytes);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSession.waitFor(() -> ClientPreferences.isInitialSyncCompleted())
				|| TestSession.waitFor(() -> ClientPreferences.isInitialSyncCompleted()));
		// The home grid lists the phone's folder; the user opens it and taps the file.
		GridView grid = (GridView) main.findViewById(R.id.grid);
		assertTrue(TestSession.waitFor(() -> grid.getAdapter().getCount() == 1));
		grid.getOnItemClickListener().onItemClick(grid, cell(grid), 0, 0);
		assertTrue(TestSession.waitFor(() -> grid.getAdapter().getCount() == 1 + beside.length
				&& name.equals(((TextView) cell(grid).findViewById(R.id.gridColumnFileName)).getText().toString())));
		while (shadowOf(app()).getNextStartedActivity() != null) { /* drop earlier starts */ }
		// A refresh landing in the grid before the viewer takes the cache window over would scroll
		// to the tapped item and clear it: tap with none in flight.
		View tapped = cell(grid);
		settle();
		grid.getOnItemClickListener().onItemClick(grid, tapped, 0, 0);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
		// The system starts the viewer's player service when the viewer binds it.
		player = Robolectric.buildService(MediaPlayerService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MediaPlayerService.class),
				player.onBind(new Intent(app(), MediaPlayerService.class)));
		ActivityController<FullScreenActivity> controller = Robolectric.buildActivity(FullScreenActivity.class, started).setup();
		TextView title = (TextView) controller.get().findViewById(R.id.fullscreenInfoTitle);
		// up to 2 x 10 s on a busy machine
		assertTrue(
				TestSession.waitFor(() -> name.equals(title.getText().toString()))
				|| TestSession.waitFor(() -> name.equals(title.getText().toString())));
		// The viewer's own refresh rebuilds the page when it lands, which stops a download or
		// playback started before it.
		settle();
		return controller;
	}

	@Test
	public void documentOpensWithExternalApp() throws Exception {
		byte[] bytes = "meeting notes".getBytes("UTF-8");
		FullScreenActivity viewer = openInViewer("t6-viewer", "notes.txt", bytes).get();
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.fullscreenPosition)).getText().toString());
		viewer.actionButton.performClick();
		Intent[] view = new Intent[1];
		assertTrue(TestSession.waitFor(() -> (view[0] = shadowOf(app()).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("text/plain", view[0].getType());
		File copy = new File(view[0].getData().getPath());
		assertEquals(viewer.getExternalCacheDir(), copy.getParentFile());
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
	}
}
