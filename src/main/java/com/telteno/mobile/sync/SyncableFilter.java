/*
 * Accepts an item for backup only when it has exactly one or two children; zero or three or more
 * are rejected.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.MediaItem;

final class SyncableFilter implements BackupItemFilter {
	
	final ActionsMenuController owner;
	
	SyncableFilter(final ActionsMenuController owner) {
		this.owner = owner;
	}
	
	@Override
	public final boolean accept(final MediaItem item) {
		return item.getChildCount() == 2 || item.getChildCount() == 1;
	}
}
