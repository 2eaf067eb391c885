package com.telteno.mobile.sync;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.util.Logger;

/**
 * Updates a grid cell once its thumbnail is ready.
 */
final class GridThumbnailCallback
        implements com.telteno.mobile.sync.thumbcache.ThumbnailCallback {
	/** Adapter to trigger UI change events upon */
    final GridColumnAdapter adapter;
	/** View holder to keep the track of current view interface */
    final GridColumnViewHolder holder;
	/** File whose overlay is refreshed once the thumbnail is ready */
    final MediaItem file;

    /**
     * Create new callback instance for given holder
     * @param holder Grid layout item holder for the thumbnail target
     * @param file File from which the thumbnail is generated
     */
    GridThumbnailCallback(final GridColumnAdapter adapter,
            final GridColumnViewHolder holder, final MediaItem file) {
        this.adapter = adapter;
        this.holder = holder;
        this.file = file;
    }

	/**
	 * The holder may be rebound before loading ends. holder.fileId always holds the path from the
	 * latest bind, so a stale result is dropped.
	 */
	@Override
	public final void onLoaded(
            final MediaItem item, final BitmapDrawable result) {

        // check that the holder still shows this file
        if (item.path.equals(holder.fileId)) {
			// Mark thumbnail visible
            holder.imageView.setTag(holder.fileId);
            if (result == null) {
				// If no thumbnail could be found, use the default drawable for
                // the file-type.
                adapter.bindFileIcon(holder, item);
            } else {
				holder.imageView.setImageDrawable(result);

                // Hide text label from over image thumbnail
                holder.fileNameView.setVisibility(View.GONE);
                // Set in bindItem only when the load request returned a token.
                if (holder.thumbnailLoaded) {
                    // Configure fade-in first and set animation only to the
                    // one view.
                    Animation rotateAnimation = AnimationUtils.loadAnimation(
                            adapter.activity, R.anim.grid_item_anim_fade);
                    holder.imageView.setAnimation(rotateAnimation);
                    rotateAnimation.start();
                }
            }
			// Uses the file captured when the request was made. Inside this branch its path equals
			// the loaded item's path.
			GridColumnAdapter.updateOverlay(file, holder, true);
        } else {
            Logger.logDebug("GridDatabaseAdapter",
                    "thumbnailReady but file not in view anymore");
        }
    }

    @Override
    public boolean isCancelled() {
        return true;
    }

	@Override
	public void onLoadStarted() {
        // Nothing to do when loading starts.
	}
}
