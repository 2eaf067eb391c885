package com.telteno.mobile.sync.dialogs;

/**
 * Receives the operation the user picked in OperationSelectionDialogFragment.
 */
public interface OperationListener
{

	/**
	 * Called when the user makes their selection.
	 * 
	 * @param resultId
	 *            The id of the selected operation.
	 */
	public void selectOperation(int resultId);

}
