/*
 * Records each checkbox change of the file types dialog in FilterConfiguration and at once
 * refreshes the host activity's title count and file types label.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

/** Updates the file type filter number and list on check state change. */
final class FileTypeCheckListener implements DialogInterface.OnMultiChoiceClickListener
{
    final FilterActivity.FileTypesDialog dialog;

    FileTypeCheckListener(FilterActivity.FileTypesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The item index is used as the MediaType ordinal, so the checkbox list must follow the
        // enum's declaration order.
        MediaType clickedType = MediaType.values()[which];
        FilterConfiguration.setTypeEnabled(clickedType, isChecked);
        FilterActivity activity = (FilterActivity) this.dialog.getActivity();
        activity.updateTitleCount();
        activity.updateFileTypesLabel();
    }
}
