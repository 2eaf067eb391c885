package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class FilterActivity$DatePeriodDialog extends DialogFragment
{

    public FilterActivity$DatePeriodDialog()
    {
        // The option is captured when the fragment is constructed. Cancelling restores the value
        // held at that moment, not the value at onCreateDialog.
        initialDateOption = FilterConfiguration.getDateOption();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Only a cancel restores the captured option; the OK button does not go through onCancel.
        FilterConfiguration.setDateOption(initialDateOption);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View periodSelectionDialogView = inflater.inflate(R.layout.date_dialog_from_to, null);
        Calendar cal = Calendar.getInstance();
        DateFormat dateFormat = DateFormat.getDateInstance();
        fromEditText = (EditText)periodSelectionDialogView.findViewById(R.id.fromEditText);
        toEditText = (EditText)periodSelectionDialogView.findViewById(R.id.toEditText);
        fromEditText.setOnClickListener(new FromDateClickListener(this, dateFormat, cal));
        toEditText.setOnClickListener(new ToDateClickListener(this, dateFormat, cal));
        Date fromDate = FilterConfiguration.getFromDate();
        Date toDate = FilterConfiguration.getToDate();
        // Both fields stay empty unless both dates are set.
        if(fromDate != null && toDate != null)
        {
            fromEditText.setText(dateFormat.format(fromDate));
            toEditText.setText(dateFormat.format(toDate));
        }
        AlertDialog dialog = builder.setTitle(DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD.getLabel(getActivity())).setInverseBackgroundForced(true).setView(periodSelectionDialogView).setPositiveButton(getString(R.string.OK), new EmptyDateOptionListener(this)).create();
        dialog.setOnShowListener(new DateDialogShowListener(this, dialog));
        return dialog;
    }

    private final DateFilterOption initialDateOption;
    EditText fromEditText;
    EditText toEditText;
}
