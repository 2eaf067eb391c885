/*
 * Opens a FilterDatePickerDialog for the start of the range, seeded with the year, month and day
 * of the given calendar.
 */
package com.telteno.mobile.sync;

import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;

/** Creates date picker dialog with a {@link FromDateSetListener}. */
final class FromDateClickListener implements View.OnClickListener
{
    final FilterActivity.DatePeriodDialog dialog;
    final DateFormat format;
    final Calendar calendar;

    FromDateClickListener(FilterActivity.DatePeriodDialog dialog, DateFormat format, Calendar calendar) {
        this.dialog = dialog;
        this.format = format;
        this.calendar = calendar;
    }

    @Override
    public final void onClick(View v) {
        // true marks this as the from picker, so the dialog caps its maximum at the stored to
        // date; FromDateSetListener gets the dialog and format through this listener.
        new FilterDatePickerDialog(
                dialog.getActivity(),
                true,
                new FromDateSetListener(this),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
