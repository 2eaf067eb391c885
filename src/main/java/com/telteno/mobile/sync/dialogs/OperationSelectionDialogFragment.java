package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Create selection dialog with callback listener, called when user selects one of the operations. Basic usage is to create instance of
 * this class and set to it selection listener, then display dialog on app fragment manager.
 */
public class OperationSelectionDialogFragment extends DialogFragment {

    /**
     * Argument key for dialog title.
     */
    public static final String TITLE_ARGUMENT = OperationSelectionDialogFragment.class.getName() + ".TITLE_ARGUMENT";
    /**
     * Argument key for the list of operation string ids.
     */
    public static final String OPERATION_STRING_IDS_ARGUMENT = OperationSelectionDialogFragment.class.getName()
            + ".OPERATION_STRING_IDS_ARGUMENT";

    /**
     * Dialogs title string.
     */
    private static String title;
    /** Callback listener to receive information about user actions on dialog. */
    static OperationListener listener = null;
    /** String resource ids of the operations to display. */
    private static ArrayList operationIds = new ArrayList();

    /** Map of TextViews and corresponding operation string ids. */
    final HashMap<View, Integer> viewToId = new HashMap<View, Integer>();

    /**
     * The listener is static and shared by every instance.
     */
    public static void setListener(final OperationListener listener) {
        OperationSelectionDialogFragment.listener = listener;
    }

    /**
     * The title and id list are static and replaced by each instance's arguments. The id list
     * argument is required, because onCreateDialog iterates it without a null check.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read dialog values from arguments
        final Bundle args = getArguments();
        title = args.getString(TITLE_ARGUMENT);
        operationIds = args.getIntegerArrayList(OPERATION_STRING_IDS_ARGUMENT);

    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Layout used as a full interface of the dialog, items are
        // added later according to length of parameter array
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.selection_dialog, null);

        final FragmentActivity selectionActivity = getActivity();
        // Twice PADDING_DIM, applied on all four sides of each row.
        final int textPadding = getResources().getDimensionPixelSize(R.dimen.PADDING_DIM) * 2;
        boolean isFirst = true;

        // Populate dialog with selection options
        final LayoutInflater inflater = LayoutInflater.from(selectionActivity);
        final LinearLayout layoutContainer = (LinearLayout) layout.findViewById(R.id.selectionDialogLayout);

        for (final Iterator iterator = operationIds.iterator(); iterator.hasNext();) {
            final Integer operationId = (Integer) iterator.next();
            // Create a text view for each operation not yet added
            if (!viewToId.containsValue(operationId)) {
                final TextView view = new TextView(selectionActivity);
                view.setTextAppearance(selectionActivity, android.R.style.TextAppearance_DeviceDefault_Large);
                final ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(wrapContent);
                // Fill content for views
                view.setText(getString(operationId.intValue()));
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_item_background_selector));
                view.setPadding(textPadding, textPadding, textPadding, textPadding);
                // itemClickListener is a field initialized at construction, so it is set before
                // this method runs even though it is declared below.
                view.setOnClickListener(itemClickListener);
                // And update to map to provide link with view
                viewToId.put(view, operationId);
                // Add separators
                if (isFirst) {
                    // Dividers go only between rows: three operations give two dividers.
                    isFirst = false;
                } else {
                    inflater.inflate(R.layout.divider, layoutContainer, true);
                }
                // And add the operation row
                layoutContainer.addView(view);

            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setView(layout);

        // Provide prepared dialog to framework
        final AlertDialog dialog = builder.create();
        return dialog;
    }

    /** Click listener for selection event. */
    private View.OnClickListener itemClickListener = new OperationClickListener(this);
}
