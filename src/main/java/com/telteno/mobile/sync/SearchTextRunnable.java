/*
 * Passes the search field's trimmed text to its listener, or null when the text is shorter than
 * three characters.
 */
package com.telteno.mobile.sync;

final class SearchTextRunnable implements Runnable {
    final SearchField searchField;

    SearchTextRunnable(SearchField searchField2) {
        searchField = searchField2;
    }

    @Override
    public final void run() {
        if (searchField.listener != null) {
            String text = searchField.getText().toString().trim();
            // For example, " ab " trims to length 2 and sends null, while "abc" is sent as it is.
            if (text.length() < 3L) {
                searchField.listener.setMessageText(null);
            } else {
                searchField.listener.setMessageText(text);
            }
        }
    }
}
