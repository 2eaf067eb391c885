package com.telteno.mobile.sync;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.DatePicker;

import java.util.Date;

final class FilterDatePickerDialog extends DatePickerDialog
{
    /**
     * Version-safe date picker.
     * <ul>
     * <li>Sets the initial view correctly (date picker vs calendar).</li>
     * <li>Sets min or max to date picker, depending if the isFromDatePicker is true or not.</li>
     * </ul>
     */
    @SuppressWarnings("deprecation")
    public FilterDatePickerDialog(
            Context context,
            boolean isFromDatePicker,
            OnDateSetListener listener,
            int year,
            int monthOfYear,
            int dayOfMonth) {
        super(
                context,
                listener,
                year,
                monthOfYear,
                dayOfMonth);

        // getDatePicker returns null below API 11. There the calendar switch and the min/max
        // limits are skipped, and only the date-set listeners reject bad dates.
        DatePicker dialogDatePicker = getDatePicker();
        if (dialogDatePicker != null) {
            dialogDatePicker.setCalendarViewShown(false);
            if (isFromDatePicker) {
                // Date after to date not allowed, set max date
                Date toDate = FilterConfiguration.getToDate();
                if (toDate != null) {
                    // The stored to date is the last millisecond of its day, so that whole day
                    // stays selectable.
                    dialogDatePicker.setMaxDate(toDate.getTime());
                }
            } else {
                // Date before from date not allowed, set min date
                Date fromDate = FilterConfiguration.getFromDate();
                if (fromDate != null) {
                    dialogDatePicker.setMinDate(fromDate.getTime());
                }
            }
        }
    }

    @Override
    public final DatePicker getDatePicker() {
        // DatePickerDialog.getDatePicker exists only from API 11 on.
        return Build.VERSION.SDK_INT >= 11 ? super.getDatePicker() : null;
    }
}
