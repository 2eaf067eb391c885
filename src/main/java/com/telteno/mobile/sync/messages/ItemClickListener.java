/*
 * Handles a tap on a device row: it picks the device that the tapped view stands for, then opens
 * the operation selection.
 */
package com.telteno.mobile.sync.messages;

import android.view.View;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

final class ItemClickListener implements android.view.View.OnClickListener {
    final MessagesFragment fragment;

    private ItemClickListener(MessagesFragment messagesFragment) {
        this.fragment = messagesFragment;
    }

    ItemClickListener(MessagesFragment messagesFragment, byte byte0) {
        this(messagesFragment);
    }

    @Override
    public final void onClick(View w) {
        // The view's tag is the lookup key into devicesByName, and a tag with no entry stores
        // null. currentDevice is static, so every fragment instance shares it.
        MessagesFragment.currentDevice = (DeviceFolder) this.fragment.devicesByName.get(w.getTag());
        MessagesFragment.showOperationSelection(this.fragment);
    }
}
