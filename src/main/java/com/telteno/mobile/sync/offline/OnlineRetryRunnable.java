package com.telteno.mobile.sync.offline;

/**
 * Runnable used to retry going online via delayed handler post
 */
final class OnlineRetryRunnable implements Runnable
{
	/** a offline state instance */
	final OfflineState offlineState;

	/**
	 * Constructor
	 * @param offlineState a reference to an offline state object */
	OnlineRetryRunnable( final OfflineState offlineState )
	{
		this.offlineState = offlineState;
	}

	@Override
	public final void run()
	{
		// Re-enters goOnline so the five second limit is checked again when the retry fires.
		offlineState.goOnline();
	}
}
