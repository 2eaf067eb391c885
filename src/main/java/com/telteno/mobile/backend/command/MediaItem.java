/*
 * Represents one server file or folder, with its path, hash-derived identity and download URL
 * fixed at construction. Identity rests on the MD5 of the key: equals and hashCode use only that
 * value. Setters fill in the mutable state afterwards (details, user metadata JSON, thumbnails,
 * cache expiry, share count, visibility), and display helpers such as getDisplayName, isStarred
 * and refreshMetadata read it.
 */
package com.telteno.mobile.backend.command;

import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.stream.AudioStreamDetails;
import com.telteno.mobile.sync.stream.StreamDetails;
import com.telteno.mobile.sync.stream.VideoStreamDetails;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceIds;
import com.telteno.mobile.sync.util.DevicePlatform;
import com.telteno.mobile.sync.util.FileHashUtil;
import com.telteno.mobile.sync.util.ImageBackupFolder;
import com.telteno.mobile.sync.util.Logger;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class describes file or folder in the server filesystem.
 *
 */
public class MediaItem implements Serializable
{
    /**
     * Set through setDetails, which may also change type; getDisplayName reads the artist and
     * title from it for audio items.
     */
    private FileDetails details;

    /**
     * Raw user metadata JSON; isStarred and getMetadataField parse it anew on every call.
     */
    private String metadata;
    /**
     * Path to the file in the server filesystem
     */
    public final String key, path, id;

    /**
     * Md5 hash of the key
     */
    public final String uniqueKey;

    /**
     * Both fields hold the same name argument.
     */
    public final String name, contentMedia;

    public final String displayName;

    public final Date createdDate;

    public final Date modifiedDate;

    public final Date accessedDate;

    /**
     * Hash of the file
     */
    public final String hash;

    public final String[] flags;

    public final String parentId;

    public final String owner;

    public final String group;

    public final long sequence;

    public final long versionId;

    private final String dataUrl;

    public Appearance visibility;

    public ItemType2 type;

    public int loadState;

    public int subfolderCount;

    public int sharedCount;

    public long expiryTime;

    public int cacheLevel;

    public boolean pinned;

    public List streams;

    public ThumbnailInfo thumbnail;

    public ThumbnailInfo preview;

    public ThumbnailInfo largePreview;

    public long rowId;

    public String lastPath;

    public DeviceFolder deviceInfo;

    public MediaItem(String key,
              String name,
              Date created,
              Date modified,
              Date updated,
              String hash,
              String[] access,
              String parent,
              ItemType2 type,
              String owner,
              String owner_type,
              long size,
              long version)
    {

        // All three hold the same key, so path and id are plain aliases of it.
        this.key = this.path = this.id = key;
        String uri = this.key;
        // junit Assert throws AssertionFailedError unless the key starts with /me/files/, so every
        // constructed item has that prefix and getPrefixedPath returns the key unchanged.
        Assert.assertTrue(isFilePath(uri));
        // uniqueKey alone decides equals and hashCode, so items with the same key but different
        // versions are equal.
        this.uniqueKey = FileHashUtil.md5String(uri);   // file path hash

        this.name = this.contentMedia = name;
        this.displayName = DeviceIds.formatName(name);
        this.createdDate = created;
        this.modifiedDate = modified;
        this.accessedDate = updated;
        this.hash = hash;
        this.flags = access;
        this.parentId = parent;
        this.owner = owner;
        this.group = owner_type;
        // sequence holds the size argument, flags holds the access array and group holds the
        // owner_type argument.
        this.sequence = size;
        this.versionId = version;

        this.visibility = Appearance.VISIBLE;

        // Built once from the version given at construction. Example: key /me/files/a b.jpg with
        // version 3 gives the data host followed by /v2/data/me/files/a%20b.jpg?version_id=3,
        // since Uri.encode keeps the slashes but escapes the space.
        this.dataUrl = SyncApplication.getDataHost() + "/v2/data" + Uri.encode(getPrefixedPath(), "/") + "?version_id=" + this.versionId;

        // A null type becomes FILE_UNKNOWN, so type is non-null after construction; the
        // type.equals calls in the folder checks depend on that.
        if(type==null)
        {
            this.type = ItemType2.FILE_UNKNOWN;
        }
        else
        {
            this.type = type;
        }

    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if (o instanceof MediaItem)
        {
            final MediaItem file = (MediaItem) o;

            // items are equal when their key hashes are equal
            return this.uniqueKey.equals(file.uniqueKey );
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: both use uniqueKey only.
        return this.uniqueKey.hashCode();
    }

    /**
     * The details' contentType replaces the current type only when it is set and not FILE_UNKNOWN,
     * so details cannot downgrade a known type; null details only clear the stored object.
     */
    public final void setDetails(FileDetails details)
    {
        this.details = details;
        if(this.details != null)
        {
            ItemType2 type = this.details.contentType;
            if (type != null && type != ItemType2.FILE_UNKNOWN)
            {
                this.type = type;
            }
        }
    }

    /**
     * cacheSize is stored as cacheLevel; expiryTime is compared with System.currentTimeMillis in
     * refreshMetadata.
     */
    public final void setCacheInfo(int cacheSize, long expiryTime)
    {
        this.expiryTime = expiryTime;
        this.cacheLevel = cacheSize;
    }

    public final FileDetails getDetails()
    {
        return this.details;
    }

    public final String getMetadata()
    {
        return this.metadata;
    }

    /**
     * Reparses the metadata JSON on each call; a missing property, or any exception while parsing,
     * returns defaultValue.
     */
    private Object getMetadataField(final String propertyName, final Object defaultValue)
    {
        try
        {
            final JSONObject object = new JSONObject(this.metadata);

            if (object.has(propertyName))
                return object.opt(propertyName);
        }
        catch (final Exception e)
        { /* fall back to default value */
        }

        return defaultValue;
    }

    public final void setMetadata(String meta)
    {
        this.metadata = meta;
    }

    public final void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    /**
     * Only thumbnail and preview count; an item with only a largePreview returns false.
     */
    public final boolean hasThumbnails()
    {
        return (thumbnail != null) || (preview != null);
    }

    /**
     * Checks if item is marked starred or not.
     *
     * @return true if it is marked as starred or false if not.
     */
    public final boolean isStarred()
    {
        boolean result = false;
        // Null or empty metadata yields false without parsing. Otherwise the starred value, read
        // with getString, must equal "true" ignoring case; an absent key or malformed JSON (which
        // also logs a warning) leaves false.
        if (metadata != null && metadata.length() > 0)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(metadata);
                if (jsonObject.has("starred"))
                {
                    String stringVal = jsonObject.getString("starred");
                    result = "true".equalsIgnoreCase(stringVal);
                }
            }
            catch (JSONException e)
            {
                Logger.logWarning("ContentMedia", "invalid user metadata");
            }
        }
        return result;
    }

    public final String getDataUrl()
    {
        return this.dataUrl;
    }

    /**
     * Returns the same versioned data URL as getDataUrl.
     */
    public final String getDownloadUrl() { return this.dataUrl; }

    public final void setThumbnails(ThumbnailInfo tnail, ThumbnailInfo prev)
    {
        this.thumbnail = tnail;
        this.preview = prev;
    }

    public final ThumbnailInfo getThumbnail()
    {
        return this.thumbnail;
    }

    public final ThumbnailInfo getPreview()
    {
        return this.preview;
    }

    public final void setLargePreview(ThumbnailInfo big)
    {
        this.largePreview = big;
    }

    public final ThumbnailInfo getLargePreview()
    {
        return this.largePreview;
    }

    public final void setSharedCount(int count)
    {
        this.sharedCount = count;
    }

    public final int getSharedCount()
    {
        return this.sharedCount;
    }

    /**
     * Acts only when loadState is 0 and the name is non-empty. An expiry already in the past asks
     * the metadata cache to update this key; otherwise it only logs the remaining wait, so 90500
     * ms left logs 90 seconds through integer division.
     */
    public final void refreshMetadata()
    {
        if (loadState == 0)
        {
            if (name.length() > 0)
            {
                final long now = System.currentTimeMillis();
                if (expiryTime < now)
                {
                    Logger.logDebug("ContentMedia", name + " metadata is out of date. Fetch now");
                    SyncApplication.getMetadataCache().requestUpdate(key);
                }
                else
                {
                    Logger.logDebug("ContentMedia", name + "metadata is out of date. Update attempt after " + ((expiryTime - now) / 1000) + " seconds.");
                }
            }
        }
    }

    public final int getChildCount()
    {
        // Folders report 2 regardless of subfolderCount, and isFolderLike treats a subfolderCount of 2 as
        // folder-like.
        if (this.type.equals(ItemType2.FOLDER))
            return 2;
        else
            return this.subfolderCount;
    }

    /**
     * True for the FOLDER type, or for any item whose subfolderCount is exactly 2, whatever its
     * type.
     */
    public final boolean isFolderLike()
    {
        return (this.type.equals(ItemType2.FOLDER) ||
                (subfolderCount == 2));
    }

    public final boolean isFolder()
    {
        return this.type.equals(ItemType2.FOLDER);
    }

    public final boolean isUploadsFolder()
    {
        // Exact comparison with key, so only the Uploads folder directly under this device's
        // formatted name matches.
        String uploadsPathStr = "/me/files/devices/" + ClientPreferences.getFormattedDeviceName() + "/Uploads";
        return uploadsPathStr.equals(key);
    }

    public final boolean isDeviceFolder()
    {
        // Example: /me/files/devices/Phone splits into five parts: the empty string before the
        // leading slash, me, files, devices and Phone. The next-to-last part is devices, so the
        // folder counts as a device folder; deeper paths have more parts and fail.
        String spaths[] = this.key.split("/");
        return  this.type == ItemType2.FOLDER && spaths.length == 5 && spaths[spaths.length-2].equals("devices");
    }

    public final boolean isRegularItem()
    {
        // isDeviceFolder already requires the FOLDER type, so this is true for every item except
        // device folders.
        return !isFolder() || !isDeviceFolder();
    }

    /**
     * Returns display name for user for given MediaItem.
     *
     * @param ctx  Android context to use to generate string
     * @param item the file or folder that needs name for user.
     * @return suggested name for UI
     */
    public static String getDisplayName(final Context ctx, final MediaItem item)
    {
        // Branches are tried in order, so a device folder whose platform metadata names
        // contentportal gets the web title before deviceInfo is consulted.
        if (item == null)
        {
            return null;
        }
        else if (item.type == ItemType2.MEDIA_AUDIO)
        {
            final FileDetails details = item.details;

            // if we have item details, use Artist - Title
            if (details != null && details.artist != null && details.title != null)
            {
                // Audio uses the ARTIST_TRACK resource only when both artist and title are
                // present; otherwise it falls back to displayName.
                return ctx.getString(R.string.ARTIST_TRACK, details.artist, details.title);
            }
            else
            {
                return item.displayName;
            }
        }
        else if (item.isDeviceFolder() && ((String) item.getMetadataField("device_platform", "")).equalsIgnoreCase(DevicePlatform.contentportal.name()))
        {
            return ctx.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE);
        }
        else if (item.isDeviceFolder())
        {
            DeviceFolder deviceFolder = item.deviceInfo;
            if (deviceFolder != null)
            {
                String dataFolder = deviceFolder.getDataFolder();
                // A device folder whose data folder is devices/Web also gets the web title; others
                // use the device's own name, and without deviceInfo displayName is kept.
                if (dataFolder.equals("devices/Web"))
                    return ctx.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE);
                else
                    return deviceFolder.getName();
            }
            else
            {
                return item.displayName;
            }
        }
        // localisation handling for backup top level folders
        else if  (item.type == ItemType2.FOLDER && (item.displayName.equals(ImageBackupFolder.getImageBackupFolderName()) || item.displayName.equals("Videos") || item.displayName.equals("Uploads")))
        {
            // get parent folder from path and check it.
            String parent = item.key.replace("/" + item.displayName, "");
            // Example: key /me/files/devices/Phone/Uploads leaves parent /me/files/devices/Phone,
            // with its last slash at index 17. With /me, the text from index 10 up to that slash
            // is devices; without it, /files/devices/Phone has its slash at 14 and index 7 starts
            // devices.
            int slashIndex = parent.lastIndexOf("/");

            String folder1 = "";
            // special for root path.
            if (parent.startsWith("/me"))
            {
                folder1 = slashIndex >= 10 ? parent.substring(10, slashIndex) : "";
            }
            else
            {
                folder1 = slashIndex >= 7 ? parent.substring(7, slashIndex) : "";
            }

            // The text after the last slash is the immediate parent's name, Phone in the example.
            String parent_name = parent.substring(slashIndex + 1);

            // if parent is not a device folder or is the web device, show actual folder name else show localised folder name
            if (!folder1.equals("devices") || parent_name.equalsIgnoreCase("web"))
            {
                return item.displayName;
            }

            // Only the three names admitted by the outer condition reach here, so one branch
            // always sets the localised string.
            String folderName = "";
            if (item.displayName.equals(ImageBackupFolder.getImageBackupFolderName()))
            {
                folderName = ctx.getString(R.string.FOLDER_NAME_FOR_PHOTOS);
            }
            else if (item.displayName.equals("Videos"))
            {
                folderName = ctx.getString(R.string.FOLDER_NAME_FOR_VIDEOS);
            }
            else if (item.displayName.equals("Uploads"))
            {
                folderName = ctx.getString(R.string.FOLDER_NAME_FOR_UPLOADS);
            }
            return folderName;
        }
        else if (item.type == ItemType2.FOLDER && item.displayName.equals("devices"))
        {
            // The devices folder gets a fixed English label rather than a resource string.
            return "My devices";
        }

        return item.displayName;
    }

    /**
     * Sets appearance of the item.
     *
     * @param type new appearance of the item.
     */
    public final void setVisibility(Appearance type)
    {
        this.visibility = type;
    }

    /**
     * @return true if item has some appearance except of fully visible.
     */
    public final boolean isHidden()
    {
        return this.visibility != Appearance.VISIBLE;
    }

    /**
     * @return true if file or folder has been shared.
     */
    public final boolean isShared()
    {
        // The item is shared when the first access flag is anything other than "0", compared
        // ignoring case; null or empty flags mean not shared.
        return (flags != null
                && flags.length > 0
                && !flags[0].equalsIgnoreCase("0"));
    }

    public final String getPrefixedPath()
    {
        if (!key.startsWith("/me"))
        {
            return "/me" + key;
        }
        else
        {
            return key;
        }
    }

    /**
     * Returns false for null; the constructor asserts this check on every key.
     */
    public static boolean isFilePath(String path)
    {
        return path != null && path.startsWith("/me/files/");
    }

    /**
     * Returns null when there are no streams or none is suitable. Video items pick the best stream
     * for display, while every other type, not just audio, picks the highest bitrate.
     */
    public final String getStreamUrl()
    {
        String streamUrl = null;
        if(streams != null && streams.size() > 0)
        {
            StreamDetails selectedStreamDetails;
            if(ItemType2.MEDIA_VIDEO == type)
            {
                selectedStreamDetails = VideoStreamDetails.selectBestForDisplay(streams);
            }
            else
            {
                selectedStreamDetails = AudioStreamDetails.selectHighestBitrate(streams);
            }

            if(selectedStreamDetails == null)
            {
                Logger.logInfo("ContentMedia","Didn't find suitable stream URL for file [key]: "+key);
            }
            else
            {
                streamUrl = selectedStreamDetails.getUrl();
                Logger.logInfo("ContentMedia","Found a stream URL for file [key]: "+key);
            }
        }
        return streamUrl;
    }
}
