/*
 * Callback that, once text is entered, asks the controller to set the selected folders offline.
 */
package com.telteno.mobile.sync;

import android.support.v4.app.FragmentActivity;

import java.util.Set;

final class OfflineStartListener implements TextResultCallback {
    final FragmentActivity activity;

    final ActionsMenuController owner;

    final Set selection;

    OfflineStartListener(ActionsMenuController actionsMenuController, FragmentActivity fragmentActivity, Set set) {
        owner = actionsMenuController;
        activity = fragmentActivity;
        selection = set;
    }

    @Override
    public final void onTextEntered(String textEntered) {
        // The entered text is ignored; only the selection captured at construction is used.
        owner.setOfflineForFolders(activity, selection);
    }
}
