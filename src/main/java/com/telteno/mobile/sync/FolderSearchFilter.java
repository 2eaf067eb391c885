/*
 * Builds an SQL search condition from a user query over album, artist and name, and also matches
 * device entries by device name. setQuery stores the query. When the query is part of a localized
 * special folder name, setQuery also remembers a canonical folder name, which appendState adds as
 * extra folder and device-name matches. The filter is active only for queries of three or more
 * characters.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.database.DatabaseUtils;

import com.telteno.mobile.sync.cache.FlagHolder;
import com.telteno.mobile.sync.util.ImageBackupFolder;

import java.util.Locale;

public final class FolderSearchFilter extends FlagHolder {

    /** Query string for folder search */
    private String query;

    /** Determines if matched search string is actually a folder name. Null if it is not. */
    private String matchedFolder;

    protected final String getQuery() {
        return query;
    }

    /**
     * Must be called before appendState. When newQuery is null, matchedFolder keeps whatever value
     * the previous query left.
     */
    protected final void setQuery(String newQuery) {
        this.query = newQuery;
        Context ctx = SyncApplication.getAppContext();
        String localisedPhotosFolderName = ctx.getString(R.string.FOLDER_NAME_FOR_PHOTOS).toLowerCase(
                Locale.getDefault());

        String localisedVideosFolderName = ctx.getString(R.string.FOLDER_NAME_FOR_VIDEOS).toLowerCase(Locale.getDefault());
        String localisedUploadFolderName = ctx.getString(R.string.FOLDER_NAME_FOR_UPLOADS).toLowerCase(Locale.getDefault());
        String localisedWebUploadsFolderName = ctx.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE)
                .toLowerCase(Locale.getDefault());

        if (this.query != null) {
            final String lowerCaseQueryString = this.query.toLowerCase(Locale.getDefault());
            final boolean matchesPhotos = localisedPhotosFolderName.contains(lowerCaseQueryString);
            final boolean matchesVideos = localisedVideosFolderName.contains(lowerCaseQueryString);
            final boolean matchesUploads = localisedUploadFolderName.contains(lowerCaseQueryString);
            final boolean matchesWebUploads = localisedWebUploadsFolderName.contains(lowerCaseQueryString);

            // This gate uses only the localized names; the English literals below are consulted
            // only after it passes. So a query such as vid, which is contained in the English
            // literal, is not mapped unless some localized name also contains it.
            if (matchesPhotos || matchesVideos || matchesUploads || matchesWebUploads) {
                String query = this.query;
                Context context = SyncApplication.getAppContext();
                String photosFolder = context.getString(R.string.FOLDER_NAME_FOR_PHOTOS).toLowerCase(Locale.getDefault());
                String automaticUploadsfolder = ImageBackupFolder.getImageBackupFolderName()
                        .toLowerCase(Locale.getDefault());
                String videosFolderName = context.getString(R.string.FOLDER_NAME_FOR_VIDEOS).toLowerCase(Locale.getDefault());
                String englishVideosFolderName = "Videos".toLowerCase(Locale.getDefault());
                String uploadsFolderName = context.getString(R.string.FOLDER_NAME_FOR_UPLOADS).toLowerCase(Locale.getDefault());
                final String englishUploadFolderName = "Uploads".toLowerCase(Locale.getDefault());

                String webUploadDeviceFolderName = context.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE)
                        .toLowerCase(Locale.getDefault());
                final String englishWebDeviceFolderName = "Web".toLowerCase(Locale.getDefault());

                // Checks run in a fixed order and the first hit wins, so a query contained in both
                // the photos name and the videos name maps to the image backup folder. The photos
                // branch stores the image backup folder name, while the other branches store
                // English literals.
                if (photosFolder.contains(query.toLowerCase(Locale.getDefault()))
                        || automaticUploadsfolder.contains(query.toLowerCase(Locale.getDefault()))) {
                    this.matchedFolder = ImageBackupFolder.getImageBackupFolderName();
                } else if (videosFolderName.contains(query.toLowerCase(Locale.getDefault()))
                        || englishVideosFolderName.contains(query.toLowerCase(Locale.getDefault()))) {
                    this.matchedFolder = "Videos";
                } else if (uploadsFolderName.contains(query.toLowerCase(Locale.getDefault()))
                        || englishUploadFolderName.contains(query.toLowerCase(Locale.getDefault()))) {
                    this.matchedFolder = "Uploads";
                } else if (webUploadDeviceFolderName.contains(query.toLowerCase(Locale.getDefault()))
                        || englishWebDeviceFolderName.contains(query.toLowerCase(Locale.getDefault()))) {
                    this.matchedFolder = "Web";
                } else {
                    this.matchedFolder = null;
                }
            } else {
                // Search string does not match any folder
                this.matchedFolder = null;
            }
        }
    }

    @Override
    public final void appendState(StringBuilder builder) {
        // sqlEscapeString wraps the text in single quotes and doubles any inner quotes. Example:
        // it's becomes 'it''s', and the substring leaves it''s for embedding in the LIKE patterns.
        final String safeStr = DatabaseUtils.sqlEscapeString(query);
        String searchString = safeStr.substring(1, safeStr.length() - 1); // cut off implicitly added quotes

        builder.append("(");

        // Opened only when a folder was matched. It is closed by the last parenthesis of the
        // folder clause below, so the three text LIKE tests and the folder test form one group.
        if (null != this.matchedFolder) {
            builder.append("(");
        }

        builder.append("album");
        builder.append(" LIKE '%");
        builder.append(searchString);
        builder.append("%'");

        builder.append(" OR ");

        builder.append("artist");
        builder.append(" LIKE '%");
        builder.append(searchString);
        builder.append("%'");

        builder.append(" OR ");

        builder.append("name");
        builder.append(" LIKE '%");
        builder.append(searchString);
        builder.append("%'");

        if (this.matchedFolder != null) {
            // A matched folder also selects entries of content type FOLDER whose name contains it.
            // Entries whose parent is a device Uploads folder, or exactly /files/devices/Web, are
            // excluded.
            builder.append(" OR (");

            builder.append("name");
            builder.append(" LIKE '%");
            builder.append(this.matchedFolder);
            builder.append("%'");

            builder.append(" AND (");

            builder.append("contentType");
            builder.append(" LIKE ");
            builder.append("'FOLDER'");

            builder.append(" AND ");

            builder.append("parent");
            builder.append(" NOT LIKE '");
            builder.append("/files/devices/%/Uploads'");

            builder.append(" AND ");

            builder.append("parent");
            builder.append(" NOT LIKE '");
            builder.append("/files/devices/Web')");

            // Only folders whose parent path contains exactly three slashes
            builder.append(" AND ");
            // Slashes are counted as the drop in length after removing them. Example:
            // /files/devices/Phone has 3 and passes, while /files/devices/Phone/Sub has 4 and is
            // excluded.
            builder.append("(SELECT LENGTH(parent) - LENGTH(REPLACE(parent, '/', '')) = 3)");

            builder.append("))");
        }

        builder.append(")");

        // Device names shown in the start page with suitable device data folder
        builder.append(" OR (");
        builder.append("deviceDatafolder");
        // In SQLite, || binds tighter than =, so this compares deviceDatafolder with 'devices/'
        // joined to the row's name. For example, a row named Phone is compared with devices/Phone.
        builder.append(" = 'devices/' ||");
        builder.append("name"); // use folder file name, not device name
        builder.append(" AND (");

        builder.append("deviceName");
        builder.append(" LIKE '%");
        builder.append(searchString);
        builder.append("%'");

        // also compare the device name against the matched folder in case it is set
        if(null != this.matchedFolder){
            builder.append(" OR ");

            builder.append("deviceName");
            builder.append(" LIKE '%");
            builder.append(this.matchedFolder);
            builder.append("%'");
        }

        builder.append("))");
    }

    @Override
    public final boolean getFlag() {
        // A null query, or one shorter than three characters, leaves the filter inactive. Example:
        // ab is off, while abc is on.
        return this.query != null && this.query.length() >= 3;
    }
}
