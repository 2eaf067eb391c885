/*
 * Click handler for the not-backed-up notice; it opens the auto backup settings screen, started
 * through the fragment from its activity.
 */
package com.telteno.mobile.sync.messages;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.sync.AutoBackupSettingsActivity;

final class SettingsClickListener
  implements View.OnClickListener
{
  final MessagesFragment fragment;

  SettingsClickListener(MessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view)
  {
    Intent intent = new Intent(this.fragment.getActivity(), AutoBackupSettingsActivity.class);
    this.fragment.startActivity(intent);
  }
}
