/*
 * Turns the picked day into a Date. When it does not come after the stored to date, it becomes the
 * from date and is shown in the dialog's from field. Otherwise an error dialog appears and the old
 * value stays.
 */
package com.telteno.mobile.sync;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

/**
 * Rejects the "from" date if it is later than the "to" date.
 */
final class FromDateSetListener implements DatePickerDialog.OnDateSetListener
{
    final FromDateClickListener parent;

    FromDateSetListener(FromDateClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The deprecated constructor takes years since 1900 and a zero-based month, giving local
        // midnight of the picked day.
        Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
        Date toDate = FilterConfiguration.getToDate();
        if (toDate == null || date.after(toDate) == false) {
            FilterConfiguration.setFromDate(date);
            parent.dialog.fromEditText.setText(parent.format.format(date));
        } else {
            String message = parent.dialog.getActivity().getString(R.string.ERROR_FILTER_FROM_DATE_LATER_THAN_TO_DATE);
            SyncDialog.showDialog(parent.dialog.getActivity(), "", message);
        }
    }
}
