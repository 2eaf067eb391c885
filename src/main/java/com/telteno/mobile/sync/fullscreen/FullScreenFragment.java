/*
 * Shows one media item on a full-screen page. onCreateView inflates a layout matching the media
 * type and at once shows any drawable cached for the item's path. onViewCreated then asks the
 * offline store for a 2048 thumbnail, and onLoaded swaps it in and caches it. Accessors give the
 * host activity the image, video surface, button and progress views, and expect the view to have
 * been created.
 */
package com.telteno.mobile.sync.fullscreen;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.thumbcache.ThumbnailCache;
import com.telteno.mobile.sync.thumbcache.ThumbnailCallback;
import com.telteno.mobile.sync.util.FileIconMapper;
import com.telteno.mobile.sync.util.LruMap;

public class FullScreenFragment extends Fragment implements ThumbnailCallback {
	private MediaItem media;

	private int position;

	private ThumbnailCache imageLoader;

	private Drawable currentDrawable;

	private View rootView;

	/**
	 * Static, so it is shared by every fragment instance and outlives single pages; entries are
	 * keyed by media path.
	 */
	private static LruMap thumbnailCache = new LruMap(10);

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FullScreenFragment() {
    }

    /**
     * Used for new pages. On recreation the empty constructor runs instead, and media is restored
     * from saved state in onCreateView.
     */
    public FullScreenFragment(final MediaItem media, final int position) {
        assertNotNull(media);
        this.media = media;
        this.position = position;
    }

    public final void updateMedia(final MediaItem newMedia) {
        // The junit assertions throw on a mismatch, so only a newer copy of the same item and
        // version may replace the media.
        assertEquals("Updated media must be of same ID", this.media.uniqueKey, newMedia.uniqueKey);
        assertEquals("Updated media must be of same version", this.media.versionId, newMedia.versionId);
        this.media = newMedia;
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedState) {
        // These keys must match the ones read back in onCreateView.
        savedState.putInt("state_position", this.position);
        savedState.putSerializable("state_media", this.media);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Restores only while media is still null, so a fragment built with media keeps it.
        if (savedInstanceState != null && this.media == null) {
            this.media = (MediaItem)savedInstanceState.getSerializable("state_media");
            this.position = savedInstanceState.getInt("state_position");
        }
        imageLoader = ((SyncApplication)getActivity().getApplication()).getOfflineStore();
        assertNotNull(media);
        assertNotNull(imageLoader);

        switch (media.type) {
        case MEDIA_AUDIO:
            rootView = inflater.inflate(R.layout.fullscreen_audio, container, false);
            break;
        case MEDIA_IMAGE:
            rootView = inflater.inflate(R.layout.fullscreen_image, container, false);
            break;
        case MEDIA_VIDEO:
            rootView = inflater.inflate(R.layout.fullscreen_video, container, false);
            break;
        // Any other type gets the file layout with an icon chosen from the media.
        default:
            rootView = inflater.inflate(R.layout.fullscreen_file, container, false);
            ImageView fullscreenImage = (ImageView)rootView.findViewById(R.id.fullscreenImage);
            fullscreenImage.setImageResource(FileIconMapper.getFullscreenIconRes(media));
            break;
        }

        // Shows a cached drawable at once; when nothing is cached, the view stays as inflated.
        currentDrawable = (Drawable) thumbnailCache.get(media.path);
        updateImageView();

        return rootView;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Requests size 2048, and the result arrives back in this fragment through onLoaded.
        imageLoader.requestThumbnail(media, 2048, this);
        final FullScreenActivity fsa = (FullScreenActivity) this.getActivity();
        if (fsa != null) {
            // Lets the activity refresh the page at this fragment's position once its view exists.
            fsa.refreshPage(this.position);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final boolean isCancelled() {
        return true;
    }

    @Override
    public final void onLoadStarted() {
        final View progressBar = getProgressBar();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
	public final void onLoaded(MediaItem media, BitmapDrawable drawable) {
        assertNotNull(rootView);
        // A null drawable is ignored and leaves the current image in place. The cache key is this
        // fragment's path, not the path of the item passed in.
        if (drawable != null) {
            this.currentDrawable = drawable;
            thumbnailCache.put(this.media.path, this.currentDrawable);
            updateImageView();
        }

    }

    private void updateImageView() {
        View progressBar = rootView.findViewById(R.id.fullscreenProgressBar);
        // The progress bar is hidden first, even when no drawable is then shown.
        progressBar.setVisibility(View.GONE);
        if (currentDrawable != null) {
            if (currentDrawable instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable)currentDrawable).getBitmap();
                // A bitmap that is null or has no size is skipped, so the icon stays visible.
                if (bmp == null
                    || (bmp.getWidth()<=0 || bmp.getHeight()<=0)) return;
            }
            View iv = rootView.findViewById(R.id.fullscreenImage);
            // findViewById may return null, so the cast happens only when the view exists; once an
            // image is set, the icon layout is hidden.
            if (iv != null) {
                ((ImageView)iv).setImageDrawable(currentDrawable);
                iv = rootView.findViewById(R.id.fullscreenImageIconLayout);
                if (iv != null) {
                    iv.setVisibility(View.GONE);
                }
            }
        }
    }

	public final MediaItem getMedia() {
		return this.media;
	}

	public final void hideImage() {
		assertNotNull(rootView);
	    rootView.findViewById(R.id.fullscreenImageIconLayout).setVisibility(View.GONE);
	    rootView.findViewById(R.id.fullscreenImage).setVisibility(View.GONE);
	}

	public final void showImage() {
		assertNotNull(rootView);
	    rootView.findViewById(R.id.fullscreenImage).setVisibility(View.VISIBLE);
	    // The icon is shown again only when the image has no drawable.
	    if ((((ImageView)rootView.findViewById(R.id.fullscreenImage)).getDrawable()) == null) {
		    rootView.findViewById(R.id.fullscreenImageIconLayout).setVisibility(View.VISIBLE);
	    }
	}

	public final VideoSurfaceView getVideoSurface() {
	    assertNotNull(rootView);
		return (VideoSurfaceView)rootView.findViewById(R.id.fullscreenVideoSurface);
	}

	public final ZoomableImage getZoomableImage() {
		assertNotNull(rootView);
		// Requires the inflated fullscreenImage to be a ZoomableImage, or the cast throws.
		return (ZoomableImage) rootView.findViewById(R.id.fullscreenImage);
	}

	public final View getOpenWithButton() {
        assertNotNull(rootView);
	    return rootView.findViewById(R.id.fullscreenOpenWithButton);
	}

	public final View getProgressBar() {
        // Like the other accessors, this is valid only after onCreateView has set rootView.
        assertNotNull(rootView);
        return rootView.findViewById(R.id.fullscreenProgressBar);
	}

	public final TextView getProgressText() {
        assertNotNull(rootView);
        return (TextView)rootView.findViewById(R.id.fullscreenProgressText);
	}
}
