package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Replaces the positive button's click handling after show, because the button is only available
 * once the dialog is shown. The new handler leaves the dialog open when validation fails.
 */
final class CreateFolderShowListener implements DialogInterface.OnShowListener {
    /**
     * Create folder dialog fragment, used by the click listener through its package fields.
     */
    final CreateFolderDialogFragment fragment;
    /** Host dialog object for which validation takes place when positive button is pushed. */
    final AlertDialog dialog;

    /**
     * Create callback for attaching the positive button listener once the dialog is shown.
     * 
     * @param instance
     *            Create folder dialog fragment.
     * @param alert
     *            Reference to dialog object for attaching callbacks.
     */
    CreateFolderShowListener(final CreateFolderDialogFragment instance, final AlertDialog alert) {
        fragment = instance;
        dialog = alert;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        final AlertDialog alertDialog = dialog;
        /* Acquiring positive button and setting listener to validate user input. Negative button remains as defined during
         * creation. */
        final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new CreateFolderClickListener(this));
    }
}
