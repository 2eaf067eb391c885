package com.telteno.mobile.sync.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps one android.media.MediaPlayer for the media player service. It keeps track of the player's
 * state so that calls made in a state the player does not allow are skipped, takes audio focus
 * before playback starts and reports focus changes, failed calls and state changes to its owner.
 * The player itself is created by initialize() (or the first setDataSource) and dropped by
 * release().
 */
public class MediaPlayerWrapper implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private static final String TAG = "MediaPlayerWrapper";
    /** Volume used while another application holds transient audio focus that allows ducking. */
    private static final float DUCK_VOLUME = 0.2f;

    private final AudioManager audioManager;
    private AudioFocusListener owner;

    private MediaPlayer player;
    private PlayerState state = PlayerState.STATE_IDLE;
    private boolean dataSourceSet;
    private boolean streaming;
    private boolean hasAudioFocus;

    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;

    public <T extends Context & AudioFocusListener> MediaPlayerWrapper(T service)
    {
        owner = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Creates the player if there is none, otherwise brings it back to the idle state so that a
     * new data source can be set.
     */
    public final void initialize()
    {
        if (player == null)
        {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(bufferingListener);
            player.setOnInfoListener(infoListener);
            player.setOnSeekCompleteListener(seekCompleteListener);
            player.setOnVideoSizeChangedListener(videoSizeListener);
            dataSourceSet = false;
            streaming = false;
            setState(PlayerState.STATE_IDLE);
        }
        else if (state != PlayerState.STATE_IDLE)
        {
            reset();
        }
    }

    public final void setDisplay(SurfaceHolder holder)
    {
        if (player != null)
        {
            player.setDisplay(holder);
        }
    }

    /**
     * Sets a file or network address as the source. An http(s) address counts as streaming.
     */
    public final void setDataSource(String uri)
    {
        if (player == null || state != PlayerState.STATE_IDLE)
        {
            initialize();
        }
        try
        {
            player.setDataSource(uri);
            dataSourceSet = true;
            streaming = uri != null && uri.startsWith("http");
            setState(PlayerState.STATE_INITIALIZED);
        }
        catch (Exception e)
        {
            fail(e);
        }
    }

    /**
     * Sets the first length bytes of an open file as the source.
     */
    public final void setDataSource(FileDescriptor fd, long length)
    {
        if (player == null || state != PlayerState.STATE_IDLE)
        {
            initialize();
        }
        try
        {
            player.setDataSource(fd, 0, length);
            dataSourceSet = true;
            streaming = false;
            setState(PlayerState.STATE_INITIALIZED);
        }
        catch (Exception e)
        {
            fail(e);
        }
    }

    public final boolean hasDataSource()
    {
        return dataSourceSet;
    }

    public final boolean hasSource()
    {
        return hasDataSource();
    }

    public final boolean isStreaming()
    {
        return streaming;
    }

    /**
     * Starts preparing the source. The prepared listener is called when playback can start.
     */
    public final void prepare()
    {
        prepareAsync();
    }

    public final void prepareAsync()
    {
        if (player == null || (state != PlayerState.STATE_INITIALIZED && state != PlayerState.STATE_STOPPED))
        {
            Logger.logDebug(TAG, "prepare skipped in state " + state.name());
            return;
        }
        try
        {
            player.prepareAsync();
            setState(PlayerState.STATE_PREPARING);
        }
        catch (Exception e)
        {
            fail(e);
        }
    }

    public final boolean isPrepared()
    {
        return state == PlayerState.STATE_PREPARED || state == PlayerState.STATE_STARTED
                || state == PlayerState.STATE_PAUSED || state == PlayerState.STATE_PLAYBACK_COMPLETED;
    }

    /**
     * Takes the audio focus and restores the full volume; called right before start().
     */
    public final void prepareForStart()
    {
        if (!hasAudioFocus)
        {
            hasAudioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        if (player != null)
        {
            player.setVolume(1.0f, 1.0f);
        }
    }

    public final void start()
    {
        if (!isPrepared())
        {
            Logger.logDebug(TAG, "start skipped in state " + state.name());
            return;
        }
        try
        {
            player.start();
            setState(PlayerState.STATE_STARTED);
        }
        catch (Exception e)
        {
            fail(e);
        }
    }

    public final boolean isPlaying()
    {
        return player != null && state == PlayerState.STATE_STARTED;
    }

    public final void pause()
    {
        if (state == PlayerState.STATE_STARTED)
        {
            try
            {
                player.pause();
                setState(PlayerState.STATE_PAUSED);
            }
            catch (Exception e)
            {
                fail(e);
            }
        }
    }

    public final void stop()
    {
        if (isPrepared())
        {
            try
            {
                player.stop();
                setState(PlayerState.STATE_STOPPED);
            }
            catch (Exception e)
            {
                fail(e);
            }
        }
        abandonAudioFocus();
    }

    /**
     * Stops a network source; a local source keeps playing.
     */
    public final void stopStreaming()
    {
        if (streaming)
        {
            stop();
            reset();
        }
    }

    public final void reset()
    {
        if (player != null)
        {
            player.reset();
            setState(PlayerState.STATE_IDLE);
        }
        dataSourceSet = false;
        streaming = false;
        abandonAudioFocus();
    }

    /**
     * Releases the player. A later initialize() creates a new one.
     */
    public final void release()
    {
        abandonAudioFocus();
        if (player != null)
        {
            player.release();
            player = null;
            dataSourceSet = false;
            streaming = false;
            setState(PlayerState.STATE_END);
        }
    }

    /**
     * Gives up the audio focus and stops reporting to the owner.
     */
    public final void close()
    {
        abandonAudioFocus();
        owner = null;
    }

    public final int getCurrentPosition()
    {
        if (isPrepared() || state == PlayerState.STATE_STOPPED)
        {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public final void seekTo(int msec)
    {
        if (isPrepared())
        {
            player.seekTo(msec);
        }
    }

    /**
     * Plays on at a low volume while another application briefly holds the audio focus.
     */
    public final void lowerVolume()
    {
        if (player != null)
        {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        }
    }

    public final void setBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
    {
        bufferingListener = listener;
        if (player != null)
        {
            player.setOnBufferingUpdateListener(listener);
        }
    }

    public final void setCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        completionListener = listener;
    }

    public final void setErrorListener(MediaPlayer.OnErrorListener listener)
    {
        errorListener = listener;
    }

    public final void setInfoListener(MediaPlayer.OnInfoListener listener)
    {
        infoListener = listener;
        if (player != null)
        {
            player.setOnInfoListener(listener);
        }
    }

    public final void setPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        preparedListener = listener;
    }

    public final void setSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener)
    {
        seekCompleteListener = listener;
        if (player != null)
        {
            player.setOnSeekCompleteListener(listener);
        }
    }

    public final void setVideoSizeListener(MediaPlayer.OnVideoSizeChangedListener listener)
    {
        videoSizeListener = listener;
        if (player != null)
        {
            player.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp)
    {
        setState(PlayerState.STATE_PREPARED);
        if (preparedListener != null)
        {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        if (state != PlayerState.STATE_ERROR)
        {
            setState(PlayerState.STATE_PLAYBACK_COMPLETED);
        }
        abandonAudioFocus();
        if (completionListener != null)
        {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra)
    {
        setState(PlayerState.STATE_ERROR);
        if (errorListener != null)
        {
            return errorListener.onError(mp, what, extra);
        }
        return false;
    }

    @Override
    public final void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
        case AudioManager.AUDIOFOCUS_GAIN:
            hasAudioFocus = true;
            if (player != null)
            {
                player.setVolume(1.0f, 1.0f);
            }
            if (owner != null)
            {
                owner.onAudioFocusGained();
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            lowerVolume();
            if (owner != null)
            {
                owner.onAudioFocusLost(true);
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            hasAudioFocus = false;
            // fall through
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (owner != null)
            {
                owner.onAudioFocusLost(false);
            }
            break;
        default:
            Logger.logDebug(TAG, "Unhandled audio focus change " + focusChange);
            break;
        }
    }

    private void abandonAudioFocus()
    {
        if (hasAudioFocus)
        {
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }
    }

    private void setState(PlayerState newState)
    {
        PlayerState oldState = state;
        state = newState;
        if (oldState != newState && owner != null)
        {
            owner.onStateChanged(oldState, newState);
        }
    }

    /**
     * A player call threw: the player is in the error state until it is reset.
     */
    private void fail(Exception e)
    {
        MediaError error;
        if (e instanceof IOException)
        {
            error = MediaError.IO_ERROR;
        }
        else if (e instanceof IllegalArgumentException)
        {
            error = MediaError.ILLEGAL_ARGUMENT;
        }
        else if (e instanceof SecurityException)
        {
            error = MediaError.SECURITY;
        }
        else
        {
            error = MediaError.ILLEGAL_STATE;
        }
        Logger.logWarning(TAG, "Player call failed: " + error.name() + " " + e);
        dataSourceSet = false;
        setState(PlayerState.STATE_ERROR);
        if (owner != null)
        {
            owner.onMediaError(player, error, e);
        }
    }
}
