/*
 * Reacts to three broadcast actions for the full screen activity: offline-state changes, error
 * broadcasts and headphone removal. An offline-state change while not streaming refreshes the
 * pager window and, if the activity is resumed, shows a long, vertically centered toast for a lost
 * or restored connection. A logout error stops streaming playback. The audio-becoming-noisy event
 * pauses a playing player. Other actions are ignored.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

/**
 * The broadcast receiver listening actions related to full screen view.
 */
final class FullScreenReceiver extends BroadcastReceiver {

	/**
	 * Activity receiving actions related to full screen view.
	 */
	final FullScreenActivity activity;
	
	/**
	 * Create receiver for activity to receive broadcast intents.
	 * @param activity The full screen activity.
	 */
	FullScreenReceiver(FullScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String intentType = intent.getAction();
		if(intentType.equals("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED"))	{
			// During streaming neither the window refresh nor the toast happens.
			if (!FullScreenActivity.isStreaming()) {
				activity.pagerAdapter.refreshWindow();
				// The toast appears only while the activity is resumed, but the window refresh
				// happens either way.
				if(activity.resumed) {
					// Show a toast telling whether the connection was lost or restored.
					View view = activity.getLayoutInflater().inflate(R.layout.offline_toast_layout,
							(ViewGroup) activity.findViewById(R.id.offline_toast_root));
					TextView text = (TextView) view.findViewById(R.id.offline_toast_text);
					ImageView icon = (ImageView) view.findViewById(R.id.offline_toast_icon);
					// The state is read from OfflineState when the broadcast is handled, not from
					// the intent's extras.
					if (OfflineState.isOffline()) {
						icon.setImageResource(R.drawable.quota_offline);
						text.setText(activity.getString(R.string.HOST_CONNECTION_LOST));
					}
					else {
						icon.setImageResource(R.drawable.quota1);
						text.setText(activity.getString(R.string.NETWORK_CONNECTION_RESTORED_TITLE));
					}
					Toast toast = new Toast(activity.getApplicationContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(view);
					toast.show();
				}
			}
			
		}
		else if(intentType.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
			ErrorReporter reporter = new ErrorReporter(intent);
			ErrorClass errorClass = reporter.getErrorClass();

			// On logout, stop the streaming playback.
			if (errorClass != null && errorClass.equals(ErrorClass.ERROR_CLASS_LOGOUT)) {
				// Nothing happens without a player or when it is not streaming, and other error
				// classes are ignored.
				if (activity.player != null && activity.player.isStreaming()) {
					activity.player.stopStreaming();
				}
			}
		}
		else if (intentType.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// An idle or already paused player is left untouched when headphones are unplugged.
			if (activity.player != null && activity.player.isPlaying()) {
				Logger.logDebug("FullScreenActivity", "Headphones disconnected - audio becoming noisy so pausing play back.");
				activity.pausePlayback();
			}
		}
	}
	
}
