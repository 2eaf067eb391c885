/*
 * Scanner counterpart of OwnBackupListener. When the scan state is SCANNING_SMS and the dialogs
 * belong to the own device, it dismisses and forgets them. It then sets the own device's updating
 * label from whether SMS scanning is under way.
 */
package com.telteno.mobile.sync.messages;

import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.notification.BackupStateListener;

final class ScanStateListener
  implements BackupStateListener
{
  final MessagesFragment fragment;

  ScanStateListener(MessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onBackupStateChanged(BackupStateEvent event)
  {
    boolean scanningSms = event.getState().equals(BackupState.SCANNING_SMS);
    if ((scanningSms) && (this.fragment.ownDeviceSelected))
    {
      if (this.fragment.operationDialog != null)
      {
        this.fragment.operationDialog.dismiss();
        this.fragment.operationDialog = null;
      }
      if (this.fragment.confirmationDialog != null)
      {
        this.fragment.confirmationDialog.dismiss();
        this.fragment.confirmationDialog = null;
      }
    }
    // Any other scan state clears the label, even while an SMS backup may still be running.
    this.fragment.ownDeviceView.setUpdating(scanningSms);
  }
}
