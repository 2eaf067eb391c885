/*
 * Holds descriptive media metadata for a file in public fields, serializable so it travels with
 * the MediaItem that carries it.
 */
package com.telteno.mobile.backend.command;

import java.io.Serializable;

public final class FileDetails implements Serializable
{
    public String sourceName;
    public String artist;
    public String album;
    public Integer trackNumber;
    public Double rating;
    public Boolean drmProtected;
    public String codec;
    public String title;
    public Long bitrate;
    public Long id;
    /**
     * Neither constructor sets this, so it stays null unless assigned; MediaItem.setDetails adopts
     * it as the item type only when it is non-null and not FILE_UNKNOWN.
     */
    public ItemType2 contentType;

    public FileDetails(Long id, String sourceName, String artist, String album, Integer trackNumber,
                       Double rating, Boolean drmProtected, String codec, String title, Long bitrate)
    {
        this.id = id;
        this.sourceName = sourceName;
        this.artist = artist;
        this.album = album;
        this.trackNumber = trackNumber;
        this.rating = rating;
        this.drmProtected = drmProtected;
        this.codec = codec;
        this.title = title;
        this.bitrate = bitrate;
    }

    public FileDetails()
    {

    }
}
