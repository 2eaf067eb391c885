/*
 * Lists the item kinds for server entries; MediaItem stores FILE_UNKNOWN when it is built without
 * a type.
 */
package com.telteno.mobile.backend.command;

public enum ItemType2
{
    FILE_UNKNOWN,
    MEDIA_IMAGE,
    MEDIA_VIDEO,
    MEDIA_AUDIO,
    MEDIA_PLAYLIST,

    FILE_EXCEL,
    FILE_SPREADSHEET,
    FILE_POWERPOINT,
    FILE_PRESENTATION,
    FILE_WORD,
    FILE_DOCUMENT,
    FILE_PDF,
    FILE_WEB,
    FILE_ARCHIVE,
    FILE_EMAIL,
    FILE_SYSTEM,

    FOLDER,

    SMS,
    DEVICE,
    CONTACTS,

    NONE;
}
