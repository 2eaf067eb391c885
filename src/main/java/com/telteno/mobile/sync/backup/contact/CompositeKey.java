/*
 * Value key of five text fields plus an ordered item list, all starting empty. equals compares
 * every field and the list. hashCode and digest both use one string that joins title, author,
 * publisher, year and edition, then the items, and digest passes it to FileHashUtil.md5String.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.sync.util.FileHashUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Key consists of several string properties and a list of items, digest() returns a hash of their concatenation.
 */
public final class CompositeKey {
	private String edition;
	private String author;
	private String publisher;
	private String year;
	private String title;
	private ArrayList items;

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String value) {
		title = value;
	}

	public final String getAuthor() {
		return author;
	}

	public final void setAuthor(String value) {
		author = value;
	}

	public final String getPublisher() {
		return publisher;
	}

	public final void setPublisher(String value) {
		publisher = value;
	}

	public final String getYear() {
		return year;
	}

	public final void setYear(String value) {
		year = value;
	}

	public final String getEdition() {
		return edition;
	}

	public final void setEdition(String value) {
		edition = value;
	}

	public final ArrayList getItems() {
		return items;
	}

	public final void addItem(String value) {
		items.add(value);
	}

	public CompositeKey() {
		edition = "";
		author = "";
		publisher = "";
		year = "";
		title = "";
		items = new ArrayList();
	}

	@Override
	public final boolean equals(Object otherKey) {
		CompositeKey Other = (CompositeKey) otherKey;
		return Other.title.equals(title) && Other.author.equals(author)
				&& Other.publisher.equals(publisher) && Other.year.equals(year)
				&& Other.edition.equals(edition) && Other.items.equals(items);
	}

	/**
	 * Example: title "A", author "B", items ["C","D"] and the other fields empty give "ABCD".
	 * Field boundaries are not marked, so title "AB" with an empty author yields the same string
	 * and the same digest.
	 */
	private String concat() {
		String result = title + author + publisher + year + edition;
		for(Iterator i = items.iterator(); i.hasNext();) {
			result = result + (String) i.next();
		}

		return result;
	}

	/**
	 * Equal keys produce equal joined strings, so this stays consistent with equals.
	 */
	@Override
	public final int hashCode() {
		return concat().hashCode();
	}

	public final String digest() {
		return FileHashUtil.md5String(concat());
	}
}
