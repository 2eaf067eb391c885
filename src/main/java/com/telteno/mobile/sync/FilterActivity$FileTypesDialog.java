package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FilterActivity$FileTypesDialog extends DialogFragment
{

    public FilterActivity$FileTypesDialog()
    {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        String typeLabels[] = {
            getString(R.string.FILTERS_SELECT_PHOTOS_TITLE), getString(R.string.FILTERS_SELECT_VIDEOS_TITLE), getString(R.string.FILTERS_SELECT_MUSIC_TITLE), getString(R.string.FILTERS_SELECT_OTHER_TITLE)
        };
        // Reset types when no type is checked
        if(FilterConfiguration.allTypesSet(false))
            FilterConfiguration.enableAllTypes();
        // The array is read after the reset above, so a state with no types enabled opens with
        // every box checked.
        boolean types[] = FilterConfiguration.getTypeEnabled();
        builder.setTitle(getString(R.string.FILTERS_FILE_TYPES_TITLE_ANDROID)).setMultiChoiceItems(typeLabels, types, new FileTypeCheckListener(this)).setNeutralButton(getString(R.string.OK), new FileTypesDialogDismissListener(this));
        return builder.create();
    }
}
