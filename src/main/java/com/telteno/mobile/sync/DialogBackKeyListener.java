/*
 * Dismisses the dialog on the first press of the back key and consumes that event; other keys and
 * repeated back events are not handled here.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    final TextResultCallback callback;

    DialogBackKeyListener(TextResultCallback textResultCallback) {
        callback = textResultCallback;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        // Holding back down produces repeats with a count above zero, and those are ignored.
        if (KeyEvent.KEYCODE_BACK == keyCode && keyEvent.getRepeatCount() == 0) {
            dialogInterface.dismiss();
            handled = true;
        }
        return handled;
    }
}
