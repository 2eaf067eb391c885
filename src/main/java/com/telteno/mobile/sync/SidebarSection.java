/*
 * Sections that GroupClickListener selects through MainActivity.showDrawerSection for its home,
 * devices and sync rows.
 */
package com.telteno.mobile.sync;

enum SidebarSection
{
    ALL_FILES, DEVICES, SYNC;
}
