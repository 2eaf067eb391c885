/*
 * Value key of a prefix and an ordered list of parts. equals compares both, while hashCode and
 * digest use the prefix followed by every part, joined without separators.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.sync.util.FileHashUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Key consists of a prefix and a list of parts, digest() returns a hash of their concatenation.
 */
public final class ListKey {
    private String prefix;
    private ArrayList parts;

    public ListKey() {
        prefix = "";
        parts = new ArrayList();
    }

    public final String getPrefix() {
        return prefix;
    }

    public final void setPrefix(String value) {
        prefix = value;
    }

    public final ArrayList getParts() {
        return parts;
    }

    public final void addPart(String value) {
        parts.add(value);
    }

    @Override
    public  final boolean equals(Object otherKey) {
        ListKey Other = (ListKey) otherKey;
        return Other.prefix.equals(prefix) && Other.parts.equals(parts);
    }
	
	/**
	 * The loop body is empty; the appending happens in the update clause. Example: prefix "a" with
	 * parts ["b","c"] gives "abc".
	 */
	private String concat() {
		String result = prefix;
		for (Iterator i = parts.iterator(); i.hasNext(); result = result + (String) i.next());
		return result;
	}

    @Override
    public final int hashCode() {
        return concat().hashCode();
    }

    public final String digest() {
        return FileHashUtil.md5String(concat());
    }
}
