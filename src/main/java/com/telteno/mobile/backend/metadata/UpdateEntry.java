package com.telteno.mobile.backend.metadata;

/**
 * Helper for constructing batched update requests.
 * Updates a named property. Only
 * props expressible as JSON
 */
public final class UpdateEntry 
{
    /**
     * Package-private, so entries are built only within this package. The key is the raw file
     * path.
     */
    UpdateEntry(final String path, final String bodyAsJson)
    {    
        this.key = path;
        this.body = bodyAsJson;
    }

    protected final String key;
    
    // Example body: {"starred":"true"}
    protected final String body;
}
