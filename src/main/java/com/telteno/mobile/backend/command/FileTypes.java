/*
 * Classifies files into ItemType2 values through three static lookup tables filled once in the
 * static initializer: lowercase file extensions, category names and MIME types. Every lookup
 * lowercases its input, but they differ on a miss: extension and file lookups fall back to
 * FILE_UNKNOWN, category names to NONE, and MIME types to null. fileTypeForFile cuts the extension
 * out of a file name and delegates to fileTypeForExtension, while getMediaExtensions filters the
 * extension table for audio, video and image entries. No method writes to the tables after class
 * initialization.
 */
package com.telteno.mobile.backend.command;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps file extensions, item categories and MIME types to item types.
 */
public abstract class FileTypes {
    
    
    /**
     * Keys are category names such as "file.image"; only fileTypeForName reads this table.
     */
    private static final Map categoryByName = new HashMap();

    /**
     * Keys are lowercase extensions without the leading dot; when a key is put twice, the value of
     * the last put wins.
     */
    private static final Map typeByExtension = new HashMap();
    
    private static final Map typeByMimeType = new HashMap();
    
    
    
    static {
        typeByExtension.put("bmp", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("gif", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("jpg", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("jpeg", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("png", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("tiff", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("tif", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("svg", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("psd", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("pspimage", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("thm", ItemType2.MEDIA_IMAGE);
        typeByExtension.put("yuv", ItemType2.MEDIA_IMAGE);
        
        typeByExtension.put("aac", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("aiff", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("au", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("flac", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("mid", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("mp3", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("ra", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("wav", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("wma", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("aif", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("m4a", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("mpa", ItemType2.MEDIA_AUDIO);
        // "ra" was already put above with the same audio type, so this put changes nothing.
        typeByExtension.put("ra", ItemType2.MEDIA_AUDIO);
        // This audio mapping for "ogg" is replaced by the MEDIA_VIDEO put further down, as is the
        // one for "3gpp" on the next line, so lookups of either extension return MEDIA_VIDEO.
        typeByExtension.put("ogg", ItemType2.MEDIA_AUDIO);
        typeByExtension.put("3gpp", ItemType2.MEDIA_AUDIO);
        
        typeByExtension.put("asf", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("avi", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("flv", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("mp4", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("mov", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("mpg", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("wmv", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("3gp", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("3g2", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("asx", ItemType2.MEDIA_VIDEO);
        // Repeats the "avi" entry above with the same value.
        typeByExtension.put("avi", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("rm", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("swf", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("vob", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("wmw", ItemType2.MEDIA_VIDEO);    
        // Overrides the earlier MEDIA_AUDIO entry, so "ogg" resolves to video.
        typeByExtension.put("ogg", ItemType2.MEDIA_VIDEO);
        typeByExtension.put("3gpp", ItemType2.MEDIA_VIDEO);
        
        typeByExtension.put("m3u", ItemType2.MEDIA_PLAYLIST);
        typeByExtension.put("wpl", ItemType2.MEDIA_PLAYLIST);
        typeByExtension.put("b4s", ItemType2.MEDIA_PLAYLIST);
        
        typeByExtension.put("xlr", ItemType2.FILE_EXCEL);
        typeByExtension.put("xls", ItemType2.FILE_EXCEL);
        typeByExtension.put("xlsx", ItemType2.FILE_EXCEL);
        typeByExtension.put("numbers", ItemType2.FILE_EXCEL);
        typeByExtension.put("vsd", ItemType2.FILE_EXCEL);
        typeByExtension.put("sxc", ItemType2.FILE_EXCEL);
        
        typeByExtension.put("ppt", ItemType2.FILE_POWERPOINT);
        typeByExtension.put("pptx", ItemType2.FILE_POWERPOINT);
        typeByExtension.put("pps", ItemType2.FILE_POWERPOINT);
        typeByExtension.put("odg", ItemType2.FILE_POWERPOINT);
        typeByExtension.put("key", ItemType2.FILE_POWERPOINT);
        typeByExtension.put("keynote", ItemType2.FILE_POWERPOINT);
        typeByExtension.put("potx", ItemType2.FILE_POWERPOINT);
        
        typeByExtension.put("doc", ItemType2.FILE_WORD);
        typeByExtension.put("docx", ItemType2.FILE_WORD);
        typeByExtension.put("pages", ItemType2.FILE_WORD);
        typeByExtension.put("rtf", ItemType2.FILE_WORD);
        typeByExtension.put("wpd", ItemType2.FILE_WORD);
        typeByExtension.put("wps", ItemType2.FILE_WORD);
        typeByExtension.put("odt", ItemType2.FILE_WORD);
        typeByExtension.put("ott", ItemType2.FILE_WORD);
        typeByExtension.put("odm", ItemType2.FILE_WORD);
        typeByExtension.put("dotm", ItemType2.FILE_WORD);
        
        typeByExtension.put("txt", ItemType2.FILE_DOCUMENT);
        typeByExtension.put("log", ItemType2.FILE_DOCUMENT);
        typeByExtension.put("csv", ItemType2.FILE_DOCUMENT);
        typeByExtension.put("vcf", ItemType2.FILE_DOCUMENT);
        typeByExtension.put("odp", ItemType2.FILE_DOCUMENT);
        typeByExtension.put("ods", ItemType2.FILE_DOCUMENT);
        typeByExtension.put("rtfd", ItemType2.FILE_DOCUMENT);
        
        typeByExtension.put("pdf", ItemType2.FILE_PDF);
        
        typeByExtension.put("htm", ItemType2.FILE_WEB);
        typeByExtension.put("html", ItemType2.FILE_WEB);
        typeByExtension.put("xhtml", ItemType2.FILE_WEB);
        typeByExtension.put("fla", ItemType2.FILE_WEB);
        
        typeByExtension.put("7z", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("deb", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("gz", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("pkg", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("rar", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("rpm", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("sit", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("sitx", ItemType2.FILE_ARCHIVE);
        // fileTypeForFile keeps only the text after the last dot, so "backup.tar.gz" yields "gz",
        // which also maps to FILE_ARCHIVE; this dotted key is matched only when
        // fileTypeForExtension is called with "tar.gz" directly.
        typeByExtension.put("tar.gz", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("zip", ItemType2.FILE_ARCHIVE);
        typeByExtension.put("zipx", ItemType2.FILE_ARCHIVE);
        
        typeByExtension.put("msg", ItemType2.FILE_EMAIL);
        typeByExtension.put("eml", ItemType2.FILE_EMAIL);
        typeByExtension.put("pst", ItemType2.FILE_EMAIL);
        
        typeByExtension.put("cfg", ItemType2.FILE_SYSTEM);
        typeByExtension.put("ini", ItemType2.FILE_SYSTEM);
        typeByExtension.put("keychain", ItemType2.FILE_SYSTEM);
        typeByExtension.put("prf", ItemType2.FILE_SYSTEM);
        
        // "folder" is also a key in categoryByName; the two maps are independent and both give
        // FOLDER.
        typeByExtension.put("folder", ItemType2.FOLDER);
        
        // Both "file" and "file.other" map to FILE_UNKNOWN.
        categoryByName.put("file", ItemType2.FILE_UNKNOWN);
        categoryByName.put("folder", ItemType2.FOLDER);
        categoryByName.put("device", ItemType2.DEVICE);
        categoryByName.put("file.audio", ItemType2.MEDIA_AUDIO);
        categoryByName.put("file.image", ItemType2.MEDIA_IMAGE);
        categoryByName.put("file.video", ItemType2.MEDIA_VIDEO);
        categoryByName.put("file.other", ItemType2.FILE_UNKNOWN);
        categoryByName.put("file.document", ItemType2.FILE_DOCUMENT);
        
        // Keys must be lowercase because fileTypeForMimeType lowercases its argument before the
        // lookup.
        typeByMimeType.put("application/pdf", ItemType2.FILE_PDF);
        typeByMimeType.put("application/msword", ItemType2.FILE_WORD);
        typeByMimeType.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ItemType2.FILE_WORD);
        typeByMimeType.put("application/vnd.ms-powerpoint", ItemType2.FILE_POWERPOINT);
        typeByMimeType.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ItemType2.FILE_POWERPOINT);
        typeByMimeType.put("application/vnd.ms-excel", ItemType2.FILE_EXCEL);
        typeByMimeType.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ItemType2.FILE_EXCEL);
    }


    
    /**
     * The extension must come without its dot: "JPG" is lowercased to "jpg" and gives MEDIA_IMAGE,
     * while ".jpg" or null gives FILE_UNKNOWN.
     */
    public static ItemType2 fileTypeForExtension(final String extension) {
        ItemType2 itemType = null;
        if (extension != null) {
            itemType = (ItemType2)typeByExtension.get(extension.toLowerCase());
        }
        
        if (itemType != null) {
            return itemType;
        } else {
            return ItemType2.FILE_UNKNOWN;
        }
    }

    
    /**
     * The file must not be null; only its name is examined, never its contents or whether it
     * exists.
     */
    public static ItemType2 fileTypeForFile(final File file) {
        final String fileName = file.getName();
        final int lastIndexOf = fileName.lastIndexOf('.');
        final int length = fileName.length();
        
        String extension = null;
        // The dot must not be the first character, so a name like ".profile" has no extension, and
        // at least two characters must follow it: "photo.jpg" (length 9, dot at 5, 5 < 7) gives
        // "jpg", while "a.c" (dot at 1, 1 < 1 fails) gives FILE_UNKNOWN.
        if (lastIndexOf > 0 && lastIndexOf < length - 2) {
            extension = fileName.substring(lastIndexOf + 1);
        }
        
        if (extension != null) {
            return fileTypeForExtension(extension);
        } else {
            return ItemType2.FILE_UNKNOWN;
        }
    }
    
    
    /**
     * Despite the parameter name, this matches category names such as "file.video", not file
     * names; null or unknown input gives NONE rather than FILE_UNKNOWN.
     */
    public static ItemType2 fileTypeForName(final String fileName) {
        ItemType2 type = null;
        if (fileName != null) {
            type = (ItemType2)categoryByName.get(fileName.toLowerCase());
        }
        
        if (type != null) {
            return type;
        } else {
            return ItemType2.NONE;
        }
    }

    
    /**
     * Returns null, not FILE_UNKNOWN, for null, empty or unmapped input, so callers must check the
     * result. Matching is exact after lowercasing, so a value carrying parameters after a
     * semicolon does not match.
     */
    public static ItemType2 fileTypeForMimeType(final String contentType) {
        if (contentType != null && contentType.length() > 0) {
            return (ItemType2) typeByMimeType.get(contentType.toLowerCase());
        }
        return null;
    }



    /**
     * Builds a fresh list on each call; its order follows HashMap iteration and is not defined. It
     * includes "ogg" and "3gpp" because their final mapping is video.
     */
    public static List getMediaExtensions() {
        final List extensions = new ArrayList();

        final Iterator iterator = typeByExtension.keySet().iterator();
        while (iterator.hasNext()) {
            final String extension = (String) iterator.next();
            // get never returns null here, since each key comes from the table itself and no entry
            // was put with a null value.
            if ((typeByExtension.get(extension)).equals(ItemType2.MEDIA_AUDIO) ||
                    (typeByExtension.get(extension)).equals(ItemType2.MEDIA_VIDEO) ||
                        (typeByExtension.get(extension)).equals(ItemType2.MEDIA_IMAGE)) {
                extensions.add(extension);
            }
        }

        return extensions;
    }
    
}
