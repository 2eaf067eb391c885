package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

import java.util.List;

public class FilterActivity$DevicesDialog extends DialogFragment
{

    public FilterActivity$DevicesDialog()
    {
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        List accounts = FilterConfiguration.getFilters();
        // -1 marks no row as current. It stays -1 when no account is set, its safe key is null, or
        // nothing matches.
        int currentAccountIndex = -1;
        DeviceFolder currentAccount = FilterConfiguration.getCurrentAccount();
        if(currentAccount != null && currentAccount.getSafeKey() != null)
        {
            // Rows are matched by safe key, and a row with a null key never matches. If several
            // rows match, the last one wins.
            for(int i = 0; i < accounts.size(); i++)
            {
                String safeKey = ((DeviceFolder)accounts.get(i)).getSafeKey();
                if(safeKey != null && safeKey.equals(currentAccount.getSafeKey()))
                    currentAccountIndex = i;
            }

        }
        // The adapter also serves as the list's item click listener.
        devicesAdapter = new DeviceFilterAdapter((FilterActivity)getActivity(), accounts, currentAccountIndex);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View listLayout = inflater.inflate(R.layout.dialog_list, null);
        ListView listView = (ListView)listLayout.findViewById(R.id.list);
        listView.setAdapter(devicesAdapter);
        listView.setOnItemClickListener(devicesAdapter);
        builder.setTitle(getString(R.string.FILTERS_FROM_DEVICES_TITLE)).setView(listLayout).setNeutralButton(getString(R.string.OK), new DevicesDialogDismissListener(this));
        return builder.create();
    }

    private DeviceFilterAdapter devicesAdapter;
}
