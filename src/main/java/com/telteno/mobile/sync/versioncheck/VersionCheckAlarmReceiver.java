/*
 * Receives the daily alarm that VersionChecker sets after a successful check and hands it to the
 * application's scheduleDelayedTask.
 */
package com.telteno.mobile.sync.versioncheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

/** receives alarms scheduled to initiate version checks */
public class VersionCheckAlarmReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive( Context context, Intent intent )
	{
		Logger.logDebug( "VersionCheckAlarmReceiver", "onReceive" );

		// only when the application instance exists
		if( SyncApplication.getAppContext() != null )
		{
			// The alarm is dropped while getAppContext returns null; otherwise the cast relies on
			// that context being the SyncApplication.
			SyncApplication application = ( SyncApplication )SyncApplication.getAppContext();
			application.scheduleDelayedTask();
		}

		return;
	}
}
