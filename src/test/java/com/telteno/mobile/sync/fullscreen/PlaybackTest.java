package com.telteno.mobile.sync.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** I2 background audio playback, I3 viewer events (a JVM of its own: a second viewer in one JVM finds the first one's state). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Test
	public void audioStreamsPlaysOnInBackgroundAndStopsOnEvents() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		ActivityController<FullScreenActivity> controller = FullScreenTest.openInViewer("t6-listener", "song.mp3", new byte[2048]);
		FullScreenActivity viewer = controller.get();
		viewer.findViewById(R.id.fullscreenControlsPlay).performClick();
		// The stream address comes from the server's metadata, then the player starts.
		assertTrue(TestSession.waitFor(() -> viewer.player != null && viewer.player.isPlaying()));
		assertTrue(viewer.player.isStreaming());
		assertTrue(FullScreenActivity.isStreaming());

		// I2: the user leaves the viewer; the service keeps playing with a notification back to it.
		controller.pause();
		assertTrue(viewer.player.isPlaying());
		Notification notification = shadowOf(FullScreenTest.player).getLastForegroundNotification();
		assertEquals(FullScreenActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		controller.resume();
		assertTrue(shadowOf(FullScreenTest.player).isForegroundStopped());

		// I3: headphones unplugged pause the playback; a logout ends the stream.
		FullScreenTest.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(viewer.player.isPlaying());
		// The service's toggle action (as a media button would send it) plays on.
		FullScreenTest.player.onStartCommand(new Intent("com.telteno.mobile.sync.action.TogglePlayback"), 0, 1);
		assertTrue(viewer.player.isPlaying());
		FullScreenTest.app().getBackendClient().logout();
		assertTrue(TestSession.waitFor(() -> !viewer.player.isStreaming() && !viewer.player.isPlaying()));
	}
}
