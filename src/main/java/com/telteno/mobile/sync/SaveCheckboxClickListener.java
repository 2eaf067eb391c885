/*
 * On any dialog button click, saves the checkbox state as a preference flag under the given key,
 * dismisses the dialog, and then notifies the callback with an empty string.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.telteno.mobile.sync.util.ClientPreferences;

final class SaveCheckboxClickListener implements DialogInterface.OnClickListener {
    final TextResultCallback callback;

    final CheckBox checkBox;

    final String key;

    SaveCheckboxClickListener(String string, CheckBox checkBox2, TextResultCallback textResultCallback) {
        key = string;
        checkBox = checkBox2;
        callback = textResultCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The flag is saved before dismissing, whichever button was clicked.
        ClientPreferences.setFlag(key, checkBox.isChecked());
        dialogInterface.dismiss();
        if (callback != null) {
            callback.onTextEntered("");
        }
    }
}
