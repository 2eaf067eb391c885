/*
 * List adapter that shows each OptionItem's toString label in a one-line row. Every row is enabled
 * online, and offline each row follows its item's enabled flag.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telteno.mobile.sync.offline.OfflineState;

import java.util.List;

final class OptionItemAdapter extends ArrayAdapter
{
	final MoreOptionsDialogFragment	fragment;

	public OptionItemAdapter(MoreOptionsDialogFragment fragment, Context context, List<OptionItem> optionItems)
	{
		super(context, android.R.layout.simple_list_item_1, optionItems);
		this.fragment = fragment;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);

		if (v != null)
		{
			boolean enabled = true;

			if (OfflineState.isOffline())
			{
				OptionItem item = ((OptionItem) super.getItem(position));
				enabled = item.enabled;
			}
			// Both states are set explicitly because a recycled convertView may still carry the
			// flag from another row.
			if (enabled)
			{
				v.setEnabled(true);
			}
			else
			{
				v.setEnabled(false);
			}
		}
		return v;
	}
}
