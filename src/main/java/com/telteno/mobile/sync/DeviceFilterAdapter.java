/*
 * List adapter for picking one device folder. Rows come from the given list, in which position 0
 * is the "all" entry. getView inflates and caches one row per position. onItemClick flips the
 * checked marks on those cached rows, records the pick in FilterConfiguration and refreshes the
 * activity's count and device labels.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.util.DeviceIconResolver;
import com.telteno.mobile.sync.util.ViewTintUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules the radio buttons. */
final class DeviceFilterAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener
{
    private final FilterActivity activity;
    private final List items;
    /**
     * Row views keyed by boxed position; entries are never removed and convertView is not reused,
     * so each position keeps its own view.
     */
    private final Map viewsByPosition = new HashMap();
    private int selectedPosition;

    public DeviceFilterAdapter(FilterActivity activity, List items, int currentPos) {
        super(activity, -1);
        this.activity = activity;
        this.items = items;
        this.selectedPosition = currentPos;
    }

    @Override
    public final Object getItem(int position) {
        return getFilterItem(position);
    }

    /**
     * Returns null for any position outside the list rather than throwing.
     */
    private DeviceFolder getFilterItem(int position) {
        return (position >= 0 && position < items.size()) ? (DeviceFolder) items.get(position) : null;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only rows already built by getView are in the map; a missing row is skipped and gets its
        // check state from selectedPosition when getView builds it.
        View cachedView = (View) viewsByPosition.get(selectedPosition);
        if (cachedView != null) {
            ((CheckedTextView)cachedView.findViewById(R.id.text)).setChecked(false);
        }
        cachedView = (View) viewsByPosition.get(position);
        if (cachedView != null) {
            ((CheckedTextView)cachedView.findViewById(R.id.text)).setChecked(true);
        }
        parent.invalidate();

        selectedPosition = position;
        DeviceFolder filterItem = null;
        // Position 0 maps to a null account, meaning no folder restriction; position 2, for
        // example, stores items.get(2).
        if (position > 0) {
            filterItem = getFilterItem(position);
        }
        FilterConfiguration.setCurrentAccount(filterItem);

        activity.updateTitleCount();
        activity.updateDevicesLabel();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parentView) {
        View view;
        if (viewsByPosition.containsKey(position)) {
            view = (View) viewsByPosition.get(position);
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.device_filter_row, parentView, false);
            viewsByPosition.put(position, view);
        }

        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        CheckedTextView text = (CheckedTextView) view.findViewById(R.id.text);
        text.setChecked(position == selectedPosition);

        DeviceFolder info = getFilterItem(position);
        if (position == 0) {
            // INVISIBLE rather than GONE keeps the icon's space in the row.
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setImageResource(new DeviceIconResolver().resolveIconForInfo(info));
            icon.setVisibility(View.VISIBLE);
        }
        text.setText(info.getDisplayName(getContext()));

        ViewTintUtil.tintViewDrawables(icon, parentView.getResources());
        return view;
    }
}
