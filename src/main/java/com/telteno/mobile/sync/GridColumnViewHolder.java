package com.telteno.mobile.sync;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.util.ViewUtils;

/**
 * Holds the views of a grid cell.
 */
final class GridColumnViewHolder {
    final ImageView overlayView;
    final View fadeView;
    final ImageView imageView;
    final TextView fileNameView;

    final ImageView selectedCheckbox;
    final ImageView selectedOverlay;

    /**
     * Three status icon slots, filled in order by addOverlay. At most three overlays may be added
     * between resetOverlays calls.
     */
    private final ImageView[] overlayIcons = new ImageView[3];

    // Set when a thumbnail request was started; the thumbnail then fades in.
    boolean thumbnailLoaded = false;

    /**
     * Cookie that identifies a loading request with the Thumbnail loader.
     * Useful if the loading request needs to be cancelled.
     */
    public Object loadToken = null;

    // The associated file we're rendering, the token for the loading request
    // and the position should all agree. If any are different, the view was
    // recycled for something else.
    public String fileId = "";
    /**
     * Starts at 0, so a fresh holder first bound at position 0 is not treated as recycled.
     */
    public int position = 0;

    /**
     * Looks up the views of the grid cell layout
     */
    GridColumnViewHolder(final View root) {
        overlayView =
                (ImageView)root.findViewById(R.id.gridColumnImageOverlay);
        fadeView = root.findViewById(R.id.gridColumnFade);
        imageView = (ImageView)root.findViewById(R.id.gridColumnImage);
        fileNameView = (TextView)root.findViewById(R.id.gridColumnFileName);
        selectedCheckbox =
                (ImageView)root.findViewById(
                        R.id.gridColumnImageSelectedCheckbox);
        selectedOverlay =
                (ImageView)root.findViewById(
                        R.id.gridColumnImageSelectedOverlay);
        this.overlayIcons[0] = (ImageView)root.findViewById(R.id.grid_status_icon_1);
        this.overlayIcons[1] = (ImageView)root.findViewById(R.id.grid_status_icon_2);
        this.overlayIcons[2] = (ImageView)root.findViewById(R.id.grid_status_icon_3);
    }

    /**
     * Index of the next free slot in overlayIcons, reset to 0 by resetOverlays.
     */
    private int overlayCount = 0;

    /**
     * Hides every slot and stops its animation, so icons from the previous item do not stay
     * visible.
     */
    public final void resetOverlays() {
        this.overlayCount = 0;
        for (final ImageView o : overlayIcons) {
            o.setAnimation(null);
            o.setImageDrawable(null);
            o.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Add the icon overlay on thumbnail grid
     * @param res An identifier for the image resource.
     * @param animate Whether the overlay is animated.
     */
    public final void addOverlay(final int res, final boolean animate) {
        // Precondition: fewer than three overlays added since the last resetOverlays.
        overlayIcons[overlayCount].setVisibility(View.VISIBLE);
        overlayIcons[overlayCount].setImageResource(res);
        if (animate) {
            ViewUtils.animate(overlayIcons[overlayCount]);
        } else {
            overlayIcons[overlayCount].setAnimation(null);
        }
        overlayCount++;
    }

}
