/*
 * When created, reads the selected rows from the sync database into actionSet and fills options
 * with two entries, delete and download, each built with an action object that also receives this
 * fragment. When the view is built, those options are bound to the list through OptionItemAdapter
 * and OptionItemClickListener. onCreate must run before onCreateView, because the adapter is
 * handed the options list that onCreate filled. The static show method is the entry point: it
 * makes a new instance and shows it on the activity's support fragment manager.
 */
package com.telteno.mobile.sync.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.cache.CacheSelections;

import java.util.ArrayList;
import java.util.Set;

public class MoreOptionsDialogFragment extends DialogFragment {

    /*
     * package
     */Set<MediaItem> actionSet;
    /*
     * package
     */final ArrayList options = new ArrayList();
    private ListView optionsList;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selection is read only here, once per fragment creation, and handed to the action
        // objects through this fragment's package fields.
        actionSet = CacheSelections.getSelectedRowIds(((SyncApplication) getActivity().getApplication()).getSyncDatabase());
        options.add(new OptionItem(this, getString(R.string.ACTION_DELETE_TITLE), new DeleteItemsRunnable(this)));
        options.add(new OptionItem(this, getString(R.string.ACTION_DOWNLOAD_TITLE), new DownloadItemsRunnable(this)));
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.more_actions_dialog, container);
        optionsList = (ListView) v.findViewById(R.id.options_list);
        optionsList.setAdapter(new OptionItemAdapter(this, getActivity(), options));
        optionsList.setOnItemClickListener(new OptionItemClickListener(this));
        // The dialog already exists when the fragment shows as a dialog, so it can be set up here:
        // tapping outside cancels it, and the title comes from a string resource.
        this.getDialog().setCanceledOnTouchOutside(true);
        this.getDialog().setTitle(getString(R.string.ACTION_MORE_TITLE));
        return v;
    }

    public static void show(final FragmentActivity activity) {
        final DialogFragment newFragment = new MoreOptionsDialogFragment();
        try {
            // The fragment manager throws IllegalStateException when a transaction is committed
            // after the activity saved its state. The catch means the menu is then skipped rather
            // than crashing.
            newFragment.show(activity.getSupportFragmentManager(), "MoreOptionsDialogFragment");
        } catch (final IllegalStateException dud) {
            // Dialog is not shown if the fragment
            // manager refuses it, ignored
        }
    }

}
