package com.telteno.mobile.sync;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

/**
 * Rejects the "to" date if it is earlier than the "from" date. Moves the accepted "to" date
 * to the last millisecond of the chosen day.
 */
final class ToDateSetListener implements DatePickerDialog.OnDateSetListener
{
    final ToDateClickListener parent;

    ToDateSetListener(ToDateClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Local midnight of the chosen day; the month is 0-based.
        Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
        Date fromDate = FilterConfiguration.getFromDate();
        // Compared before the end-of-day shift, so choosing the same day as the from date passes.
        if (fromDate == null || date.before(fromDate) == false) {
            // One millisecond before the next day, so the chosen day is included
            date.setTime(date.getTime() + 24 * 3600 * 1000 - 1);
            // Example: midnight plus 86,399,999 ms gives 23:59:59.999 on a 24-hour day; 24 * 3600
            // * 1000 = 86,400,000 still fits in an int.
            FilterConfiguration.setToDate(date);
            parent.dialog.toEditText.setText(parent.format.format(date));
        } else {
            String message = parent.dialog.getActivity().getString(R.string.ERROR_FILTER_TO_DATE_EARLIER_THAN_FROM_DATE);
            SyncDialog.showDialog(parent.dialog.getActivity(), "", message);
        }
    }
}
