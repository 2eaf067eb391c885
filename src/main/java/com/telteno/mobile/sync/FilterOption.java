package com.telteno.mobile.sync;

/**
 * Status filters applied to the items of the current folder by StatusFilter.
 */
public enum FilterOption {

    /** Do not filter (show all items in folder) */
    FILTER_OPTION_ALL, 
    
    /** Show starred items in the current folder */
    FILTER_OPTION_STARRED,

    /** Show shared items in the current folder */
    FILTER_OPTION_SHARED,

    /** Show trashed items in the current folder */
    FILTER_OPTION_TRASHED,

    /** Show offline items in the current folder */
    FILTER_OPTION_OFFLINE
}
