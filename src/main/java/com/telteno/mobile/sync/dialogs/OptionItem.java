/*
 * One labelled entry of the more-options list, holding the Runnable that runs when the entry is
 * chosen.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.sync.MainActivity;

final class OptionItem
{
	final MoreOptionsDialogFragment	fragment;

	/**
	 * enabled is always false. OptionItemAdapter reads it only while offline, so every row is
	 * disabled when offline.
	 */
	final boolean					enabled;

	final Runnable					action;

	private String					label	= "";

	public OptionItem(MoreOptionsDialogFragment fragment, String label, Runnable action)
	{
		this.fragment = fragment;
		this.label = label;
		this.action = action;
		this.enabled = false;
	}

	@Override
	public final boolean equals(Object o)
	{
		// Two items are equal when their labels match; the action is not compared.
		return label.equals(((OptionItem) o).label);
	}

	@Override
	public final String toString()
	{
		return label;
	}

	public final void select()
	{
		if (fragment.getActivity() instanceof MainActivity)
		{
			// run the action through the main activity's callback
			((MainActivity) fragment.getActivity()).getSidebarController().showAction(fragment.getActivity(),
			new OptionItemActionAdapter(this));
		}
		else
		{
			action.run();
		}
	}
}
