package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FilterActivity$DateFilterDialog extends DialogFragment
{

    public FilterActivity$DateFilterDialog()
    {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String options[] = DateFilterOption.getLabels(getActivity());
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // The stored option's ordinal is the preselected row, so DateFilterOption ordinals must
        // follow the order of getLabels.
        int option = FilterConfiguration.getDateOption().ordinal();
        builder.setTitle(getString(R.string.DATE)).setSingleChoiceItems(options, option, new DateFilterOptionListener(this)).setInverseBackgroundForced(true).setPositiveButton(getString(R.string.OK), new DateFilterDismissListener(this));
        return builder.create();
    }
}
