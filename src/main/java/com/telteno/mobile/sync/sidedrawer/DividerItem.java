/*
 * Separator row with no title or icon. It inflates side_drawer_divider on every call and reports
 * id 0 in the adapter.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.view.LayoutInflater;
import android.view.View;

import com.telteno.mobile.sync.R;

final class DividerItem implements DrawerRow {

    final SideDrawerAdapter adapter;

    DividerItem(SideDrawerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final View createView() {
        return LayoutInflater.from(adapter.context).inflate(R.layout.side_drawer_divider, null);
    }

}
