/*
 * A vertical row view that shows one device's name with its visible message count, plus a status
 * line reading either "updating" or the last backup time. Data arrives through bindDevice or
 * setUpdating, and each path ends in refreshLabels, which rebuilds both labels from the fields.
 * The name, count and backup time are saved in a Bundle across view state saving; the updating
 * flag is not saved and starts false after restore.
 */
package com.telteno.mobile.sync.messages;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.ViewTintUtil;

import java.util.Date;

public class MessagesDeviceStatusView extends LinearLayout
{
  /**
   * Each key is prefixed with the class name, so the four entries sit beside the superclass state
   * in one Bundle without clashing.
   */
  private static final String superStateKey = MessagesDeviceStatusView.class.getName() + "SUPER_STATE";
  private static final String deviceNameKey = MessagesDeviceStatusView.class.getName() + "DEVICE_NAME";
  private static final String messageCountKey = MessagesDeviceStatusView.class.getName() + "MESSAGE_COUNT";
  private static final String backupTimeKey = MessagesDeviceStatusView.class.getName() + "BACKUP_TIME";
  private String deviceName;
  private int messageCount;
  /**
   * Null means no backup time is known; refreshLabels then shows an empty status unless updating
   * is set.
   */
  private Date backupTime;
  private boolean updating;

  public MessagesDeviceStatusView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
    // The layout is attached to this view, so the findViewById calls here and in refreshLabels
    // resolve its children.
    LayoutInflater.from(context).inflate(R.layout.messages_device, this, true);
    setOrientation(VERTICAL);
    ViewTintUtil.tintViewDrawables((ImageView)findViewById(R.id.messagesDeviceImage), getResources());
    // A fresh view shows an empty name and an empty status, since deviceName and backupTime start
    // null and updating starts false.
    refreshLabels();
  }

  @Override
  protected Parcelable onSaveInstanceState()
  {
    Bundle bundle = new Bundle();
    bundle.putParcelable(superStateKey, super.onSaveInstanceState());
    bundle.putString(deviceNameKey, this.deviceName);
    // The time is stored only when known; on restore a missing key reads as 0, and the check below
    // then leaves backupTime unset.
    if (this.backupTime != null)
      bundle.putLong(backupTimeKey, this.backupTime.getTime());
    bundle.putInt(messageCountKey, this.messageCount);
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable parcelable)
  {
    // Any state that is not a Bundle is handed to the superclass unchanged and the fields are left
    // alone.
    if ((parcelable == null) || (!(parcelable instanceof Bundle)))
    {
      super.onRestoreInstanceState(parcelable);
      return;
    }
    Bundle bundle = (Bundle)parcelable;
    this.deviceName = bundle.getString(deviceNameKey);
    Long backupMillis = Long.valueOf(bundle.getLong(backupTimeKey));
    // Values of 0 or less, including an absent key, leave backupTime as it was instead of setting
    // it.
    if (backupMillis.longValue() > 0L)
      this.backupTime = new Date(backupMillis.longValue());
    this.messageCount = bundle.getInt(messageCountKey);
    // The superclass state is unwrapped from the Bundle before the labels are rebuilt.
    super.onRestoreInstanceState(bundle.getParcelable(superStateKey));
    refreshLabels();
  }

  public final void bindDevice(DeviceFolder device)
  {
    this.deviceName = device.getName();
    this.messageCount = device.getMessagesVisibleCount();
    String lastSync = device.getMessagesLastSync();
    // A null or empty last-sync string keeps any earlier backupTime instead of clearing it.
    if ((lastSync != null) && (lastSync.length() > 0))
      this.backupTime = FsioBackendCommand.parseDateOrEpoch(device.getMessagesLastSync());
    refreshLabels();
  }

  private void refreshLabels()
  {
    TextView nameView = (TextView)findViewById(R.id.messagesDeviceName);
    if (this.deviceName != null)
      nameView.setText(String.format("%s (%d)", new Object[] { this.deviceName, Integer.valueOf(this.messageCount) }));
    else
      nameView.setText("");
    TextView statusView = (TextView)findViewById(R.id.messagesDeviceStatus);
    String status = "";
    // Updating takes priority, so the backup time is hidden while updating is true.
    if (this.updating)
      status = getResources().getString(R.string.AUTO_BACKUP_UPDATING_LABEL);
    else if (this.backupTime != null)
      status = String.format(getResources().getString(R.string.AUTO_BACKUP_UPDATED_LABEL), new Object[] { this.backupTime.toString() });
    statusView.setText(status);
  }

  public final void setUpdating(boolean updating)
  {
    this.updating = updating;
    refreshLabels();
  }
}
