/*
 * Builds a filter screen where the user picks one status option (all, starred, shared, trashed,
 * offline), a set of file types, a device and a date range, and shows how many media rows match.
 * Every choice is written into the static FilterConfiguration, and the nested dialog fragments
 * read and write that same state, so the labels here are refreshed from it rather than from local
 * fields. updateTitleCount applies the pending filters and counts matching rows through
 * MediaDatabase.countRows, scoped to the current folder when folder mode is on. The filter button
 * resets everything and finishes, and onStop calls FilterConfiguration.clearFilters on every stop.
 */
package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Filter Media Screen.
 */
public class FilterActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Holds the status option buttons in the order all, starred, shared, trashed, offline;
     * onCreate indexes it with the ordinal of FilterConfiguration.getDeviceOption(), so this order
     * must match the declaration order of that option's enum, and an ordinal of five or more would
     * throw ArrayIndexOutOfBoundsException.
     */
    private View[] filterButtons;
    /** The "All" menu option. */
    private Button allButton;
    /** The "Starred" menu option. */
    private ImageButton starredButton;
    /** The "Shared" menu option. */
    private ImageButton sharedButton;
    /** The "Offline" menu option. */
    private ImageButton offlineButton;
    /** The "Trashed" menu option. */
    private ImageButton trashedButton;
    /** The button changing the file type filter. */
    private View fileTypesButton;
    /** The button changing the date filter. */
    private View dateButton;
    /** The filter button. */
    private Button filterButton;
    /** The text view, containing the file type currently set as a filter. */
    private TextView fileTypesTextView;
    /** The text view, containing the data range currently set as a filter. */
    private TextView dateTextView;
    /** The button which opens the Device filters list, from which users can select Devices to filter. */
    private View devicesButton;
    /** The text view, containing the Device currently set as a filter. */
    private TextView devicesTextView;
    /** The filter menu title. */
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter);
        allButton = (Button) this.findViewById(R.id.allButton);
        starredButton = (ImageButton) this.findViewById(R.id.starredButton);
        sharedButton = (ImageButton) this.findViewById(R.id.sharedButton);
        offlineButton = (ImageButton) this.findViewById(R.id.offlineButton);
        trashedButton = (ImageButton) this.findViewById(R.id.trashedButton);
        fileTypesButton = this.findViewById(R.id.fileTypesButton);
        dateButton = this.findViewById(R.id.dateButton);
        filterButton = (Button) this.findViewById(R.id.filterButton);
        fileTypesTextView = (TextView) findViewById(R.id.fileTypesTextView);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        devicesButton = this.findViewById(R.id.devicesButton);
        devicesTextView = (TextView) findViewById(R.id.devicesTextView);
        titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(getString(R.string.FILTERS));

        // Attach click listeners to buttons
        allButton.setOnClickListener(this);
        starredButton.setOnClickListener(this);
        sharedButton.setOnClickListener(this);
        offlineButton.setOnClickListener(this);
        trashedButton.setOnClickListener(this);
        fileTypesButton.setOnClickListener(this);
        devicesButton.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);

        // A null device key counts rows across everything; only in folder mode is the count
        // narrowed to the current folder path, and updateTitleCount repeats this same rule.
        String currentFolderPath = ClientPreferences.getCurrentFolderPath();
        String deviceKey = null;
        if (ClientPreferences.isFolderMode()) {
            deviceKey = currentFolderPath;
        }
        
        // Passing null filters gives the unfiltered total, which labels the filter button; for
        // example a count of 42 is substituted into the format placeholder of the show-all string.
        final int count = MediaDatabase.countRows(((SyncApplication) getApplication()).getSyncDatabase(),
                deviceKey, false, null);
        final String allCountTitle = String.format(getString(R.string.ACTION_FILTERS_SHOW_ALL_COUNT_TITLE), count);
        filterButton.setText(allCountTitle);
        // The shared layout may or may not contain a search field, so it is hidden only when
        // present.
        EditText searchField = (EditText) findViewById(R.id.searchEditText);
        if (searchField != null) {
            searchField.setVisibility(View.GONE);
        }

        // Attach click listener to the up button
        View button = findViewById(R.id.upButton);
        button.setOnClickListener(new FinishOnClickListener(this));

        filterButtons = new View[]{
                    allButton, starredButton, sharedButton, trashedButton, offlineButton
                };

        // The saved option is highlighted on entry, so reopening the screen shows the option
        // chosen earlier.
        int deviceOption = (FilterConfiguration.getDeviceOption()).ordinal();
        highlightFilter(filterButtons[deviceOption]);

        // Update filter titles
        updateDevicesLabel();
        updateDateLabel();
        updateFileTypesLabel();
        // Runs last so the title count reflects whatever filters are already stored in
        // FilterConfiguration.
        updateTitleCount();

        View view = findViewById(R.id.poweredByLogo);
        // INVISIBLE rather than GONE keeps the logo's space in the layout, so the surrounding
        // views do not shift.
        if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch compares against a view's id, so every button in the layout needs a distinct
        // id or the first matching branch wins.
        int id = v.getId();

        // The filter options highlight their button, set the filter and update the title count.
        if (id == allButton.getId()) { // Apply "All" filter
            highlightFilter((View) allButton);
            FilterConfiguration.setDeviceOption(FilterOption.FILTER_OPTION_ALL);
            updateTitleCount();
        } else if (id == starredButton.getId()) { // Apply "Starred" filter
            highlightFilter((View) starredButton);
            FilterConfiguration.setDeviceOption(FilterOption.FILTER_OPTION_STARRED);
            updateTitleCount();
        } else if (id == sharedButton.getId()) { // Apply "Shared" filter
            highlightFilter((View) sharedButton);
            FilterConfiguration.setDeviceOption(FilterOption.FILTER_OPTION_SHARED);
            updateTitleCount();
        } else if (id == trashedButton.getId()) { // Apply "Trashed" filter
            highlightFilter((View) trashedButton);
            FilterConfiguration.setDeviceOption(FilterOption.FILTER_OPTION_TRASHED);
            updateTitleCount();
        } else if (id == offlineButton.getId()) { // Apply "Offline" filter
            highlightFilter((View) offlineButton);
            FilterConfiguration.setDeviceOption(FilterOption.FILTER_OPTION_OFFLINE);
            updateTitleCount();
        } else if (id == fileTypesButton.getId()) { // Open FileTypesDialog
            FileTypesDialog newFragment = new FileTypesDialog();
            newFragment.show(getSupportFragmentManager(), "FileTypesDialog");
        } else if (id == devicesButton.getId()) { // Open DevicesDialog
            DevicesDialog newFragment = new DevicesDialog();
            newFragment.show(getSupportFragmentManager(), "DevicesDialog");
        } else if (id == dateButton.getId()) { // Open DateFilterDialog
            DateFilterDialog newFragment = new DateFilterDialog();
            newFragment.show(getSupportFragmentManager(), "DateDialog");
        } else if (id == filterButton.getId()) { // Reset filters and close this screen
            FilterConfiguration.resetFilters();
            finish();
        }
    }

    /**
     * Highlights the selected filter menu option's button and resets the others.
     *
     * @param selectedFilter The filter menu option to be marked as active.
     */
    private void highlightFilter(View selectedFilter) {
        // Buttons are compared by reference, so the view passed in must be one of the array
        // entries or every button loses its highlight while the passed view gains it.
        for (int i = filterButtons.length - 1; i >= 0; i--) {
            if (filterButtons[i] != selectedFilter) {
                filterButtons[i].setBackgroundResource(R.color.CONFIG_COLOR_C1);
            }
        }
        selectedFilter.setBackgroundResource(R.color.CONFIG_COLOR_C7);
    }

    /**
     * Displays the device currently set as a filter.
     */
    final void updateDevicesLabel() {
        // A null account means no device filter is set, which is shown as the generic "All" label.
        DeviceFolder account = FilterConfiguration.getCurrentAccount();
        if (account != null) {
            devicesTextView.setText(account.getDisplayName(this));
        } else {
            devicesTextView.setText(getString(R.string.ALL));
        }
    }

    /**
     * Displays the filter range currently set for date.
     */
    final void updateDateLabel() {
        DateFilterOption currentDateFilter = FilterConfiguration.getDateOption();
        Date fromDate = FilterConfiguration.getFromDate();
        Date toDate = FilterConfiguration.getToDate();
        // Three display cases: any date shows "All", an exact period shows its formatted ends, and
        // every other option shows its own label.
        if (currentDateFilter == DateFilterOption.FILTER_OPTION_ANY_DATE) {
            dateTextView.setText(getString(R.string.ALL));
        } else if (currentDateFilter == DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD) {
            final DateFormat dateFormat = DateFormat.getDateInstance();
            String fromString = "";
            String toString = "";
            // A missing end is rendered as an empty string, so a period with only a start date
            // shows the start date followed by " - " and nothing after it.
            if (fromDate != null) {
                fromString = dateFormat.format(fromDate);
            }
            if (toDate != null) {
                toString = dateFormat.format(toDate);
            }
            dateTextView.setText(fromString + " - " + toString);
        } else {
            dateTextView.setText(currentDateFilter.getLabel(this));
        }
    }

    /**
     * Displays the file types currently set as filters.
     */
    final void updateFileTypesLabel() {
        String typeLabel = "";
        boolean allTypes = true;
        // These labels line up by index with the flags from getTypeEnabled, in the order photos,
        // videos, music, other, so the flags array must not be longer than four.
        final String[] typeLabels = {
            getString(R.string.FILTERS_SELECT_PHOTOS_TITLE),
            getString(R.string.FILTERS_SELECT_VIDEOS_TITLE),
            getString(R.string.FILTERS_SELECT_MUSIC_TITLE),
            getString(R.string.FILTERS_SELECT_OTHER_TITLE)
        };

        final boolean[] types = FilterConfiguration.getTypeEnabled();
        // Builds a comma-separated list of the enabled types; for flags {true, false, true, false}
        // the result is the photos and music labels joined by ", ".
        for (int i = 0; i < types.length; i++) {
            if (types[i]) {
                if (typeLabel.length() > 0) {
                    typeLabel += ", ";
                }
                typeLabel += typeLabels[i];
            } else {
                allTypes = false;
            }
        }
        // Both the all-enabled and the none-enabled cases collapse to "All", so four true flags
        // and four false flags display the same text.
        if (typeLabel.length() == 0 || allTypes) {
            typeLabel = getString(R.string.ALL);
        }
        fileTypesTextView.setText(typeLabel);
    }
    
    @Override
    protected void onStop() {
        // Called on every stop, including when the user leaves for another app, not only when this
        // screen finishes; dialog fragments shown here do not stop the activity.
        FilterConfiguration.clearFilters();
        super.onStop();
    }

    /**
     * Updates the filter title to show the number of items in the current filtered list.
     */
    final void updateTitleCount() {
        // Pending selections are applied first so getActiveFilters below returns the choices just
        // made rather than the previous set.
        FilterConfiguration.applyFilters();
        String currentFolderPath = ClientPreferences.getCurrentFolderPath();
        String deviceKey = null;
        if (ClientPreferences.isFolderMode()) {
            deviceKey = currentFolderPath;
        }
        
        final int count =
                MediaDatabase.countRows(((SyncApplication) getApplication()).getSyncDatabase(),
                deviceKey, false, FilterConfiguration.getActiveFilters());
        // The filtered count fills the title's format string, while onCreate's unfiltered total
        // stays on the filter button.
        final String allCountTitle = String.format(getString(R.string.FILTERS_FILTERED_ITEMS_COUNT_TITLE), count);
        titleTextView.setText(allCountTitle);
    }

    public static class DateFilterDialog extends DialogFragment
    {

        public DateFilterDialog()
        {
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The labels array is indexed by the date option's ordinal to preselect the current
            // choice, so its order must match the enum's declaration order.
            String options[] = DateFilterOption.getLabels(getActivity());
            AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            int option = FilterConfiguration.getDateOption().ordinal();
            builder.setTitle(getString(R.string.DATE)).setSingleChoiceItems(options, option, new DateFilterOptionListener(this)).setInverseBackgroundForced(true).setPositiveButton(getString(R.string.OK), new DateFilterDismissListener(this));
            return builder.create();
        }
    }

    /**
     * Lets the user type or pick a from and to date; cancelling the dialog puts back the date
     * option that was current when this fragment was constructed.
     */
    public static class DatePeriodDialog extends DialogFragment
    {

        public DatePeriodDialog()
        {
            // Captured at construction, so if the system recreates the fragment the option current
            // at that moment becomes the one restored on cancel.
            initialDateOption = FilterConfiguration.getDateOption();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);
            // Restores the option on cancel (back key or touch outside), undoing a change made
            // while the dialog was open; confirming with OK does not pass through here.
            FilterConfiguration.setDateOption(initialDateOption);
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View periodSelectionDialogView = inflater.inflate(R.layout.date_dialog_from_to, null);
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = DateFormat.getDateInstance();
            fromEditText = (EditText)periodSelectionDialogView.findViewById(R.id.fromEditText);
            toEditText = (EditText)periodSelectionDialogView.findViewById(R.id.toEditText);
            // Both click listeners share one Calendar and one DateFormat, so both fields are
            // parsed and formatted with the same locale style.
            fromEditText.setOnClickListener(new FromDateClickListener(this, dateFormat, cal));
            toEditText.setOnClickListener(new ToDateClickListener(this, dateFormat, cal));
            Date fromDate = FilterConfiguration.getFromDate();
            Date toDate = FilterConfiguration.getToDate();
            // The fields are prefilled only when both ends exist; a half-set range opens with both
            // fields empty.
            if(fromDate != null && toDate != null)
            {
                fromEditText.setText(dateFormat.format(fromDate));
                toEditText.setText(dateFormat.format(toDate));
            }
            AlertDialog dialog = builder.setTitle(DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD.getLabel(getActivity())).setInverseBackgroundForced(true).setView(periodSelectionDialogView).setPositiveButton(getString(R.string.OK), new EmptyDateOptionListener(this)).create();
            // The show listener receives the created dialog, so it can reach the dialog's views
            // and buttons once they exist, which is not possible before show.
            dialog.setOnShowListener(new DateDialogShowListener(this, dialog));
            return dialog;
        }

        private final DateFilterOption initialDateOption;
        EditText fromEditText;
        EditText toEditText;
    }

    public static class DevicesDialog extends DialogFragment
    {

        public DevicesDialog()
        {
        }

        @Override
        public final void onPause()
        {
            super.onPause();
        }

        @Override
        public final void onResume()
        {
            super.onResume();
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            List accounts = FilterConfiguration.getFilters();
            int currentAccountIndex = -1;
            DeviceFolder currentAccount = FilterConfiguration.getCurrentAccount();
            // Finds the list position of the current account by matching safe keys;
            // currentAccountIndex stays -1 when there is no current account, it has no key, or no
            // entry matches, and with duplicate keys the last match wins.
            if(currentAccount != null && currentAccount.getSafeKey() != null)
            {
                for(int i = 0; i < accounts.size(); i++)
                {
                    String safeKey = ((DeviceFolder)accounts.get(i)).getSafeKey();
                    if(safeKey != null && safeKey.equals(currentAccount.getSafeKey()))
                        currentAccountIndex = i;
                }

            }
            // The adapter doubles as the list's item click listener, so selection state and
            // rendering live in one object built from the same accounts list and starting index.
            devicesAdapter = new DeviceFilterAdapter((FilterActivity)getActivity(), accounts, currentAccountIndex);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View listLayout = inflater.inflate(R.layout.dialog_list, null);
            ListView listView = (ListView)listLayout.findViewById(R.id.list);
            listView.setAdapter(devicesAdapter);
            listView.setOnItemClickListener(devicesAdapter);
            builder.setTitle(getString(R.string.FILTERS_FROM_DEVICES_TITLE)).setView(listLayout).setNeutralButton(getString(R.string.OK), new DevicesDialogDismissListener(this));
            return builder.create();
        }

        private DeviceFilterAdapter devicesAdapter;
    }

    public static class FileTypesDialog extends DialogFragment
    {

        public FileTypesDialog()
        {
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            String typeLabels[] = {
                getString(R.string.FILTERS_SELECT_PHOTOS_TITLE), getString(R.string.FILTERS_SELECT_VIDEOS_TITLE), getString(R.string.FILTERS_SELECT_MUSIC_TITLE), getString(R.string.FILTERS_SELECT_OTHER_TITLE)
            };
            // Reset types when no type is checked
            if(FilterConfiguration.allTypesSet(false))
                FilterConfiguration.enableAllTypes();
            // The flags are read after the reset above, so the dialog never opens with every type
            // unchecked.
            boolean types[] = FilterConfiguration.getTypeEnabled();
            builder.setTitle(getString(R.string.FILTERS_FILE_TYPES_TITLE_ANDROID)).setMultiChoiceItems(typeLabels, types, new FileTypeCheckListener(this)).setNeutralButton(getString(R.string.OK), new FileTypesDialogDismissListener(this));
            return builder.create();
        }
    }
}
