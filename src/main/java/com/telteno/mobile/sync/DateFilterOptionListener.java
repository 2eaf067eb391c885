/*
 * Handles a pick in the date option list by saving the matching DateFilterOption in
 * FilterConfiguration.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

import java.util.Date;

/** Stores the selected date option and shows more UI if user selects the "exact time period" filter. */
final class DateFilterOptionListener implements DialogInterface.OnClickListener
{
    final FilterActivity.DateFilterDialog dialog;

    DateFilterOptionListener(FilterActivity.DateFilterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        // The list position is used as the enum ordinal, so the dialog's items must follow the
        // declaration order of DateFilterOption.
        DateFilterOption option = DateFilterOption.values()[which];
        FilterConfiguration.setDateOption(option);

        if (option == DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD) {
            FilterActivity.DatePeriodDialog alert = new FilterActivity.DatePeriodDialog();
            alert.show(dialog.getActivity().getSupportFragmentManager(), "DateDialog");
            // The exact-period choice swaps this dialog for the date-period dialog.
            di.dismiss();
        } else {
            // Any other option drops a previously chosen from and to date.
            FilterConfiguration.setFromDate((Date) null);
            FilterConfiguration.setToDate((Date) null);
        }
    }
}
