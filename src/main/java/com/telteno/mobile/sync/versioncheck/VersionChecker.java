package com.telteno.mobile.sync.versioncheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.command.ClientVersionRequest;
import com.telteno.mobile.backend.command.ClientVersions;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.Iterator;

/**
 * Handles client version check and will update allowLogin to true
 * if the check was successful.
 */
public final class VersionChecker implements RequestListener
{
    /** api client reference */
    private SessionWrapper apiClient = null;

    /** the version check listener reference */
    private VersionCheckListener listener = null;

    /** the request to handle client versions */
    private ClientVersionRequest versionRequest = null;

    /** holds the current client version for client */
    private String version = null;

    /** holds a reference to application context */
    private Context context = null;

    /**
     * Constructor
     * @param client an instance of the api client
     * @param listener a client version check listener
     */
    public VersionChecker( final SessionWrapper client, final VersionCheckListener listener )
    {
        apiClient = client;
        this.listener = listener;
        // The application context is stored, not the caller's, so notifyResult can cast it to
        // SyncApplication.
        context = SyncApplication.getAppContext();
    }

    /**
     * Starts version check for the client.
     * @param version the current client version number
     */
    public final void startCheck( final String version )
    {
        this.version = version;

        // With no api client no request is sent, and the listener is not notified by this call.
        if( apiClient != null )
        {
            versionRequest = new ClientVersionRequest();
            apiClient.sendRequest( versionRequest, this );
        }

        return;
    }

	@Override
	public final void onRequestComplete( final BackendRequest request )
	{
		// Defaults to allowing login. Request failures and comparison errors leave it true.
		boolean allowLogin = true;

		// handle success request
		if( request.isSuccessful() )
		{
			ClientVersions versions = ( ( ClientVersionRequest )request ).getClientVersions();
			String minimumVersion = versions.getMinimumVersion();

			try
			{
				if( compareVersions( version, minimumVersion ) >= 0 )
				{
					boolean blocked = false;

					Iterator iterator = versions.getBlockedVersions().iterator();
					while( iterator.hasNext() )
					{
						String blockedVersion = ( String )iterator.next();
						// A match uses compareVersions, not string equality. For example, "1.02"
						// matches a blocked "1.2" because the differing parts are compared as
						// integers.
						if( compareVersions( version, blockedVersion ) == 0 )
						{
							blocked = true;
							Logger.logWarning( "VersionCheck", "Current version is blocked" );
							break;
						}
					}

					// disallow login if the version is blocked
					allowLogin = !blocked;
				}
				else
				{
					Logger.logWarning( "VersionCheck", "Current version is deprecated" );
					// it is below minimum version, block login
					allowLogin = false;
				}
			}
			catch( Exception e )
			{
				// allowLogin stays true, for example when a version part is not numeric.
				Logger.logWarning( "VersionCheck", "Version compare failed" );
			}
		}
		else // request failed so we need to handle 404's ourselves
		{
			String failure = request.getFailure().getMessage();

			// Only this exact status line counts as a missing version file. Login is allowed for
			// every failed request either way.
			if( failure.equals( "HTTP/1.1 404 Not Found" ) )
			{
				Logger.logDebug( "VersionCheck", "Version file not defined, allow application use" );
			}
			else
			{
				Logger.logWarning( "VersionCheck", "Version request failed: " + failure );
			}
		}

		// handle response result
		notifyResult( allowLogin );

		//invalidate request
		versionRequest = null;

		return;
	}

	/**
	 * Notifies the caller with result and sets stage for periodic checks if this was the startup check.
	 * @param allowLogin whether the activity should allow user to log in
	 */
	private void notifyResult( final boolean allowLogin )
	{
		// A refused version resets the last checked time to 0.
		if( !allowLogin )
        {
             // reset the latest checked time in stored preferences
             ClientPreferences.setVersionLatestChecked( 0 );

             // When a listener is present, the upgrade screen is not started here; the listener
             // receives false instead. The logout screen is started whether or not a listener is
             // present.
             if( ( ( SyncApplication )context ).getBackendClient().canUpgrade() )
             {
             	// offer the user to upgrade to latest version
                if( listener == null )
                {
                    Intent intent = VersionCheckActivity.createIntent( context );
                    intent.putExtra( "com.telteno.sync.extra.versioncheck.upgrade", "upgrade" );
                    context.startActivity( intent );
                }
             }
             else // logout
             {
                 Intent intent = VersionCheckActivity.createIntent( context );
                 intent.putExtra( "com.telteno.sync.extra.versioncheck.logout", "logout" );
                 context.startActivity( intent );
             }
        }
        else // allow login
        {
        	//store current time as last checked
        	long timeInMillis = System.currentTimeMillis();
        	ClientPreferences.setVersionLatestChecked( timeInMillis );

        	// stop any current delayed service
        	AlarmManager alarmMgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
            Intent alarmIntent = new Intent( context, VersionCheckAlarmReceiver.class );
            // The same request code and an equal intent are needed for cancel to match the earlier
            // alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 564756, alarmIntent, 0);
            alarmMgr.cancel(pendingIntent);

            // set an alarm to run again at next 24h.
            alarmIntent = new Intent( context, VersionCheckAlarmReceiver.class );
            pendingIntent = PendingIntent.getBroadcast( context, 564756, alarmIntent, 0 );
            // A single one-shot alarm 24 hours ahead (INTERVAL_DAY). RTC does not wake the device,
            // so it fires at the next wake after that time.
            alarmMgr.set( AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent );
        }

        // notify the listener
        if( listener != null )
        {
            listener.onVersionCheckComplete( allowLogin );
        }

        return;
	}

    /**
     * Compare two versions.
     * @param version1 the first version
     * @param version2 the second version
     * @return 0 if equal, positive number if first is newer, negative if older
     * @throws Exception on NumberFormatException or not comparable version strings
     */
    private static int compareVersions( String version1, String version2 ) throws Exception
    {
        // The dot is escaped because split takes a regular expression.
        String[] ver1Parts = version1.split("\\.");
        String[] ver2Parts = version2.split("\\.");

        int index = 0;

        // Check for equal parts
        while( index < ver1Parts.length && index < ver2Parts.length
                && ver1Parts[index].equals( ver2Parts[index] ) )
        {
            ++index;
        }

        int result;

        // if both remaining parts are not empty compare ints
        if( index < ver1Parts.length && index < ver2Parts.length )
        {
            try
            {
                // Example: "2.10" against "2.9" gives 10 - 9 = 1, so the first is newer.
                result =   Integer.valueOf( ver1Parts[index] )
                         - Integer.valueOf( ver2Parts[index] );
            }
            catch( NumberFormatException nfe )
            {
                // Rethrown as a plain Exception, so onRequestComplete treats it as a failed comparison.
                throw new Exception();
            }
        }
        else // return length difference
        {
            // Example: "1.2" against "1.2.0" gives 2 - 3 = -1, so a trailing ".0" counts as newer.
            result = ver1Parts.length - ver2Parts.length;
        }

        return result;
    }
}
