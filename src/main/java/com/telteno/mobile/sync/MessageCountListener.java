/*
 * Receives a message count and shows it in the settings activity's smsText. Exactly one message
 * gets the singular label; any other number, zero included, gets the formatted count label.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.events.MessageCountObserver;
import com.telteno.mobile.sync.util.Logger;

final class MessageCountListener implements MessageCountObserver {
    final AutoBackupSettingsActivity activity;
    MessageCountListener(AutoBackupSettingsActivity activity) {this.activity = activity;}

    @Override
    public final void onMessageCount(int i) {
        Logger.logDebug(AutoBackupSettingsActivity.TAG, "messages: " + i);

        final String text;
        if (i == 1) {
            text = activity.getString(R.string.ONE_MESSAGE_LABEL);
        } else {
            text = String.format(activity.getString(R.string.NUMBER_OF_MESSAGES_LABEL, i));
        }
        activity.smsText.setText(text);
    }
}
