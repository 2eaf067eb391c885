/*
 * Orders files by last-modified time, oldest first, so a file with lastModified 100 sorts before
 * one with 200.
 */
package com.telteno.mobile.sync.thumbcache;

import java.io.File;
import java.util.Comparator;

final class FileAgeComparator implements Comparator {
    @Override
    public final int compare(Object object1, Object object2) {
        long time1 = ((File) object1).lastModified();
        long time2 = ((File) object2).lastModified();

        if (time1 < time2) {
            return -1;
        }
        return time1 == time2 ? 0 : 1;
    }
}
