/*
 * Adapts an OptionItem to ActionCallback so that onAction runs the item's action.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.sync.ActionCallback;

final class OptionItemActionAdapter implements ActionCallback
{
	final OptionItem	item;

	OptionItemActionAdapter(OptionItem item)
	{
		this.item = item;
	}

	@Override
	final public void onAction()
	{
		item.action.run();
	}
}
