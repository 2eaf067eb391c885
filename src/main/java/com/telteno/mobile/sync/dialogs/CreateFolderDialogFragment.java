package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

/**
 * Create new folder dialog fragment. Dialog will ask user for new folder name and passes it to the listener.
 */
public class CreateFolderDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Error text displayed if previous attempt to create folder failed.
     */
    private static String errorText;
    /** Callback listener to receive information about user actions on dialog. */
    static FolderNameListener listener;

    /**
     * The listener is static and shared by all instances. CreateFolderClickListener asserts that
     * it is non-null when the positive button is clicked.
     */
    public static void setListener(final FolderNameListener listener) {
        CreateFolderDialogFragment.listener = listener;
    }

    /**
     * Null hides the error view. The text sits in a static field, so it persists until a(...)
     * reads ERRORTEXT_ARG again.
     */
    public final void setErrorText(final String errorText) {
        CreateFolderDialogFragment.errorText = errorText;
        // Remove or show error text, depending on
        // if user gives null or valid text parameters.
        // This function may be used before dialog has
        // been created, then only the text is stored.
        if (null != errorView) {
            errorView.setText(CreateFolderDialogFragment.errorText);
            errorView.setVisibility(null != CreateFolderDialogFragment.errorText ? View.VISIBLE : View.GONE);
        }
    }

    /** Initial name for a newly created folder, received as dialog argument. */
    private static String initialName;

    /**
     * Argument key for initial folder name.
     */
    public static final String NAME_ARG = CreateFolderDialogFragment.class.getName() + ".NAME_ARG";

    /**
     * Argument key for error text content to display if previous attempt to create folder failed.
     */
    public static final String ERRORTEXT_ARG = CreateFolderDialogFragment.class.getName() + ".ERRORTEXT_ARG";

    /**
     * The arguments overwrite the static initial name and error text on each call. A missing key
     * gives null, which leaves the name field empty and hides the error view.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read dialog values from arguments
        final Bundle args = getArguments();
        CreateFolderDialogFragment.initialName = args.getString(NAME_ARG);
        CreateFolderDialogFragment.errorText = args.getString(ERRORTEXT_ARG);
    }

    /**
     * Reference to text edit field for folder name. Value is null before creation of dialog.
     */
    EditText nameEditText;

    /** Textview for displaying error message if operation failed. */
    private TextView errorView;

    /**
     * Create and populate create folder dialog, using {@link AlertDialog} for base and filling it with name field and error text.
     * 
     * @param savedInstanceState
     *            Not used.
     * 
     * @return AlertDialog instance ready to show for user.
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Get layout inflater to utilise views
        // and view for fields
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View layout = inflater.inflate(R.layout.create_folder_dialog, null);

        // Create base dialog builder with buttons and text
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(R.string.ACTION_CREATE_FOLDER_CONFIRM_TITLE, this).setNegativeButton(R.string.CANCEL_ITEM_TITLE, this)
                .setTitle(R.string.CREATE_FOLDER_TITLE);

        final AlertDialog alert = builder.create();
        // Positive button gets its own click listener once shown,
        // so the dialog is only dismissed after the name has been
        // validated.
        alert.setOnShowListener(new CreateFolderShowListener(this, alert));

        nameEditText = (EditText) layout.findViewById(R.id.createFolderName);
        errorView = (TextView) layout.findViewById(R.id.createFolderErrorText);
        nameEditText.setText(initialName);
        errorView.setText(errorText);
        // Visibility follows the same null rule as setErrorText.
        errorView.setVisibility(null != errorText ? View.VISIBLE : View.GONE);

        // Provide dialog to framework
        return alert;
    }

    /**
     * The negative button needs no handling here because AlertDialog dismisses on its buttons by
     * default. The positive button's handling is replaced in CreateFolderShowListener.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Nothing to do, positive button is handled by CreateFolderClickListener
    }
}
