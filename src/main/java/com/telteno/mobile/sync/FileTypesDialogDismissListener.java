/*
 * Closes the file types dialog; nothing is written here because FileTypeCheckListener has already
 * stored each change and refreshed the labels.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

/** Dismisses the dialog on click. */
final class FileTypesDialogDismissListener implements DialogInterface.OnClickListener
{
    final FilterActivity.FileTypesDialog dialog;

    FileTypesDialogDismissListener(FilterActivity.FileTypesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
