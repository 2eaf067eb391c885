/*
 * IOException with a fixed message, thrown by ProgressFileOutputStream when a file write fails.
 */
package com.telteno.mobile.backend.command;

import java.io.IOException;

public final class NoSpaceLeftException extends IOException {
    
    /**
     * @see java.io.IOException#getMessage()
     */
    @Override
    public final String getMessage() {
        return "NoSpaceLeft";
    }
}
