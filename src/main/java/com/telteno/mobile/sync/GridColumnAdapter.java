package com.telteno.mobile.sync;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.sync.cache.CacheSelections;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.thumbcache.ThumbnailCache;
import com.telteno.mobile.sync.util.FileIconMapper;
import com.telteno.mobile.sync.util.ViewTintUtil;

import junit.framework.Assert;

/**
 * Grid adapter that binds media items to grid cells and loads their
 * thumbnails.
 */
public final class GridColumnAdapter extends ItemListAdapter {

    /**
     * Also read by GridThumbnailCallback to load the fade-in animation, and used here for
     * resources, the sidebar controller and the application.
     */
    final MainActivity activity;
    /** Handles loading of grid thumbnails */
    private final ThumbnailCache thumbnailLoader;
    /** Stock icon to use for items without a name */
    private final Drawable defaultIcon;

    /**
     * Creates a new GridColumnAdapter
     *
     * @param activity the main activity
     * @param dcl listener for data changes
     */
    public GridColumnAdapter(MainActivity activity, DataChangeListener dcl)
    {
        super(activity, dcl);
        this.activity = activity;
        // The application's offline store also serves as the thumbnail loader, so every cell's
        // thumbnail request and cancel goes through it.
        thumbnailLoader =
                ((SyncApplication)this.activity.getApplication())
                .getOfflineStore();

        Resources remap = this.activity.getResources();

        // Loaded once and shared by every cell whose item has an empty name.
        defaultIcon = remap.getDrawable(R.drawable.ic_grid_filetype_other);
    }

    public static void prepare() {

    }

    public final void markStale() {
        notifyEnabled = true;
    }

    public static void release() {
    }

    /**
     * A recycled view must carry its holder in its tag, as set below on inflation. The assertion
     * enforces this.
     */
    @Override
    public final View getView(int position, View convertView,
                              ViewGroup parent) {

        View view;
        GridColumnViewHolder holder;

        if (convertView != null) {
            view = convertView;
            holder = (GridColumnViewHolder)view.getTag();
            Assert.assertNotNull(holder);
        } else {
            view = inflater.inflate(R.layout.grid_column, null);
            holder = new GridColumnViewHolder(view);
            // The holder goes into the tag so later recycles and onBindItem can find it.
            view.setTag(holder);
        }
        final MediaItem f = getItemWithCallback(position, view);

        bindItem(holder, f, view, position);
        return view;
    }

    /***
     * Callback for item binding once it is complete.
     * @param f The file that just got indexed.
     * @param view The view the item was requested for.
     * @param position Which view this is associated with. If the position
     *     doesn't match what's in the tag, view was recycled and this update
     *     should be discarded.
     */
    @Override
    protected final void onBindItem(MediaItem f, View view, int position) {
        GridColumnViewHolder holder = (GridColumnViewHolder)view.getTag();
        // If view was recycled, do not attempt to bind.
        if (holder == null || holder.position != position) {
            return;
        }
        bindItem(holder, f, view, position);
    }

    /**
     * Helper to bind item data to holder layout and start thumbnail loading
     * @param holder Normal holder view fields
     * @param f A MediaItem to bind
     */
    private void bindItem(GridColumnViewHolder holder, MediaItem f,
                          View view, int position) {
        // Refreshed before any field is read, so the type, name and status overlays below use
        // current values.
        f.refreshMetadata();
        // Compared before holder.position is overwritten. A different stored position means the
        // cell last showed another item.
        final boolean recycled = holder.position != position;
        holder.position = position;
        holder.fileId = f.path;

        boolean hasOldData;
        final ImageView imageView = holder.imageView;
        // The image tag holds the path whose final image is already shown. It is set for folders
        // here and by GridThumbnailCallback. On a match, the image, scale and padding are kept,
        // and only the label and overlays below are refreshed.
        if (!f.path.equals(imageView.getTag())) {

            hasOldData = true;
            // Cancel any outstanding requests, since we now need to bind this
            // view to something else.
            if (recycled && holder.loadToken != null) {
                thumbnailLoader.cancelRequest(holder.loadToken);
            }

            if (f.type != ItemType2.FOLDER) {
                // Clearing the tag and image keeps the previous item's picture from showing while
                // the new thumbnail loads.
                imageView.setTag(null);
                holder.imageView.setImageDrawable(null);

                // Media items pass their thumbnail info to the loader
                final ItemType2 t = f.type;
                ThumbnailInfo tinfo = null;
                if (f != null && t != null && (
						t == ItemType2.MEDIA_IMAGE ||
						t == ItemType2.MEDIA_AUDIO ||
						t == ItemType2.MEDIA_VIDEO ||
						t == ItemType2.MEDIA_PLAYLIST)) {
                    tinfo = f.thumbnail;
                }
                final Object token =
                        thumbnailLoader.fetchThumbnail(
                                f, tinfo, new GridThumbnailCallback(this, holder,
                                        f));
                // Only a non-null token counts as a pending load. GridThumbnailCallback fades the
                // image in only when this flag is set.
                holder.thumbnailLoaded = token != null;
                holder.loadToken = token;

                updateOverlay(f, holder, false);
                // True only while a request is pending, so the file-type icon is drawn below as a
                // placeholder.
                hasOldData = holder.loadToken != null;
            } else {
                // Folders get no thumbnail request. Tagging with the path marks the image as
                // final, so rebinding the same folder skips this block.
                imageView.setTag(f.path);

                holder.loadToken = null;
                updateOverlay(f, holder, true);
            }

            // Device folders get a centred icon, extra bottom padding to clear the name label, and
            // room for a two-line name.
            if (f.isDeviceFolder()) {
            	imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            	// Adjust the bottom of the image to jump over text label
                final float paddingInDp = 15;
                // Converts dp to pixels for the screen density. For example, 15 dp at density 2.0
                // gives 30 px, and the int cast drops any fraction.
                final float px =
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, paddingInDp,
                                activity.getResources().getDisplayMetrics());
            	imageView.setPadding(imageView.getPaddingLeft(),
                                imageView.getPaddingTop(),
                                imageView.getPaddingRight(), (int)px);
            	// Adjust to two lines for text
            	holder.fileNameView.setMinLines(2);
            } else {
                if (f.isFolder()) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            	// Uses the left padding on all four sides. This also undoes the larger bottom
            	// padding a recycled device-folder cell may still have.
            	final int padding = imageView.getPaddingLeft();
            	imageView.setPadding(padding,
            			padding, padding, padding);
            	holder.fileNameView.setMinLines(1);
            }
            // Show the file-type icon until a thumbnail replaces it
            if (hasOldData) {
                bindFileIcon(holder, f);
            }
        }


        // Fade the item while offline
        if (OfflineState.isOffline() && !f.isFolderLike()) {
            holder.fadeView.setVisibility(View.VISIBLE);
        } else {
            holder.fadeView.setVisibility(View.GONE);
        }

        String name = MediaItem.getDisplayName(activity, f);
        holder.fileNameView.setText(name);

        // Both branches set the background and text style, since a recycled cell may carry the
        // other style.
        if (f.isDeviceFolder()) {
            holder.fileNameView.setBackgroundColor(
                    activity.getResources().getColor(
                            android.R.color.transparent));
            holder.fileNameView.setTextColor(
                    activity.getResources().getColor(
                            R.color.CONFIG_COLOR_CONTRASTING_TEXT_IN_VIEW));
        } else {
            holder.fileNameView.setBackgroundColor(
                    activity.getResources().getColor(
                            R.color.FiftyPercentBlack));
            holder.fileNameView.setTextAppearance(activity,
                    R.style.maH9);
        }

        // Status icons: starred, shared, offline
        if (f != null) {
            // Slots must be cleared first because addOverlay fills them in order. This bind adds
            // at most three icons: starred, shared and one offline icon.
            holder.resetOverlays();
            final StarredState ss = ((SyncApplication)this.activity
                    .getApplication()).getStarredState(f);
            if (ss.equals(StarredState.StarringPending) ||
                    ss.equals(StarredState.Starred)) {
                holder.addOverlay(R.drawable.filestatus_grid_favorite,
                        false);
            }

            if (f.isShared()) {
                holder.addOverlay(R.drawable.ic_grid_status_shared,
                        false);
            }

            // A subfolderCount of 1 shows the offline icon animated, and 2 shows it static. Any
            // other value adds no offline icon.
            if (f.subfolderCount == 1) {
                holder.addOverlay(R.drawable.filestatus_grid_offline,
                        true);
            } else if (f.subfolderCount == 2) {
                holder.addOverlay(R.drawable.filestatus_grid_offline,
                        false);
            }
        }

        // The checkbox and overlay are set in every branch, so a recycled cell never keeps another
        // item's selection state.
        if (activity.getSidebarController().isSelectionMode() && f.isRegularItem()) {
            holder.selectedCheckbox.setVisibility(View.VISIBLE);

            if (CacheSelections.isSelected(f)) {
                holder.selectedOverlay.setVisibility(View.VISIBLE);
                holder.selectedCheckbox.setSelected(true);
            } else {
                holder.selectedOverlay.setVisibility(View.GONE);
                holder.selectedCheckbox.setSelected(false);
            }
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
            holder.selectedCheckbox.setVisibility(View.GONE);
        }

        // Pinned items are hidden
        if (f.pinned) {
            // INVISIBLE, not GONE, so the cell still takes up its space in the grid.
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show an icon for the file based on its type.
     *
     * @param item
     *            Item to find icon for and update
     */
    void bindFileIcon(GridColumnViewHolder holder, MediaItem item) {

        // An empty name gets the shared stock icon and hides the label. Otherwise the type icon is
        // shown with the label. Also called when no thumbnail was found.
        if (item.name.length() > 0) {
            int fileIcon = FileIconMapper.getGridIconRes(item);
            holder.imageView.setImageResource(fileIcon);
            if (item.isDeviceFolder()) {
            	ViewTintUtil.tintViewDrawables(holder.imageView,
            			activity.getResources());
            }

            // Show the file name along with the type icon
            holder.fileNameView.setVisibility(View.VISIBLE);

        } else {
            holder.imageView.setImageDrawable(defaultIcon);
            holder.fileNameView.setVisibility(View.GONE);
        }

    }

    /**
     * Refreshes the file-type overlay. Music and video files are decorated
     * with an icon in the corner.
     *
     * @param holder the grid cell to update
     * @param showIcon If true, shows the file-type overlay for music and
     *                  video items.
     */
    static void updateOverlay(
            MediaItem f, GridColumnViewHolder holder, boolean showIcon) {

        // Called with false while a thumbnail is pending, and with true once it is shown or for
        // folders. Only audio and video items get a corner icon.
        if (!showIcon) {
            holder.overlayView.setVisibility(View.GONE);
        } else if (f.type == ItemType2.MEDIA_AUDIO) {
            holder.overlayView.setImageResource(
                    R.drawable.ic_grid_filetype_music_overlay);
            holder.overlayView.setVisibility(View.VISIBLE);
        } else if (f.type == ItemType2.MEDIA_VIDEO) {
            holder.overlayView.setImageResource(
                    R.drawable.ic_grid_filetype_videos_overlay);
            holder.overlayView.setVisibility(View.VISIBLE);
        } else {
            holder.overlayView.setVisibility(View.GONE);
        }
    }
}
