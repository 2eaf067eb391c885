/*
 * Header row that inflates side_drawer_title without setting any icon or text, and counts as id 0
 * in the adapter.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.view.LayoutInflater;
import android.view.View;

import com.telteno.mobile.sync.R;

final class TitleItem implements DrawerRow {

    final SideDrawerAdapter adapter;

    TitleItem(SideDrawerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final View createView() {
        return LayoutInflater.from(adapter.context).inflate(R.layout.side_drawer_title, null);
    }

}
