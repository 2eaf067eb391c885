/*
 * Button listener for the date-period dialog that does nothing on click; any closing after the
 * click is left to the AlertDialog itself.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

/** Click listener that does nothing. */
final class EmptyDateOptionListener implements DialogInterface.OnClickListener
{
    final FilterActivity.DatePeriodDialog dialog;

    EmptyDateOptionListener(FilterActivity.DatePeriodDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
