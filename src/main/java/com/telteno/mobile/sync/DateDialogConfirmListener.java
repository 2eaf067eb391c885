package com.telteno.mobile.sync;

import android.view.View;

/**
 * Validates that both from and to dates were entered; otherwise reverts to the "any date" option.
 */
final class DateDialogConfirmListener implements View.OnClickListener
{
    final DateDialogShowListener parent;

    DateDialogConfirmListener(DateDialogShowListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        boolean validationCompleted = true;
        String fromDateString = parent.dialog.fromEditText.getText().toString().trim();
        String toDateString = parent.dialog.toEditText.getText().toString().trim();
        // Whitespace-only text counts as missing.
        if (fromDateString.length() == 0 || toDateString.length() == 0) {
            SyncDialog.showDialog(parent.dialog.getActivity(), "DateDialog", parent.dialog.getString(R.string.DATE_MISSING));
            validationCompleted = false;

            // Revert the date option change
            FilterConfiguration.setDateOption(DateFilterOption.FILTER_OPTION_ANY_DATE);
        }

        // Labels are refreshed on both paths, so a reverted option is visible at once.
        FilterActivity activity = (FilterActivity) parent.dialog.getActivity();
        activity.updateDateLabel();
        activity.updateTitleCount();

        // dismiss() is called on the dialog only after both dates were found; on failure this method
        // leaves the dialog open.
        if (validationCompleted) {
            parent.dialog.dismiss();
        }
    }
}
