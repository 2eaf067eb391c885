/*
 * Item-click handler for the more-options list that selects the tapped OptionItem only when its
 * row is enabled.
 */
package com.telteno.mobile.sync.dialogs;

import android.view.View;
import android.widget.AdapterView;

final class OptionItemClickListener implements AdapterView.OnItemClickListener
{
	final MoreOptionsDialogFragment	fragment;

	OptionItemClickListener(MoreOptionsDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	final public void onItemClick(AdapterView adapterView, View view, int position, long l)
	{
		if (view.isEnabled())
		{
			// The position indexes fragment.options, which must be the same list the adapter
			// shows.
			Object item = fragment.options.get(position);

			OptionItem selected = ((OptionItem) item);
			selected.select();
		}
	}
}
