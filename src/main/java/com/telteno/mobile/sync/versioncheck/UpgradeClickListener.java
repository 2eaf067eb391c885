package com.telteno.mobile.sync.versioncheck;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.telteno.mobile.sync.R;

/**
 * An on click listener for actions on update dialog.
 * Opens the application download play store listing if neutral was clicked
 * and finishes the activity otherwise.
 */
final class UpgradeClickListener implements DialogInterface.OnClickListener
{
	/** a versionCheckActivity reference */
	final VersionCheckActivity activity;

	/**
	 * Constructor
	 * @param activity a versionCheckActivity reference */
	UpgradeClickListener( final VersionCheckActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		// Only the neutral button opens the store. Any other button finishes the activity.
		if( which == DialogInterface.BUTTON_NEUTRAL )
		{
			String appId = activity.getApplicationContext().getPackageName();
			Intent intent = new Intent( Intent.ACTION_VIEW );
			try
			{
				// The store app URI is tried first. If no activity handles it, the web URL from
				// URL_ANDROID_STORE plus the package name is used.
				intent.setData( Uri.parse("market://details?id=" + appId ) );
				// Request code 313 is the one onActivityResult checks.
				activity.startActivityForResult( intent, 313 );
			}
			catch( android.content.ActivityNotFoundException e )
			{
				try
				{
					Log.d( "VersionCheckActivity", "Store app not installed, use browser instead" );
					intent.setData( Uri.parse( activity.getResources().getString( R.string.URL_ANDROID_STORE ) + appId ) );
					activity.startActivityForResult( intent, 313 );
				}
				catch( android.content.ActivityNotFoundException ee )
				{
					// When neither can be opened, the activity is left open.
					Log.d( "VersionCheckActivity", "Could not open store" );
				}
			}
		}
		else
		{
			activity.finish();
		}
	}
};
