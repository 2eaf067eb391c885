/*
 * Callback that NagClickListener invokes after any button dismisses its dialog.
 */
package com.telteno.mobile.sync.dialogs;

public interface DismissCallback
{
	void onDismissed();
}
