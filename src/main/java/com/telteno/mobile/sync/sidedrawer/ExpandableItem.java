/*
 * Help group row whose trailing image switches between the collapse and expand icons. The adapter
 * stores the expanded state just before it asks for a view, and createView applies whatever state
 * is stored.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.R;

final class ExpandableItem extends SideDrawerItem {

    private boolean expanded = false;
    private ImageView expandImage;

    public ExpandableItem(SideDrawerAdapter adapter) {
        super(adapter, R.drawable.sidebar_spacer, R.string.SIDEBAR_HELP_TITLE);
    }

    @Override
    public final View createView() {
        View view = super.createView();

        this.expandImage = (ImageView) view.findViewById(R.id.side_drawer_item_expand_image);
        this.expandImage.setVisibility(View.VISIBLE);

        // Initial state
        setExpanded(expanded);

        return view;
    }

    /**
     * If no view has been created yet, only the flag is stored. Expanded shows sidebar_collapse
     * and collapsed shows sidebar_expand.
     */
    public final void setExpanded(boolean value) {
        expanded = value;
        if (expandImage != null) {
            if (expanded) {
                expandImage.setImageDrawable(adapter.context.getResources().getDrawable(R.drawable.sidebar_collapse));
            } else {
                expandImage.setImageDrawable(adapter.context.getResources().getDrawable(R.drawable.sidebar_expand));
            }
        }
    }

}
