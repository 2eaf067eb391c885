/*
 * Flag holder whose state string is a query condition that matches video content. Its static
 * initializer collects the media extensions whose file type is video and builds the condition
 * once, when the class loads.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.cache.FlagHolder;

import java.util.ArrayList;
import java.util.List;

public final class VideoSelection extends FlagHolder {
    private static ArrayList videoPaths;
    private static String videoFilter;

    @Override
    public final void appendState(StringBuilder sbld) {
            sbld.append(videoFilter);
    }

    static {
        videoPaths = new java.util.ArrayList();
        for (String ext : (List<String>) FileTypes.getMediaExtensions()) {
            if (FileTypes.fileTypeForExtension(ext) == ItemType2.MEDIA_VIDEO) {
                videoPaths.add(ext);
            }
        }
        StringBuilder buf = new StringBuilder("(");
        // The enum constant is appended in its string form, giving (contentType = '<value>'
        // COLLATE NOCASE), so the comparison ignores case.
        buf.append("contentType = '").append(ItemType2.MEDIA_VIDEO);
        buf.append("' COLLATE NOCASE");
        buf.append(")");
        videoFilter = buf.toString();
    }
}
