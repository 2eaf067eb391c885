package com.telteno.mobile.sync.share;

/**
 * Told when a share menu has done its part, so the owner can close its actions bar.
 */
public interface MenuCloseListener {

	public abstract void onMenuClosed();
}
