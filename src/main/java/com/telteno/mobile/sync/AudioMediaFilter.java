/*
 * Supplies one fixed query condition that matches rows whose contentType equals the audio media
 * type, ignoring case. It plugs into selection building through FlagHolder's appendState. Both the
 * audio extension list and the condition string are built once, when the class loads.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.cache.FlagHolder;

import java.util.ArrayList;
import java.util.List;

public final class AudioMediaFilter extends FlagHolder {
    private static String audioSelection;
    private static ArrayList audioPaths = new ArrayList();

    static {
        final List list = FileTypes.getMediaExtensions();
        for (Object item : list) {
            String ext = (String) item;
            if (ItemType2.MEDIA_AUDIO == FileTypes.fileTypeForExtension(ext)) {
                audioPaths.add(ext);
            }
        }

        final StringBuilder audioSelectionBuilder = new StringBuilder();
        audioSelectionBuilder.append("(");
        // Yields (contentType = 'X' COLLATE NOCASE), where X is the text of MEDIA_AUDIO; SQLite's
        // NOCASE collation makes the comparison case-insensitive.
        audioSelectionBuilder.append("contentType = '").append(ItemType2.MEDIA_AUDIO).append("' COLLATE NOCASE");
        audioSelectionBuilder.append(")");
        audioSelection = audioSelectionBuilder.toString();
    }

    @Override
    public final void appendState(StringBuilder selection) {
        // Appends no separator or leading AND, so the caller must join it to any other condition.
        selection.append(audioSelection);
    }
}
