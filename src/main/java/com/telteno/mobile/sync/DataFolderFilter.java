/*
 * Contributes an SQL condition that restricts items to one device data folder. It counts as active
 * only while a folder is set, and appendState asserts that precondition.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.cache.FlagHolder;

import junit.framework.Assert;

public final class DataFolderFilter extends FlagHolder {

    private DeviceFolder folder;

    public final void setFolder(DeviceFolder devFolder) {
        folder = devFolder;
    }

    @Override
    public final void appendState(StringBuilder builder) {
        Assert.assertNotNull(this.folder);

        builder.append("(");
        builder.append("dataFolder");
        builder.append(" = '");
        // quotes are doubled so the value cannot end the SQL string literal
        builder.append(String.valueOf(this.folder.getDataFolder()).replace("'", "''"));
        // For a folder named O'Neil, the finished clause reads (dataFolder = 'O''Neil').
        builder.append("')");
    }

    @Override
    public final boolean getFlag() {
        return this.folder != null;
    }

    @Override
    public final void setFlag(boolean flag) {
        // setFlag(true) leaves the folder as it is; only false clears it, which also makes getFlag
        // return false.
        if (!flag) {
            this.folder = null;
        }
    }
}
