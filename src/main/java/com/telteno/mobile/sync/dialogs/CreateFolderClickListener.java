package com.telteno.mobile.sync.dialogs;

import android.view.View;

import junit.framework.Assert;

final class CreateFolderClickListener implements View.OnClickListener {
    /**
     * Show listener giving access to the create folder fragment and its dialog.
     */
    final CreateFolderShowListener showListener;

    /**
     * Create and initialize callback object for processing click-callback.
     * 
     * @param showListener
     *            Show listener holding the create folder fragment and dialog.
     */
    CreateFolderClickListener(final CreateFolderShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public final void onClick(final View view) {
        // The listener must be set before the positive button is clicked, or the assertion fails.
        Assert.assertNotNull(CreateFolderDialogFragment.listener);
        /* We get value from here, to get it as up-to-date as possible. */
        final String path = showListener.fragment.nameEditText.getText().toString();
        // A rejected name does nothing here, and the dialog stays open. An accepted name dismisses
        // the dialog before submit receives the name.
        if (CreateFolderDialogFragment.listener.validate(path)) {
            showListener.dialog.dismiss();
            CreateFolderDialogFragment.listener.submit(path);
        }
    }
}
