/*
 * Click handler for the own-device row. It records the clicked device in the fragment's shared
 * static currentDevice, then opens the delete/download choice for it.
 */
package com.telteno.mobile.sync.messages;

import android.view.View;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

final class DeviceClickListener
  implements View.OnClickListener
{
  final MessagesFragment fragment;
  final DeviceFolder device;

  DeviceClickListener(MessagesFragment fragment, DeviceFolder device)
  {
    this.fragment = fragment;
    this.device = device;
  }

  @Override
  public final void onClick(View view)
  {
    // This must be set first, because showOperationSelection reads currentDevice for the
    // own-device check and for the dialog title.
    MessagesFragment.currentDevice = this.device;
    MessagesFragment.showOperationSelection(this.fragment);
  }
}
