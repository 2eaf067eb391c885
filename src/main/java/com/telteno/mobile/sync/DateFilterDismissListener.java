/*
 * Button handler for the date filter dialog: refreshes the host FilterActivity's date label and
 * title count, then closes the dialog.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

/** Updates labels and closes the dialog on click. */
final class DateFilterDismissListener implements DialogInterface.OnClickListener
{
    final FilterActivity.DateFilterDialog dialog;

    DateFilterDismissListener(FilterActivity.DateFilterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FilterActivity activity = (FilterActivity) this.dialog.getActivity();
        activity.updateDateLabel();
        activity.updateTitleCount();
        // The DialogInterface parameter shadows the field, so this dismisses the clicked dialog.
        dialog.dismiss();
    }
}
