package com.telteno.mobile.backend.command;

import java.io.Serializable;

/**
 * Contains information about thumbnails for specific item.
 */
public final class ThumbnailInfo implements Serializable
{
    /**
     * Thumbnail image width
     */
    public final int width;

    /**
     * Thumbnail image height
     */
    public final int height;

    /**
     * Thumbnail image load URL
     */
    public final String url;

    /**
     * Image file representation string.
     */
    public final String fileName;

    /**
     * Constructs thumbnail info from parameters.
     *
     * @param fileName
     * @param thumbnailUrl
     * @param width
     * @param height
     */
    public ThumbnailInfo(String fileName, final String thumbnailUrl, final int width, final int height)
    {
        this.fileName = fileName;
        this.url = thumbnailUrl;
        this.width = width;
        this.height = height;
    }

    /**
     * ThumbnailInfo instances are equal if they have equal url.
     *
     * @param o compared object.
     * @return true if urls are equal or compared to self, otherwise false.
     */
    @Override
    public final boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final ThumbnailInfo that = (ThumbnailInfo) o;

        // Identity is the URL alone; size and fileName take no part.
        return url.equals(that.url);

    }

    /**
     * @return hash code of the url.
     */
    @Override
    public final int hashCode()
    {
        return url.hashCode();
    }

    /**
     * Creates short format file name
     *
     * @return filename like used in cache as key.
     */
    public final String getCacheKey()
    {
        // Example: width 120, height 90 and fileName "a.jpg" give "120_90_a.jpg".
        StringBuilder buffer = new StringBuilder();
        buffer.append(String.valueOf(width)).append('_');
        buffer.append(String.valueOf(height)).append('_');
        buffer.append(fileName);
        return buffer.toString();
    }

    public static ThumbnailInfo parse(String key, String file)
    {
        if (key == null)
        {
            return null;
        }

        // Reads back the getCacheKey format. A fileName containing "_" is kept whole after
        // the size parts. Fewer than three parts throws ArrayIndexOutOfBoundsException, and a
        // non-numeric size throws NumberFormatException.
        String[] parts = key.split("_", 3);

        int width = Integer.valueOf(parts[0]);
        int height = Integer.valueOf(parts[1]);
        String fileName = parts[2];

        StringBuilder url = new StringBuilder();
        // Example: file "u?id=1" with key "120_90_a.jpg" gives "u?id=1&preview=120x90.a.jpg".
        url.append(file);
        url.append("&preview=");
        url.append(width).append('x').append(height).append('.');
        url.append(fileName);

        return new ThumbnailInfo(fileName, url.toString(), width, height);
    }
}
