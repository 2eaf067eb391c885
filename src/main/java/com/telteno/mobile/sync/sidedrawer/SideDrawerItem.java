/*
 * Basic drawer row that resolves its icon and title string once, at construction. Each createView
 * call inflates side_drawer_item with them, and subclasses then change the visibility of their
 * extra views.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

public class SideDrawerItem implements DrawerRow {

    final SideDrawerAdapter adapter;
    private final Drawable icon;
    private final String title;
    private final int titleRes;

    public SideDrawerItem(SideDrawerAdapter adapter, int iconRes, int titleRes) {
        this.adapter = adapter;

        Resources resources = adapter.context.getResources();
        // An iconRes of 0 means no icon; createView then leaves the layout's image view as
        // inflated.
        if (iconRes != 0) {
            this.icon = resources.getDrawable(iconRes);
        } else {
            this.icon = null;
        }
        this.titleRes = titleRes;
        this.title = resources.getString(this.titleRes);
    }

    @Override
    public View createView() {
        View view = LayoutInflater.from(adapter.context).inflate(R.layout.side_drawer_item, null);
        if (icon != null) {
            ((ImageView) view.findViewById(R.id.side_drawer_item_image)).setImageDrawable(this.icon);
        }
        ((TextView) view.findViewById(R.id.side_drawer_item_title)).setText(title);
        // Do not touch the visibility of any auxiliary views.
        return view;
    }

    /**
     * The title resource id doubles as the row's adapter id and as the key that selectItem matches
     * against.
     */
    public final int getTitleRes() {
        return this.titleRes;
    }

}
