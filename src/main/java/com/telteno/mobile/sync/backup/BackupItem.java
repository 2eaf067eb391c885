package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.cache.BackupItemInfo;
import com.telteno.mobile.sync.filetransfer.BackupUploadTask;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;

/**
 * Equality and hash code rest on key alone, so two items with the same key match whatever their
 * path, size or remote id.
 */
public final class BackupItem implements BackupItemInfo {
  
  /**
   * Key of the item.
   */
  private final String key;
  
  /**
   * File path
   */
  private final String path;
  
  /**
   * Item type
   */
  private final ItemType2 type;
  
  /**
   * Item name
   */
  private final String name;

  /**
   * File size, in bytes
   */
  private long size;
  
  /**
   * Optional description of the item.
   */
  private String description;
  
  /**
   * Internal id in backend
   */
  private String remoteId;
  
  /**
   * remoteId starts null. The file constructor leaves description and remoteId null; the remote
   * constructor leaves size at 0. For example, new BackupItem(k, p, t, n, 1024) gives size 1024
   * and no remote id.
   */
  private BackupItem(String key, String path, ItemType2 type, String name) {
    this.key = key;
    this.path = path;
    this.type = type;
    this.name = name;
    this.remoteId = null;
  }

  /**
   * Construct an item with a remote id and a description. 
   */
  public BackupItem(String key, String path, ItemType2 type, String name, String remoteId, String description) { 
    this(key, path, type, name);
    this.description = description;
    this.remoteId = remoteId;
  }
  
  /**
   * Construct a file item.
   */
  public BackupItem(String key, String path, ItemType2 type, String name, long size) {
    this(key, path, type, name);
    this.size = size;
  }

  
  /* (non-Javadoc)
   * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getRemoteId()
   */
    @Override
    public final String getRemoteId() {
      return remoteId;
    }
    
  /* (non-Javadoc)
   * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#setRemoteId(java.lang.String)
   */
    @Override
    public final void setRemoteId(String id) {
      remoteId = id;
    }

    /* (non-Javadoc)
     * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getKey()
     */
    @Override
    public final String getKey() {
      return key;
    }

    /* (non-Javadoc)
     * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getPath()
     */
    @Override
    public final String getPath() {
      return path;
    }

    /* (non-Javadoc)
     * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getType()
     */
    @Override
    public final ItemType2 getType() {
      return type;
    }

    /* (non-Javadoc)
     * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getName()
     */
    @Override
    public final String getName() {
      return name;
    }

    /* (non-Javadoc)
     * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getSize()
     */
    @Override
    public final long getSize() {
      return size;
    }

    /* (non-Javadoc)
     * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getTransferHandler()
     */
    @Override
    public final FileTransferTask getTransferHandler() {
      return BackupUploadTask.create(this);
    }

    /* (non-Javadoc)
     * @see com.telteno.mobile.sync.backup.cache.BackupItemInfo#getDescription()
     */
    @Override
    public final String getDescription() {
      // An empty description is returned as null, so callers only have to check for null.
      return (description == null || description.length() == 0) ? null : description;
    }
    
    // Implements BackupFile: a scanned file keeps its local path as key, its backup path as path,
    // its last-modified time as name, its checksum as remote id and its upload id as description.

    @Override
    public final String getLocalPath() {
      return key;
    }

    @Override
    public final String getBackupPath() {
      return path;
    }

    @Override
    public final String getRemotePath() {
      return path;
    }

    @Override
    public final ItemType2 getFileType() {
      return type;
    }

    @Override
    public final String getLastModified() {
      return name;
    }

    @Override
    public final long getFileSize() {
      return size;
    }

    @Override
    public final String getChecksum() {
      return remoteId;
    }

    @Override
    public final void setChecksum(String checksum) {
      remoteId = checksum;
    }

    @Override
    public final String getUploadId() {
      return getDescription();
    }

    @Override
    public final boolean equals(Object other) {
      
      // Matches any BackupItemInfo with the same key, not only BackupItem. An item with a null key
      // never matches.
      if (other instanceof BackupItemInfo) {
        String backendHash = ((BackupItemInfo) other).getKey();
        return key != null ? key.equals(backendHash) : false;
      }
      
      return false;
    }
    
    @Override
    public final int hashCode() {
      // Without a key, the object's own hash is used.
      return key != null ? key.hashCode() : super.hashCode();
    }
    
}
