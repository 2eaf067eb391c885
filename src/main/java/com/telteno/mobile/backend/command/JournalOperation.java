/*
 * Maps the journal's operation strings to constants.
 */
package com.telteno.mobile.backend.command;

/**
 * Journal entry operation description.
 */
public enum JournalOperation
{
    Create("create"),
    Update("update"),
    Delete("delete"),
    Rename("rename"),
    None("none");

    private String value;

    private JournalOperation(String val)
    {
        this.value = val;
    }

    /**
     * Matches ignoring case, so "DELETE" yields Delete; null or any unmatched string throws
     * IllegalArgumentException, which propagates out of the JournalEntry constructor.
     */
    static JournalOperation fromValue(String string)
    {
        for (JournalOperation mediaType : values())
        {
            if (mediaType.value.equalsIgnoreCase(string))
            {
                return mediaType;
            }
        }

        throw new IllegalArgumentException("given value '" + string + "' is not an Operation");
    }
}
