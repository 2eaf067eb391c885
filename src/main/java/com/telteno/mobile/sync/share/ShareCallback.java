/*
 * Single hook the share flow calls once a share target is chosen.
 */
package com.telteno.mobile.sync.share;

public interface ShareCallback {

	public abstract void onShareRequested();
}
