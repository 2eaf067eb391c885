package com.telteno.mobile.sync.messages;

import android.content.DialogInterface;

/**
 * Any button of the restore progress dialog cancels the restore; the button index is ignored.
 */
final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    final MessagesFragment fragment;

    DialogClickListener(MessagesFragment messagesFragment) {
        this.fragment = messagesFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MessagesFragment.cancelRestore(this.fragment);
    }
}
