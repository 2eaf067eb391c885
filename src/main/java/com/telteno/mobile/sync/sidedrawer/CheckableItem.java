/*
 * Drawer row with a checked flag that shows or hides a check image. The flag can be set before any
 * view exists, and createView applies it when it runs.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.R;

final class CheckableItem extends SideDrawerItem {

    private boolean checked = false;
    private ImageView checkedImage;

    public CheckableItem(SideDrawerAdapter adapter, int imageRes, int titleRes) {
        super(adapter, imageRes, titleRes);
    }

    @Override
    public final View createView() {
        View view = super.createView();
        // Only the most recently created view is kept, so later setChecked calls update just that
        // one.
        this.checkedImage = (ImageView) view.findViewById(R.id.side_drawer_item_checked_image);
        setChecked(checked);
        return view;
    }

    public final void setChecked(boolean value) {
        checked = value;
        if (checkedImage != null) {
            if (checked) {
                checkedImage.setVisibility(View.VISIBLE);
            } else {
                checkedImage.setVisibility(View.GONE);
            }
        }
    }

}
