/*
 * Contributes a fixed SQL condition that keeps only items whose content type is one of six
 * document kinds. The condition is built once in the static initializer and appended unchanged on
 * every appendState call.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.cache.FlagHolder;

import java.util.ArrayList;
import java.util.Iterator;

public final class DocumentTypeFilter extends FlagHolder {

    /** Query filter string for document content types */
    private static String documentFilter;

    /**
     * Filled once, in the static initializer, from FileTypes.getMediaExtensions().
     */
    private static ArrayList documentTypes = new ArrayList();

    static {
        Iterator documentExtensions = FileTypes.getMediaExtensions().iterator();
        while (documentExtensions.hasNext()) {
            String extensionName = (String) documentExtensions.next();
            documentTypes.add(extensionName);
        }

        // Each comparison uses COLLATE NOCASE, so a stored type in different letter case still
        // matches. The six terms are joined with OR inside one pair of parentheses, so the clause
        // keeps its grouping when combined with other filters.
        StringBuilder bld = new StringBuilder();
        bld.append("(");
        bld.append("contentType");
        bld.append(" = '");
        bld.append(ItemType2.FILE_DOCUMENT);
        bld.append("' COLLATE NOCASE");
        bld.append(" OR ");
        bld.append("contentType");
        bld.append(" = '");
        bld.append(ItemType2.FILE_EXCEL);
        bld.append("' COLLATE NOCASE");
        bld.append(" OR ");
        bld.append("contentType");
        bld.append(" = '");
        bld.append(ItemType2.FILE_WORD);
        bld.append("' COLLATE NOCASE");
        bld.append(" OR ");
        bld.append("contentType");
        bld.append(" = '");
        bld.append(ItemType2.FILE_PDF);
        bld.append("' COLLATE NOCASE");
        bld.append(" OR ");
        bld.append("contentType");
        bld.append(" = '");
        bld.append(ItemType2.FILE_POWERPOINT);
        bld.append("' COLLATE NOCASE");
        bld.append(" OR ");
        bld.append("contentType");
        bld.append(" = '");
        bld.append(ItemType2.FILE_UNKNOWN);
        bld.append("' COLLATE NOCASE");
        bld.append(")");
        documentFilter = bld.toString();
    }

    @Override
    public final void appendState(StringBuilder builder) {
        // No per-instance state is read, so every instance appends exactly the same text.
        builder.append(documentFilter);
    }
}
