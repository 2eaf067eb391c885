/*
 * Drawer row that adds a visible link image to the base layout. AccountItem builds on it, and the
 * adapter uses it for the online help child.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.R;

class LinkItem extends SideDrawerItem {

    public LinkItem(SideDrawerAdapter adapter, int imageRes, int titleRes) {
        super(adapter, imageRes, titleRes);
    }

    @Override
    public View createView() {
        View view = super.createView();
        ((ImageView) view.findViewById(R.id.side_drawer_item_link_image)).setVisibility(View.VISIBLE);
        return view;
    }

}
