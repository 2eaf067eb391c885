/*
 * Decides from a stored version file whether an offline copy needs downloading again.
 */
package com.telteno.mobile.sync.offline;

import com.telteno.mobile.sync.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class OfflineVersionChecker {

    /**
     * Reads the first line of the folder's "version" file as a long. The result is false only when
     * that number is at least cloudVersion, for example stored 7 against cloud 7. It is true for
     * stored 5 against cloud 7, and true when the file is missing, unreadable, empty
     * (Long.valueOf(null) throws NumberFormatException) or not a number.
     */
    public static boolean isOutdated(File folder, long cloudVersion) {
        File versionFile = new File(folder, "version");
        boolean isOutdated = true;
        if (versionFile.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile)))) {
                long offlineVersion = Long.valueOf(bufferedReader.readLine());
                Logger.logDebug("OfflineFileVersion", "Compare versions: offline = " + offlineVersion + " cloud = " + cloudVersion);
                bufferedReader.close();
                if (offlineVersion >= cloudVersion) {
                    isOutdated = false;
                }
                return isOutdated;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
