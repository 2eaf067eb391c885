/*
 * Opens a FilterDatePickerDialog for the end of the range, seeded with the year, month and day of
 * the given calendar.
 */
package com.telteno.mobile.sync;

import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;

/** Creates date picker dialog with a {@link ToDateSetListener}. */
final class ToDateClickListener implements View.OnClickListener
{
    final FilterActivity.DatePeriodDialog dialog;
    final DateFormat format;
    final Calendar calendar;

    ToDateClickListener(FilterActivity.DatePeriodDialog dialog, DateFormat format, Calendar calendar) {
        this.dialog = dialog;
        this.format = format;
        this.calendar = calendar;
    }

    @Override
    public final void onClick(View v) {
        // false marks this as the to picker, so the dialog sets its minimum to the stored from
        // date; ToDateSetListener gets the dialog and format through this listener.
        new FilterDatePickerDialog(
                dialog.getActivity(),
                false,
                new ToDateSetListener(this),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
