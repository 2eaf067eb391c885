package com.telteno.mobile.sync.versioncheck;

/**
 * Receives the result of a client version check started through VersionChecker.
 */
public interface VersionCheckListener
{
	/**
	 * @param allowLogin whether the current client version may be used
	 */
	void onVersionCheckComplete( boolean allowLogin );
}
