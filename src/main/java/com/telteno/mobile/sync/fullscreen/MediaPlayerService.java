/*
 * Android service that owns one MediaPlayerWrapper and forwards its events to whichever activity
 * is registered as the foreground activity. onCreate builds the wrapper and registers the service
 * for all seven of its callbacks. Each callback then passes the event to a listener cast from the
 * foreground activity, or only logs it when no listener is set. Start intents drive play, pause,
 * rewind, toggle and stop on the same wrapper. showNotification and hideNotification move the
 * service into and out of the foreground. When onStateChanged reports STATE_END a new wrapper is
 * built, and onDestroy releases and closes the wrapper.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.IBinder;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.command.FileDetails;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.AudioFocusListener;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.MediaError;
import com.telteno.mobile.sync.util.MediaPlayerWrapper;
import com.telteno.mobile.sync.util.PlayerState;

public class MediaPlayerService extends Service
        implements MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnInfoListener,
                   MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnSeekCompleteListener,
                   MediaPlayer.OnVideoSizeChangedListener,
                   AudioFocusListener {
    static final String TAG = MediaPlayerService.class.getSimpleName();
	/**
	 * The id comes from the hash of the class's simple name. startForeground and cancel both use
	 * it, so they address the same notification.
	 */
	public static final int NOTIFICATION_ID = TAG.hashCode();
	
    private MediaPlayerWrapper mediaPlayerHandler = null;
    private NotificationManager notificationManager = null;
    /**
     * Set from Play intents; doPlay loads mediaUri only when the wrapper has no source yet.
     */
    private String mediaUri;
    private String mediaName;
    /**
     * Read only for play-failure tracking, and null until setMediaNameAndType runs.
     */
    private ItemType2 mediaType = null;
    /**
     * The activity that receives forwarded events; onAudioFocusLost also checks it.
     */
    private Activity foregroundActivity = null;

    /**
     * One binder instance is returned for every bind; clients cast it back to MediaPlayerBinder,
     * as FullScreenServiceConnection does.
     */
    private final IBinder binder = new MediaPlayerBinder(this);

    /*
     * MediaPlayer event listeners
     */
    private OnBufferingUpdateListener bufferingListener;
    /**
     * Like bufferingListener, each field holds the foreground activity when it implements that
     * interface; otherwise the field keeps its earlier value until a null activity clears all of
     * them.
     */
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeListener;

    /**
     * A null type throws NullPointerException at type.name() before either field is set.
     */
    protected final void setMediaNameAndType(final String name, final ItemType2 type) {
        Logger.logDebug(TAG, "setMediaNameAndType, name: " + name + ", type: " + type.name());
        mediaName = name;
        mediaType = type;
    }

    /**
     * A listener field is replaced only when the new activity implements that interface, so a
     * field for an interface it lacks still points at the previous activity. Passing null, as the
     * disconnect path does, clears all seven fields.
     */
    public final void setForegroundActivity(final Activity activity) {
        Logger.logDebug(TAG, "setForegroundActivity: " + activity);
        foregroundActivity = activity;
    	if (activity instanceof OnBufferingUpdateListener) {
    		bufferingListener = (OnBufferingUpdateListener)foregroundActivity;
    	}
    	if (foregroundActivity instanceof OnCompletionListener) {
    		completionListener = (OnCompletionListener)foregroundActivity;
    	}
    	if (foregroundActivity instanceof OnErrorListener) {
    		errorListener = (OnErrorListener)foregroundActivity;
    	}
    	if (foregroundActivity instanceof OnInfoListener) {
    		infoListener = (OnInfoListener)foregroundActivity;
    	}
    	if (foregroundActivity instanceof OnPreparedListener) {
    		preparedListener = (OnPreparedListener)foregroundActivity;
    	}
    	if (foregroundActivity instanceof OnSeekCompleteListener) {
    		seekCompleteListener = (OnSeekCompleteListener)foregroundActivity;
    	}
    	if (foregroundActivity instanceof OnVideoSizeChangedListener) {
    		videoSizeListener = (OnVideoSizeChangedListener)foregroundActivity;
    	}
    	// instanceof is false for null, so none of the casts above ran and this block alone clears
    	// the listeners.
    	if (activity == null) {
    		bufferingListener = null;
    		completionListener = null;
    		errorListener = null;
    		infoListener = null;
    		preparedListener = null;
    		seekCompleteListener = null;
    		videoSizeListener = null;
    	}
    }

	/*
	 * Service methods
	 */
	@Override
	public IBinder onBind(Intent intent) {
        Logger.logDebug(TAG, "onBind");
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// The intent is read without a null check, and actions are compared as exact strings; an
    	// unknown action is only logged.
    	String action = intent.getAction();
    	Logger.logDebug(TAG, "onStartCommand: " + action);
		// Play stores the name and URI from extras. doPlay then loads that URI only if the wrapper
		// has no source yet; otherwise it restarts the current source.
		if (action.equals("com.telteno.mobile.sync.action.Play")) {
			mediaName = intent.getStringExtra("com.telteno.mobile.sync.extra.Media.Name");
			mediaUri = intent.getStringExtra("com.telteno.mobile.sync.extra.Media.URI");

			doPlay();
		} else if (action.equals("com.telteno.mobile.sync.action.Pause")) {
			doPause();
		} else if (action.equals("com.telteno.mobile.sync.action.Rewind")) {
			// Rewind only seeks to 0; no pause or start is issued.
			mediaPlayerHandler.seekTo(0);
		} else if (action.equals("com.telteno.mobile.sync.action.Skip")) {
                        Logger.logDebug(TAG, "doSkip");
		} else if (action.equals("com.telteno.mobile.sync.action.TogglePlayback")) {
                        Logger.logDebug(TAG, "doTogglePlayback");
	    	// Toggle chooses pause or play from the wrapper's current isPlaying.
	    	if (mediaPlayerHandler.isPlaying()) {
				doPause();
	    	} else {
	    		doPlay();
	    	}
		} else if (action.equals("com.telteno.mobile.sync.action.Stop")) {
    		doStop();
    	} else {
    		Logger.logDebug(TAG, "onStartCommand: unknown action!");
    	}

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver this start.
        return Service.START_NOT_STICKY;
	}

    @Override
    public void onCreate() {
        super.onCreate();

    	Logger.logDebug(TAG, "onCreate");
    	// onCreate runs before onBind and onStartCommand, so the wrapper exists before any client
    	// or intent uses it.
    	initPlayer();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Routes all seven wrapper callbacks through this service's forwarding methods. It runs again
     * after STATE_END, which replaces the field with a new wrapper.
     */
    private void initPlayer() {
    	mediaPlayerHandler = new MediaPlayerWrapper(this);
    	mediaPlayerHandler.setBufferingUpdateListener(this);
    	mediaPlayerHandler.setCompletionListener(this);
    	mediaPlayerHandler.setErrorListener(this);
    	mediaPlayerHandler.setInfoListener(this);
    	mediaPlayerHandler.setPreparedListener(this);
    	mediaPlayerHandler.setSeekCompleteListener(this);
    	mediaPlayerHandler.setVideoSizeListener(this);
    }

    /**
     * The wrapper returned here is replaced after STATE_END and is null after onDestroy, so a
     * reference kept by a caller can be out of date.
     */
    public final MediaPlayerWrapper getMediaPlayerHandler() {
        Logger.logDebug(TAG, "getMediaPlayerHandler, " + mediaPlayerHandler);
        return mediaPlayerHandler;
    }

    @Override
    public void onDestroy() {
    	Logger.logDebug(TAG, "onDestroy");
		// The notification is removed and foreground dropped before the player is torn down.
		notificationManager.cancel(NOTIFICATION_ID);
		stopForeground(true);
		
    	if (mediaPlayerHandler != null) {
			// The field is set to null after close so that the null check in onAudioFocusLost
			// skips the player.
			mediaPlayerHandler.release();
    		mediaPlayerHandler.close();
    		mediaPlayerHandler = null;
    	}

    	super.onDestroy();
    }

    private void doPlay() {
    	Logger.logDebug(TAG, "doPlay");

    	// Without a source, this branch sets mediaUri and prepares but never calls start; the
    	// prepare result arrives through onPrepared. With a source, playback starts directly.
    	if (!mediaPlayerHandler.hasSource()) {
    		mediaPlayerHandler.setDataSource(mediaUri);
            mediaPlayerHandler.prepare();
    	} else {
    		Logger.logDebug(TAG, "startPlayback");
    		mediaPlayerHandler.start();
    	}
    }

    private void doPause() {
        Logger.logDebug(TAG, "doPause");
        mediaPlayerHandler.pause();
	}
    
    private void doStop() {
    	Logger.logDebug(TAG, "doStop");
    	mediaPlayerHandler.stop();
		// stopForeground(true) also removes the ongoing notification.
		stopForeground(true);
	}

    @Override
    public final void onMediaError(MediaPlayer mp, MediaError what, Exception e) {
        Logger.logDebug(TAG, "onError, exception: " + e);
		/* TODO is it ok to track this every time MediaPlayer changes to error? */
		OmnitureWrapper.trackPlayFailed(mediaType);
        // e may be null, in which case the literal text "null" is logged.
        String exception = "null";
        if (e != null) {
            exception = e.toString();
        }

        Logger.logDebug(TAG, "MediaPlayer error: " + what.name() + " exception: " + exception);
        // The foreground activity's onError receives 0 for both codes, so the MediaError detail
        // reaches only the log.
        if (errorListener != null) {
            errorListener.onError(mp, 0, 0);
        } else {
            Logger.logDebug(TAG, "No onError w exception listener.");
        }
    }

    @Override
    public final void onStateChanged(PlayerState fromState, PlayerState toState) {
        Logger.logDebug(TAG, "onStateChanged, old state: " + fromState.name() + ", new state: " + toState.name());
        // Any transition other than to STATE_END is only logged.
        if (toState == PlayerState.STATE_END) {

            // TODO is having to re-initialize necessary?

            /* Re-create the player once it has reached the end state. */
            initPlayer();
        }
    }

    /**
     * The parameters sit in MediaPlayer's order (player, error code, extra code) despite their
     * names, and are passed on unchanged. With no listener the result is false, meaning the error
     * is not handled.
     */
    @Override
    public boolean onError(MediaPlayer what, int extra, int arg) {
        Logger.logDebug(TAG, "onError, what: " + extra + ", error: " + arg);
		boolean result = false;
		if (errorListener != null) {
			result = errorListener.onError(what, extra, arg);
		} else {
	        Logger.logDebug(TAG, "No onError listener.");
		}
		return result;
    }

    /**
     * This method and the forwarding methods below all follow one pattern: pass the event to the
     * listener taken from the foreground activity, or log that none is set.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.logDebug(TAG, "onBufferingUpdate, percent: " + percent);
        if (bufferingListener != null) {
        	bufferingListener.onBufferingUpdate(mp, percent);
        } else {
            Logger.logDebug(TAG, "No onBufferingUpdate listener.");
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.logDebug(TAG, "onInfo, what: " + what + ", extra: " + extra);
        // Returns false, meaning not handled, when no listener is set.
        boolean result = false;
		if (infoListener != null) {
			result = infoListener.onInfo(mp, what, extra);
		} else {
	        Logger.logDebug(TAG, "No onInfo listener.");
		}
		return result;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.logDebug(TAG, "onCompletion");        
        if (completionListener != null) {
        	completionListener.onCompletion(mp);
        } else {
            Logger.logDebug(TAG, "No onCompletion listener.");
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.logDebug(TAG, "onSeekcomplete");
        if (seekCompleteListener != null) {
        	seekCompleteListener.onSeekComplete(mp);
        } else {
            Logger.logDebug(TAG, "No onSeekcomplete listener.");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.logDebug(TAG, "onPrepared");
        if (preparedListener != null) {
        	preparedListener.onPrepared(mp);
        } else {
            Logger.logDebug(TAG, "No onPrepared listener.");
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.logDebug(TAG, "onVideoSizeChanged, w: " + width + " h: " + height);
        if (videoSizeListener != null) {
        	videoSizeListener.onVideoSizeChanged(mp, width, height);
        } else {
            Logger.logDebug(TAG, "No onVideoSizeChanged listener.");
        }
    }

    @Override
    public final void onAudioFocusGained() {
        // Gaining focus only logs; playback is not resumed here.
        Logger.logDebug(TAG, "onAudioFocusGained");
    }

    @Override
    public final void onAudioFocusLost(final boolean canDuck) {
        Logger.logDebug(TAG, "onAudioFocusLost, canDuck: " + canDuck);
        // A loss that allows ducking is only logged; nothing changes in playback.
        if (canDuck) {
            Logger.logDebug(TAG, "onAudioFocusLost called with possibility to duck.");
        } else {
            // The instanceof test already excludes null. A FullScreenActivity is asked to pause
            // itself; otherwise a playing wrapper is stopped, which also leaves the foreground.
            if (foregroundActivity != null && foregroundActivity instanceof FullScreenActivity) {
                Logger.logDebug(TAG, "Asking FullscreenActivity to pause play back.");
                FullScreenActivity fullScreen = (FullScreenActivity)foregroundActivity;
                fullScreen.pausePlayback();
            } else if (mediaPlayerHandler != null && mediaPlayerHandler.isPlaying()) {
                Logger.logDebug(TAG, "No handle to FullscreenActivity, stopping play back.");
                doStop();
            } else {
                Logger.logDebug(TAG, "onAudioFocusLost not handled.");
            }
        }
    }

    public final void showNotification(final MediaItem mediaItem) {
        Logger.logDebug(TAG, "showNotification for: " + mediaItem.name);
		Intent notificationIntent = new Intent(getApplicationContext(), FullScreenActivity.class);
		// Tapping the notification opens FullScreenActivity; FLAG_UPDATE_CURRENT updates an
		// existing matching PendingIntent instead of creating another.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		int icon = R.drawable.ic_fullscreen_action_play;
		String mediaTitle = null;
		String extra = null;
		String ticker = null;
		FileDetails details = mediaItem.getDetails();
		// Both artist and title are needed for the detailed text. Example: artist A, title T and
		// source S give title T and text "A - S"; with no source the text is just "A". Otherwise
		// displayName fills the title and ticker, and the text is empty.
		if (details != null && details.artist != null && details.title != null) {
			mediaTitle = details.title;
			extra = details.sourceName;
			if (extra == null) {
				extra = details.artist;
			} else {
				extra = details.artist + " - " + extra;
			}
			ticker = getApplicationContext().getString(R.string.ARTIST_TRACK, details.artist, details.title);
		} else {
			mediaTitle = mediaItem.displayName;
			extra = "";
			ticker = mediaTitle;
		}
		
	    Notification notification = new Notification();
	    notification.icon = icon;
        // FLAG_ONGOING_EVENT stops the user from dismissing the notification.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    notification.tickerText = ticker;
	    notification.when = 0;
	    notification.setLatestEventInfo(getApplicationContext(), mediaTitle, extra, contentIntent);
	    // Posts the notification under NOTIFICATION_ID. hideNotification and doStop remove it
	    // through stopForeground(true), and onDestroy also cancels it.
	    startForeground(NOTIFICATION_ID, notification);
	}
	
    public final void hideNotification() {
        Logger.logDebug(TAG, "hideNotification");
        stopForeground(true);
    }
}
