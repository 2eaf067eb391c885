package com.telteno.mobile.sync;

import android.content.DialogInterface;

/** Simply dismisses the dialog. The adapter takes care of the selection. */
final class DevicesDialogDismissListener implements DialogInterface.OnClickListener
{
    final FilterActivity.DevicesDialog dialog;

    DevicesDialogDismissListener(FilterActivity.DevicesDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Nothing to save here, because DeviceFilterAdapter stores the selection on each row click.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
