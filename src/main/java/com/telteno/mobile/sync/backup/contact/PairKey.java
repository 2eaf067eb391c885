/*
 * Value key of two strings that both start empty. equals compares them pair by pair, while
 * hashCode and digest use their plain concatenation.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.sync.util.FileHashUtil;

/**
 * Key built from two strings, can be transformed to a hash string.
 */
public final class PairKey {
    private String first;
    private String second;

    public PairKey() {
        first = "";
        second = "";
    }

    public  final String getFirst() {
        return first;
    }

    public final void setFirst(String value) {
        first = value;
    }

    public final String getSecond() {
        return second;
    }

    public final void setSecond(String value) {
        second = value;
    }

    @Override
    public  final boolean equals(Object otherKey) {
        PairKey Other = (PairKey) otherKey;
        return Other.first.equals(first) && Other.second.equals(second);
    }
	
	/**
	 * Example: "ab" + "c" and "a" + "bc" both give "abc", so they share a hash and a digest but
	 * are not equal.
	 */
	private String concat() {
		return first + second;
	}

    @Override
    public final int hashCode() {
        return concat().hashCode();
    }

    public final String digest() {
        return FileHashUtil.md5String(concat());
    }
}
