package com.telteno.mobile.sync.dialogs;

/**
 * Told by BackupOperationConfirmationDialog which button the user pressed.
 */
public interface ConfirmationDialogListener
{

	/**
	 * @param checked
	 *            Whether the dialog's check box was checked (false when it is hidden).
	 * @param confirmed
	 *            True for the positive button, false for the negative one.
	 */
	public void onConfirmationResult(boolean checked, boolean confirmed);

}
