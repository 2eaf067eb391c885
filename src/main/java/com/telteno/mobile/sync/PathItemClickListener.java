/*
 * Forwards a click on a path item to the PathView's listener, passing the MediaItem stored as the
 * clicked view's tag.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.backend.command.MediaItem;

final class PathItemClickListener implements View.OnClickListener
{
	final PathView pathView;
	PathItemClickListener(PathView view) {
		pathView = view;
	}
	
	@Override
	public final void onClick(final View view)
	{
		final MediaItem item = (MediaItem)view.getTag();
		pathView.listener.onItemSelected(item);
	}
	
}
