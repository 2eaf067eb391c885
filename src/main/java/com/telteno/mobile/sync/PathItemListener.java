/*
 * Receives the MediaItem chosen by a click in a path view.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.MediaItem;

public interface PathItemListener {
	public void onItemSelected(MediaItem item);
}
