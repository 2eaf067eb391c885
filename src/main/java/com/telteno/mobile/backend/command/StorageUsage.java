/*
 * Holds account storage figures in bytes plus subscription details, filled through setters by
 * Account. Every byte count starts at -1, meaning not set. Counts that nothing here sets, such as
 * media, backup or cache, stay -1.
 */
package com.telteno.mobile.backend.command;

import java.util.Date;

/**
 * Backend API storage usage element.
 *
 */
public final class StorageUsage {
    private long totalBytes = -1;
    private long quotaBytes = -1;
    private long trashBytes = -1;
    private long mediaBytes = -1;
    private long imagesBytes = -1;
    private long otherBytes = -1;
    private long videosBytes = -1;
    private long archiveBytes = -1;
    private long audioBytes = -1;
    private long spaceBytes = -1;
    private long documentsBytes = -1;
    private long backupBytes = -1;
    private long historyBytes = -1;
    private long cacheBytes = -1;
    /**
     * Null when the account reply has no subscription end date.
     */
    private Date subscriptionEnd = null;
    private String customerId;
    private String subscriptionType;
    /**
     * Set by Account from the time it is given, and 0 until setServerTime is called.
     */
    private long serverTime;
    private String licenseId;

    
    public StorageUsage() {}
    
    /**
     * The float cast avoids integer division: 250 bytes used of a 1000-byte quota gives 0.25,
     * which times 100 rounds to 25. If both values are still -1 the result is 100, and usage above
     * the quota yields more than 100.
     */
    public final int getUsagePercent() {
        return Math.round(((float) totalBytes / quotaBytes) * 100);
    }
    
    /**
     * 
     * @return Used total space in bytes
     */
    public final long getTotalBytes() {
        return totalBytes;
    }
    
    /**
     * Used space in total
     * @param totalBytes
     */
    
    public final void setTotalBytes(long totalBytes) {
        // As set by Account, this value already includes trash bytes.
        this.totalBytes = totalBytes;
    }
    
    /**
     * 
     * @return Quota assigned to the account in bytes
     */
    
    public final long getQuotaBytes() {
        return quotaBytes;
    }
    
    public final void setQuotaBytes(long quotaBytes) {
        this.quotaBytes = quotaBytes;
    }
    
    /**
     * Used space in trash
     * @return
     */
    public final long getTrashBytes() {
        return trashBytes;
    }
    
    public final void setTrashBytes(long trashBytes) {
        this.trashBytes = trashBytes;
    }
    
    public final void setImagesBytes(long imagesBytes) {
        this.imagesBytes = imagesBytes;
    }
    
    public final void setVideosBytes(long videosBytes) {
        this.videosBytes = videosBytes;
    }
    
    public final void setAudioBytes(long audioBytes) {
        this.audioBytes = audioBytes;
    }
    
    public final void setDocumentsBytes(long documentsBytes) {
        this.documentsBytes = documentsBytes;
    }
    
    public final Date getSubscriptionEnd() {
        return subscriptionEnd;
    }
    
    public final void setSubscriptionEnd(Date subscriptionEnd) {
        this.subscriptionEnd = subscriptionEnd;
    }
    
    /**
     * Set the user's customer id.
     * @param customerId
     */
    public final void setCustomerId(String customerId) {
    	this.customerId = customerId;
    }
    
    public final String getSubscriptionType() {
    	return subscriptionType;
    }
    
    /**
     * Set the user's subscription type.
     * @param subscriptionType
     */
    public final void setSubscriptionType(String subscriptionType) {
    	this.subscriptionType = subscriptionType;
    }
    
    /**
     * Set the latest known server time stamp
     * @param serverTime
     */
    public final void setServerTime(long serverTime) {
    	this.serverTime = serverTime;
    }
    
    public final long getServerTime() {
    	return this.serverTime;
    }

	/**
	 * As set by Account, this is the license id, the keycode fallback, or an empty string.
	 */
	public final void setLicenseId(String string) {
		this.licenseId = string;
	}
}
