/*
 * Handles a tap in the share-target list: it maps the tapped index to a channel and a request
 * content type, stores both on the controller, loads the selected rows from the sync database, and
 * passes them to filterAndShare. Indices 0, 1 and 2 must keep the order of the titles built in
 * showShareOptions.
 */
package com.telteno.mobile.sync.share;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.cache.CacheSelections;

import java.util.Set;

final class ShareOptionListener implements DialogInterface.OnClickListener {
	
	final ShareController controller;

	ShareOptionListener(ShareController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		String contentType = null;
		switch(which) {
		
			case 0:
				controller.selection = ShareType.EMAIL;
				contentType = CONTENT_TYPE_EMAIL;
				break;
			
			case 1:
				controller.selection = ShareType.FACEBOOK;
				contentType = CONTENT_TYPE_FACEBOOK;
				break;
			
			case 2:
				controller.selection = ShareType.TWITTER;
				contentType = CONTENT_TYPE_TWITTER;
				break;
			
			// Any other index leaves no channel set and returns before sharing or calling the
			// callback.
			default:
				controller.selection = ShareType.NONE;
				return;

		}
		controller.contentType = contentType;
		
	    SQLiteDatabase dbase = 
	    		((SyncApplication)controller.activity.
	    				getApplication()).getSyncDatabase();

	    Set selectedFileIds = 
	    		CacheSelections.getSelectedRowIds(dbase);
		
		controller.filterAndShare(selectedFileIds);
		
		// Runs once filterAndShare returns, possibly while a warning dialog or the share request
		// is still pending.
		controller.callback.onShareRequested();
	}
	
	private static final String CONTENT_TYPE_EMAIL = "share.type.email";
	private static final String CONTENT_TYPE_TWITTER = "share.type.twitter";
	private static final String CONTENT_TYPE_FACEBOOK = "share.type.facebook";

}
