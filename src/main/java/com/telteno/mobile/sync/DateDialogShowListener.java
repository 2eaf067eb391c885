/*
 * Once the date-period dialog is shown, hands the click handling of its positive button to
 * DateDialogConfirmListener.
 */
package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/** Initializes the positive dialog button for late validation on click. */
final class DateDialogShowListener implements DialogInterface.OnShowListener
{
    final FilterActivity.DatePeriodDialog dialog;
    final AlertDialog alertDialog;

    DateDialogShowListener(FilterActivity.DatePeriodDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // AlertDialog buttons exist only after the dialog is shown, so this is done here; a
        // listener on the Button itself also stops the automatic dismiss, leaving that to the
        // validation.
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new DateDialogConfirmListener(this));
    }
}
