package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.sync.util.FileHashUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class representing email address
 *
 */
public final class Email
{
    /**
     * Email address value string
     */
    private String address = "";
    /**
     * Email address labels array list
     * There can be multiple labels for an email address
     */
    private ArrayList labels = new ArrayList();

    /*
     * Getters
     */
    public final String getAddress()
    {
        return address;
    }

    /**
     * Returns the internal list itself, so labels added through it change equals, hashCode and
     * digest.
     */
    public final ArrayList getLabels()
    {
        return labels;
    }

    /*
     * Setters
     */
    public final void setAddress(String addr)
    {
        address = addr;
    }

    public final void addLabel(String label)
    {
        labels.add(label);
    }

    /**
     * Test two email addresses for equality
     */
    @Override
    public final boolean equals(Object obj)
    {
        Email email = (Email)obj;
        // Label order counts, so the same labels in a different order are not equal.
        return (email.getAddress().equals(getAddress())) && (email.getLabels().equals(getLabels()));
    }

    /**
     * Get string for hash
     */
    private String joinParts()
    {
        StringBuilder result = new StringBuilder(getAddress());
        Iterator labelIt = getLabels().iterator();
        while (labelIt.hasNext())
        {
            result.append(labelIt.next());
        }
        return result.toString();
    }

    /**
     * Compute hashCode
     */
    @Override
    public final int hashCode()
    {
        return joinParts().hashCode();
    }

    /**
     * Digest String
     */
    public final String digest()
    {
        // Uses the same joined string as hashCode, so equal emails give equal digests.
        String base = joinParts();
        return FileHashUtil.md5String(base);
    }
}
