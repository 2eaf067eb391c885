/*
 * Drives the collapsible actions bar above the file list: it opens and closes the bar with an
 * animation, keeps the title row and its buttons in step with it, and runs the action buttons on
 * the items held in CacheSelections. Visibility lives in actionsVisible and expanded, and each
 * change goes through updateActionsState. That method animates only when needsRefresh is set,
 * clears the selection when the bar closes, and asks MainActivity to refresh. Clicks arrive
 * through onActionSelected, the add dialog answers through selectOperation, and ShareAction
 * reports back through onMenuClosed. State survives recreation through saveState and the
 * constructor's Bundle, which use the same two keys.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.CacheSelections;
import com.telteno.mobile.sync.dialogs.CreateFolderDialogFragment;
import com.telteno.mobile.sync.dialogs.MoreOptionsDialogFragment;
import com.telteno.mobile.sync.dialogs.OperationListener;
import com.telteno.mobile.sync.dialogs.OperationSelectionDialogFragment;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.share.MenuCloseListener;
import com.telteno.mobile.sync.share.ShareAction;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.FileNameValidator;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

public final class ActionsMenuController implements OperationListener, MenuCloseListener
{
    /**
     * Host screen. The add flow and the upload start use it, and closeActionsIfMain toggles the
     * bar only when it is a MainActivity.
     */
    final FragmentActivity activity;

    /**
     * Arrow views of the title row; both stay null when the host is a FullScreenActivity.
     */
    private final ImageView arrowImage;
    private final ImageView arrowTriangle;
    private final AnimatedLinearLayout actionsLayout;

    /**
     * The bar counts as shown when either this flag or expanded is true, as isActionsVisible
     * combines them.
     */
    private boolean actionsVisible;
    private boolean expanded;

    /**
     * Set just before updateActionsState so that one open or close animation plays.
     * updateActionsState resets it, so a plain refresh never animates again.
     */
    private boolean needsRefresh;

    /**
     * The add dialog that was shown last; it reports the chosen entry back through
     * selectOperation.
     */
    private OperationSelectionDialogFragment operationDialog;

    /**
     * Returns the error string resource for an invalid folder name, or 0 if the name is valid.
     */
    static int getFolderNameError(ActionsMenuController controller, String name)
    {
        // The checks run in order and the first failure wins: a name that is both too long and
        // holds an illegal character gets the length error. The length bounds are inclusive and
        // come from integer resources; 0 means the name passed every check.
        int minLength = controller.activity.getResources().getInteger(R.integer.MIN_FOLDER_NAME_LENGTH);
        int maxLength = controller.activity.getResources().getInteger(R.integer.MAX_FOLDER_NAME_LENGTH);
        if (name.length() < minLength || name.length() > maxLength)
        {
            return R.string.ERROR_FOLDER_NAME_LENGTH_NOT_ALLOWED_LABEL;
        }
        if (FileNameValidator.containsInvalidChar(name))
        {
            return R.string.ERROR_FOLDER_NAME_ILLEGAL_CHARACTERS_LABEL;
        }
        if (FileNameValidator.isReservedName(name))
        {
            return R.string.ERROR_FOLDER_NAME_ILLEGAL_WORDS_LABEL;
        }
        return 0;
    }

    /**
     * Gives other classes in this package access to setOfflineForFolders.
     */
    static void applyOfflineSelection(ActionsMenuController controller, FragmentActivity activity, Set<MediaItem> selectedSet)
    {
        controller.setOfflineForFolders(activity, selectedSet);
    }

    public ActionsMenuController(Bundle state, FragmentActivity activity)
    {
        needsRefresh = false;
        expanded = false;
        actionsVisible = false;
        operationDialog = null;

        actionsLayout = (AnimatedLinearLayout) activity.findViewById(R.id.actionsMenuLayoutMain);

        this.activity = activity;

        // A full-screen host always shows the actions and has no arrows and no close button, so
        // the restore below is skipped.
        if (activity instanceof FullScreenActivity)
        {
            actionsVisible = true;
            arrowImage = null;
            arrowTriangle = null;
            activity.findViewById(R.id.mainCloseButton).setVisibility(View.GONE);
        }
        else
        {
            // Restores visibility from the saved state; with no saved state the bar starts closed.
            actionsVisible = state != null && state.getBoolean("ActionsMenuConfig.ACTIONS");

            arrowImage = (ImageView) activity.findViewById(R.id.actionsArrowMain);
            arrowTriangle = (ImageView) activity.findViewById(R.id.actionsArrowMainTriangle);

            arrowTriangle.setColorFilter(activity.getResources().getColor(R.color.CONFIG_COLOR_C2));

            // Sets the height directly instead of animating, so a restored bar appears at once at
            // its final size: the title row height when open, zero when closed.
            if (isActionsVisible())
            {
                ViewGroup.LayoutParams params = actionsLayout.getLayoutParams();
                params.height = (int) activity.getResources().getDimension(R.dimen.TITLE_ROW_HEIGHT);
                actionsLayout.setLayoutParams(params);
            }
            else
            {
                ViewGroup.LayoutParams params = actionsLayout.getLayoutParams();
                params.height = 0;
                actionsLayout.setLayoutParams(params);
            }

            // needsRefresh is still false here, so this call only sets the triangle and refreshes,
            // without playing an animation.
            updateActionsState(activity, null);

            if (state != null)
            {
                String actionsTextTitle = state.getString("ActionsMenuConfig.TITLE_TEXT");
                // An empty saved title means no title was shown, so setTitle is not called and the
                // product image and buttons stay visible.
                if (actionsTextTitle.length() > 0)
                {
                    setTitle(actionsTextTitle);
                }
            }
        }
    }

    public void saveState(Bundle state)
    {
        // These keys must match the ones the constructor reads. The title is read back from the
        // view, so when no title is set an empty string is saved.
        state.putBoolean("ActionsMenuConfig.ACTIONS", actionsVisible);
        state.putString("ActionsMenuConfig.TITLE_TEXT", ((TextView) activity.findViewById(R.id.mainViewTitleText)).getText().toString());
    }
    
    public void setTitle(String title)
    {
        boolean enableActions = true;
        
        TextView titleText = (TextView) activity.findViewById(R.id.mainViewTitleText);
        // A null title returns the row to its normal look. Any text instead replaces the product
        // image, the actions button and the add button with the title.
        if (title == null)
        {
            titleText.setVisibility(View.GONE);
            titleText.setText("");
        }
        else
        {
            // Clears the selection and toggles the bar before the title appears, so the title is
            // not shown over open actions.
            if (isActionsVisible())
            {
                CacheSelections.clearSelections();
                toggleActions(activity);
            }
            
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
            enableActions = false;
        }

        activity.findViewById(R.id.mainProductNameImage).setVisibility(enableActions ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.actionsButtonLayoutMain).setVisibility(enableActions ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.mainAddButton).setVisibility(enableActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true for each view ID it knows and false for any other, so the caller can detect
     * unknown IDs. Cases that return early skip the shared return at the end.
     */
    public boolean onActionSelected(int resId, FragmentActivity activity)
    {
        switch (resId)
        {
        case R.id.actionsButtonLayoutMain:
            // When expanded, the fragment back stack is popped as well as the bar hidden.
            // Otherwise the selection is cleared before toggling, so a newly opened bar starts
            // with nothing selected.
            if (expanded)
            {
                activity.getSupportFragmentManager().popBackStack();
                hideActions(activity);
            }
            else
            {
                CacheSelections.clearSelections();
                toggleActions(activity);
            }
            return true;
        case R.id.mainAddButton:
            // Folders on a web device offer a choice between adding a file and adding a folder;
            // anywhere else the upload screen opens directly.
            if (ClientPreferences.isWebDevicePath(ClientPreferences.getCurrentFolderPath()))
            {
                String title = this.activity.getString(R.string.ADD_FILE_OR_FOLDER_TITLE);

                // The string resource IDs themselves form the operation list, and selectOperation
                // switches on the same IDs.
                ArrayList<Integer> opStrings = new ArrayList<Integer>();
                opStrings.add(R.string.ACTION_ADD_FILE_TITLE);
                opStrings.add(R.string.ACTION_ADD_FOLDER_TITLE);

                Bundle params = new Bundle();
                params.putString(OperationSelectionDialogFragment.TITLE_ARGUMENT,
                                 title);
                params.putIntegerArrayList(OperationSelectionDialogFragment.OPERATION_STRING_IDS_ARGUMENT,
                                 opStrings);
                operationDialog = new OperationSelectionDialogFragment();
                operationDialog.setListener(this);

                operationDialog.setArguments(params);
                operationDialog.show(this.activity.getSupportFragmentManager(),
                                      "add_operation_selection_dlg");
            }
            else
            {
                startUploadActivity();
            }
            return true;
        case R.id.mainCloseButton:
            if (expanded)
            {
                activity.getSupportFragmentManager().popBackStack();
                hideActions(activity);
            }
            else
            {
                // Unlike the actions button, this does not clear the selection first;
                // updateActionsState clears it anyway when the bar closes.
                toggleActions(activity);
            }
            return true;
        case R.id.mainMoreActionsButton:
            MoreOptionsDialogFragment.show(activity);
            break;

        case R.id.mainStarButton:
            addStarred(activity);
            break;
            
        case R.id.mainShareButton:
            new ShareAction(activity, this).execute();
            break;
            
        case R.id.mainOfflineButton:
            // Two-stage filter: unfinished holds the selected items that UnfinishedItemFilter
            // accepts, and selectedSet holds those of them that SyncableFilter also accepts.
            SyncableFilter recursiveFilter = new SyncableFilter(this);
            UnfinishedItemFilter unfinishedItemFilter = new UnfinishedItemFilter(this);

            Set<MediaItem> unfinished = filterFolders(CacheSelections.getSelectedRowIds(((SyncApplication) activity.getApplication()).getSyncDatabase()), unfinishedItemFilter);
            final Set<MediaItem> selectedSet = filterFolders(unfinished, recursiveFilter);

            // With the do-not-show flag set, the change is applied straight to every unfinished
            // item, with no dialog.
            if (ClientPreferences.isFlagSet("offline.do_not_show_offline_info"))
            {
                setOfflineForFolders(activity, unfinished);
            }
            else
            {
                // Example: 5 unfinished items, of which 2 pass the second filter, give the
                // stop-offline text for 2, a newline, then the item text for 3. If none pass, only
                // the item text for 5 is shown.
                int section1 = unfinished.size() - selectedSet.size();
                int section2 = selectedSet.size();
                
                String section1text = String.format(activity.getString(R.string.OFFLINE_INFO_ALERT_ITEMS_TITLE), section1);
                String section2text = String.format(activity.getString(R.string.OFFLINE_STOP_OFFLINE_USE_TITLE), section2);

                String message;
                if (selectedSet.size() > 0)
                {
                    message = section2text;
                    if (section1 > 0)
                    {
                        message += "\n" + section1text;
                    }
                }
                else
                {
                    message = section1text;
                }
                
                // The current time in milliseconds serves as the dialog tag, so each showing gets
                // a tag of its own. The flag key matches the one checked above, and the listener
                // receives the unfinished set.
                SyncDialog.showInfoDialog(activity, String.valueOf(System.currentTimeMillis()), message,
                                          activity.getString(R.string.OFFLINE_GUIDE_DESCRIPTION),
                                          activity.getString(R.string.DO_NOT_SHOW_AGAIN_LABEL),
                                          "offline.do_not_show_offline_info",
                                          new OfflineStartListener(this, activity, unfinished));
            }
            break;
            
        default:
            return false;
        }

        return true;
    }

    /**
     * Skips and logs folders, and updates the status of every other item through the application.
     * Then it starts the offline service if needed and closes the bar on the main screen.
     */
    void setOfflineForFolders(FragmentActivity activity, Set<MediaItem> selectedSet)
    {
        for(MediaItem item : selectedSet)
        {
            if (item.isFolder())
            {
                Logger.logDebug("ActionsMenuConfig", "skipping offline toggling for selected folder " + item.uniqueKey);
                continue;
            }

            ((SyncApplication) activity.getApplication()).updateItemStatus(item);
        }

        ((SyncApplication) activity.getApplication()).startOfflineServiceIfNeeded();

        closeActionsIfMain();
    }

    /**
     * Returns a new set of the items the filter accepts. The input set is left unchanged, and an
     * empty input gives an empty set.
     */
    private static Set<MediaItem> filterFolders(Set<MediaItem> unfinished, BackupItemFilter folderFilter)
    {
        Set<MediaItem> selectedSet = new HashSet<MediaItem>();
        for(MediaItem item : unfinished)
        {
            if (folderFilter.accept(item))
            {
                selectedSet.add(item);
            }
        }
        return selectedSet;
    }

    private void addStarred(FragmentActivity activity)
    {
        // Sends the selection in batches of at most 100: 250 selected items give calls with 100,
        // 100 and 50. An empty selection makes no call but still closes the bar.
        Set<MediaItem> selectedSet = CacheSelections.getSelectedRowIds(((SyncApplication) activity.getApplication()).getSyncDatabase());
        Set<MediaItem> output = new HashSet<MediaItem>();
        for(MediaItem item : selectedSet)
        {
            output.add(item);
            if (output.size() == 100)
            {
                ((SyncApplication) activity.getApplication()).setStarred(output);
                output = new HashSet<MediaItem>();
            }
        }
        if (!output.isEmpty())
        {
            ((SyncApplication) activity.getApplication()).setStarred(output);
        }
        closeActionsIfMain();
    }

    public boolean isActionsVisible()
    {
        // True when the bar was toggled open or is expanded.
        return actionsVisible || expanded;
    }

    /** Items are selected rather than opened while the actions bar is visible. */
    public boolean isSelectionMode()
    {
        return isActionsVisible();
    }

    public void toggleActions(Context context)
    {
        // Flips visibility and marks the change, so updateActionsState animates it.
        actionsVisible = !actionsVisible;
        needsRefresh = true;
        updateActionsState(context, null);
    }

    /** Opens the actions bar after a long press, so that further taps select items. */
    public void startSelectionMode(Context context)
    {
        toggleActions(context);
    }

    private void hideActions(Context context)
    {
        expanded = false;
        needsRefresh = true;
        updateActionsState(context, null);
    }

    /**
     * Forces the bar closed whatever its state, and hands the callback to the close animation.
     */
    public void showActions(Context context, ActionCallback callback)
    {
        expanded = false;
        actionsVisible = false;
        needsRefresh = true;
        updateActionsState(context, callback);
    }
    
    /** Closes the bar and runs the callback once it is closed. */
    public void showAction(Context context, ActionCallback callback)
    {
        showActions(context, callback);
    }

    private void updateActionsState(Context context, ActionCallback callback)
    {
        // context must be a MainActivity, because it is cast for refreshAll at the end of this
        // method.
        Assert.assertNotNull(arrowImage);
        Assert.assertNotNull(actionsLayout);

        // The animation runs only when a change was marked. Closing also clears the cached
        // selection, so no items stay selected behind a hidden bar.
        if (isActionsVisible())
        {
            if (needsRefresh)
            {
                animateActions(true, callback);
                needsRefresh = false;
            }

            arrowTriangle.setVisibility(View.VISIBLE);
        }
        else
        {
            if (needsRefresh)
            {
                animateActions(false, callback);
                needsRefresh = false;
            }

            arrowTriangle.setVisibility(View.INVISIBLE);
            CacheSelections.clearSelections();
        }

        ((MainActivity) context).refreshAll();
    }

    private void animateActions(boolean open, ActionCallback callback)
    {
        // The callback goes to the layout's open or close call, whichever direction is requested.
        if (open)
        {
            actionsLayout.open(callback);
        }
        else
        {
            actionsLayout.close(callback);
        }
    }

    /**
     * Only the main screen toggles here; any other host keeps the bar as it is. The selection is
     * cleared before the toggle.
     */
    private void closeActionsIfMain()
    {
        if (activity instanceof MainActivity)
        {
            CacheSelections.clearSelections();
            toggleActions(activity);
        }
    }

    @Override
    public void onMenuClosed()
    {
        // ShareAction calls this when its menu closes, so the bar closes just as it does after the
        // other actions.
        closeActionsIfMain();
    }

    @Override
    public void selectOperation(int index)
    {
        // index carries a string resource ID from the list built in onActionSelected, not a
        // position in that list; any other value fails an assertion.
        switch (index)
        {
        case R.string.ACTION_ADD_FOLDER_TITLE:
            CreateFolderDialogFragment createFolderDialog = new CreateFolderDialogFragment();

            Bundle params = new Bundle();
            // A null name and null error text open the dialog empty, and FolderCreateCallbacks
            // handles what the user enters.
            params.putString(CreateFolderDialogFragment.NAME_ARG , null);
            params.putString(CreateFolderDialogFragment.ERRORTEXT_ARG , null);

            createFolderDialog.setArguments(params);
            createFolderDialog.setListener(new FolderCreateCallbacks(this, createFolderDialog));
            createFolderDialog.show(activity.getSupportFragmentManager(), "folder_name_dlg");
            break;

        case R.string.ACTION_ADD_FILE_TITLE:
            startUploadActivity();
            break;
            
        default:
            Assert.fail();
        }
    }

    private void startUploadActivity()
    {
        // Opens UploadActivity with SELECT_FILE_ACTION set as the intent action.
        Intent intent = new Intent(this.activity, UploadActivity.class);
        intent.setAction(UploadActivity.SELECT_FILE_ACTION);
        this.activity.startActivity(intent);
    }
}
