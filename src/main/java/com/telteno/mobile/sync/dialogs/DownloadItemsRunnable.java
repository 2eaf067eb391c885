/*
 * Runs the download option of MoreOptionsDialogFragment. It hands each selected file to the
 * application's download starter and confirms with a short toast.
 */
package com.telteno.mobile.sync.dialogs;

import android.widget.Toast;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

/**
 * Starts a download for each selected file, then calls fragment.dismiss() whether or not anything was
 * selected.
 */
final class DownloadItemsRunnable implements Runnable
{
	final MoreOptionsDialogFragment	fragment;
	
	DownloadItemsRunnable(MoreOptionsDialogFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	final public void run()
	{
		if (!fragment.actionSet.isEmpty())
		{
			// The application object is cast to SyncApplication, which provides startFileDownload.
			SyncApplication app = (SyncApplication)fragment.getActivity().getApplication();
			
			for (MediaItem item : fragment.actionSet)
			{
				// Folders are only logged and skipped. A selection made only of folders starts
				// nothing, yet the toast still shows.
				if (item.isFolder())
				{
					Logger.logDebug("MoreOptionsDialogFragment", "skipping download for selected folder " + item.uniqueKey);
				}
				else
				{
					app.startFileDownload(item);
				}
			}
			Toast.makeText(fragment.getActivity(), 

			R.string.NOTIFICATION_DOWNLOAD_STARTED, Toast.LENGTH_SHORT).show();

		}
		fragment.dismiss();
	}
}
