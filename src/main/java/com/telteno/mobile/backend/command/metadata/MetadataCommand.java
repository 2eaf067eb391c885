package com.telteno.mobile.backend.command.metadata;

import com.telteno.mobile.backend.metadata.MetadataOperation;

/**
 * Metadata request for one item that also asks for its stream details.
 */
public final class MetadataCommand extends MetadataOperation {

    public MetadataCommand(String path) {
        super(path);
    }
}
