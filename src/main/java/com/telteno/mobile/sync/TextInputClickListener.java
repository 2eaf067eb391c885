/*
 * On a dialog button click, dismisses the dialog and, if a callback was given, passes it the edit
 * field's current text, which is empty when nothing was typed.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputClickListener implements DialogInterface.OnClickListener {
    final TextResultCallback callback;

    final EditText input;

    TextInputClickListener(TextResultCallback textResultCallback, EditText editText) {
        callback = textResultCallback;
        input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (callback != null) {
            callback.onTextEntered(input.getText().toString());
        }
    }
}
