/*
 * Shows items from a pager one per page and, by item type, plays them, displays them or hands them
 * to another app. Selecting a page (onPageSelected) tears down the player, download and streaming
 * state of the previous page and sets up controls for the new one: audio and video get the media
 * bar, images a zoomable view, and other files an action button plus a view intent for an external
 * app. Audio and video play either from a complete offline-cache file through startPlayback, or
 * from a stream address requested in startBuffering and answered in onRequestComplete, after which
 * onPrepared passes control to resumePlayback. The player is a MediaPlayerWrapper taken from the
 * bound MediaPlayerService, and playback can only start while the PeriodicTask created in onResume
 * and cleared in onPause exists. A static flag shared by all instances tracks whether a stream is
 * active, and a broadcast goes out each time it changes.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.command.FileDetails;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.metadata.MetadataBatch;
import com.telteno.mobile.backend.metadata.MetadataOperation;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StarredState;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.cache.CacheSelections;
import com.telteno.mobile.sync.cache.CacheWindow;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.DeviceIds;
import com.telteno.mobile.sync.util.IoUtils;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.MediaPlayerWrapper;
import com.telteno.mobile.sync.util.StorageUtils;
import com.telteno.mobile.sync.util.ViewUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The activity is itself the listener for player, audio focus, pager, surface and backend request
 * events, so every callback reads and changes the same fields below.
 */
public class FullScreenActivity extends FragmentActivity implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        ViewPager.OnPageChangeListener,
        SurfaceHolder.Callback,
        RequestListener {

	/**
	 * Static and package-visible; onPageSelected reloads it from a boolean resource on each
	 * selection, and startBuffering, updateProgress, onCompletion, onPlaybackFailed and
	 * resumePlayback branch on it.
	 */
	static boolean streamingFeatureOn;
	/**
	 * Static, so it is shared by every instance of this activity. The streaming broadcast is sent
	 * only on a change: false to true in onRequestComplete, true to false in clearStreamingState.
	 */
	private static boolean streamingActive = false;

	/**
	 * Bundle key for the pager position, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_POSITION = "state_position";
	private static final String TAG = "FullScreenActivity";
	/**
	 * Action of the broadcast sent when streamingActive flips; the intent carries no extras.
	 */
	private static final String STREAMING_STATE_CHANGED_INTENT = "com.telteno.mobile.sync.FullScreenActivity.STREAMING_STATE_CHANGED";

	private ControlsClickListener controlsClickListener;
	private ServiceConnection serviceConnection;
	private FullScreenReceiver receiver;
    /**
     * Set by updateControls: true on audio and video pages, false otherwise. It decides whether
     * startPlayback plays or hands off to an external app, and which widgets setBufferingProgress
     * and setBufferingVisible drive.
     */
    private boolean streamSource = false;

    /**
     * Null until the first playback, then taken from playerService and reused across pages;
     * onPageSelected only resets it, and onDestroy releases it and sets it to null.
     */
    MediaPlayerWrapper player;
    private VideoSurfaceView videoView;
	/**
	 * Holder of the current video page's surface; onPageSelected removes this activity as its
	 * callback before switching, so surface events from the old page stop arriving.
	 */
	SurfaceHolder surfaceHolder;
	MediaPlayerService playerService; // service that handles background playback
	FullScreenPagerAdapter pagerAdapter;
	FullScreenViewPager pager;
	/**
	 * Set by isFileComplete to the offline-store cache file of the item, whether or not that file
	 * is complete, and set to null on each page change; startBuffering uses it as the download
	 * target and startPlayback reads from it.
	 */
	File mediaFile;
	/**
	 * Exists only between onResume and onPause; resumePlayback starts nothing while it is null, so
	 * playback begins only in the resumed state.
	 */
	private PeriodicTask playbackTimer; // timer task for music playback
	/**
	 * Created in onCreate but not acquired there; onRequestComplete acquires it before an async
	 * stream prepare, and completion, errors and onDestroy release it if it is held.
	 */
	private WifiManager.WifiLock wifiLock;
    /**
     * Non-null only on pages for other file types; toggleControls returns early while it is set,
     * so those pages keep their title bar.
     */
    private Intent viewIntent;
    int position;
    /**
     * Playback position in milliseconds; resumePlayback seeks to it when it is non-zero and the
     * user did not pause.
     */
    int playbackPosition;

	DownloadTask downloader;
	/**
	 * Filled at page selection from the item details (value times 1000), then replaced by the
	 * player's own duration in onPrepared; updateProgress divides by it, so it must be above zero
	 * there.
	 */
	double durationMs = 0.0;
	/**
	 * Also set on a transient audio focus loss. While true, resumePlayback skips the seek, because
	 * a paused player still holds its position.
	 */
	boolean pausedByUser;
	private boolean serviceBound;
	/**
	 * Becomes true in onPrepared once the player reports a positive duration; until then
	 * onBufferingUpdate leaves the secondary progress untouched.
	 */
	private boolean durationKnown;
	/**
	 * False once the surface has reported a size, true again after it is destroyed.
	 */
	boolean surfaceGone = true;
    boolean resumed; // are we now in the state between post-Resume and pre-Pause?
	/**
	 * Result of the last isFileComplete call; onError passes it to onPlaybackFailed, so a failed
	 * cached file can lead to the offer to stream.
	 */
	private boolean fileValid;
	/**
	 * True once the fragment's still image has been hidden to reveal the video; onPause and
	 * stopPlayback show the image again and clear it.
	 */
	boolean videoFragmentShown;
	/**
	 * False from page selection until onPrepared finishes; updateProgress writes nothing before
	 * that.
	 */
	boolean mediaReady;
	/**
	 * Built from the saved instance state in onCreate.
	 */
	ActionsMenuController stateHelper;
    MediaItem currentItem;
	CacheWindow registry;
    int pendingSeek = 0;
	private View titleBar;
	private View mediaControlBar;
	private View offlineButton;
	private View shareButton;
	private View starButton;
	/**
	 * Assigned only on pages for other file types; startBuffering and startPlayback cast it to
	 * Button to switch its label between open and cancel.
	 */
	View actionButton;
	private View moreActionsButton;
	private View sharedIcon;
	/**
	 * Taken from the current page's fragment on pages for other file types; setBufferingVisible
	 * shows and hides it when streamSource is false.
	 */
	private View progressPanel;
	private View bufferingSpinner;
	ImageView starredIcon;
	ImageView playButton;
	private ImageView offlineIcon;
	ProgressBar progressBar;
	private TextView titleText;
	private TextView infoRow1Text;
	private TextView infoRow2Text;
	private TextView messageText;
	private TextView positionText;
	/**
	 * Starts as the media bar's position text; on pages for other file types it is replaced by the
	 * fragment's progress text, which then shows download percentages.
	 */
	TextView progressText;
	TextView durationText;
	/**
	 * Non-null while a stream address request is in flight; onRequestComplete reads the answer
	 * from it and clears it, and onPause, onDestroy and stopPlayback cancel it.
	 */
	MetadataBatch batchRequest;
	private ZoomableImage zoomableImage;
    /**
     * Counts failed prepare attempts in startPlayback; one retry is allowed before the failure is
     * reported.
     */
    private int retryCount;


	/**
	 * Picks one of three sources. A complete cached file plays at once. Audio or video with
	 * streaming on asks the backend for a stream address. Anything else is downloaded to
	 * mediaFile. The last branch also acts as a toggle: if an earlier downloader reports
	 * cancelled after stopTransfer, this call only cancels it and starts nothing.
	 */
	static void startBuffering(FullScreenActivity activity, MediaItem item, boolean useTempFile) {
		Logger.logDebug(TAG, "Start buffering");
		// isFileComplete runs only when useTempFile is true, and it also sets mediaFile and
		// fileValid as a side effect; with useTempFile false the first branch is skipped even when
		// a complete cached file exists.
		if (useTempFile && activity.isFileComplete(item)) {
			activity.startPlayback(true);
		} else if (streamingFeatureOn && (activity.currentItem.type == ItemType2.MEDIA_AUDIO
				|| activity.currentItem.type == ItemType2.MEDIA_VIDEO)) {
			// ask the backend for a streaming address
			MetadataOperation command = new MetadataOperation(item.id);
			// Kept in a field so that onRequestComplete can read the first command's response and
			// so that pausing or stopping can cancel the request.
			activity.batchRequest = new MetadataBatch(command);
			((SyncApplication) activity.getApplication()).getBackendSession().sendRequest(activity.batchRequest, activity);
			// The spinner stays up until onPrepared hides it, or until onRequestComplete hides it
			// on failure.
			activity.setBufferingVisible(true);
		} else {
			// Removes any earlier copy at mediaFile before a transfer starts or a cancel is
			// handled.
			if (activity.mediaFile.exists()) {
				activity.mediaFile.delete();
			}
			if (activity.downloader != null) {
				activity.downloader.stopTransfer();
			}
			// A downloader that reports cancelled after stopTransfer means this press was
			// a cancel, so no new download is started.
			if (activity.downloader != null && activity.downloader.isCancelled()) {
				Logger.logDebug(TAG, "Download canceled");
				activity.setBufferingVisible(false);
				((Button) activity.actionButton).setText(R.string.OPEN_WITH);
				if (activity.downloader != null) {
					// Resetting the flag means the next press starts a new download instead of
					// being read as another cancel.
					activity.downloader.clearCancelled();
				}
			} else {
				// A new task replaces the old one; when the target file cannot be opened, the
				// button goes back to its open label and no progress is shown.
				activity.downloader = new DownloadTask(activity, item.getDownloadUrl(), activity.mediaFile);
				try {
					activity.downloader.startTransfer();
					activity.setBufferingVisible(true);
					((Button) activity.actionButton).setText(R.string.CANCEL_ITEM_LABEL);
				} catch (FileNotFoundException e) {
					activity.setBufferingVisible(false);
					((Button) activity.actionButton).setText(R.string.OPEN_WITH);
				}
			}
		}
	}

	/**
	 * Static bridge to the private check; like the check, it also updates mediaFile and fileValid.
	 */
	static boolean checkFileComplete(FullScreenActivity activity, MediaItem item) {
		return activity.isFileComplete(item);
	}

	/**
	 * Updates the text and bar only while the player is playing, the duration is known and
	 * onPrepared has run; otherwise the display keeps its last values.
	 */
	static void updateProgress(FullScreenActivity activity) {
		if (activity.player != null && activity.player.isPlaying() && activity.durationMs > 0.0 && activity.mediaReady) {
			activity.playbackPosition = activity.player.getCurrentPosition();
			int seconds = activity.playbackPosition / 1000;
			// For streamed video the still image is hidden on the first update after playback
			// starts; resumePlayback handles the non-streaming case.
			if (activity.currentItem.type == ItemType2.MEDIA_VIDEO && streamingFeatureOn && !activity.videoFragmentShown) {
				activity.pagerAdapter.getCachedFragment(activity.currentItem).hideImage();
				activity.videoFragmentShown = true;
			}
			activity.progressText.setText(DeviceIds.formatTime(activity, seconds));
			// Percent of the duration played; for example 30000 ms of 120000 ms gives 30000 /
			// 120000 * 100 = 25.
			int progress = (int) (activity.playbackPosition / activity.durationMs * 100.0);
			activity.progressBar.setProgress(progress);
		}
	}

	/**
	 * Stops the timer so progress updates freeze, and sets pausedByUser so a later resumePlayback
	 * continues from the paused spot without seeking.
	 */
	public final void pausePlayback() {
		if (this.player != null && this.player.isPlaying()) {
			Logger.logDebug(TAG, "Pause requested, pausing media play back.");
			this.playButton.setImageResource(R.drawable.ic_fullscreen_action_play);
			this.player.pause();
			this.pausedByUser = true;
			if (this.playbackTimer != null) {
				this.playbackTimer.stop();
			}
		} else {
			Logger.logDebug(TAG, "Pause requested, not playing anything.");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps run in this order: receiver registration, window and layout, views and
		// listeners, restoring the pager position, then binding the player service and filling the
		// pager.
		super.onCreate(savedInstanceState);

		// register broadcast receiver
        this.receiver = new FullScreenReceiver(this);
		IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");
		filter.addAction("com.telteno.mobile.sync.ERROR_BROADCAST");
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.registerReceiver(this.receiver, filter);

		// let the window extend outside the screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// set content view
		setContentView(R.layout.fullscreen);

        // A full wifi lock named for the player, held only while a stream is being prepared and
        // played.
        this.wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaPlayer");

		this.pagerAdapter = new FullScreenPagerAdapter(this, getSupportFragmentManager());
		this.pager = (FullScreenViewPager) findViewById(R.id.fullscreenPager);
        this.pager.addOnPageChangeListener(this);
		// Keeps one page on each side of the current one in memory.
		this.pager.setOffscreenPageLimit(1);

		this.controlsClickListener = new ControlsClickListener(this);
		// Receives the saved state so the actions menu can restore itself.
		this.stateHelper = new ActionsMenuController(savedInstanceState, this);

		// get text views
        this.messageText = (TextView) findViewById(R.id.fullscreenMessageText);
        this.titleBar = findViewById(R.id.fullscreenTitlebar);
        this.mediaControlBar = findViewById(R.id.fullscreenMediaControl);

		this.offlineButton = findViewById(R.id.mainOfflineButton);
		this.offlineButton.setEnabled(true);
        this.offlineButton.setOnClickListener(this.controlsClickListener);

		this.shareButton = findViewById(R.id.mainShareButton);
		this.shareButton.setEnabled(true);
        this.shareButton.setOnClickListener(this.controlsClickListener);

		this.starButton = findViewById(R.id.mainStarButton);
		this.starButton.setEnabled(true);
        this.starButton.setOnClickListener(this.controlsClickListener);

		this.moreActionsButton = findViewById(R.id.mainMoreActionsButton);
        this.moreActionsButton.setEnabled(true);
        this.moreActionsButton.setOnClickListener(this.controlsClickListener);

		this.playButton = (ImageView) findViewById(R.id.fullscreenControlsPlay);
        this.playButton.setOnClickListener(this.controlsClickListener);

		this.progressBar = (ProgressBar) findViewById(R.id.fullscreenProgressbar);
		this.progressBar.setOnTouchListener(new FullScreenTouchListener(this));
        this.progressText = (TextView) findViewById(R.id.fullscreenProgressText);
		this.durationText = (TextView) findViewById(R.id.fullscreenProgressMax);
        this.titleText = (TextView) findViewById(R.id.fullscreenInfoTitle);
        this.infoRow1Text = (TextView) findViewById(R.id.fullscreenInfoRow1);
        this.infoRow2Text = (TextView) findViewById(R.id.fullscreenInfoRow2);
        this.positionText = (TextView) findViewById(R.id.fullscreenPosition);
        this.sharedIcon = findViewById(R.id.fullscreenShared);
        this.starredIcon = (ImageView) findViewById(R.id.fullscreenStarred);
        this.offlineIcon = (ImageView) findViewById(R.id.fullscreenOffline);
        this.bufferingSpinner = findViewById(R.id.fullscreenBufferingSpinner);

		// hide the close button; the up button is handled by the controls listener
		findViewById(R.id.mainCloseButton).setVisibility(View.GONE);
        findViewById(R.id.upButton).setOnClickListener(this.controlsClickListener);

        this.retryCount = 0;
		this.videoFragmentShown = false;
		this.durationKnown = false;
		this.playbackPosition = 0;
		// Only the pager position is restored; the player and the download start over.
		if (savedInstanceState != null) {
			this.position = savedInstanceState.getInt(STATE_POSITION);
		}

		this.playerService = null;
		this.serviceBound = false;

		// Creating service connection and binding to service
		this.serviceConnection = new FullScreenServiceConnection(this);
		// serviceBound is set right after the bind call, so onDestroy unbinds whenever the call
		// has been made.
		bindService(new Intent(this, MediaPlayerService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		this.serviceBound = true;

		// Loads the pager's items; page selection and the rest of the setup follow from the
		// adapter.
		this.pagerAdapter.refreshWindow();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the pager position so a recreated activity reopens the same item.
		outState.putInt(STATE_POSITION, this.position);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Rebuilds all page state for the item at position: it stops the player and any download,
	 * drops the user's pause, ends the streaming state, detaches the old surface, clears mediaFile
	 * and viewIntent, then sets controls, info texts and icons for the item type. It does nothing more when no cached fragment exists for the
	 * item.
	 */
	@Override
	public final void onPageSelected(int position) {
        Logger.logDebug(TAG, "onPageSelected " + position);

		MediaItem newCurrentItem;
		// -1 means the current item was removed
		if (position == -1) {
			CacheWindow.setCurrentItem(null);
			finish();
			Intent allFilesIntent = new Intent(getApplicationContext(), FullScreenActivity.class);
			startActivity(allFilesIntent);
		}


		// find the MediaItem to operate on
		this.position = position;
        this.currentItem = this.pagerAdapter.getFileAt(position);
		// The flag is static, so reading it here updates it for every instance and for the static
		// helpers.
		streamingFeatureOn = getResources().getBoolean(R.bool.BOOL_STREAMING_FEATURE_ON);

		FullScreenFragment fragment = this.pagerAdapter.getCachedFragment(currentItem);
		// Everything below runs only when the adapter already holds a fragment for the item;
		// otherwise only position and currentItem change.
		if (fragment != null) {
			newCurrentItem = currentItem;			

			this.mediaReady = false;
			this.position = position;
			// Leaves the new item as the only selected one and as the cache window's current item.
			CacheSelections.clearSelections();
			CacheSelections.setSelected(newCurrentItem, true);
			CacheWindow.setCurrentItem(newCurrentItem);

			// cleanup media player
			if (this.player != null) {
				if (this.player.isPlaying()) {
					this.player.stop();
				}
				this.player.reset();
				this.playbackPosition = 0;
				this.pausedByUser = false;
			}
			// Sends the streaming-stopped broadcast if a stream was active.
			clearStreamingState();
			// Detaching here stops a later surfaceDestroyed on the old page from stopping playback
			// on the new one.
			if (this.surfaceHolder != null) {
				this.surfaceHolder.removeCallback(this);
				this.surfaceHolder = null;
			}
			this.videoView = null;

			// cleanup downloader
			if (this.downloader != null) {
				this.downloader.stopTransfer();
				this.downloader = null;
			}

			// reset buffering progress
			this.playButton.setImageResource(R.drawable.ic_fullscreen_action_play);
			this.playButton.setVisibility(View.VISIBLE);
			this.bufferingSpinner.setVisibility(View.GONE);
			// Cleared so toggleControls works again unless the new page sets the intent afresh.
			this.viewIntent = null;

			this.mediaFile = null;
			this.zoomableImage = null;


			// depending on the media type controls behaviour changes
            switch (newCurrentItem.type) {
				case MEDIA_AUDIO:
					updateControls(true, newCurrentItem);

					break;
				case MEDIA_VIDEO:
					// Subscribes to the new page's surface; the push-buffers type is required by
					// older platform versions and ignored by newer ones.
					this.videoView = this.pagerAdapter.getCachedFragment(newCurrentItem).getVideoSurface();
					this.surfaceHolder = this.videoView.getHolder();
					this.surfaceHolder.addCallback(this);
					this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					updateControls(true, newCurrentItem);
					break;
				case MEDIA_IMAGE:
					this.zoomableImage = this.pagerAdapter.getCachedFragment(newCurrentItem).getZoomableImage();
					updateControls(false, newCurrentItem);					
					// Offline, an image that is not folder-like shows the not-available message.
					if (OfflineState.isOffline() && !newCurrentItem.isFolderLike()) {
						this.messageText.setText(getString(R.string.ERROR_OFFLINE_FILE_NOT_AVAILABLE_LABEL));
						this.messageText.setVisibility(View.VISIBLE);
					}
					break;
				default:
					// Other file types: the action button, progress panel and progress text are
					// taken from the fragment, so the buffering helpers update the page's own
					// views.
					fragment = this.pagerAdapter.getCachedFragment(newCurrentItem);
                    this.actionButton = fragment.getOpenWithButton();
                    this.progressPanel = fragment.getProgressBar();
                    this.progressText = fragment.getProgressText();
                    this.actionButton.setOnClickListener(new MediaItemClickListener(this, newCurrentItem));

					this.viewIntent = new Intent(Intent.ACTION_VIEW);
                    String lastType = null;

					// The file type comes from the item's group if it has one, otherwise from the
					// text after the last dot of the display name; for example "report.final.PDF"
					// gives "PDF", which is lower-cased before the MIME lookup.
					if (newCurrentItem.group != null) {
                        lastType = newCurrentItem.group.toLowerCase(Locale.US);
					}

					if (lastType == null && newCurrentItem.displayName != null) {
						String[] parts = newCurrentItem.displayName.split("\\.");
						if (parts != null && parts.length > 0) {
                            lastType = parts[parts.length - 1];

                            Logger.logDebug(TAG, "Parsed file type from original file name extension: " + lastType);
						}
					}

					String fileTypeStr = lastType;
					MimeTypeMap mimes = MimeTypeMap.getSingleton();
					this.viewIntent.setType(mimes.getMimeTypeFromExtension(fileTypeStr != null ? fileTypeStr.toLowerCase() : null));
					// Asks for activities that can view this MIME type; the intent has no data
					// yet, as openWithExternalApp adds the Uri later.
					List<ResolveInfo> matchingApps = getPackageManager().queryIntentActivities(this.viewIntent, 0);

					updateControls(false, newCurrentItem);

					// determine if the 'open with' option should be enabled by default
					boolean enabled = true;

					// check the availability of the external content provider if offline.
					if (OfflineState.isOffline()) {
						// Offline, items that are not folder-like cannot be opened; folder-like
						// ones still need mounted external storage.
						if (!newCurrentItem.isFolderLike()) {
							this.messageText.setText(getString(R.string.ERROR_OFFLINE_FILE_NOT_AVAILABLE_LABEL));
							this.messageText.setVisibility(View.VISIBLE);
							enabled = false;
						} else if (!StorageUtils.isExternalStorageMounted()) {
                            this.messageText.setText(getString(R.string.ERROR_MEDIA_NOT_AVAILABLE));
							this.messageText.setVisibility(View.VISIBLE);
							enabled = false;
						}
					}
					
					// check if there are matching apps or this is an apk (which can be opened by system itself)
                    enabled = enabled && (!matchingApps.isEmpty() || fileTypeStr != null
							&& fileTypeStr.toLowerCase(Locale.US).equals("apk"));
					this.actionButton.setEnabled(enabled);
					this.titleBar.setVisibility(View.VISIBLE);
					break;
			}

            // Non-image pages pass null, so the pager stops routing gestures to an earlier image.
            this.pager.setZoomableImage(this.zoomableImage);
			// Position 0 of 5 items shows "1/5".
			this.positionText.setText((1 + position) + "/"
					+ this.pagerAdapter.getCount()); // indexes start from zero, we need count so position+1

			String title = null;
			String artist = null;
			String album = null;
			FileDetails fileDetails = newCurrentItem.getDetails();
			switch (newCurrentItem.type) {
				case MEDIA_AUDIO:
					if (fileDetails != null) {
						title = fileDetails.title;
						artist = fileDetails.artist;
						album = fileDetails.sourceName;
                        this.infoRow2Text.setVisibility(View.VISIBLE);
                        this.progressBar.setProgress(0);
                        // The detail value is treated as seconds; for example 90 becomes 90000 ms
                        // and the end label shows the time for 90 seconds.
                        this.durationMs = fileDetails.rating != null ? fileDetails.rating * 1000.0 : 0.0;
                        postMessage(DeviceIds.formatTime(this, 0.0), DeviceIds.formatTime(this, (int) (this.durationMs / 1000)));
					}
					break;

				case MEDIA_VIDEO:
					title = newCurrentItem.displayName;
                    this.durationMs = fileDetails != null && fileDetails.rating != null ? fileDetails.rating * 1000.0 : 0.0;
					if (fileDetails != null && fileDetails.rating != null) {
						int totalSecs = (int) (this.durationMs / 1000);
						int hours = 0;
						int minutes = 0;

						// Splits whole seconds into parts: 3725 gives 1 hour, then 125 remaining
						// gives 2 minutes and 5 seconds, so the hours format is used.
						if (totalSecs > 3600) {
							hours = totalSecs / 3600;
							totalSecs %= 3600;
						}
						if (totalSecs > 60) {
							minutes = totalSecs / 60;
							totalSecs %= 60;
						}
						int seconds = totalSecs;

						if (hours != 0) {
							artist = getString(R.string.DURATION_HOURS_MINUTES_SECONDS, hours,
									minutes, seconds);
						}
						else if (minutes != 0) {
							artist = getString(R.string.DURATION_MINUTES_SECONDS, minutes, seconds);
						} else {
							artist = getString(R.string.DURATION_SECONDS, seconds);
						}
					}
                    this.infoRow2Text.setVisibility(View.GONE);
                    this.progressBar.setProgress(0);
                    postMessage(DeviceIds.formatTime(this, 0.0), DeviceIds.formatTime(this, (int) (this.durationMs / 1000)));
					break;

				case MEDIA_IMAGE:
					title = newCurrentItem.displayName;
					if (fileDetails != null && fileDetails.codec != null) {
						// For images the codec text is shown in the first info row.
						artist = fileDetails.codec;
					}
                    this.infoRow2Text.setVisibility(View.GONE);
					break;

				default:
					title = newCurrentItem.displayName;
                    this.infoRow2Text.setVisibility(View.GONE);
			}

			// Audio without details, or video without a duration, can end up with all three empty;
			// the display name is used then.
			if (DeviceIds.isEmpty(album) && DeviceIds.isEmpty(artist)
					&& DeviceIds.isEmpty(title)) {
				// If all metadata fields are empty, let's still use filename as title
				title = newCurrentItem.displayName;
			}

            this.titleText.setText(DeviceIds.nullToEmpty(title));
            this.infoRow1Text.setText(DeviceIds.nullToEmpty(artist));
            this.infoRow2Text.setText(DeviceIds.nullToEmpty(album));

			// Set shared icon visible if the content is shared
			if (newCurrentItem.isShared()) {
                this.sharedIcon.setVisibility(View.VISIBLE);
			} else {
                this.sharedIcon.setVisibility(View.GONE);
			}

			// Set offline icon if the item is marked as offline
			if (newCurrentItem.getChildCount() == 1) {
				// If item state == 1, it is pending for download.
				// Show rotate animation to indicate pending state.
				ViewUtils.startRotateAnimation(this.offlineIcon);
                this.offlineIcon.setImageResource(R.drawable.filestatus_fullscreen_offline);
                this.offlineIcon.setVisibility(View.VISIBLE);
			} else if (newCurrentItem.getChildCount() == 2) {
				// If item state == 2, it is offline.
                this.offlineIcon.setAnimation(null);
                this.offlineIcon.setImageResource(R.drawable.filestatus_fullscreen_offline);
                this.offlineIcon.setVisibility(View.VISIBLE);
			} else {
                this.offlineIcon.setAnimation(null);
                this.offlineIcon.setVisibility(View.GONE);
			}

            // Static so other classes can refresh a star icon with the same rules.
            updateStarIcon(newCurrentItem, this.starredIcon);

            // reset buffering indicator
            setBufferingProgress(0);

            // Sharing and starring are disabled while offline.
            if (!OfflineState.isOffline()) {
                this.shareButton.setEnabled(true);
                this.starButton.setEnabled(true);
            } else {
                this.shareButton.setEnabled(false);
                this.starButton.setEnabled(false);
            }
        }
	}
	
	/**
	 * External apps get a copy of mediaFile in the external cache directory, opened through a file
	 * Uri. A failed copy is logged and shown as an error, and the view intent is not started.
	 */
	private void openWithExternalApp()
	{
  		File cacheDir = getExternalCacheDir();
  		// The copy is named after the item's name inside the external cache directory; onDestroy
  		// deletes that directory's files.
  		File sdFile = new File(cacheDir, this.currentItem.name);
  		// A name that resolves outside the cache directory, such as one with "../" in it, is
  		// refused with an error before any copy is made.
  		if (!isInsideDirectory(cacheDir, sdFile)) {
  			showErrorMessage(R.string.ERROR_UNSUPPORTED_FILE);
  			return;
  		}
  		FileInputStream input = null;
		FileOutputStream output = null;
  		try {
			input = new FileInputStream(this.mediaFile);
			output = new FileOutputStream(sdFile);

			int read = 0;
			// Copies in 4096-byte chunks until read returns -1.
			byte[] bytes = new byte[4096];
			while ((read = input.read(bytes)) >= 0) {
				output.write(bytes, 0, read);
			}
  		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage(R.string.ERROR_MEDIA_NOT_AVAILABLE);
			return;
		} finally {
			IoUtils.closeQuietly(input);
			IoUtils.closeQuietly(output);
		}
  		
  		// open file with external application		
        try {
            // setDataAndType is used because setting only the data clears the MIME type set in
            // onPageSelected.
            this.viewIntent.setDataAndType(Uri.fromFile(sdFile), this.viewIntent.getType());
            startActivity(this.viewIntent);
        } catch (Exception e) {
			showErrorMessage(R.string.ERROR_UNSUPPORTED_FILE);
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and links, and appends a separator to the base
	 * so that "/cache" does not match "/cache2/x". A null dir is taken as the current directory,
	 * and an IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = (dir != null ? dir : new File("")).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Plays mediaFile from a file descriptor on audio and video pages; on other pages it opens the
	 * finished download in an external app instead.
	 */
	protected final void startPlayback(boolean useTempFile) {
		setBufferingVisible(false);
		setBufferingProgress(100);
		// change open with button label to open with
		((Button) this.actionButton).setText(R.string.OPEN_WITH);

		// check for video parameters
		if (this.videoView == null && this.currentItem.type == ItemType2.MEDIA_VIDEO) {
			setBufferingVisible(false);
			Logger.logInfo(TAG, "No video surface available");
			return;
		}
		
		//If source is temp directory file, open with external app
        if (!this.streamSource) {
        	this.progressPanel.setVisibility(View.INVISIBLE);
        	this.actionButton.setEnabled(true);	        	
        	openWithExternalApp();
			return;
        }
		
		// prepare the video surface and the media player
        if (this.videoView != null) {
            if (this.videoView.getVisibility() != View.VISIBLE) {
                this.videoView.setVisibility(View.VISIBLE);
            }
            if (this.surfaceHolder == null) {
                this.surfaceHolder = this.videoView.getHolder();
			}
		}
		// The service must be bound by now, as the player comes from it the first time.
		if (this.player == null) {
            this.player = this.playerService.getMediaPlayerHandler();
		}
        this.player.initialize();
        this.player.setDisplay(this.surfaceHolder);
		
		String filePath = null;
		FileInputStream fileInputStream = null;
		try 
		{	
			filePath = this.mediaFile.getAbsolutePath();
            fileInputStream = new FileInputStream(filePath);
            FileDescriptor fd = fileInputStream.getFD();
            // The length lets the player read the whole cached file through the descriptor.
            this.player.setDataSource(fd, this.mediaFile.length());
            this.playButton.setImageResource(R.drawable.ic_fullscreen_action_pause);

        } catch (Exception e) {
            // cleanup media player
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.reset();

            onPlaybackFailed(useTempFile);
            Logger.logError(TAG, "onBufferingComplete failed " + e.getMessage());
        } finally {
			IoUtils.closeQuietly(fileInputStream);
		}
		
		// prepare the player
		if (this.player != null && this.player.hasDataSource()) {
			// On a prepare failure the whole method runs once more: retryCount 0 becomes 1 and
			// startPlayback is called again, a second failure reports the error and sets the count
			// back to 0, and a success also sets it back to 0.
			try {
                this.player.prepare();
                this.retryCount = 0;
			} catch (Exception e) {
				// cleanup media player
				if (this.player.isPlaying()) {
					this.player.stop();
				}
				this.player.reset();

                if (this.retryCount < 1) {
                    this.retryCount++;

                    startPlayback(useTempFile);
                } else {
					onPlaybackFailed(useTempFile);
					Logger.logError(TAG, "onBufferingComplete failed " + e.getMessage());
                    this.retryCount = 0;
				}
			}
		}

    }

	/**
	 * Hides the buffering view first, then shows a modal message with a single OK button.
	 */
	public final void showAlert(String text) {
		setBufferingVisible(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).setCancelable(false)
				.setPositiveButton(getString(R.string.OK), null)
                .show();
	}

	/**
	 * When a cached file failed to play, streaming is on, no stream is active and the device is
	 * online, the user is asked whether to stream instead; the Yes answer is handled by
	 * ConfirmDialogClickListener. All other failures get the plain error dialog.
	 */
	private void onPlaybackFailed(boolean didUseTempFile) {
		if (didUseTempFile && FullScreenActivity.streamingFeatureOn && !FullScreenActivity.streamingActive && !OfflineState.isOffline()) {
			DialogInterface.OnClickListener onClickYes = new ConfirmDialogClickListener(this);
			// present the confirmation dialog
			AlertDialog ad = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.ERROR_OFFLINE_PLAYBACK_DESCRIPTION))
					.setCancelable(false).setPositiveButton(getString(R.string.YES), onClickYes)
					.setNegativeButton(R.string.NO, null).create();
			ad.setOnDismissListener(new DialogDismissListener(this));
			ad.show();
		} else
		// ...otherwise show the plain error dialog
		{
			showErrorMessage(R.string.ERROR_VIDEO_OR_MUSIC_PLAYBACK_FAILED_TITLE);
		}
	}

	/**
	 * Modal dialog that cannot be cancelled; OK only closes it.
	 */
	private void showErrorMessage(int resourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(resourceId)).setCancelable(false)
				.setPositiveButton(getString(R.string.OK), null)
                .show();
	}

	@Override
	protected void onResume() {
		Logger.logDebug(TAG, "onResume");
		
		// hide notification panel item inside mediaPlayerService
		if (this.playerService != null) {
            this.playerService.hideNotification();	
		}
		
		// update offline state
		OfflineState.sendStateUpdate(this);
		
		// create new playback timer
		this.playbackTimer = new PeriodicTask(this);
		
		// show the video view again
		if (this.videoView != null) {
			// Shows the video view again, since onPause hid it, and subscribes to its holder once
			// more.
			this.videoView.setVisibility(View.VISIBLE);
            this.surfaceHolder = this.videoView.getHolder();
            this.surfaceHolder.addCallback(this);
		}
		
		// pass current activity to mediaPlayerService
		if (this.playerService != null) {
			// Lets the service know which activity is in the foreground; onDestroy sets this back
			// to null.
			this.playerService.setForegroundActivity(this);
		}
		
        this.resumed = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.logDebug(TAG, "onPause");

		// A pending stream address request is cancelled so that it cannot start playback after the
		// activity has left the screen.
		if (this.batchRequest != null) {
            ((SyncApplication) getApplication()).getBackendSession().cancelRequest(this.batchRequest);
            this.batchRequest = null;
        }
		
		// background playback logic
		if (this.player != null) {
			// Video stops on pause: the position is saved and pausedByUser is cleared, so a later
			// resumePlayback seeks back to it; the still image is shown again.
			if (this.currentItem.type == ItemType2.MEDIA_VIDEO) {
				// save current playback position
				FullScreenFragment fragment = this.pagerAdapter.getCachedFragment(this.currentItem);
				fragment.showImage();
				this.videoFragmentShown = false;
                this.playbackPosition = this.player.getCurrentPosition();
				if (this.videoView != null) {
                    this.videoView.setVisibility(View.INVISIBLE);
				}
				this.pausedByUser = false;
				releasePlayer();
			} else if (this.playerService != null) {
                this.playerService.setMediaNameAndType(MediaItem.getDisplayName(getApplicationContext(), this.currentItem), this.currentItem.type);				

				// media is being played on background, show notification item
                if (!this.isFinishing() &&
                   (this.currentItem.type.equals(ItemType2.MEDIA_AUDIO)) && this.player.isPlaying()) {
                    this.playerService.showNotification(this.currentItem);
				}
			}
		}

        // Controls hidden by a tap are shown again so they are visible on return.
        if (this.titleBar.getVisibility() != View.VISIBLE) {
			// make sure that the controls are available when activity is resumed.
			toggleControls();
		}

		// Without the timer, resumePlayback does nothing until onResume creates a new one.
		this.playbackTimer = null;
        this.resumed = false;
		super.onPause();
	}

	/**
	 * Stops the timer and any download and resets the play controls; the player itself is stopped
	 * and reset only for video, so audio keeps its state.
	 */
	private void releasePlayer() {
		Logger.logDebug(TAG, "cleanUpMediaPlayer");

		if (this.playbackTimer != null) {
			this.playbackTimer.stop();
		}
        if (this.player != null && this.currentItem.type == ItemType2.MEDIA_VIDEO) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.reset();
		}
		if (this.downloader != null) {
			this.downloader.stopTransfer();
			this.downloader = null;
		}
		setBufferingProgress(0);
        this.playButton.setImageResource(R.drawable.ic_fullscreen_action_play);
        this.playButton.setVisibility(View.VISIBLE);
        this.bufferingSpinner.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Releases everything this instance owns in turn: service link, pending request, player
		// and surface, timer, download, wifi lock, receiver, external cache files and the service
		// binding.
		Logger.logDebug(TAG, "onDestroy");
		
		if (this.playerService != null) {
            this.playerService.setForegroundActivity(null);
            this.playerService = null;
		}

        if (this.batchRequest != null) {
            ((SyncApplication) getApplication()).getBackendSession().cancelRequest(this.batchRequest);
            this.batchRequest = null;
        }
        // The player is released and set to null only here; other paths only reset it.
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
			}

			if (this.videoView != null) {
				if (this.surfaceHolder == null) {
                    this.surfaceHolder = this.videoView.getHolder();
				}

				this.videoView = null;
			}
			if (this.surfaceHolder != null) {
                this.surfaceHolder.removeCallback(this);
                this.surfaceHolder = null;
			}

            this.player.reset();
            this.player.release();
            this.player = null;
		}
		if (this.playbackTimer != null) {
            this.playbackTimer.stop();
            this.playbackTimer = null;
		}
		if (this.downloader != null) {
			this.downloader.stopTransfer();
			this.downloader = null;
		}
		if (this.wifiLock.isHeld()) this.wifiLock.release();
        unregisterReceiver(this.receiver);
		
		// Deletes every file in the external cache directory, including copies made for external
		// apps.
		File cacheDir = getExternalCacheDir();
		if (cacheDir != null) {
			File[] files = cacheDir.listFiles();
			if (files != null) {
				for (int i = files.length - 1; i >= 0; i--) {
					files[i].delete();
				}
			}
		}
		// Unbinding happens last, after the service has been told this activity is gone.
		if (this.serviceBound) {
			// release service connection
			unbindService(this.serviceConnection);
			this.serviceBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Updates the star icon.
	 *
	 * @param mediaItem
	 *            The MediaItem which star state we are going to show.
	 * @param starredIcon
	 *            The star ImageView.
	 */
	public static void updateStarIcon(MediaItem mediaItem, ImageView starredIcon) {
		// Set star icon visibility
		StarredState starredState = ((SyncApplication) SyncApplication.getAppContext())
				.getStarredState(mediaItem);

		// Starred items and items waiting to be starred both show the icon.
		if (starredState == StarredState.Starred
				|| starredState == StarredState.StarringPending) {

			starredIcon.setVisibility(View.VISIBLE);
			starredIcon.requestLayout();
		} else {
			starredIcon.setAnimation(null);
			starredIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs a TitleUpdater on the UI thread; note that duration is passed before position.
	 */
	private void postMessage(String position, String duration) {
		FullScreenActivity.this.runOnUiThread(new TitleUpdater(this, duration, position));
	}

	public final void toggleControls() {
		// Pages with a view intent keep their controls as they are.
		if (this.viewIntent != null) {
			return;
		}
		
		if (this.titleBar.getVisibility() == View.VISIBLE) {
            this.titleBar.setVisibility(View.GONE);
            this.mediaControlBar.setVisibility(View.GONE);
		} else {
            this.titleBar.setVisibility(View.VISIBLE);
			// The media bar comes back only on audio and video pages, and stays hidden offline
			// when the cached file or external storage is missing.
			if (this.streamSource) {
				// If offline and the cached file or the external storage is
				// missing, disable playback.
				if (OfflineState.isOffline()
						&& (!isOfflineCached(this.currentItem) || !StorageUtils
								.isExternalStorageMounted())) {
                    this.mediaControlBar.setVisibility(View.GONE);
				} else {
                    this.mediaControlBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Records whether the page is audio or video in streamSource, then shows the media bar, or
	 * shows why playback is unavailable offline.
	 */
	private void updateControls(boolean showMediaControls, MediaItem newCurrentItem) {
		this.streamSource = showMediaControls;
		if (showMediaControls) {

			boolean isOfflineCached = this.isOfflineCached(newCurrentItem);

			// Disable playbackControl if there is no offline cached file or no
			// external cache media
			if (OfflineState.isOffline()
					&& (!isOfflineCached || !StorageUtils
							.isExternalStorageMounted())) {
                this.mediaControlBar.setVisibility(View.GONE);

				if (!isOfflineCached) {
                    this.messageText.setText(getString(R.string.ERROR_OFFLINE_FILE_NOT_AVAILABLE_LABEL));
					} else if (!StorageUtils.isExternalStorageMounted()) {
                    this.messageText.setText(getString(R.string.ERROR_MEDIA_NOT_AVAILABLE));
				}

                this.messageText.setVisibility(View.VISIBLE);
			} else {
				// A title bar hidden by a tap on the previous page is shown again with the media
				// bar.
				if (this.titleBar.getVisibility() == View.GONE) {
                    this.titleBar.setVisibility(View.VISIBLE);
				}

                this.mediaControlBar.setVisibility(View.VISIBLE);
                this.messageText.setVisibility(View.GONE);
			}
		} else {
            this.mediaControlBar.setVisibility(View.GONE);
            this.messageText.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the offline store's cache file for the item exists with more than 0 bytes and
	 * the item's subfolderCount is 1 or 2.
	 */
	private boolean isOfflineCached(MediaItem newCurrentItem) {
		File filePath = ((SyncApplication) getApplication()).getOfflineStore().getCacheFile(newCurrentItem);
		boolean offlineCacheFileExist = false;
		if (filePath.exists()) {
			long length = filePath.length();
			if (length > 0) {
				offlineCacheFileExist = true;
			}
		}

		// Enable item only if it is offline and the file exists.
		return (newCurrentItem.subfolderCount == 1 || newCurrentItem.subfolderCount == 2)
				&& offlineCacheFileExist;
	}

	/**
	 * On audio and video pages the value goes to the seek bar's secondary progress; on other pages
	 * it becomes the main bar's value and the percentage text.
	 */
	protected final void setBufferingProgress(int progress) {
		if (this.streamSource) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.setSecondaryProgress(progress);
		} else {
			Logger.logDebug(TAG, "buffering progress: " + progress);
            this.progressBar.setProgress(progress);
			if (this.progressText != null) {
				this.progressText.setText(String.valueOf(progress));
			}
		}
	}

	/**
	 * Audio and video pages swap the play button for the spinner; other pages show or hide the
	 * download panel, bar and text.
	 */
	protected final void setBufferingVisible(boolean visible) {
		if (visible) {
			if (this.streamSource) {
                this.playButton.setVisibility(View.GONE);
                this.bufferingSpinner.setVisibility(View.VISIBLE);
			} else {
                this.progressPanel.setVisibility(View.VISIBLE);
                this.progressBar.setVisibility(View.VISIBLE);
                this.progressText.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.streamSource) {
                this.playButton.setVisibility(View.VISIBLE);
                this.bufferingSpinner.setVisibility(View.GONE);
			} else {
                this.progressBar.setVisibility(View.GONE);
                this.progressPanel.setVisibility(View.GONE);
                this.progressText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.logDebug(TAG, "surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Logger.logDebug(TAG, "surfaceChanged");

        // Cleared once the surface reports a size, that is, when the surface can be drawn on.
        this.surfaceGone = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logDebug(TAG, "surfaceDestroyed");

		// Playback cannot continue without its surface, so it stops and the stream state ends.
		stopPlayback();
		clearStreamingState();

        this.surfaceGone = true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
		// Passes the video size to the view, which lays itself out from it.
		if (this.videoView != null) {
			this.videoView.setVideoSize(width, height);
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		Logger.logDebug(TAG, "MediaPlayer#onCompletion");

		this.progressBar.setProgress(100);
		this.progressText.setText(DeviceIds.formatTime(this, (int) (this.durationMs / 1000)));
        this.playButton.setImageResource(R.drawable.ic_fullscreen_action_play);

		this.playbackPosition = 0;

		// When streaming is on, stopPlayback also cancels requests, shows the still image for
		// video and releases the player state.
		if (FullScreenActivity.streamingFeatureOn) {
			// clean up stream
			stopPlayback();
		}

		if (this.wifiLock.isHeld()) {
			this.wifiLock.release();
		}

		// Hide notification
		if (this.playerService != null) {
			this.playerService.hideNotification();
		}
		
		// clear streaming state
		clearStreamingState();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		setBufferingVisible(false);

		Logger.logDebug(
				TAG,
				"MediaPlayer#onError - what:" + what + " extra:" + extra + " (hex:"
						+ Integer.toHexString(extra) + ")");
		if (this.player != null) {
			if (this.player.isPlaying()) {
				this.player.stop();
			}

			this.player.reset();
			if (this.wifiLock.isHeld()) {
				this.wifiLock.release();
			}
		}
		// fileValid reflects the last check of the cached file, so an error on a complete cached
		// file can lead to the offer to stream.
		onPlaybackFailed(this.fileValid);
		
		// clear streaming state
		clearStreamingState();
		
		// error is handled
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		Logger.logDebug(TAG, "MediaPlayer#onStop");			

		// clear streaming state
		clearStreamingState();		
	}

	@Override
	public final void onRequestComplete(BackendRequest request) {
        String mediaUrl = null;

		// A video page without a surface drops the answer and only hides the spinner.
		if (this.videoView == null && this.currentItem != null && this.currentItem.type == ItemType2.MEDIA_VIDEO) {
			setBufferingVisible(false);
			Logger.logInfo(TAG, "No video surface available");
			return;
		}
		
        // The answer is read only while batchRequest is still set; the field is cleared either
        // way, so a second callback for the same request finds no response.
        if (this.batchRequest != null) {
            if (request.isSuccessful()) {
                Response response = this.batchRequest.getCommand(0).getResponse();
                if (response != null) {
                    MediaItem item = (MediaItem) response.getResult();
                    if (response.isSuccessful() && item != null) {
                        mediaUrl = item.getStreamUrl();
                    }
                } else {
                    Logger.logError(TAG, "Batch operation response was null.");
                }
            }
            this.batchRequest = null;
        }

        // A failed request, a failed command or a missing address all show the
        // transcoding-in-progress message.
        if (request.isSuccessful() && mediaUrl != null) {
            if (this.videoView != null) {
                if (this.videoView.getVisibility() != View.VISIBLE) {
                    this.videoView.setVisibility(View.VISIBLE);
                }
				if (this.surfaceHolder == null) {
                    this.surfaceHolder = this.videoView.getHolder();
				}
			}
			// Both branches initialize the player and attach the current surface before the new
			// source is set.
			if (this.player == null) {
                this.player = this.playerService.getMediaPlayerHandler();
                this.player.initialize();
				this.player.setDisplay(this.surfaceHolder);
			} else {
                this.player.initialize();
				this.player.setDisplay(this.surfaceHolder);
			}
			try {
                this.player.setDataSource(mediaUrl);

                this.playButton.setImageResource(R.drawable.ic_fullscreen_action_pause);

				// The wifi lock is taken before preparing so the connection stays up while the
				// stream loads and plays.
				if (!this.wifiLock.isHeld()) {
					this.wifiLock.acquire();
				}
                // Prepares asynchronously; the spinner stays until onPrepared or an error.
                this.player.prepareAsync();

				//send state broadcast only if we were not streaming yet
				if(!streamingActive) {
                    streamingActive = true;
					Intent notifyStreamState = new Intent(STREAMING_STATE_CHANGED_INTENT);
					sendBroadcast(notifyStreamState);
				}
			} catch (Exception e) {
				Logger.logDebug(TAG, "requestDone exception: " + e.toString());
				
				// clear streaming state
				clearStreamingState();
				
				// cleanup media player
				if (this.player.isPlaying()) {
					this.player.stop();
				}
				this.player.reset();
				if (this.wifiLock.isHeld()) {
					this.wifiLock.release();
				}
			}
		} else {
			setBufferingVisible(false);
			showErrorMessage(R.string.ERROR_MEDIA_TRANSCODING_IN_PROGRESS);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Logger.logDebug(TAG, "buffering " + percent);
        if (this.durationKnown && this.streamSource) {
            this.progressBar.setSecondaryProgress(percent);
		}
	}

	@Override
	public void onAudioFocusChange(int eventType) {
		switch (eventType) {
		case AudioManager.AUDIOFOCUS_LOSS: {
			if (this.player != null) {
				if (this.player.isPlaying()) {
					this.player.stop();
				}
				this.player.reset();
			}

			break;
		}
		case AudioManager.AUDIOFOCUS_GAIN: {
			break;
		}
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
			if (this.player != null && this.player.isPlaying()) {
				this.player.lowerVolume();
			}

			break;
		}
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
			if (this.player != null && this.player.isPlaying()) {
				this.player.pause();
                this.pausedByUser = true;
			}

			break;
		}
		}
	}

	@ SuppressWarnings("deprecation")
	@ Override
	public void onPrepared(MediaPlayer player) {
		setBufferingVisible(false);
		
		int width = player.getVideoWidth();
		int height = player.getVideoHeight();
		int rawDuration = player.getDuration(); // milliseconds
		// A duration of 0 or less leaves the value taken from the item details in place.
		if (rawDuration > 0) {
            this.durationMs = rawDuration;
            this.durationKnown = true;
			postMessage(DeviceIds.formatTime(FullScreenActivity.this, this.playbackPosition / 1000), DeviceIds.formatTime(FullScreenActivity.this, (int) (this.durationMs / 1000)));
		}
		if (width > 0 && height > 0) {
			onVideoSizeChanged(player, width, height);
		} else if (this.currentItem.getDetails() != null) {
			String tempDims = this.currentItem.getDetails().codec;
			if (tempDims != null) {
				StringTokenizer st = new StringTokenizer(tempDims, "x");
				if (st.countTokens() == 2) {
					width = Integer.parseInt(st.nextToken());
					height = Integer.parseInt(st.nextToken());
					onVideoSizeChanged(player, width, height);
				}
			}
		}
        resumePlayback();
        this.mediaReady = true;
	}

	/**
	 * Starts only when the player is prepared and the timer exists, that is, between onResume and
	 * onPause; otherwise the call does nothing.
	 */
	final void resumePlayback() {
		if (this.player != null && this.player.isPrepared()) {
			if (this.playbackTimer != null) {
				// track playback usage
				OmnitureWrapper.trackPlay(this.currentItem.type);

				if (this.currentItem.type == ItemType2.MEDIA_VIDEO) {
					// Without streaming, the still image is hidden here; when streaming,
					// updateProgress hides it on the first progress update instead.
					if (!FullScreenActivity.streamingFeatureOn && this.videoView != null) {
						FullScreenFragment fragment = this.pagerAdapter.getCachedFragment(this.currentItem);
						fragment.hideImage();
                        this.videoFragmentShown = true;
					}
					if (this.videoView != null && this.videoView.getVisibility() != View.VISIBLE) {
                        this.videoView.setVisibility(View.VISIBLE);
					}
				}
				if (this.player != null) {
					// check if we should resume playback from previous position
					if (!this.pausedByUser && this.playbackPosition != 0) {
                        this.player.seekTo(this.playbackPosition);
					}
                    this.pausedByUser = false;
                    this.playbackTimer.start();
                    // The wrapper's preparation step runs right before start, once the timer is
                    // running.
                    this.player.prepareForStart();
                    this.player.start();
				}
			}
		}
	}

	/**
	 * Makes the pager adapter the cache window observer, cancels a pending stream request and
	 * stops what releasePlayer covers; for video it first shows the still image and hides the
	 * surface view.
	 */
	public final void stopPlayback() {
        CacheWindow.setObserver(this.pagerAdapter);
		if (this.batchRequest != null) {
            ((SyncApplication) getApplication()).getBackendSession().cancelRequest(this.batchRequest);
            this.batchRequest = null;
		}
        this.pausedByUser = false;
        if (this.player != null) {
            if (this.currentItem.type == ItemType2.MEDIA_VIDEO) {
                FullScreenFragment fragment = this.pagerAdapter.getCachedFragment(this.currentItem);
                if (fragment == null) {
                    Logger.logDebug(TAG, "Fragment is null, unable to show the thumbnail image for video at this point.");
                } else {
                    fragment.showImage();
                }

                this.videoFragmentShown = false;
                if (this.videoView != null) {
                    this.videoView.setVisibility(View.INVISIBLE);
				}
			}
			releasePlayer();
		}
		// hide the notification panel because the playback was stopped
		if (this.playerService != null) {
			this.playerService.hideNotification();
		}
	}

	/**
	 * Rebuilds the page only when the changed position is the one on screen.
	 */
	public final void refreshPage(int pos) {
		if (pos == this.position) {
			onPageSelected(this.position);
		}
	}

	/**
	 * Flips the shared flag back and sends the broadcast only if a stream was active, so repeated
	 * calls send nothing more.
	 */
	private void clearStreamingState()
	{
		if (true == streamingActive) {
			streamingActive = false;
			Intent notifyStreamState = new Intent(STREAMING_STATE_CHANGED_INTENT);
			sendBroadcast(notifyStreamState);						
		}
	}

	/**
	 * Reports the shared streaming flag, which holds for all instances.
	 */
	public static boolean isStreaming() {
		return streamingActive;
	}

	// extended information callback
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.logDebug(TAG, "MediaPlayer info - What: " + what + " Extra: " + extra);

		// Shows the spinner while the player rebuffers and hides it when buffering ends; returning
		// false leaves the event to any other handling.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			setBufferingVisible(true);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			setBufferingVisible(false);
		}
		
		// default behavior:
		return false;
	}
	
	/**
	 * Always points mediaFile at the offline-store cache file, then accepts it only when it exists
	 * and its length equals the item's sequence value; for example a 1048576-byte file with
	 * sequence 1048576 passes, and a partial one fails.
	 */
	private boolean isFileComplete(MediaItem newCurrentItem) {

        this.mediaFile = ((SyncApplication) getApplication()).getOfflineStore().getCacheFile(newCurrentItem);

        // check that the offline cached file exists and has correct size
        if (this.mediaFile.exists() && this.mediaFile.length() == newCurrentItem.sequence) {
            this.fileValid = true;
			return true;
		}

        this.fileValid = false;
		return false;
	}
}
