package com.telteno.mobile.sync.share;

import android.support.v4.app.FragmentActivity;

/**
 * Share of the selected items: shows the share options and closes the caller's menu once a target
 * has been picked.
 */
public final class ShareAction implements ShareCallback {

	private final FragmentActivity activity;
	private final MenuCloseListener listener;

	public ShareAction(FragmentActivity activity, MenuCloseListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public final void execute() {
		new ShareController(activity, this).showShareOptions();
	}

	@Override
	public final void onShareRequested() {
		listener.onMenuClosed();
	}
}
