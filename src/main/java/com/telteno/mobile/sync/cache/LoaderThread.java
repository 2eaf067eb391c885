/*
 * A thread that runs one ContentMediaLoadTask for the given cache and anchor position.
 */
package com.telteno.mobile.sync.cache;

final class LoaderThread extends Thread {
    final ContentMediaHeapCache cache;
    public LoaderThread(ContentMediaHeapCache cache, int position) {
        super(new ContentMediaLoadTask(cache, position));
        this.cache = cache;
    }
}
