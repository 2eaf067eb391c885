package com.telteno.mobile.sync.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.ConnectivityBroadcastReceiver;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.Date;

/**
 * Static class representing the application network status
 * (online / offline.)
 */

public final class OfflineState
{
	/** indicates if the application is offline */
	private static boolean offline = false;
	/** the offline data cache directory */
	private static String cacheDirectory = null;
	/** timestamp of the last online request */
	private static long lastOnlineRequest = 0;
	/** the reason why offline */
	private static OfflineReason reason = OfflineReason.NO_REASON;
	/** a handler for post delayed requests**/
	private Handler handler = new Handler();
	/** an object for holding the runnable for the delayed request */
	private Runnable onlineRunnable = new OnlineRetryRunnable( this );

	/**
	 * Creates the offline cache directory.
	 * @param baseDirectory the base directory for offline data
	 */
	public static void initCacheDirectory( final File baseDirectory )
	{
		// The cache lives in an "offline" subdirectory of the given base directory.
		File cacheDir = new File( baseDirectory + File.separator
		                          + "offline" + File.separator );

		if( !cacheDir.exists() )
		{
			// mkdirs also creates missing parent directories. An existing directory is reused as
			// it is.
			cacheDir.mkdirs();
		}

		// Stored with a trailing separator so getCachePath can append the item key directly. For
		// example, base /data/files gives /data/files/offline/.
		cacheDirectory = cacheDir.getAbsolutePath() + File.separator;

		return;
	}

	/**
	 * Returns the full path to the offline cache directory
	 * @return the offline cache directory path
	 */
	public static String getCacheDirectory()
	{
		return cacheDirectory;
	}

	/**
	 * Returns the full path to the offline cache file for an item
	 * @param item an item to get the path of
	 * @return the full path to the offline cache file
	 */
	public static String getCachePath( final MediaItem item )
	{
		// initCacheDirectory must run first, because until then cacheDirectory is null.
		String result = cacheDirectory + item.uniqueKey;
		return result;
	}

	/**
	 * Returns the application network state (online / offline.)
	 * @return true if offline or false if online
	 */
	public static boolean isOffline()
	{
		return offline;
	}

	/**
	 * Sets the application in offline state.
	 * @param offlineReason why application was put offline
	 */
	public static void goOffline( OfflineReason offlineReason )
	{
		Logger.logDebug( "OfflineState", "Offline state requested with reason: "
		                                 + offlineReason );
		// The reason is set before the state change so that receivers of the broadcast read the
		// new reason. It is updated even when the application is already offline.
		reason = offlineReason;
		setOfflineState( true );
	}

	/**
	 * Sets the application in online state.
	 */
	public final void goOnline()
	{
		Logger.logDebug( "OfflineState", "Online state requested." );

		// This only logs and does not return, so the request still goes through the rate limit
		// below. setOfflineState then ignores the unchanged state.
		if( !offline )
		{
			Logger.logDebug( "OfflineState", "Ignoring online request as already online." );
		}

		if( !ConnectivityBroadcastReceiver.isConnected() )
		{
			Logger.logDebug( "OfflineState", "Ignoring online request as no network." );
		}
		else
		{
			// Example: if the last accepted request was at 10000 ms, a call at 12000 ms is
			// reposted for 3000 ms. A call at exactly 15000 ms is still deferred, by 0 ms.
			long nextRequestTime = lastOnlineRequest + 5000;
			Date currentDate = new Date();

			// allow at most one online request every five seconds
			if( currentDate.getTime() > nextRequestTime )
			{
				lastOnlineRequest = currentDate.getTime();
				// Drops any pending retry so that a deferred request does not fire again after
				// this one is accepted.
				handler.removeCallbacks( onlineRunnable );
				// The reason is cleared before going online so getNotificationTitle no longer
				// reports a stale cause.
				reason = OfflineReason.NO_REASON;
				setOfflineState( false );
			}
			else
			{
				Logger.logDebug( "OfflineState", "Delaying online request as too close to previous request." );
				handler.postDelayed( onlineRunnable, nextRequestTime - currentDate.getTime() );
			}
		}
	}

	/**
	 * Returns the reason why application is offline.
	 * @param context an application context
	 * @return the reason as notification title message
	 */
	public static String getNotificationTitle( Context context )
	{
		String result;

		// NO_REASON and any other reason fall through to the service not available title.
		switch( reason )
		{
			case NETWORK_NOT_AVAILABLE:
				result = context.getString( R.string.OFFLINE_NOTIFICATION_TITLE_CONNECTION_NOT_AVAILABLE );
				break;

			case WIFI_NOT_AVAILABLE:
				result = context.getString( R.string.OFFLINE_NOTIFICATION_TITLE_MOBILE_DATA_BLOCKED );
				break;

			default:
				result = context.getString( R.string.OFFLINE_NOTIFICATION_TITLE_SERVICE_NOT_AVAILABLE );
		}

		return result;
	}

	/**
	 * Sends an offline state update broadcast.
	 * @param context an application context
	 */
	public static void sendStateUpdate( Context context )
	{
		// The update is broadcast only while offline. Calls made while online send nothing.
		if( offline )
		{
			Intent intent = new Intent( "com.telteno.mobile.sync.offline.OfflineState.OFFLINE_UPDATE_STATE" );
			context.sendBroadcast( intent );
		}

		return;
	}


	/**
	 * Sets the offline state and broadcasts the new state.
	 * @param offlineState the offline state to set
	 */
	private static void setOfflineState( boolean offlineState )
	{
		// An unchanged state sends no broadcast, so repeated goOffline calls notify only once.
		if( offlineState == offline )
		{
			Logger.logDebug( "OfflineState", "Offline mode already " + offlineState );
		}
		else
		{
			offline = offlineState;
			Logger.logDebug( "OfflineState", ( offline ? "State changed to OFFLINE" : "State changed to ONLINE" ) );
			Intent intent = new Intent( "com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED" );
			SyncApplication.getAppContext().sendBroadcast( intent );

			if( !offline )
			{
				// The streaming monitor is reinitialized only on the transition to online.
				SyncApplication.initStreamingMonitor();
			}
		}
	}
}
