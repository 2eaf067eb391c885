/*
 * Shows the folder path as a row of clickable breadcrumbs for folders under /me/files/devices.
 * setPath walks from the given folder up through MediaDatabase.getParentFolder until it reaches
 * the devices root, making one TextView per folder, tagged with its MediaItem and given a
 * PathItemClickListener bound to this view. The items are then added root-first, each preceded by
 * a separator tinted in the text colour. When the parent is a HorizontalScrollView, a
 * ScrollToEndRunnable is posted to the handler queue so it runs after the children are added.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ViewTintUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

/**
 * UI element that displays current folder and path navigation.
 * 
 */
public class PathView extends LinearLayout {
    
    /**
     * Set through setListener; this class never reads it itself.
     */
    PathItemListener   listener;
    /**
     * Read once in the constructor, and used both for text and for tinting separators.
     */
    private int      textColor;
    
    
    /**
     * Constructor.
     * 
     * @param context context to use
     * @param attrs attribute set
     */
    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
        final Resources resources = getResources();
        textColor = resources.getColor(R.color.CONFIG_COLOR_CONTRASTING_TEXT_IN_SEARCH_BAR);
    }
    
    /**
     * Sets listener for path item events.
     * 
     * @param listener listener to set
     */
    public final void setListener(PathItemListener listener) {
        this.listener = listener;
    }
    
    /**
     * Sets path as a series of buttons
     * 
     * @param folderItem current folder
     */
    public final void setPath(MediaItem folderItem) {
        // Views are cleared first, so a null folder leaves the row empty.
        removeAllViews();
        
        if (folderItem == null) {
            return;
        }
        
        // currently only support paths that start with /me/files/devices
        Assert.assertTrue(folderItem.path.startsWith("/me/files/devices"));
        
        final List<View> items = new ArrayList<View>();
        
        // The root itself gets no item, and the walk also stops if getParentFolder returns null.
        // For example, /me/files/devices/phone/DCIM produces DCIM and then phone.
        while (folderItem != null && !folderItem.path.equals("/me/files/devices")) {
            final TextView pathItem = new TextView(getContext());
            pathItem.setText(MediaItem.getDisplayName(getContext(), folderItem));
            pathItem.setTextColor(textColor);
            pathItem.setTag(folderItem);
            pathItem.setOnClickListener(new PathItemClickListener(this));
            
            items.add(pathItem);
            
            // folder->parent
            folderItem = MediaDatabase.getParentFolder(folderItem, ((SyncApplication)SyncApplication.getAppContext()).getSyncDatabase());
        }
        
        // The walk collects items leaf-first, so reversing them yields root-first order, such as
        // "> phone > DCIM".
        Collections.reverse(items);
        for (final View item : items) {
            final ImageView separator = new ImageView(getContext());
            separator.setImageResource(R.drawable.ic_grid_path_separator);
            // Tinting makes the separator drawable match the item text colour.
            ViewTintUtil.applyColorFilter(separator.getDrawable(), textColor);
            addView(separator);
            addView(item);
        }
        
        // scroll the view once
        final ViewParent parent = getParent();
        if (parent instanceof HorizontalScrollView) {
            final Handler handler = new Handler();
            handler.post(new ScrollToEndRunnable(this, parent));
        }
    }
    
}
