package com.telteno.mobile.sync.dialogs;

import android.content.DialogInterface;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;

/**
 * Deletes the selected items once the user confirms the dialog opened by DeleteItemsRunnable.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final DeleteItemsRunnable	owner;

	DeleteConfirmListener(DeleteItemsRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button deletes; every other button falls through to fragment.dismiss().
		if (DialogInterface.BUTTON_POSITIVE == which)
		{
			// Collect the paths of the selected items, skipping folders.
			ArrayList<String> paths = new ArrayList<String>();

			for (MediaItem item : owner.fragment.actionSet)
			{
				// Folders are never deleted here, only logged.
				if (item.isFolder())
				{
					Logger.logDebug("MoreOptionsDialogFragment", "skipping delete for selected folder " + item.uniqueKey);
				}
				else
				{
					paths.add(item.path);
				}
			}

			// If every selected item was a folder, deleteItems is not called at all.
			if (paths.size() > 0)
			{
				String[] pathArray = new String[paths.size()];
				paths.toArray(pathArray);
				SyncApplication app = (SyncApplication) owner.fragment.getActivity().getApplication();
				app.deleteItems(pathArray);
			}
		}
		// finish in any case
		owner.fragment.dismiss();
	}
}
