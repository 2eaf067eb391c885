package com.telteno.mobile.sync.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.TestSession;
import com.telteno.mobile.sync.filetransfer.FileTransferService;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Video and background audio playback, page changes, viewer events (a JVM of its own: a second viewer in one JVM finds the first one's state). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Test
	public void streamsPlayAcrossPagesAndInBackgroundAndStopOnEvents() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		ActivityController<FullScreenActivity> controller = FullScreenTest.openInViewer("t6-listener", "clip.mp4", mp4(320, 240), "song.mp3");
		FullScreenActivity viewer = controller.get();
		View play = viewer.findViewById(R.id.fullscreenControlsPlay);
		// A video streams at the size the server names for it.
		play.performClick();
		assertTrue(TestSession.waitFor(() -> viewer.player != null && viewer.player.isPlaying()));
		// A size that the player reports later reaches the view, which keeps the video's shape.
		MediaPlayer mp = ReflectionHelpers.getField(viewer.player, "player");
		MediaPlayer.OnVideoSizeChangedListener sizes = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		sizes.onVideoSizeChanged(mp, 640, 360);
		View video = ReflectionHelpers.getField(viewer, "videoView");
		video.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
		assertEquals(562, video.getMeasuredHeight());
		viewer.pager.setCurrentItem(1);
		play.performClick();
		// The stream address comes from the server's metadata, then the player starts.
		assertTrue(TestSession.waitFor(() -> viewer.player != null && viewer.player.isPlaying()));
		assertTrue(viewer.player.isStreaming());
		assertTrue(FullScreenActivity.isStreaming());
		// Leaving the paused song ends the streaming state and uploads resume; back on it, Play plays it.
		play.performClick();
		while (shadowOf(FullScreenTest.app()).getNextStartedService() != null) { /* drop earlier starts */ }
		viewer.pager.setCurrentItem(0);
		assertTrue(TestSession.waitFor(() -> !FullScreenActivity.isStreaming()));
		Intent started;
		while ((started = shadowOf(FullScreenTest.app()).getNextStartedService()) != null
				&& !FileTransferService.RESUME_ACTION.equals(started.getAction())) { /* other services */ }
		assertTrue(started != null);
		viewer.pager.setCurrentItem(1);
		play.performClick();
		assertTrue(TestSession.waitFor(() -> viewer.player.isPlaying()));

		// The user leaves the viewer; the service keeps playing with a notification back to it.
		controller.pause();
		assertTrue(viewer.player.isPlaying());
		Notification notification = shadowOf(FullScreenTest.player).getLastForegroundNotification();
		assertEquals(FullScreenActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		controller.resume();
		assertTrue(shadowOf(FullScreenTest.player).isForegroundStopped());

		// Headphones unplugged pause the playback; a logout ends the stream.
		FullScreenTest.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(viewer.player.isPlaying());
		// The service's toggle action (as a media button would send it) plays on.
		FullScreenTest.player.onStartCommand(new Intent("com.telteno.mobile.sync.action.TogglePlayback"), 0, 1);
		assertTrue(viewer.player.isPlaying());
		FullScreenTest.app().getBackendClient().logout();
		assertTrue(TestSession.waitFor(() -> !viewer.player.isStreaming() && !viewer.player.isPlaying()));
	}

	/** An MP4 file's boxes down to a video track header that names its size. */
	static byte[] mp4(int width, int height) {
		ByteBuffer b = ByteBuffer.allocate(108).putInt(108).put("moov".getBytes()).putInt(100).put("trak".getBytes())
				.putInt(92).put("tkhd".getBytes());
		return b.putInt(100, width << 16).putInt(104, height << 16).array();
	}
}
