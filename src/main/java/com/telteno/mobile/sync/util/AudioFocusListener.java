package com.telteno.mobile.sync.util;

import android.media.MediaPlayer;

/**
 * Receives the audio focus changes, failed player calls and state changes of a MediaPlayerWrapper.
 */
public interface AudioFocusListener
{
    void onAudioFocusGained();

    /**
     * @param canDuck true when the loss is transient and playback may go on at a lower volume
     */
    void onAudioFocusLost(boolean canDuck);

    void onMediaError(MediaPlayer mp, MediaError what, Exception e);

    void onStateChanged(PlayerState fromState, PlayerState toState);
}
