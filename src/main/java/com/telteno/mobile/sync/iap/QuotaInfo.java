package com.telteno.mobile.sync.iap;

import java.util.Date;

/**
 * Storage limit and subscription end saved when a purchase is verified, to tell later what changed.
 */
public final class QuotaInfo {
    public final long quotaLimit;
    public final Date subscriptionEnd;

    public QuotaInfo(long quotaLimit, Date subscriptionEnd) {
        this.quotaLimit = quotaLimit;
        this.subscriptionEnd = subscriptionEnd;
    }
}
