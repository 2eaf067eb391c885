/*
 * Drives the media grid screen. onStart looks up the grid, filter bar, search field, path bar,
 * seek bar and status view from the host activity, builds a GridColumnAdapter and wires listener
 * objects that receive this fragment. Two modes share these views: folder mode shows a path bar
 * and a live search field whose text becomes the device-name filter, while the other mode uses a
 * tappable filter bar with a reset button. refresh() is the common path after a change: it updates
 * the adapter and mode only while active, which is set in onResume and cleared in onPause, then
 * always redraws the filter bar, status view and sidebar group. Methods that touch these views
 * assume onStart has run.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.util.AlphaConverter;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ViewTintUtil;

/**
 * This class is a wrapper class for showing the grid view for listing media
 * items. It contains the grid view, available filters and the search field.
 */
public class GridFragment extends MainFragment implements
		OnScrollListener, MessageCallback {

	private StatusCloudView statusCloudView;
	/**
	 * True between onResume and onPause; refresh() only updates the adapter and search mode while
	 * it is set.
	 */
	private boolean active = false;
	GridColumnAdapter adapter;
	GridView gridView;
	LinearLayout noResultsView;
	
	private View searchFilterView;

	private ImageButton clearSearchButton;
	private TextView filterText;
	private View filterBar;
	private SearchField searchField;
	private View pathLayout;
	private PathView pathView;
	private View homeButton;
	private View homeTextView;
	
	
	/** Position of grid selection. */
	static int scrollPosition = 0;

	ImageButton resetFiltersButton;

	/**
	 * Static, so the value computed in the last onStart is shared by every instance and read
	 * through getColumnWidth().
	 */
	private static int gridColumnWidth;
	
	/**
	 * Cleared in onStop and by clearPendingFolder.
	 */
	MediaItem pendingFolder;

	/**
	 * Height of one title row in pixels, read in onStart; setGridPadding offsets the grid by one
	 * or two of these.
	 */
	private float titleRowHeight;

	private GridSeekBar gridSeekBar;

	/**
	 * Chosen in onStart; decides whether bars get an alpha and whether the grid is offset by
	 * padding or by margins.
	 */
	private boolean translucentBars;

	/**
	 * Shows the grid again, clears the filters and refreshes the view.
	 */
	static void resetFilters(GridFragment fragment) {
		// The grid is shown again, and the no-results view hidden, only when an empty filtered
		// result had hidden it.
		if (fragment.gridView.getVisibility() != View.VISIBLE) {
			fragment.gridView.setVisibility(View.VISIBLE);
			fragment.noResultsView.setVisibility(View.GONE);
		}
		fragment.resetFiltersButton.setVisibility(View.GONE);
		// Filters are cleared before the refresh, so the forced refresh and the filter bar reflect
		// the unfiltered state.
		FilterConfiguration.resetFilters();
		fragment.refresh(true, false);
	}

	/**
	 * Opens the given item in full screen, unless it has no media content.
	 */
	static void openFullScreen(GridFragment fragment, int position, MediaItem item) {
		// An item with an empty contentMedia is only logged; otherwise it is handed to the adapter
		// before the full-screen activity starts.
		if (item.contentMedia.equals("")) {
			Logger.logDebug("GridFragment",
					"No contentMedia found for grid index: " + Integer.toString(position));
		} else {
			fragment.adapter.addItem(item);
			fragment.startActivity(new Intent(fragment.getActivity(), FullScreenActivity.class));
		}
	}

	static void openFolder(GridFragment fragment, MediaItem folder) {
		fragment.changeFolder(folder);
	}

	static void prepareAndOpenFolder(GridFragment fragment, MediaItem folder) {
		// Prepares the adapter before switching folders; openFolder switches directly.
		GridColumnAdapter folderAdapter = fragment.adapter;
		folderAdapter.prepare();
		fragment.changeFolder(folder);
	}

	/**
	 * Always returns null after clearing the field.
	 */
	static MediaItem clearPendingFolder(GridFragment fragment) {
		fragment.pendingFolder = null;
		return null;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Saves the first visible position when scrolling stops.
	 * 
	 * @param view
	 *            Parent view of the grid.
	 * @param scrollState
	 *            New status of the scroll state.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view,
			final int scrollState) {
		// The adapter is prepared on every scroll state change, including touch scroll and fling,
		// which otherwise do nothing here.
		GridColumnAdapter adapter1 = this.adapter;
		adapter1.prepare();

		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Only the idle state records the first visible cell; onResume uses it to restore the
			// position.
			scrollPosition = gridView.getFirstVisiblePosition();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		}
	}

	/**
	 * On scrolling event, show seek bar and adjust position.
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisible, final int visibleCount,
			final int totalCount) {
		// Example: 50 items with 12 on screen gives a range of 38, and the seek bar follows the
		// first visible index. When all items fit, hiddenCount is at most 0 and the bar is left
		// unchanged. GridSeekBar stores the progress as max minus this value.
		final int hiddenCount = totalCount - visibleCount;
		if (hiddenCount > 0) {
			gridSeekBar.setMax(hiddenCount);
			gridSeekBar.setProgress(firstVisible);
		}
	}


	protected final void clearSearchField() {
		searchField.clearSearch();
	}

	/**
	 * Hide input method if opened.
	 */
	final void hideKeyboard() {
		// Returns quietly when the fragment is detached, as there is no activity to get the input
		// method service from.
		Activity context = getActivity();
		if (context == null) {
			return;
		}
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when it is attached to the search field and the field has a
		// window token.
		if (mgr != null && searchField != null
				&& mgr.isActive(searchField)) {
			final IBinder windowToken = searchField.getWindowToken();
			if (windowToken != null) {
				mgr.hideSoftInputFromWindow(windowToken, 0);
				Logger.logDebug("GridFragment", "Hide softinput.");
			}
		}
	}

	/**
	 * Clears the text, hides the clear button and dismisses the keyboard; onPause calls it.
	 */
	protected final void collapseSearch() {
		searchField.clearText();
		clearSearchButton.setVisibility(View.GONE);
		hideKeyboard();
	}

	/**
	 * Restores the filter configuration.
	 */
	protected static void restoreFilter() {
		// Copies the stored device name into the user key of the filter configuration.
		FilterConfiguration.setUserKey(FilterConfiguration.getDeviceName());
	}

	
	/**
	 * Updates the filter bar text, the number of listed items and the state
	 * of the menu.
	 */
	final void updateFilterBar() {
		// Returns when onStart has not yet looked up the filter text view.
		if (filterText == null) {
			return;
		}
		String filterString;
		// devices is true in folder mode and picks the title strings below.
		boolean devices = ClientPreferences.isFolderMode();
		final int count = adapter.getCount();
		try {
			
			// A null description means no filter is set, which selects the plain title branch.
			filterString = FilterConfiguration.describeFilters(this.getActivity());
			
			filterText.setVisibility(View.VISIBLE);
			
			if (filterString != null) {
				String title;
				// This text only stays when count is 0; with results the title below replaces it.
				// Example: three matches in folder mode end as "Results: 3".
				filterText.setText(filterString + " " + count);

				filterBar.setSelected(true);
				if (devices) {
					title = "Results: " + Integer.toString(count);
				} else {
				// Outside folder mode the reset button appears whenever a filter is active.
				resetFiltersButton.setVisibility(View.VISIBLE);
				title = getResources().getString(R.string.FILTERED_VIEW_TITLE_ANDROID, count);
				}
				// With no matches the grid is hidden in favour of the no-results view;
				// resetFilters undoes this.
				if (count == 0) {
					gridView.setVisibility(View.GONE);
					noResultsView.setVisibility(View.VISIBLE);
				} else {
					gridView.setVisibility(View.VISIBLE);
					filterText.setText(title);
					noResultsView.setVisibility(View.GONE);
				}
			} else {
				String title;
				filterBar.setSelected(false);
				if (devices) {
					title = getResources().getString(R.string.FILTERS_VIEWING_TITLE_ANDROID, count);
				} else {
					// Outside folder mode the bar shows a magnifier and a tap-to-search prompt
					// instead of a count.
					filterText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_filterbar_magnifier, 0, 0, 0);
					title = getResources().getString(R.string.ACTION_FILTERS_TAP_TO_SEARCH_TITLE_ANDROID);
				}
				gridView.setVisibility(View.VISIBLE);
				filterText.setText(title);
				resetFiltersButton.setVisibility(View.GONE);
			}
			// Folder mode keeps the search field visible in both branches.
			if (devices) {
				searchFilterView.setVisibility(View.VISIBLE);
			}

			ViewTintUtil.tintViewDrawablesWithColor(filterText,
					getResources().getColor(R.color.CONFIG_COLOR_CONTRASTING_TEXT_IN_SEARCH_BAR));

			MainActivity home = (MainActivity) getActivity();
			if (home != null) {
				// Actions are enabled only while the grid holds items that can be selected.
				// refreshAll runs only when they get disabled.
				if (adapter.hasRegularItems()) {
					//Enable the menu
					home.setActionsEnabled(true);
				} else {
					//Disable the menu
					home.setActionsEnabled(false);
					home.refreshAll();
				}
			}
		} catch (IllegalStateException e) {
			// getResources() throws IllegalStateException once the fragment is detached; the trace
			// is printed and the bar is left as it was.
			e.printStackTrace();
		}
	}

	
	/**
	 * Change in layout orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case (Configuration.ORIENTATION_LANDSCAPE):
			break;
		case (Configuration.ORIENTATION_PORTRAIT):
			break;
		case (Configuration.ORIENTATION_UNDEFINED):
			break;
		}
	}
	
	/**
	 * Stores the folder first, then reads it back from ClientPreferences for the path view and the
	 * adapter filter, so both follow what preferences hold.
	 */
	private void changeFolder(MediaItem folder) {
		
		Logger.logDebug("GridFragment", "changeFolder: " + folder);
		ClientPreferences.setCurrentFolder(folder);
		// Inside a web device path the home button takes no space, being invisible with a width of
		// 0; elsewhere it is visible and wraps its content.
		if (folder != null && ClientPreferences.isWebDevicePath(
				folder.path)) {
			homeButton.setVisibility(View.INVISIBLE);
			homeButton.getLayoutParams().width = 0;
			homeTextView.setVisibility(View.GONE);
		} else {
			homeButton.setVisibility(View.VISIBLE);
			homeButton.getLayoutParams().width =
					ViewGroup.LayoutParams.WRAP_CONTENT;
			homeTextView.setVisibility(View.VISIBLE);
		}
		pathView.setPath(ClientPreferences.getCurrentFolder());
		adapter.setFilter(ClientPreferences.getCurrentFolderPath());
	}
	
	/**
	 * Switches the views between folder mode and filter mode; refresh calls it while active.
	 */
	private void updateSearchMode() {

		GridColumnAdapter tmpAdapter = adapter;
		tmpAdapter.prepare();
		// Folder mode uses two title rows of offset, for the filter bar and the path bar. The
		// search field reports to this fragment, and the current folder is reapplied to the
		// adapter.
		if (ClientPreferences.isFolderMode()) {
			setGridPadding(true);
			changeFolder(ClientPreferences.getCurrentFolder());
			pathLayout.setVisibility(View.VISIBLE);
			filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			filterBar.setClickable(false);
			searchFilterView.setVisibility(View.VISIBLE);
			resetFiltersButton.setVisibility(View.GONE);
			searchField.setListener(this);
		} else {
			// Filter mode uses one row of offset, clears the search and removes the adapter
			// filter.
			setGridPadding(false);
			pathLayout.setVisibility(View.GONE);
			filterText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_filterbar_magnifier, 0, 0, 0);
			filterBar.setClickable(true);
			searchFilterView.setVisibility(View.GONE);
			resetFiltersButton.setVisibility(View.VISIBLE);
			searchField.setListener(null);
			searchField.clearSearch();
			adapter.setFilter((String) null);
		}
		noResultsView.setVisibility(View.GONE);
	}

	
	/**
	 * Example: with a 48 pixel title row, true gives top 96 and bottom 48, while false gives 48
	 * and 48.
	 */
	private void setGridPadding(boolean two) {
		int bottom = (int) titleRowHeight;
		int top = (int) (two ? 2 * titleRowHeight : titleRowHeight);
		// With translucent bars the offset is padding inside the grid; otherwise it is applied as
		// layout margins.
		if (translucentBars) {
			gridView.setPadding(
					gridView.getPaddingLeft(),
					top,
					gridView.getPaddingRight(),
					bottom);
		} else {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
					gridView.getLayoutParams();
			lp.topMargin = top;
			lp.bottomMargin = bottom;
		}
		// Each padding change scrolls back to the first item.
		gridView.setSelection(0);
	}
	
	public final int getFirstVisiblePosition() {
		return gridView.getFirstVisiblePosition();
	}

	@Override
	public final View onCreateView(
			LayoutInflater layoutInflater,
			ViewGroup container,
			Bundle savedData)  {
		return layoutInflater.inflate(R.layout.grid, container, false);
	}

	@Override
	public final void onStart() {
		super.onStart();
		MainActivity activity = (MainActivity) getActivity();
		// Example: density 2.0 and a dimension of 100 give (int)(200 + 0.5) = 200; results above
		// 240 are clamped to 240.
		int pixelDensity = (int) ((getResources().getDisplayMetrics().density *
				getResources().getDimension(
						R.dimen.GRID_COLUMN_WIDTH) + 0.5f));
		int larger = 240;
		gridColumnWidth = (pixelDensity <= larger) ? pixelDensity : larger;
		// Views are looked up on the activity, not on the view inflated in onCreateView.
		gridView = (GridView) activity.findViewById(R.id.grid);
		
		// Bars are see-through on API 11+ unless the configured alpha is 100 percent.
		this.translucentBars = Build.VERSION.SDK_INT >= 11
				&& !"100".equals(getResources().getString(
					R.string.CONFIG_BAR_ALPHA_PERCENTAGE));
		titleRowHeight = getResources().getDimension(R.dimen.TITLE_ROW_HEIGHT);

		//add listeners to filterbar
		final MainActivity assigner = (MainActivity) getActivity();
		filterBar = assigner.findViewById(R.id.view_filter_bar);
		if (translucentBars) {
			int alpha = AlphaConverter.percentToAlpha(
					getResources().getString(
						R.string.CONFIG_BAR_ALPHA_PERCENTAGE));
			// AlphaConverter turns the configured percentage into the alpha set on the filter bar
			// background; the path layout gets the same value below.
			filterBar.getBackground().setAlpha(alpha);
			Logger.logDebug("GridFragment", String.format("Set alpha to %d",
					alpha));
		}
		searchFilterView = assigner.findViewById(R.id.view_search_filter);
		filterText = (TextView) assigner.findViewById(R.id.text_filter);

		searchField = (SearchField) assigner.findViewById(
				R.id.search_field);
		searchField.setOnFocusChangeListener(
				new GridFocusChangeListener(this));

		for (Drawable drawable : searchField.getCompoundDrawables()) {
			// Tint the search field icons.
			ViewTintUtil.applyColorFilter(drawable,
					getResources().getColor(R.color.C4));
		}

		clearSearchButton = (ImageButton) assigner.findViewById(
				R.id.image_button_clear_search_text);
		OnClickListener clearButtonListener =
				new GridButtonClickListener(this);
		clearSearchButton.setOnClickListener(clearButtonListener);

		
		
		
		resetFiltersButton = (ImageButton) activity.findViewById(
				R.id.reset_filters_button);
		OnClickListener gridRefreshClickListener =
				new GridRefreshClickListener(this);
		gridSeekBar = (GridSeekBar) getActivity().findViewById(R.id.grid_seekbar);
		gridSeekBar.setListener(new GridPositionCallback(this));
		
		statusCloudView = (StatusCloudView) activity.findViewById(
				R.id.status_cloud_view_grid);
		statusCloudView.bindActivity(getActivity());

		int orientation = getResources().getConfiguration().orientation;

		resetFiltersButton.setOnClickListener(gridRefreshClickListener);

		noResultsView = (LinearLayout) activity.findViewById(
				R.id.view_no_filter_results);
		noResultsView.setVisibility(View.GONE);
		pathView = (PathView) activity.findViewById(
				R.id.view_path);
		pathView.setListener(new PathSelectionListener(this));
		pathLayout = activity.findViewById(R.id.layout_path);
		if (translucentBars) {
			pathLayout.getBackground().setAlpha(
					AlphaConverter.percentToAlpha(
						getResources().getString(
							R.string.CONFIG_BAR_ALPHA_PERCENTAGE)));
		}
		homeButton = activity.findViewById(R.id.home_button);
		homeTextView = activity.findViewById(R.id.home_text);
		OnClickListener homeClearButtonListener =
				new GridClearClickListener(this);
		homeButton.setOnClickListener(homeClearButtonListener);
		ViewTintUtil.tintViewDrawablesWithColor(homeButton,
				getResources().getColor(R.color.CONFIG_COLOR_CONTRASTING_TEXT_IN_SEARCH_BAR));
		homeTextView.setOnClickListener(homeClearButtonListener);

		filterBar.setOnClickListener(new FilterClickListener(this, activity));
		// The adapter only exists from here on; refresh checks it for null, and other methods that
		// use it assume onStart has run.
		adapter = new GridColumnAdapter(
				activity, new GridDataSetListener(this));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new GridItemClickListener(this, activity));
		gridView.setOnItemLongClickListener(new GridItemLongClickListener(this));
		gridView.setOnTouchListener(new GridMultiTouchListener(this, activity));

		// Applies the current mode to the views just looked up.
		updateSearchMode();
		gridView.setOnScrollListener(this);


	}

	/**
	 * Sets up the view on new starting-state.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		// In folder mode, focus moves to the container and the search field gets the stored device
		// name back as its text.
		if (ClientPreferences.isFolderMode()) {
			searchFilterView.requestFocus();
			searchField.clearFocus();
			String search = FilterConfiguration.getDeviceName();
			if (search != null) {
				searchField.setText(search);
			}
		} else {
			hideKeyboard();
		}

		MainActivity context = (MainActivity) getActivity();
		context.updateButtons();

		noResultsView.setVisibility(View.GONE);
		context.getSidebarController().isActionsVisible();
		
		// active must be set before refresh, or refresh skips the adapter. refresh(true, true)
		// then reapplies the mode without calling notifyDataSetChanged.
		active = true;
		adapter.markStale();
		refresh(true, true);
		
		// The current item's position takes precedence over the saved scroll position. A position
		// of 0 needs no setSelection call.
		int currentPosition = adapter.getCurrentPosition();
		if (currentPosition > 0) {
			gridView.setSelection(currentPosition);
		} else if (scrollPosition > 0) {
			gridView.setSelection(scrollPosition);
		}
				
		ActionsMenuController actionsController = 
				context.getSidebarController();
		if (actionsController != null) {
			actionsController.setTitle((String)null);
		}
	}

	public static int getColumnWidth() {
		return gridColumnWidth;
	}

	/**
	 * Clears the pending folder.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		pendingFolder = null;
	}

	@Override
	public final void onPause() {
		super.onPause();
		GridColumnAdapter wrapperAdapter = adapter;
		wrapperAdapter.release();
		// After this, refresh() leaves the adapter alone until onResume() sets active again.
		active = false;
		// The search field listener is removed so this fragment stops receiving its messages while
		// paused.
		searchField.setListener(null);

		//Moves focus away from the search field
		searchFilterView.requestFocus();

		collapseSearch();
	}

	@Override
	public final void refresh(boolean day, boolean month) {
		// Outside folder mode the keyboard is hidden on every refresh.
		if (!ClientPreferences.isFolderMode()) {
			hideKeyboard();
		}
		if (adapter != null && day) {
			Logger.logDebug("GridFragment", "refresh");
			if (active) {
				if (month) {
					updateSearchMode();
				} else {
					adapter.notifyDataSetChanged();
					updateSearchMode();
				}
			} else {
				Logger.logDebug("GridFragment",
						"Not active. Do not refresh");
			}
		}
		updateFilterBar();
		if (BackupService.isRunning()) {
			updateStatusCloud();
		}

		if (statusCloudView != null) {
			statusCloudView.refresh();
		}
			
		final boolean devices = ClientPreferences.isFolderMode();
		final String path = ClientPreferences.getCurrentFolderPath();
		final String home = ClientPreferences.getWebDeviceFolderPath();
		// atHome needs a non-null path equal to the web device folder path.
		final boolean atHome = (path != null && path.equals(home));

		// Example: folder mode at the web device folder selects the sync title, folder mode
		// elsewhere selects the devices title, and filter mode selects the home title.
		final int expand = devices ? (atHome ?
				R.string.SIDEBAR_SYNC_TITLE : R.string.SIDEBAR_DEVICES_TITLE)
					: R.string.SIDEBAR_HOME_TITLE;
		((MainActivity) getActivity()).setExpandedGroup(expand);
	}

	/**
	 * Updates the status cloud with the backend session.
	 */
	@Override
	public final void updateStatusCloud() {
		// Skipped until onStart has found the status view; the backend session comes from the
		// application object.
		if (statusCloudView != null) {
			statusCloudView.updateStatus(
					((SyncApplication) getActivity().getApplication()
						).getBackendSession());
		}
	}

	/**
	 * Handles events from the grid.
	 */
	public final void onSelectedPosition(int pos) {
		// Negative positions are ignored.
		if (pos >= 0) {
			((MainActivity) getActivity()).setSelection(pos);
		}
	}

	@Override
	public final void onFilterCleared() {
	}

	@Override
	public final void reset() {
		// The clear button follows whatever text is still in the field, the device-name filter is
		// dropped and a full refresh is forced.
		String search = searchField.getText().toString();
		clearSearchButton.setVisibility(search.length() > 0 ?
				View.VISIBLE : View.GONE);
		FilterConfiguration.setDeviceName(null);
		noResultsView.setVisibility(View.GONE);
		refresh(true, true);
	}

	@Override
	public final void setMessageText(String msg) {
		// A non-null message becomes the device-name filter; null falls back to reset().
		if (msg != null) {
			FilterConfiguration.setDeviceName(msg);
			refresh(true, true);
		} else {
			reset();
		}
	}

	@Override
	public final void setMessage(CharSequence charSeq) {
		// Only toggles the clear button; filtering happens in setMessageText.
		clearSearchButton.setVisibility(charSeq.length() > 0 ?
				View.VISIBLE : View.GONE);
	}
}
