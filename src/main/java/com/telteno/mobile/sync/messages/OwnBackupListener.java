/*
 * Reacts to transfer state changes for the fragment. While SMS backup runs, it closes dialogs that
 * were opened for the own device and marks the own device as updating. On completion it restarts
 * the device list download and redraws, so message counts are reloaded.
 */
package com.telteno.mobile.sync.messages;

import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.notification.BackupStateListener;

final class OwnBackupListener
  implements BackupStateListener
{
  final MessagesFragment fragment;

  OwnBackupListener(MessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onBackupStateChanged(BackupStateEvent event)
  {
    boolean backingUpSms = event.getState().equals(BackupState.BACKING_UP_SMS);
    // Dialogs close only if they were opened for the own device; their references are dropped
    // after dismiss().
    if ((backingUpSms) && (this.fragment.ownDeviceSelected))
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
    // Any state other than BACKING_UP_SMS clears the label, even if an SMS scan is under way.
    this.fragment.ownDeviceView.setUpdating(backingUpSms);
    boolean completed = event.getState().equals(BackupState.COMPLETED);
    if (true == completed)
    {
      // The old download is cancelled first, so startDeviceListLoading creates a new one instead
      // of re-attaching; refresh then redraws rows from the current list while the new one loads.
      MessagesFragment.stopDeviceListLoading();
      this.fragment.startDeviceListLoading();
      this.fragment.refresh(false, false);
    }
  }
}
