/*
 * Displays one device's name with its contact count, plus a status line that shows an updating
 * label, the last backup time, or nothing. setBackupInfo and setUpdating change the shared fields,
 * and each ends by calling updateLabels, which rewrites both text views from those fields. The
 * instance-state methods carry the name, count and backup time through a Bundle so the labels
 * survive when the view is recreated.
 */
package com.telteno.mobile.sync.contacts;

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

/*
 * The Device state widget.
 * Shows the device name, its contact count, the last backup time and whether it is being updated right now.
 */
public class ContactsDeviceStatusView extends LinearLayout {
	
	/**
	 * Keys for the Bundle built in onSaveInstanceState; the parent's own state is nested under
	 * SUPER_STATE_KEY.
	 */
	private static final String SUPER_STATE_KEY = ContactsDeviceStatusView.class.getName() + "SUPER_STATE";
	private static final String DEVICE_NAME_KEY = ContactsDeviceStatusView.class.getName() + "DEVICE_NAME";
	private static final String CONTACT_COUNT_KEY = ContactsDeviceStatusView.class.getName() + "CONTACT_COUNT";
	private static final String BACKUP_TIME_KEY = ContactsDeviceStatusView.class.getName() + "BACKUP_TIME";
	
	private int contactCount;
	private Date backupTime;
	private String deviceName;
	
	private boolean updating;
	
	public ContactsDeviceStatusView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.contacts_device, this, true);
		setOrientation(VERTICAL);
		ViewTintUtil.tintViewDrawables((ImageView) findViewById(R.id.contactsDeviceImage), getResources());
		// Fills the labels right away; with no data yet, both views show empty text.
		updateLabels();
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());
		bundle.putString(DEVICE_NAME_KEY, deviceName);

		// Left out when no backup time is known; on restore the missing key reads back as 0, which
		// leaves backupTime untouched.
		if(backupTime != null) {
			bundle.putLong(BACKUP_TIME_KEY, backupTime.getTime());
		}

		bundle.putInt(CONTACT_COUNT_KEY, contactCount);
		return bundle;
	}
	
	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		if (state != null && state instanceof Bundle) {
			final Bundle bundle = (Bundle) state;
			deviceName = bundle.getString(DEVICE_NAME_KEY);
			final Long backupTimeMs = bundle.getLong(BACKUP_TIME_KEY);
			// Zero or a negative value means no time was saved, so the current value is kept.
			if (backupTimeMs > 0) {
				backupTime = new Date(backupTimeMs);
			}

			contactCount = bundle.getInt(CONTACT_COUNT_KEY);
			final Parcelable super_state = bundle.getParcelable(SUPER_STATE_KEY);
			// The parent must get its own nested state, not the wrapping Bundle.
			super.onRestoreInstanceState(super_state);
			updateLabels();
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public final void setBackupInfo(DeviceFolder deviceFolder) {

		deviceName = deviceFolder.getName();
		contactCount = deviceFolder.getContactsVisibleCount();

		final String backupTimeStr = deviceFolder.getContactsLastSync();
		// A null or empty sync string keeps whatever backup time was set before.
		if(backupTimeStr != null && backupTimeStr.length() > 0) {
			backupTime = FsioBackendCommand.parseDateOrEpoch(deviceFolder.getContactsLastSync());
		}

		updateLabels();
	}

	private void updateLabels() {
		final TextView deviceNameText = (TextView) findViewById(R.id.contactsDeviceName);
		if (deviceName != null) {
			// For example, a name of Phone with 42 contacts reads "Phone (42)".
			deviceNameText.setText(String.format("%s (%d)", deviceName, contactCount));
		} else {
			deviceNameText.setText("");
		}
		
		String backupStr;
		// The updating flag takes precedence and hides a known backup time until
		// setUpdating(false) is called.
		if (updating) {
			backupStr = getResources().getString(R.string.AUTO_BACKUP_UPDATING_LABEL);
		} else if (backupTime == null) {
			backupStr = "";
		} else {
			backupStr = String.format(getResources().getString(R.string.AUTO_BACKUP_UPDATED_LABEL), backupTime.toString());
		}
		
		((TextView) findViewById(R.id.contactsDeviceStatus)).setText(backupStr);
	}

	public final void setUpdating(boolean updating) {
		this.updating = updating;
		updateLabels();
	}
}
