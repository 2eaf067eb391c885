package com.talmetec.dispatch;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hits are sent only while a network connection is up.
 */
final class SendConditions {
	static ConnectivityManager connectivity;

	private SendConditions() {
	}

	static boolean canSend() {
		NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
