/*
 * Value key of a prefix, a suffix and three ordered string lists (tags, labels, notes), all
 * starting empty. equals compares every part. hashCode and digest use one string that joins prefix
 * and suffix, then tags, labels and notes in that order, and digest passes it to
 * FileHashUtil.md5String.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.sync.util.FileHashUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Key built from string parts, can be transformed to a hash string.
 */
public final class Fingerprint {
	private String suffix;
	private String prefix;
	private final ArrayList tags;
	private final ArrayList labels;
	private final ArrayList notes;

	public final String getSuffix() {
		return suffix;
	}

	public final void setSuffix(String value) {
		suffix = value;
	}

	public final String getPrefix() {
		return prefix;
	}

	public final void setPrefix(String value) {
		prefix = value;
	}

	/**
	 * Returns the list itself, so changes made through it change the key's hash and digest.
	 */
	public final ArrayList getTags() {
		return tags;
	}

	public final void addTag(String value) {
		tags.add(value);
	}

	public final ArrayList getLabels() {
		return labels;
	}

	public final void addLabel(String value) {
		labels.add(value);
	}

	public final ArrayList getNotes() {
		return notes;
	}

	public final void addNote(String value) {
		notes.add(value);
	}

	public Fingerprint() {
		suffix = "";
		prefix = "";
		tags = new ArrayList();
		labels = new ArrayList();
		notes = new ArrayList();
	}

	@Override
	public final boolean equals(Object otherKey) {
		Fingerprint Other = (Fingerprint) otherKey;
		return Other.prefix.equals(prefix) && Other.suffix.equals(suffix)
				&& Other.tags.equals(tags) && Other.labels.equals(labels)
				&& Other.notes.equals(notes);
	}

	/**
	 * Example: prefix "p", suffix "s", tags ["t"], no labels and notes ["n"] give "pstn". Moving
	 * "t" from tags to labels yields the same string, even though equals then differs.
	 */
	private String concat() {
		String result = prefix + suffix;
		for(Iterator i = tags.iterator(); i.hasNext();) {
			result = result + (String) i.next();
		}

		for(Iterator i1 = labels.iterator(); i1.hasNext();) {
			result = result + (String) i1.next();
		}

		for(Iterator i2 = notes.iterator(); i2.hasNext();) {
			result = result + (String) i2.next();
		}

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
