/*
 * Media kinds that carry numeric codes from 10 to 13; toString returns the code, so Audio prints
 * as 11.
 */
package com.telteno.mobile.sync;

enum MediaType2 {
    Video(10), Audio(11), Image(12), File(13);

    final int value;

    private MediaType2(int val) {
        this.value = val;
    }

    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }

}
