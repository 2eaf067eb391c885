/*
 * Filter entry that is always on: setFlag is ignored, so clearing selections never turns it off.
 */
package com.telteno.mobile.sync;

import android.database.DatabaseUtils;

import com.telteno.mobile.sync.cache.Flaggable;
import com.telteno.mobile.sync.util.ClientPreferences;

final class AlwaysIncludedFilter implements Flaggable {
    @Override
    public final boolean getFlag() {
        return true;
    }

    @Override
    public final void setFlag(boolean newValue) {
        // Ignore this
    }

    @Override
    public final void appendState(StringBuilder result) {
        result.append("parent");
        result.append("||'/'||");
        result.append("name");
        result.append("<>");
        // Appends parent||'/'||name<>'escaped path', which leaves out rows whose joined path
        // equals the web device folder path.
        result.append(DatabaseUtils.sqlEscapeString(ClientPreferences.getWebDeviceFolderPath()));
    }
}
