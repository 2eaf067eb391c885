/*
 * IOException for sync failures that carries only a message.
 */
package com.telteno.mobile.sync;

import java.io.IOException;

public final class SyncIOException extends IOException {
    public SyncIOException(String string) {
        super(string);
    }
}
