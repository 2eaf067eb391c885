package com.telteno.mobile.sync.messages;

import android.content.DialogInterface;

/**
 * Any dialog button dismisses the dialog and refreshes; the button index is ignored.
 */
final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    final MessagesFragment fragment;

    DialogClickListener(MessagesFragment messagesFragment) {
        this.fragment = messagesFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MessagesFragment.dismissDialogAndRefresh(this.fragment);
    }
}
