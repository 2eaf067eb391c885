package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * DialogFragment showing the application's standard dialogs.
 */
public class SyncDialog extends DialogFragment {
	/** Class name used in debugging */
	private static final String TAG = "SyncDialog";
	private static final String CHECKBOX = "CHECKBOX";
	private static final String CHECKBOX_TEXT = "CHECKBOX_TEXT";
	private static final String CHECKBOX_VALUE_PROPERTY = "CHECKBOX_VALUE_PROPERTY";

	/** Callback listener if user presses one of the buttons */
	private OnClickListener clickListener;
	/** Callback for result when text input is performed from the user */
	private TextResultCallback callback;
	/** Keeping track of the strings */
	private static Bundle currentArgs;
	/** Title of the dialog */
	private static final String TITLE            = "SyncDialogFragment.Title";
	/** Dialog icon */
	private static final String ICON             = "SyncDialogFragment.Icon";
	/** Message in the body of the dialog */
	private static final String MESSAGE          = "SyncDialogFragment.Msg";
	/** Text in the positive button of the dialog (if there is one) */
	private static final String POSITIVE_BTN_TXT = "SyncDialogFragment.PositiveBtn";
	/** Text in the neutral button of the dialog (if there is one) */
	private static final String NEUTRAL_BTN_TXT  = "SyncDialogFragment.NeutralBtn";
	/** Text in the negative button of the dialog (if there is one) */
	private static final String NEGATIVE_BTN_TXT = "SyncDialogFragment.NegativeBtn";
	/** Default text in the edit field (if there is an edit field) */
	private static final String DEFAULT_EDIT_TEXT = "SyncDialogFragment.DefaultEditTxt";
	/** Dialog style */
	private static final String STYLE = "SyncDialogFragment.Style";
	/** Progress currently done across the progress bar */
	private static final String CURRENT_PROGRESS = "SyncDialogFragment.progress.current";
	/** Total value of the progress */
	private static final String TOTAL = "SyncDialogFragment.progress.max";

	/**
	 * Public constructor required by DialogFragment class
	 */
	public SyncDialog() {
		// A newly constructed fragment has no arguments yet, so this stores null in the shared
		// field. The framework uses this constructor when it recreates the dialog, and
		// onCreateDialog assigns currentArgs again.
		currentArgs = getArguments();
	}

	/**
	 * Private constructor, creates a dialog using the private methods.
	 * 
	 * @param OnClickListener
	 *            Callback to be executed when pressing button
	 */
	private SyncDialog(OnClickListener pListener, TextResultCallback pCallback) {
		// The listeners live only in these fields and are never put into the arguments bundle. A
		// dialog recreated through the public constructor therefore has both set to null.
		clickListener = pListener;
		callback = pCallback;
	}

	/**
	 * Show a dialog with one button and a default null listener
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Body message of the dialog
	 */
	public static void showDialog(final FragmentActivity pActivity, final String pTitle,
			final String pMessage) {
		showDialogWithListener(pActivity, pTitle, pMessage, null);
	}

	/**
	 * Show a dialog with one button
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Body message of the dialog
	 * @param OnClickListener
	 *            Callback to be executed when pressing button
	 */
	public static void showDialogWithListener(final FragmentActivity pActivity, final String pTitle,
			final String pMessage, final OnClickListener pListener) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTitle);
		Assert.assertNotNull(pMessage);
		Resources res = pActivity.getResources();
		// pTitle is used only as the fragment tag; the visible title is always the long product
		// name. The OK text goes in the neutral slot, which ONE_BUTTON_DLG uses.
		final DialogFragment dialog = createDialog(DialogType.ONE_BUTTON_DLG,
				res.getString(R.string.PRODUCT_NAME_LONG), pMessage, "", "", res.getString(android.R.string.ok),
				"", android.R.drawable.ic_dialog_alert, pListener, null, false, null, null);
		try {
			// show commits a fragment transaction, which throws IllegalStateException once the
			// activity has saved its state. In that case the dialog is not shown and the failure
			// is only logged.
			dialog.show(pActivity.getSupportFragmentManager(), pTitle);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG, "Tried to display dialog past fragments onSaveInstanceState");
		}
	}

	/**
	 * Show a dialog with a single OK button
	 * 
	 * @param pTag
	 *            Title of the dialog
	 * @param pActivity
	 *            The parent activity
	 * @param pTitle
	 *            Tag of the fragment
	 * @param pMessage
	 *            Body message of the dialog
	 */
	public static void showOkDialog(final String pTag, final FragmentActivity pActivity,
			final String pTitle, final String pMessage) {
		// pTag becomes the visible title and pTitle the fragment tag, following the parameter
		// order of showOneButtonDialog.
		showOneButtonDialog(pTag, pActivity, pTitle, pMessage, SyncApplication.getAppContext()
				.getResources().getString(R.string.OK), null);
	}

	/**
	 * Show a dialog with one button
	 * 
	 * @param String
	 *            Title of the dialog
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Dialog message
	 * @param String
	 *            Title of the button
	 * @param OnClickListener
	 *            Callback to be executed when pressing button
	 */
	public static void showOneButtonDialog(final String pTag, final FragmentActivity pActivity,
			final String pDialogTitle, final String pMessage, final String pButtonTitle,
			final OnClickListener pListener) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pDialogTitle);
		Assert.assertNotNull(pMessage);
		Assert.assertNotNull(pButtonTitle);
		// pTag is the visible dialog title and pDialogTitle is the fragment tag.
		final DialogFragment dialog = createDialog(DialogType.ONE_BUTTON_DLG, pTag, pMessage, "",
				"", pButtonTitle, "", android.R.drawable.ic_dialog_alert, pListener, null, false, "", "");
		try {
			dialog.show(pActivity.getSupportFragmentManager(), pDialogTitle);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG, "Tried to display dialog past fragments onSaveInstanceState");
		}
	}

	/**
	 * Show the info dialog with selectable checkbox where the user
	 * can set some property flag which will be retrieved later when showing the dialog again. 
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of fragment
	 * @param String
	 *            Title of the dialog
	 * @param String
	 *            Body message of the dialog
	 * @param String
	 *            Text of the checkbox
	 * @param String
	 *            Property name to save the boolean flag when checked
	 * @param TextResultCallback
	 *            Callback notified when the dialog is closed
	 */
	public static void showInfoDialog(final FragmentActivity pActivity, final String pTag,
			final String pTitle, final String pMessage, final String pCheckBoxText,
			final String pCheckBoxPropertyName, TextResultCallback pCallback) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pMessage);
		Resources res = pActivity.getResources();
		// The result goes to pCallback rather than a click listener. The checkbox starts from the
		// flag stored under pCheckBoxPropertyName.
		final DialogFragment dialog = createDialog(DialogType.ONE_BUTTON_DLG, pTitle, pMessage, "", "",
				res.getString(android.R.string.ok), "", android.R.drawable.ic_dialog_info, null,
				pCallback, true, pCheckBoxText, pCheckBoxPropertyName);
		try {
			dialog.show(pActivity.getSupportFragmentManager(), pTag);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG, "Tried to display dialog past fragments onSaveInstanceState");
		}
	}

	/**
	 * Show a dialog with one button. Appropriate for standard information message dialogs.
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Title of the dialog, or null for the product name
	 * @param String
	 *            Body message of the dialog
	 * @param OnClickListener
	 *            Callback executed when button is pressed
	 */
	public static void showMessageDialog(final FragmentActivity pActivity, final String pTag,
			final String pOptionalTitle, final String pMessage, final OnClickListener pListener) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pMessage) /* but pMessage can be "" for headerless */;
		Resources res = pActivity.getResources();
		final String title = (pOptionalTitle != null) ? pOptionalTitle : res
				.getString(R.string.PRODUCT_NAME_LONG);
		final DialogFragment dialog = createDialog(DialogType.ONE_BUTTON_DLG, title, pMessage, "", "",
				res.getString(android.R.string.ok),
				"", android.R.drawable.ic_dialog_info, pListener, null, false, null, null);
		try {
			dialog.show(pActivity.getSupportFragmentManager(), pTag);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG,
					"Tried to display dialog past fragments onSaveInstanceState, wrap to an activity");
			// When the fragment cannot be shown, the title and message are forwarded to
			// DialogActivity instead. An empty message skips this fallback, so a headerless dialog
			// is simply not shown.
			if (!pMessage.equals("")) {
				final Intent intent = DialogActivity.createDefaultIntent(pActivity);
				Bundle b = new Bundle();
				b.putString("com.telteno.sync.extra.notification.title", title);
				b.putString("com.telteno.sync.extra.notification.message", pMessage);
				intent.putExtra("com.telteno.sync.extra.notification", b);
				pActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Show a dialog with one button and a text input field
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Title of the dialog
	 * @param String
	 *            Body message of the dialog
	 * @param String
	 *            Title of the OK button
	 * @param String
	 *            Default text of the edit field
	 * @param pCallback
	 *            Callback executed when button is pressed
	 */
	public static void showEditTextDialog(final FragmentActivity pActivity, final String pTag,
			final String pTitle, final String pMessage, final String pOkBtn, final String pCancelBtn,
			final TextResultCallback pCallback) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pTitle);
		Assert.assertNotNull(pMessage);
		Assert.assertNotNull(pOkBtn);
		final DialogFragment dialog = createDialog(DialogType.ONE_BUTTON_EDIT_TXT_DLG, pTitle,
				pMessage, "", "", pOkBtn, pCancelBtn,
				android.R.drawable.ic_dialog_info, null, pCallback, false, null, null);
		try {
			dialog.show(pActivity.getSupportFragmentManager(), pTag);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG, "Tried to display dialog past fragments onSaveInstanceState");
		}
	}

	/**
	 * Show a dialog with two buttons
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Title of the dialog
	 * @param String
	 *            Body message of the dialog
	 * @param String
	 *            String on the positive button
	 * @param String
	 *            String on the negative button
	 * @param OnClickListener
	 *            Callback executed when button is pressed
	 */
	public static void showSimpleDialog(final FragmentActivity pActivity, final String pTag,
			final String pTitle, final String pMessage, final String pPositiveBtn,
			final String pNegativeBtn, final OnClickListener pListener) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pTitle);
		Assert.assertNotNull(pMessage);
		Assert.assertNotNull(pPositiveBtn);
		Assert.assertNotNull(pNegativeBtn);
		final DialogFragment dialog = createDialog(DialogType.TWO_BUTTON_DLG, pTitle, pMessage,
				pPositiveBtn, pNegativeBtn, "", "",
				android.R.drawable.ic_dialog_info, pListener, null, false, null, null);
		try {
			dialog.show(pActivity.getSupportFragmentManager(), pTag);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG, "Tried to display dialog past fragments onSaveInstanceState");
		}
	}

	/** Same as {@link #showSimpleDialog}: a dialog with a positive and a negative button. */
	public static void showTwoButtonDialog(final FragmentActivity pActivity, final String pTag,
			final String pTitle, final String pMessage, final String pPositiveBtn,
			final String pNegativeBtn, final OnClickListener pListener) {
		showSimpleDialog(pActivity, pTag, pTitle, pMessage, pPositiveBtn, pNegativeBtn, pListener);
	}

	/** Same as {@link #showSimpleDialog}: asks the user to confirm with yes or no. */
	public static void showConfirmationDialog(final FragmentActivity pActivity, final String pTag,
			final String pTitle, final String pMessage, final String pPositiveBtn,
			final String pNegativeBtn, final OnClickListener pListener) {
		showSimpleDialog(pActivity, pTag, pTitle, pMessage, pPositiveBtn, pNegativeBtn, pListener);
	}

	/** Shows an error message with one button, as {@link #showDialogWithListener}. */
	public static void showErrorDialog(final FragmentActivity pActivity, final String pTag,
			final String pMessage, final OnClickListener pListener) {
		showDialogWithListener(pActivity, pTag, pMessage, pListener);
	}

	/** Tells that a file transfer is paused and asks yes or no, as {@link #showYesNoDialog}. */
	public static void showFileTransferPausedDialog(final FragmentActivity pActivity,
			final String pTag, final String pMessage, final OnClickListener pListener) {
		showYesNoDialog(pActivity, pTag, pMessage, pListener);
	}

	/**
	 * Show a dialog with one button
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Title of the dialog
	 * @param String
	 *            Body message of the dialog
	 * @param String
	 *            String on the button
	 * @param OnClickListener
	 *            Callback executed when button is pressed
	 */
	public static void showDialogWithButton(final FragmentActivity pActivity, final String pTag,
			final String pTitle, final String pMessage, final String pPositiveBtn,
			final OnClickListener pListener) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pTitle);
		Assert.assertNotNull(pMessage);
		Assert.assertNotNull(pPositiveBtn);
		final DialogFragment dialog = createDialog(DialogType.ONE_BUTTON_DLG, pTitle, pMessage, "",
				"", pPositiveBtn, "",
				android.R.drawable.ic_dialog_info, pListener, null, false, null, null);
		try {
			dialog.show(pActivity.getSupportFragmentManager(), pTag);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG, "Tried to display dialog past fragments onSaveInstanceState");
		}
	}

	/**
	 * Show a progress dialog or update an already existing one
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Body message of the dialog
	 * @param int Current
	 *            progress value
	 * @param int Max
	 *            progress value
	 * @param OnClickListener
	 *            Callback executed when the cancel button is pressed
	 */
	public static void showProgressDialog(final FragmentActivity pActivity, final String pTag,
			final String pMessage, final int pProgress, final int pMax,
			final OnClickListener pListener) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pMessage);
		Logger.logDebug(TAG, String.format("showProgress: pTag:%s, pProgress:%d, pMax:%s", pTag,
				pProgress, pMax));
		DialogFragment existingDialog = (DialogFragment) pActivity.getSupportFragmentManager()
				.findFragmentByTag(pTag);
		// A new instance is built both when no fragment has this tag and when the fragment exists
		// but its Dialog has not been created yet.
		if (existingDialog == null || existingDialog.getDialog() == null) {
			Logger.logDebug(SyncDialog.TAG, "showProgress: Creating new dialog instance.");
			Resources res = pActivity.getResources();
			final DialogFragment newDialog = createDialog(DialogType.PROGRESS_DLG,
					res.getString(R.string.PRODUCT_NAME_LONG), pMessage, res.getString(android.R.string.ok),
					"", "", "",
					android.R.drawable.ic_dialog_info, pListener, null, false, null, null);
			// Use its local bundle to keep track of current & total progress.
			Bundle args = newDialog.getArguments();
			args.putInt(CURRENT_PROGRESS, pProgress);
			args.putInt(TOTAL, pMax);
			// Replaces the empty neutral text from createDialog; the progress branch of
			// onCreateDialog uses it as the cancel button label.
			args.putString(NEUTRAL_BTN_TXT, pActivity.getString(R.string.CANCEL_ITEM_LABEL));
			// The progress values and the cancel label go into the fragment's own arguments
			// bundle, which also becomes the shared static bundle. Later writes through
			// currentArgs therefore reach both onStart and the saved state.
			SyncDialog.currentArgs = args;
			newDialog.setArguments(SyncDialog.currentArgs);
			try {
				newDialog.show(pActivity.getSupportFragmentManager(), pTag);
			} catch (final IllegalStateException e) {
				Logger.logVerbose(TAG, "Tried to display progress dialog past fragments onSaveInstanceState");
			}
			// Look up the newly shown dialog by its tag.
			existingDialog = (DialogFragment) pActivity.getSupportFragmentManager().findFragmentByTag(pTag);
		}
		if (existingDialog != null) {
			Logger.logDebug(SyncDialog.TAG, "showProgress: Updating previous dialog instance.");
			// The tag must belong to a progress-style dialog; a dialog of any other class fails
			// this cast.
			ProgressDialog progressDialog = (ProgressDialog) existingDialog.getDialog();
			if (progressDialog != null) {
				// Max is set before progress because the bar clamps progress to the current max.
				// With an old max of 10, setting 50 of 100 in the other order would leave the bar
				// at 10.
				progressDialog.setMax(pMax);
				progressDialog.setProgress(pProgress);
			}
			// This keeps the latest values in the dialog's own arguments, which onStart and
			// onSaveInstanceState read.
			// For example, a dialog recreated after an update to 3 of 10 starts at 3 of 10.
			existingDialog.getArguments().putInt(CURRENT_PROGRESS, pProgress);
			existingDialog.getArguments().putInt(TOTAL, pMax);
		}
	}

	/**
	 * Show an indeterminate progress dialog, or switch an already existing one
	 * to indeterminate mode.
	 * 
	 * Use accordingly if an operation without any indication of convergence
	 * is being progressed - the "Please wait..." case.
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Body message of the dialog
	 */
	public static void showSpinnerDialog(final FragmentActivity pActivity, final String pTag,
			final String pMessage) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		DialogFragment existingDialog = (DialogFragment) pActivity.getSupportFragmentManager()
				.findFragmentByTag(pTag);
		// An existing dialog is only switched to indeterminate mode; its message is left unchanged
		// and pMessage is ignored.
		if (existingDialog == null || existingDialog.getDialog() == null) {
			Resources res = pActivity.getResources();
			final DialogFragment newDialog = createDialog(DialogType.SPINNER_DLG,
					res.getString(R.string.PRODUCT_NAME_LONG), pMessage, res.getString(android.R.string.ok),
					"", "", "",
					android.R.drawable.ic_dialog_info, null, null, false, null, null);
			// Use its local bundle to keep the cancel button text.
			Bundle args = newDialog.getArguments();
			args.putString(NEUTRAL_BTN_TXT, pActivity.getString(R.string.CANCEL_ITEM_LABEL));
			SyncDialog.currentArgs = args;
			try {
				newDialog.show(pActivity.getSupportFragmentManager(), pTag);
			} catch (final IllegalStateException e) {
				Logger.logVerbose(TAG, "Tried to display spinner dialog past fragments onSaveInstanceState");
			}
		} else {
			((ProgressDialog) existingDialog.getDialog()).setIndeterminate(true);
		}
	}

	/**
	 * Show a YES/NO dialog
	 * 
	 * @param FragmentActivity
	 *            The parent activity. This should always be the activity currently in the foreground!
	 * @param String
	 *            Tag of the fragment
	 * @param String
	 *            Body message of the dialog
	 * @param OnClickListener
	 *            Callback executed when button is pressed
	 */
	public static void showYesNoDialog(final FragmentActivity pActivity, final String pTag,
			final String pMessage, final OnClickListener pListener) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pMessage);
		Resources res = pActivity.getResources();
		final DialogFragment dialog = createDialog(DialogType.TWO_BUTTON_DLG,
				res.getString(R.string.PRODUCT_NAME_LONG), pMessage, res.getString(R.string.YES),
				res.getString(R.string.NO),
				"", "", android.R.drawable.ic_dialog_alert, pListener, null, false, null, null);
		try {
			dialog.show(pActivity.getSupportFragmentManager(), pTag);
		} catch (final IllegalStateException e) {
			Logger.logVerbose(TAG, "Tried to display dialog past fragments onSaveInstanceState");
		}
	}

	/**
	 * Creates a new SyncDialog instance with the given params
	 * 
	 * @param p_dialogType
	 *            Style of the dialog
	 * @param pTitle
	 *            Title of the dialog
	 * @param pMessage
	 *            Body of the dialog
	 * @param pPositiveBtn
	 *            String on the positive button
	 * @param pNegativeBtn
	 *            String on the negative button
	 * @param pNeutralBtn
	 *            String on the neutral button
	 * @param pDefaultEditTxt
	 *            Optional default text of the edit field
	 * @param pIcon
	 *            Android icon resource id
	 * @param pListener
	 *            Callback for button press
	 * @param pCallback
	 *            Callback for result when text input is performed from the user
	 * @param pShowCheckbox
	 *            Whether the dialog shows a checkbox
	 * @param pCheckBoxText
	 *            Text of the checkbox
	 * @param pCheckBoxValueProperty
	 *            Property name holding the checkbox value
	 * @return the new dialog fragment
	 */
	private static SyncDialog createDialog(final DialogType p_dialogType, final String pTitle,
			final String pMessage, final String pPositiveBtn, final String pNegativeBtn,
			final String pNeutralBtn,
			final String pDefaultEditTxt, final int pIcon, final OnClickListener pListener,
			TextResultCallback pCallback, boolean pShowCheckbox, String pCheckBoxText,
			String pCheckBoxValueProperty) {
		Assert.assertNotNull(pTitle);
		Assert.assertNotNull(pMessage);
		// Android resource ids are positive, so 0 or less cannot name a drawable.
		Assert.assertTrue(pIcon > 0);
		SyncDialog fragment = new SyncDialog(pListener, pCallback);
		Bundle args = new Bundle();
		// The style is stored as the enum ordinal and matched by ordinal in onCreateDialog. Each
		// DialogType constant used here needs its own branch there, or Assert.fail is reached.
		args.putInt(STYLE, p_dialogType.ordinal());
		args.putString(TITLE, pTitle);
		args.putString(MESSAGE, pMessage);
		args.putString(POSITIVE_BTN_TXT, pPositiveBtn);
		args.putString(NEGATIVE_BTN_TXT, pNegativeBtn);
		args.putString(NEUTRAL_BTN_TXT, pNeutralBtn);
		args.putString(DEFAULT_EDIT_TEXT, pDefaultEditTxt);
		args.putInt(ICON, pIcon);
		args.putBoolean(CHECKBOX, pShowCheckbox);
		args.putString(CHECKBOX_TEXT, pCheckBoxText);
		args.putString(CHECKBOX_VALUE_PROPERTY, pCheckBoxValueProperty);
		fragment.setArguments(args);
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(final Bundle pBundle) {
		Dialog dialog = null;
		// On recreation, the saved state takes precedence over the arguments; onSaveInstanceState
		// filled it from the arguments. A first creation uses the arguments set by createDialog.
		if (pBundle != null) {
			currentArgs = pBundle;
		} else {
			currentArgs = getArguments();
		}

		// The checkbox flag is tested before the style value, so a dialog with a checkbox always
		// gets the checkbox layout, whatever its style.
		if (currentArgs.getBoolean(CHECKBOX)) { //checkbox
			final String title = currentArgs.getString(TITLE);
			final String message = currentArgs.getString(MESSAGE);
			final String checkboxText = currentArgs.getString(CHECKBOX_TEXT);
			final String checkBoxValueProperty = currentArgs.getString(CHECKBOX_VALUE_PROPERTY);
			final Drawable dialogDrawable = getActivity().getResources().getDrawable(
					currentArgs.getInt(ICON));
			Context context = getActivity();
			TextResultCallback callback = this.callback;
			Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			final View checkboxLayout = inflater.inflate(R.layout.dialog_checkbox, null);
			final CheckBox checkbox = (CheckBox) checkboxLayout.findViewById(R.id.dialog_checkbox);

			builder.setView(checkboxLayout);
			checkbox.setChecked(ClientPreferences.isFlagSet(checkBoxValueProperty));
			checkbox.setText(checkboxText);
			TextView messageText = (TextView) checkboxLayout.findViewById(R.id.dialog_confirm_text);
			messageText.setText(message);
			// The same callback is given to the OK button, the cancel listener and the back-key
			// listener. After recreation it is null, as explained at the private constructor.
			builder.setNeutralButton(context.getString(R.string.OK), new SaveCheckboxClickListener(
					checkBoxValueProperty, checkbox, callback)).setOnCancelListener(
					new DialogCancelListener(callback)).setView(checkboxLayout).setTitle(title)
					.setCancelable(true).setOnKeyListener(new BackKeyListener(callback))
					.setIcon(dialogDrawable);
			dialog = builder.create();

		} else if (DialogType.ONE_BUTTON_DLG.ordinal() == currentArgs.getInt(STYLE)) {
			final String title = currentArgs.getString(TITLE);
			final String message = currentArgs.getString(MESSAGE);
			// ONE_BUTTON_DLG takes its only button label from NEUTRAL_BTN_TXT, so callers pass the
			// text in the neutral slot of createDialog.
			final String neutralBtnTxt = currentArgs.getString(NEUTRAL_BTN_TXT);
			final Drawable dialogDrawable = getActivity().getResources().getDrawable(
					currentArgs.getInt(ICON));
			OnClickListener clickListener = this.clickListener;
			FragmentActivity activity = getActivity();
			Builder builder = new Builder(activity);
			// The dialog is not cancelable, so neither the back key nor a tap outside closes it;
			// only the button does.
			builder.setTitle(title).setIcon(dialogDrawable).setMessage(message).setCancelable(false)
					.setNeutralButton(neutralBtnTxt, new DismissingClickListener(clickListener));
			dialog = builder.create();

		} else if (DialogType.TWO_BUTTON_DLG.ordinal() == currentArgs.getInt(STYLE)) {
			final String title = currentArgs.getString(TITLE);
			final String message = currentArgs.getString(MESSAGE);
			final String positiveBtnTxt = currentArgs.getString(POSITIVE_BTN_TXT);
			final String negativeBtnTxt = currentArgs.getString(NEGATIVE_BTN_TXT);
			final Drawable dialogDrawable = getActivity().getResources().getDrawable(
					currentArgs.getInt(ICON));
			OnClickListener clickListener = this.clickListener;
			FragmentActivity activity = getActivity();
			Builder builder = new Builder(activity);
			OnClickListener buttonListener = new DialogButtonListener(this, clickListener);
			builder.setTitle(title).setIcon(dialogDrawable).setMessage(message).setCancelable(false)
					.setPositiveButton(positiveBtnTxt, buttonListener).setNegativeButton(negativeBtnTxt,
							buttonListener);
			dialog = builder.create();

		} else if (DialogType.ONE_BUTTON_EDIT_TXT_DLG.ordinal() == currentArgs.getInt(STYLE)) {
			final String title = currentArgs.getString(TITLE);
			final String message = currentArgs.getString(MESSAGE);
			final String neutralBtnTxt = currentArgs.getString(NEUTRAL_BTN_TXT);
			final String defaultEditText = currentArgs.getString(DEFAULT_EDIT_TEXT);
			final Drawable dialogDrawable = getActivity().getResources().getDrawable(
					currentArgs.getInt(ICON));
			FragmentActivity activity = getActivity();
			TextResultCallback callback = this.callback;
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View editTextLayout = inflater.inflate(R.layout.dialog_edit_text, null);
			final EditText editText = (EditText) editTextLayout
					.findViewById(R.id.dialog_edit_text_field);
			if (defaultEditText != null) {
				editText.setText(defaultEditText);
			}
			Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title).setIcon(dialogDrawable).setView(editTextLayout).setMessage(message)
					.setCancelable(true).setNeutralButton(neutralBtnTxt,
							new TextInputClickListener(callback, editText))
					.setOnCancelListener(new DismissOnCancelListener(callback)).setOnKeyListener(
							new DialogBackKeyListener(callback));

			dialog = builder.create();
			dialog.setCancelable(true);
		} else if (DialogType.PROGRESS_DLG.ordinal() == currentArgs.getInt(STYLE)) {
			final String title = currentArgs.getString(TITLE);
			final String message = currentArgs.getString(MESSAGE);
			final String neutralBtnTxt = currentArgs.getString(NEUTRAL_BTN_TXT);
			final Drawable dialogDrawable = getActivity().getResources().getDrawable(
					currentArgs.getInt(ICON));
			FragmentActivity activity = getActivity();
			OnClickListener clickListener = this.clickListener;
			// Progress & Max
			final int currValue = currentArgs.getInt(CURRENT_PROGRESS);
			final int maxValue = currentArgs.getInt(TOTAL);
			Logger.logDebug(SyncDialog.TAG, String.format(
					"progressDialog: pCurrentValue:%d, pMaxValue:%d", currValue, maxValue));
			ProgressDialog progressDialog = new ProgressDialog(activity);
			dialog = progressDialog;
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Init values
			progressDialog.setProgress(currValue);
			progressDialog.setMax(maxValue);
			// The cancel button is added only when there is a listener. A dialog recreated by the
			// framework has none, so it comes back without the button.
			if (clickListener != null) {
				progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralBtnTxt, clickListener);
			}

		} else if (DialogType.SPINNER_DLG.ordinal() == currentArgs.getInt(STYLE)) {
			final String title = currentArgs.getString(TITLE);
			final String message = currentArgs.getString(MESSAGE);
			final String neutralBtnTxt = currentArgs.getString(NEUTRAL_BTN_TXT);
			getActivity().getResources().getDrawable(currentArgs.getInt(ICON));
			FragmentActivity activity = getActivity();
			OnClickListener clickListener = this.clickListener;
			ProgressDialog progressDialog = new ProgressDialog(activity);
			dialog = progressDialog;
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (clickListener != null) {
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, neutralBtnTxt, clickListener);
			}
		} else {
			// This is reached only for a style ordinal that no branch handles. Assert.fail throws,
			// so null is never returned from here.
			Assert.fail("Invalid dialog style attribute in SyncDialog");
		}
		return dialog;
	}

	@Override
	public final void onSaveInstanceState(final Bundle pOutState) {
		// Saves this instance's own arguments. super runs afterwards, so its entries win on any
		// key clash.
		pOutState.putAll(getArguments());
		super.onSaveInstanceState(pOutState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Also update the current progress values from the fragment bundle
		// as they might have changed while the dialog is not shown.
		final Dialog dialog = getDialog();

		if (dialog != null) {
			// Only ProgressDialog instances, meaning the progress and spinner styles, are
			// refreshed from the arguments.
			if (dialog instanceof ProgressDialog) {
				final Bundle args = getArguments();
				if (args == null) {
					Logger.logDebug(SyncDialog.TAG, "onStart: args was null!");
				} else {
					final int currValue = args.getInt(CURRENT_PROGRESS);
					final int maxValue = args.getInt(TOTAL);
					Logger.logDebug(SyncDialog.TAG, String.format(
							"onStart: args.CURRENT_PROGRESS:%d, TOTAL:%d", currValue, maxValue));
					// Init values
					final ProgressDialog progressDialog = (ProgressDialog) dialog;
					progressDialog.setMax(maxValue);
					progressDialog.setProgress(currValue);
				}
			}
		}
	}

	public static void dismissFragment(FragmentManager pFragmentManager, String pTag) {

		// A null manager is only logged, and a tag with no fragment behind it leaves everything as
		// it is.
		if (pFragmentManager != null) {
			Fragment fragment = pFragmentManager.findFragmentByTag(pTag);
			if (fragment != null) {
				final FragmentTransaction ft = pFragmentManager.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}else{
			Logger.logWarning(TAG, "Fragmentmanager is null");
		}
	}

	/**
	 * Same as {@link #dismissFragment}.
	 * 
	 * @param pFragmentManager
	 * @param pTag
	 */
	public static void dismissFragmentByTag(FragmentManager pFragmentManager, String pTag) {
		dismissFragment(pFragmentManager, pTag);
	}

	/**
	 * Same as {@link #dismissFragment}.
	 * 
	 * @param pFragmentManager
	 * @param pTag
	 */
	public static void removeFragment(FragmentManager pFragmentManager, String pTag) {
		dismissFragment(pFragmentManager, pTag);
	}

}
