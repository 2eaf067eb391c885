package com.telteno.mobile.sync.util;

/**
 * States of the media player that MediaPlayerWrapper tracks, following android.media.MediaPlayer's
 * state diagram. STATE_END means the player was released.
 */
public enum PlayerState
{
    STATE_IDLE, STATE_INITIALIZED, STATE_PREPARING, STATE_PREPARED, STATE_STARTED, STATE_PAUSED,
    STATE_STOPPED, STATE_PLAYBACK_COMPLETED, STATE_ERROR, STATE_END;
}
