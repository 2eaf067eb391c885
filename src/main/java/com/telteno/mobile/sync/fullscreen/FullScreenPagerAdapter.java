package com.telteno.mobile.sync.fullscreen;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.CacheObserver;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.LruMap;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Fragment adapter for full screen pager.
 */
final class FullScreenPagerAdapter extends FragmentStatePagerAdapter implements CacheObserver {

	/**
	 * The activity sharing full screen pager adapter objects for fragments.
	 */
	final FullScreenActivity activity;

	/**
	 * The size of cache.
	 */
	private static final int FRAGMENT_CACHE_SIZE = 512;

	/**
	 * Map of cached fragments.
	 */
	private final LruMap fragmentCache = new LruMap(FRAGMENT_CACHE_SIZE);

	/**
	 * Initialize pager adapter for full screen activity and listen to cache window changes.
	 *
	 * @param activity The full screen activity.
	 * @param fragmentManager Fragment manager.
	 */
	public FullScreenPagerAdapter(FullScreenActivity activity, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.activity = activity;
		// This constructor is what assigns activity.registry, so it must run before anything reads
		// the registry, and this adapter becomes its observer.
		activity.registry = MediaDatabase.getCacheManager();
		activity.registry.setObserver(this);
	}

	@Override
	public final Fragment getItem(int itemPosition) {
		Logger.logDebug("FullScreenActivity",
				"getItem("+ itemPosition + ")");

		Assert.assertNotNull(fragmentCache);
		final MediaItem file = getFileAt(itemPosition);

		Assert.assertNotNull(file);
		// The cache is keyed by row id. A cached fragment is reused only if its uniqueKey and
		// versionId also match; otherwise a new fragment is made.
		FullScreenFragment fragment = (FullScreenFragment)fragmentCache.get(file.rowId);
		if (fragment != null && fragment.getMedia().uniqueKey.equals(file.uniqueKey) &&
				fragment.getMedia().versionId == file.versionId)
		{
			fragment.updateMedia(file);
		}
		else {
			fragment = new FullScreenFragment(file, itemPosition);
			fragment.setUserVisibleHint(false);
		}

		// Metadata is refreshed on every lookup, whether the fragment was reused or new.
		file.refreshMetadata();
		// Stored after each lookup, so a fragment for an older version of the row is replaced by
		// this one.
		fragmentCache.put(file.rowId, fragment);
		return fragment;
	}

	public final FullScreenFragment getCachedFragment(MediaItem item) {
		return (FullScreenFragment)fragmentCache.get(item.rowId);
	}

	@Override
	public final int getItemPosition(Object object) {
		// Refresh all if data set has changed
		return POSITION_NONE;
	}

	/**
	 * Get media item at given position.
	 * @param position The position where the media item is being shown.
	 * @return The media item at given position.
	 */
	public final MediaItem getFileAt(int position) {
		return activity.registry.getItemAtOffset(position);
	}

	@Override
	public final int getCount() {
		return activity.registry.getVisibleCount();
	}

	@Override
	public final void onChanged() {
		Logger.logDebug("FullScreenActivity", "onCacheWindowRefreshed");
		refreshWindow();
	}

	/**
	 * Refresh window of visible items.
	 */
	public final void refreshWindow() {

		// With nothing visible the activity finishes and the pager is left untouched.
		if (this.getCount() <= 0) {
			Logger.logDebug("FullScreenActivity", "No more files to show in fullscreen.");
			activity.finish();
		}
		else {
			// The current item may have moved in position - follow it.
			if (activity.currentItem != null) {
				final MediaItem currentItem = activity.currentItem;
				final int currentPosition = activity.registry.getVisiblePositionFor(currentItem);
				// A negative position means the current item is no longer visible; the previous
				// position is kept.
				if (currentPosition >= 0) {
					activity.position = currentPosition;
				}
			}
			else {
				activity.position = activity.registry.getCurrentVisiblePosition();
			}

			// An IllegalStateException here is only logged, so the pager is still positioned
			// below.
			try {
				this.notifyDataSetChanged();
			}
			catch (java.lang.IllegalStateException e) {
				Logger.logWarning("FullScreenActivity", "could not refresh fragment");
			}

			if (activity.pager.getAdapter() == null) {
				activity.pager.setAdapter(this);
			}
			activity.pager.setCurrentItem(activity.position, false);
		}
	}
	
}
