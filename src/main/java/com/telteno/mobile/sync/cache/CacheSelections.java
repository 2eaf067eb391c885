package com.telteno.mobile.sync.cache;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * Class to keep track of ContentMedia objects selected by user in the current folder view.
 * <p>
 * This state should be kept only for the current folder displayed. Otherwise
 * this object should be cleared before moving into another folder, or the path
 * of selected items should be stored in order to maintain a per-folder
 * selection state if so desired.
 *
 */
public final class CacheSelections
{
	/**
	 * Keyed by item.path, so two items with the same path are one selection. Static, so shared by
	 * every caller in the process.
	 */
	private static Set selectedIds = new HashSet();

	/**
	 * Kept apart from selectedIds; only setSelected and clearSelections change it.
	 */
	private static int selectedFolderCount = 0;

	/**
	 * for setting a ContentMediaObject as selected
	 *
	 * @param item
	 */
	public static void setSelected(MediaItem item, boolean state)
	{
		if (item != null)
		{
			Logger.logDebug("CacheSelections", "setSelected: " + item.name);
			if (state)
			{
				// Callers must not select the same folder twice: the set ignores the duplicate,
				// but the count below still goes up.
				selectedIds.add(item.path);
				if (item.isFolder())
				{
					selectedFolderCount++;
				}
			}
			else
			{
				selectedIds.remove(item.path);
				if (item.isFolder())
				{
					selectedFolderCount--;
				}
			}
		}
	}

	/**
	 * if a ContentMedia object is selected
	 *
	 * @param item
	 * @return
	 */
	public static boolean isSelected(MediaItem item)
	{
		return item == null ? false : selectedIds.contains(item.path);
	}

	/**
	 * returns the numbers of ContentMedia objects selected by the user
	 *
	 * @return
	 */
	public static int getSelectedCount()
	{
		return selectedIds.size();
	}

	/**
	 * clears selections
	 */
	public static void clearSelections()
	{
		Logger.logDebug("CacheSelections", "clearSelections");
		selectedIds = new HashSet();
		selectedFolderCount = 0;
	}

	/**
	 * returns a set of RowIDs for selected ContentObject items
	 *
	 * @param database
	 * @return
	 */
	public static Set getSelectedRowIds(SQLiteDatabase database)
	{
		// Holds whatever getFileByPath returns, not the paths themselves.
		Set rowIds = new HashSet();
		for (Iterator it = selectedIds.iterator(); it.hasNext();)
		{
			String fileID = (String) it.next();
			// Paths no longer in the database are left out of the result.
			if (MediaDatabase.getFileByPath(fileID, database) != null)
			{
				rowIds.add(MediaDatabase.getFileByPath(fileID, database));
			}
		}
		return rowIds;
	}

	public static int getSelectedFolderCount()
	{
		return selectedFolderCount;
	}

}
