/*
 * Holds the app's filter state in static fields shared by all callers: the options the user picks
 * (date option and range, file types, device option, current account, device name) and the rule
 * objects built from them. Pickers write options through the setters, applyFilters() copies them
 * into the rules, and getActiveFilters() and describeFilters() read which rules are flagged. The
 * static block registers four rules in filters and calls resetFilters(), so every option starts at
 * its widest value.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.cache.Flaggable;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class FilterConfiguration {


    protected static void setUserKey(String newUserKey) {
        userKey = newUserKey;
    }

    /**
     * The four rules reset by clearSelections and read by getActiveFilters and describeFilters;
     * deviceRule and allowAll are kept outside it and handled on their own.
     */
    private static ArrayList filters = new ArrayList();
    private static final Flaggable allowAll = new AlwaysIncludedFilter();

    private static CompositeFilter fileTypeRule = new CompositeFilter();
    private static DataFolderFilter ownerRule = new DataFolderFilter();

    private static ContentDateFilter dateRule = new ContentDateFilter();
    private static StatusFilter categoryRule = new StatusFilter();
    private static FolderSearchFilter deviceRule = new FolderSearchFilter();

    /**
     * Device list with the "all" entry; built on the first getFilters() call and rebuilt after
     * clearFilters().
     */
    private static List cachedFilters = null;

    public static List getFilters() {
        if (cachedFilters == null) {
            SyncApplication ctx = (SyncApplication) SyncApplication.getAppContext();
            cachedFilters = MediaDatabase.getDevices(ctx.getSyncDatabase());

            // Index 0 is the "all" entry
            cachedFilters.add(0, new DeviceFolder("", ctx.getString(R.string.FILTERS_ALL_TITLE), null, null, null));
        }
        return cachedFilters;
    }

    public static void clearFilters() {
         cachedFilters = null;
    }

    private static DeviceFolder currentAccount = null;

    public static DeviceFolder getCurrentAccount() {
        return currentAccount;
    }

    public static void setCurrentAccount(DeviceFolder value) {
        currentAccount = value;
    }

    /**
     * Builds a fresh list on each call: flagged rules from filters in reverse order, then
     * deviceRule if flagged, and always allowAll last, so it is never empty. With only the date
     * and owner rules flagged it is ownerRule, dateRule, allowAll.
     */
    public static List getActiveFilters() {
        ArrayList result = new ArrayList();
        for (int index = filters.size() - 1; index >= 0; --index) {
            Flaggable item = (Flaggable) filters.get(index);
            if (item.getFlag() == true) {
                result.add(item);
            }
        }
        if (deviceRule.getFlag() == true) {
            result.add(deviceRule);
        }
        result.add(allowAll);
        return result;
    }

    private static DateFilterOption dateOption = DateFilterOption.FILTER_OPTION_ANY_DATE;
    private static boolean[] typeEnabled = new boolean[MediaType.values().length];

    private static FilterOption deviceOption = FilterOption.FILTER_OPTION_ALL;

    private static Date fromDate = null;
    private static Date toDate = null;

    private static String searchText = "";
    private static String selectedText = "";

    public static DateFilterOption getDateOption() {
        return dateOption;
    }

    public static void setDateOption(DateFilterOption newValue) {
        dateOption = newValue;
    }

    public static boolean[] getTypeEnabled() {
        // Returns the backing array itself, so writes by a caller change the stored selection.
        return typeEnabled;
    }

    public static void setTypeEnabled(MediaType type, boolean newValue) {
        typeEnabled[type.ordinal()] = newValue;
    }

    public static FilterOption getDeviceOption() {
        return deviceOption;
    }

    public static void setDeviceOption(FilterOption newValue) {
        deviceOption = newValue;
    }

    public static Date getFromDate() {
        return fromDate;
    }

    public static void setFromDate(Date newValue) {
        fromDate = newValue;
    }
    public static Date getToDate() {
        return toDate;
    }

    public static void setToDate(Date newValue) {
        toDate = newValue;
    }

    /**
     * Clears rule flags and the device query, then puts every option back to its widest value: all
     * devices, any date, no dates, no account, every type enabled.
     */
    public static void resetFilters() {
        clearSelections();

        deviceOption = FilterOption.FILTER_OPTION_ALL;

        dateOption = DateFilterOption.FILTER_OPTION_ANY_DATE;
        fromDate = null;
        toDate = null;
        currentAccount = null;
        userKey = null;
        for (int index = 0; index < typeEnabled.length; ++index) {
            typeEnabled[index] = true;
        }
    }

    private static void clearSelections() {
        Iterator values = filters.iterator();
        while (values.hasNext()) {
            Flaggable item = (Flaggable) values.next();
            item.setFlag(false);
        }

        // deviceRule is not in filters, so its query is cleared separately.
        deviceRule.setQuery((String) null);
    }

    public static void enableAllTypes() {
        for (int index = 0; index < typeEnabled.length; ++index) {
            typeEnabled[index] = true;
        }
    }

    public static boolean allTypesSet(boolean aValue) {
        // True when every entry equals aValue, and for an empty array; {true, false} with aValue
        // true gives false.
        boolean allTypesSet = true;
        for (final boolean typeSet : typeEnabled) {
            if (typeSet != aValue) {
                allTypesSet = false;
                break;
            }
        }
        return allTypesSet;
    }

    public static void applyFilters() {
        // Clears all flags first, so categoryRule stays off unless the device option below is
        // something other than all.
        clearSelections();

        // With every type enabled, each type is passed to fileTypeRule as false: {true, true}
        // becomes false, false, while {true, false} is passed as is.
        boolean disableTypeRule = allTypesSet(true);
        for (int index = 0; index < typeEnabled.length; ++index) {
            boolean typeValue = (!disableTypeRule) && typeEnabled[index];
            fileTypeRule.setTypeEnabled(MediaType.values()[index], typeValue);
        }

        if (deviceOption != FilterOption.FILTER_OPTION_ALL) {
            categoryRule.setFilterOption(deviceOption);
            categoryRule.setFlag(true);
        }

        dateRule.setFilterOption(dateOption);
        if (dateOption == DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD) {
            // The range is copied only for the exact-period option with both ends set; otherwise
            // dateRule keeps whatever dates it held.
            if (fromDate != null && toDate != null) {
                dateRule.setFromDate(fromDate);
                dateRule.setToDate(toDate);
            }
        }

        if (currentAccount != null) {
            ownerRule.setFolder(currentAccount);
        } else {
            ownerRule.setFolder(null);
        }
    }

    /**
     * Returns the FILTERED_VIEW text when any rule in filters or deviceRule is flagged; returns
     * null when none is, or when context is null.
     */
    public static String describeFilters(Context context) {
        boolean signal = false;

        int index = filters.size() - 1;
        while (index >= 0) {
            Flaggable item = (Flaggable) filters.get(index);
            if (item.getFlag() == true) {
                signal = true;
                break;
            } else {
                --index;
            }
        }

        if (signal == false && deviceRule.getFlag() == true) {
            signal = true;
        }

        String filterDescription = null;
        if (signal == true) {
            if (context == null) {
                Logger.logError("FilterConfiguration", "Context was null, using empty filter description.");
            } else {
                filterDescription = context.getString(R.string.FILTERED_VIEW);
            }
        }

        return filterDescription;
    }

    public static String getDeviceName() {
        return deviceRule.getQuery();
    }

    public static void setDeviceName(String query) {
        deviceRule.setQuery(query);
        // Changing the device name also drops userKey.
        userKey = null;
    }

    public static boolean isDeviceFilterActive() {
        // Needs both folder mode in ClientPreferences and a flagged deviceRule.
        return ClientPreferences.isFolderMode() &&
                deviceRule.getFlag();
    }

    private static String userKey = null;

    // Runs after all static fields above have been initialized
    static {
        // getActiveFilters reports these in reverse order: owner, category, file type, date.
        filters.add(dateRule);
        filters.add(fileTypeRule);
        filters.add(categoryRule);
        filters.add(ownerRule);
        resetFilters();
    }

    /**
     * @return empty string if the device filter is active, otherwise return original
     */
    public static String maskIfActive(String value) {
        return isDeviceFilterActive() ? "" : value;
    }

}
