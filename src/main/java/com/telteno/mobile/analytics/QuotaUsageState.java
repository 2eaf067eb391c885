package com.telteno.mobile.analytics;

/**
 * States of quota usage. The 80 is the 80% usage.
 */
public enum QuotaUsageState {
    /**
     * Usage levels in rising order: normal, 80 percent, full.
     */
    QUOTA_USAGE_STATE_NORMAL, QUOTA_USAGE_STATE_80, QUOTA_USAGE_STATE_FULL
}
