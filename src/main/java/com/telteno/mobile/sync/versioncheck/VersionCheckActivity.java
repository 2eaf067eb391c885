/*
 * Hosts the client version check and the dialogs that follow from its result. onResume acts on the
 * first of four intent extras it finds (logout, upgrade, fail, start) and removes that extra, so a
 * later resume does not repeat the action. The start path runs a VersionChecker with this activity
 * as listener, and onVersionCheckComplete passes the result to StartupActivity. The dialog
 * listeners open the store with request code 313, and a non-OK result sets retryAfterStore so the
 * next onResume shows the retry dialog again.
 */
package com.telteno.mobile.sync.versioncheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.telteno.mobile.sync.LogoutHelper;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StartupActivity;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.util.ClientPreferences;

/** Activity that runs the client version check and shows upgrade or store dialogs */
public class VersionCheckActivity extends FragmentActivity implements VersionCheckListener
{
	/** if the errors intent action should trigger retry after open store */
	private boolean retryAfterStore = false;

	/** {@inheritDoc} */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.version_check );
		View image = findViewById( R.id.poweredByLogo );

		if( !getResources().getBoolean( R.bool.BOOL_SHOW_POWERED_BY_LOGO ) )
		{
			image.setVisibility( View.INVISIBLE );
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onNewIntent( Intent intent )
	{
		// Replaces the stored intent so the onResume that follows reads the extras of the newest
		// request, not those of the intent that created the activity.
		setIntent( intent );
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume()
	{
		super.onResume();
		Intent intent = getIntent();

		if( intent.hasExtra( "com.telteno.sync.extra.versioncheck.logout" ) )
		{
			LogoutHelper.logout( this );
			intent.removeExtra( "com.telteno.sync.extra.versioncheck.logout" );
		}
		else if( intent.hasExtra( "com.telteno.sync.extra.versioncheck.upgrade" ) )
		{
			String title = getResources().getString( R.string.ERROR_DISALLOWED_CLIENT_VERSION_TITLE );
			String message = getResources().getString( R.string.ERROR_DISALLOWED_CLIENT_VERSION_MESSAGE );
			String buttonText = getResources().getString( R.string.ERROR_DISALLOWED_CLIENT_VERSION_BUTTON_WP8 );
			// UpgradeClickListener opens the store listing on the neutral button and finishes the
			// activity on any other button.
			SyncDialog.showDialogWithButton( this, String.valueOf( System.currentTimeMillis() ),
			                             title, message, buttonText, new UpgradeClickListener( this ) );
			intent.removeExtra( "com.telteno.sync.extra.versioncheck.upgrade" );
		}
		else if( intent.hasExtra( "com.telteno.sync.extra.versioncheck.fail" ) || retryAfterStore )
		{
			// Cleared first so one failed store visit gives one retry dialog; on the flag-only
			// path the removal of the fail extra below has nothing to remove.
			retryAfterStore = false;
			String title = getResources().getString( R.string.PURCHASE_CANNOT_CONTACT_STORE_TITLE );
			String message = getResources().getString( R.string.PURCHASE_CANNOT_CONTACT_STORE_DESCRIPTION );
			String buttonTextPositive = getResources().getString( R.string.ACTION_RETRY_TITLE );
			String buttonTextNegative = getResources().getString( R.string.CANCEL_ITEM_TITLE );
			// The positive button reopens the store with request code 313, whose result comes back
			// to onActivityResult; the negative button finishes the activity.
			SyncDialog.showTwoButtonDialog( this, String.valueOf( System.currentTimeMillis() ),
			                                title, message, buttonTextPositive, buttonTextNegative,
			                                new RetryClickListener( this ) );
			intent.removeExtra( "com.telteno.sync.extra.versioncheck.fail" );
		}
		else if( intent.hasExtra( "com.telteno.sync.extra.versioncheck.start" ) )
		{
			setContentView( R.layout.idpquery );
			// start the version check
			VersionChecker versionChecker = new VersionChecker(
			                                        ( ( SyncApplication )SyncApplication.getAppContext() ).getBackendSession(),
			                                        this );
			// The result comes back through onVersionCheckComplete, which VersionChecker calls
			// from notifyResult.
			versionChecker.startCheck( ClientPreferences.getAppVersion( getApplicationContext() ) );
			intent.removeExtra( "com.telteno.sync.extra.versioncheck.start" );
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// request code used when opening the store
		if( requestCode == 313 )
		{
			// if something went wrong let's retry from onresume
			if( resultCode != Activity.RESULT_OK )
			{
				// onActivityResult runs before onResume when the activity returns, so the resume
				// that follows sees this flag.
				retryAfterStore = true;
			}
			else
			{
				finish();
			}
		}
	}

	/**
	 * These intent is used to trigger actions on the activity
	 * @param context parent context of the intent
	 * @return created intent
	 */
	public static Intent createIntent( Context context )
	{
		Intent intent = new Intent( context, VersionCheckActivity.class );
		int intentFlags = intent.getFlags();
		// NEW_TASK is needed because VersionChecker starts this activity from the application
		// context, not from an activity.
		intentFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		intentFlags |= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
		intent.setFlags( intentFlags );
		return intent;
	}

	@Override
	public final void onVersionCheckComplete( boolean allowLogin )
	{
		Log.d( "VersionCheckActivity", "VersionCheckComplete: " + allowLogin );
		Intent intent = new Intent( this, StartupActivity.class );
		intent.putExtra( "com.telteno.sync.extra.versioncheck.complete", allowLogin );
		// CLEAR_TOP removes any activities above an existing StartupActivity in the task before
		// the intent is delivered.
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( intent );
		finish();
	}
}
