package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

/**
 * Create confirmation dialog to be displayed with an optional check item. Title, body and button texts are given as arguments. If check
 * item text is left out in dialog creation arguments, then the check box will be hidden. Basic usage is to create an instance of this
 * class and set confirmation listener upon it, then display dialog on app fragment manager.
 */
public class BackupOperationConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Callback listener used to notify about user action in this dialog. Should be set before this is shown.
     */
    private ConfirmationDialogListener listener;

    /**
     * The listener is optional. Without it, clicks notify nobody and this class does not dismiss
     * the dialog.
     */
    public final void setListener(ConfirmationDialogListener listener) {
        this.listener = listener;
    }

    /** Confirmation dialog title. */
    private static String title;
    /** Text for check box item. */
    private static String checkItemText;
    /** Text for dialog body text node. */
    private static String bodyText;
    /** Text for positive button, confirmation of operation, or ok. */
    private static String positiveButtonText;
    /** Text for negative button, dismiss of dialog, or cancel. */
    private static String negativeButtonText;
    /** Argument key for dialog title. */
    public static final String TITLE_ARG = BackupOperationConfirmationDialog.class.getName() + ".TITLE_ARG";
    /**
     * Argument key for check box text to be displayed. If not present, then no check box will be displayed.
     */
    public static final String CHECK_ITEM_TEXT_ARG = BackupOperationConfirmationDialog.class.getName() + ".CHECK_ITEM_TEXT_ARG";
    /** Argument key for positive button text. */
    public static final String POSITIVE_BUTTON_ARG = BackupOperationConfirmationDialog.class.getName() + ".POSITIVE_BUTTON_ARG";
    /** Argument key for negative button text. */
    public static final String NEGATIVE_BUTTON_ARG = BackupOperationConfirmationDialog.class.getName() + ".NEGATIVE_BUTTON_ARG";
    /**
     * Argument key for dialog body text to be displayed.
     */
    public static final String BODY_TEXT_ARG = BackupOperationConfirmationDialog.class.getName() + ".BODY_TEXT_ARG";

    /** Checkbox control to retrieve if user checked, after used has closed this dialog. */
    private CheckBox checkBox;
    /** Body text view. */
    private TextView bodyView;

    /**
     * Texts are kept in static fields, so the arguments read by the latest instance replace the
     * texts of every other instance. Arguments must be set, because getArguments() is
     * dereferenced. A missing key leaves its field null, and a null check item text hides the
     * check box.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read dialog texts from arguments
        final Bundle args = getArguments();
        title = args.getString(TITLE_ARG);
        checkItemText = args.getString(CHECK_ITEM_TEXT_ARG);
        bodyText = args.getString(BODY_TEXT_ARG);
        positiveButtonText = args.getString(POSITIVE_BUTTON_ARG);
        negativeButtonText = args.getString(NEGATIVE_BUTTON_ARG);
    }

    /**
     * Create and populate confirmation dialog, using {@link AlertDialog} for base and filling it with texts given as arguments.
     *
     * @param state
     *            Not used.
     *
     * @return AlertDialog instance ready to show for user.
     */
    @Override
    public final Dialog onCreateDialog(final Bundle state) {
        // Get layout inflater to utilise views
        // and view for fields
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View layout = inflater.inflate(R.layout.confirmation_dialog, null);

        // Create base dialog builder with buttons and text
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout).setPositiveButton(positiveButtonText, this)
                .setNegativeButton(negativeButtonText, this).setTitle(title);

        // Create actual dialog so we can adjust different
        // elements of the dialog
        final AlertDialog alert = builder.create();

        this.bodyView = (TextView) layout.findViewById(R.id.selectionDialogText);
        this.checkBox = (CheckBox) layout.findViewById(R.id.selectionDialogCheckBox);
        this.bodyView.setText(bodyText);
        // Display check box with text if text argument was
        // given, otherwise hide check box
        if (null == checkItemText) {
            // A hidden check box is forced unchecked, so the listener always receives false when
            // no check item was given.
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setText(checkItemText);
        }

        // Provide dialog to framework
        return alert;
    }

    /**
     * Both buttons share this handler, and which tells them apart.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // If listener is not set, then
        // nothing is done
        if (null != listener) {
            // The second argument is true only for the positive button. The check box is read
            // here, so onCreateDialog must have run first.
            listener.onConfirmationResult(checkBox.isChecked(), DialogInterface.BUTTON_POSITIVE == which);
            dialog.dismiss();
        }
    }
}
