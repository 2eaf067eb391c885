/*
 * Supplies a fixed SQL condition, for a WHERE clause, that matches rows whose contentType equals
 * the image item type, ignoring case.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.cache.FlagHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter clause that matches only image content.
 */
public final class ImageContentFilter extends FlagHolder {

    private static ArrayList imageNames = new ArrayList();

    private static String filterClause;

    static {
        // Collects the media extensions that map to the image type; the condition built below
        // tests content type only.
        for (String ext : (List<String>) FileTypes.getMediaExtensions()) {
            if (FileTypes.fileTypeForExtension(ext)
                    == ItemType2.MEDIA_IMAGE) {
                imageNames.add(ext);
            }
        }

        // Built once at class load and wrapped in parentheses so it combines with other conditions
        // without precedence surprises.
        final StringBuilder ftbd = new StringBuilder("(");

        ftbd.append("contentType = '"
                + ItemType2.MEDIA_IMAGE + "' COLLATE NOCASE");
        ftbd.append(")");
        filterClause = ftbd.toString();
    }

    /**
     * @param qbld Builds a 'WHERE' clause for SQL SELECT statement query.
     */
    @Override
    public void appendState(StringBuilder qbld) {
        qbld.append(filterClause);
    }
}
