/*
 * Main screen of the sync app: it shows the user's files in a fragment with a side drawer, action
 * buttons and optional test menu items, and reacts to sync broadcasts. onCreate quits at once
 * unless the EULA, token, user id and upload settings are all stored; otherwise it registers a
 * broadcast receiver that onDestroy unregisters, builds the controllers and sizes the drawer.
 * onStart and onActivityResult start UEB and backup through startBackupIfNeeded, using the
 * one-shot skipBackup flag. onResume hands pending uploads to UploadActivity and may start a
 * subscription check whose result comes back through the listener methods. Static helpers let
 * listener classes change drawer section, filter and menu state and refresh the fragment, and the
 * journal error helpers turn request statuses into dialogs or error reports.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.backend.auth.SessionCallback;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.cache.CacheSelections;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.journal.JournalRetryRunnable;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.sidedrawer.SideDrawerAdapter;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceIds;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.QuotaFetcher;
import com.telteno.mobile.sync.util.QuotaListener;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class MainActivity extends FragmentActivity implements SessionCallback, QuotaListener {

	private static final String TAG = "MainActivity";

	/**
	 * Bundle key for the grid's scroll position, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SELECTION_KEY = "MainActivity.selection";
	/**
	 * Boolean extra read by handleIntent; when true, the activity finishes and relaunches
	 * StartupActivity.
	 */
	private static final String EXTRA_RESTART = "com.telteno.sync.MainActivity.extra.restart";
	private static final String EXTRA_SHOW_LICENSE_INFO = "com.telteno.sync.MainActivity.extra.showlicenseinfo";

	ExpandableListView drawerList;
	DrawerLayout drawerLayout;

	private ImageView offlineButton;
	private ImageView shareButton;
	private ImageView starButton;
	private ImageView moreActionsButton;
	private ImageView closeButton;
	/**
	 * Built in onCreate from the saved state; onSaveInstanceState and setActionsEnabled use it
	 * without a null check, so they rely on onCreate having got past its early exits.
	 */
	ActionsMenuController sidebarController;
	FragmentConfig syncController;
	private View actionsArrow;
	private View actionsButtonLayout;
	View helpOverlay;
	/**
	 * Only set once the test menu has been prepared, so toggleHiddenFiles depends on
	 * onPrepareOptionsMenu having run first.
	 */
	MenuItem hiddenFilesItem;
	private QuotaFetcher subscriptionCheck;
	/**
	 * One-shot flag: onActivityResult sets it, and the next startBackupIfNeeded call skips the
	 * backup and clears it.
	 */
	private boolean skipBackup = false;

	/**
	 * First visible grid position: reset to 0 when navigating back, saved in onSaveInstanceState
	 * and restored in onCreate.
	 */
	private int selection = 0;
	private SyncBroadcastReceiver statusReceiver = null;

	/**
	 * Switches the file view to the given drawer section, unless it is
	 * already shown.
	 */
	static void showDrawerSection(MainActivity activity, SidebarSection section) {
		boolean folderMode = ClientPreferences.isFolderMode();
		String currentFolderPath = ClientPreferences.getCurrentFolderPath();
		String webDeviceFolderPath = ClientPreferences.getWebDeviceFolderPath();
		// A null current path counts as outside the web device folder, so a null path never
		// matches even if the web device path is also null.
		boolean inWebDeviceFolder = currentFolderPath != null
				&& currentFolderPath.equals(webDeviceFolderPath);
		// Each case returns early when the requested section is already showing. ALL_FILES
		// switches folder mode off, DEVICES switches it on at no folder, and SYNC switches it on
		// at the web device folder. For example, SYNC while in folder mode at another path sets
		// folder mode and the web device path, then resets and refreshes.
		switch (section) {
		case ALL_FILES:
			if (folderMode) {
				ClientPreferences.setFolderMode(false);
				break;
			}
			return;
		case DEVICES:
			if (folderMode && !inWebDeviceFolder) {
				return;
			}
			ClientPreferences.setFolderMode(true);
			break;
		case SYNC:
			if (folderMode && inWebDeviceFolder) {
				return;
			}
			ClientPreferences.setFolderMode(true);
			ClientPreferences.setCurrentFolderPath(webDeviceFolderPath);
			break;
		default:
			Assert.fail();
			break;
		}
		// The SYNC case sets its own path just above, so only the other sections clear the current
		// folder here.
		if (section != SidebarSection.SYNC) {
			ClientPreferences.setCurrentFolderPath(null);
		}
		BrowseState.reset();
		activity.refreshFragment(true, true);
	}

	static void refreshFilter(MainActivity activity, boolean filterActive) {
		activity.refreshFragment(filterActive, false);
	}

	/** Test menu item: asks the user for the path of a folder to create. */
	static void refreshFromMenu(MainActivity activity) {
		String currentFolderPath = ClientPreferences.getCurrentFolderPath();
		SyncDialog.showEditTextDialog(activity, "createfolder", "Create folder",
				"Please enter dir to create, starting with \"/\".", "ok",
				currentFolderPath.length() > 0 ? currentFolderPath + "/" : currentFolderPath,
				new FolderCreateListener(activity));
	}

	/** Toggles whether hidden files are shown and updates the menu title. */
	static void toggleHiddenFiles(MainActivity activity) {
		boolean showingHidden = MediaDatabase.isShowingHiddenFiles();
		// The title is chosen from the state before the toggle: if hidden files are showing now,
		// they are about to be hidden, so the item then offers to show them.
		String title = showingHidden ? "Show hidden files" : "Hide hidden files";
		activity.hiddenFilesItem.setTitle(title);
		MediaDatabase.setShowHiddenFiles(!showingHidden);
		activity.refreshFragment(true, false);
	}

	static void updateStatusCloud(MainActivity activity) {
		MainFragment fragment = activity.getMainFragment();
		if (fragment != null) {
			((MainFragment) fragment).updateStatusCloud();
		}
	}

	static void clearCache() {
		SyncApplication application = (SyncApplication) SyncApplication.getAppContext();
		// The store is cleared first and then updated, so the update starts from an empty store.
		application.getMessageStore().clear();
		application.getMessageStore().update();
	}

	/**
	 * Called when the activity is started. Prepares the view and the
	 * controllers of the activity.
	 * 
	 * @param savedInstanceState
	 *            Saved instance state if there is one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug(TAG, "onCreate");

		// All four settings must be present. If any is missing, the activity still handles its
		// intent (which may relaunch startup) and finishes before registering the receiver, so
		// statusReceiver stays null and onDestroy skips unregistering.
		boolean prefsSet = ClientPreferences.isEulaAccepted()
				&& ClientPreferences.getOneIdToken(this).length() != 0
				&& ClientPreferences.getOneIdUserUuid().length() != 0
				&& ClientPreferences.isAutomaticUploadConfigured();

		if (!prefsSet) {
			Logger.logError(TAG,
					"Tried to start MainActivity before all needed preferences were set.");
			handleIntent(getIntent());
			finish();
			return;
		}

		statusReceiver = new SyncBroadcastReceiver(this);
		IntentFilter intentFilter = new IntentFilter(
				"com.telteno.mobile.sync.journalupdater.JOURNAL_PROGRESS_BROADCAST");
		intentFilter.addAction("com.telteno.mobile.sync.UEB_NOTIFICATION");
		intentFilter.addAction("com.telteno.mobile.sync.METADATA_UPDATE_PROGRESS");
		intentFilter.addAction("com.telteno.mobile.sync.METADATA_UPDATE_ERROR");
		intentFilter.addAction("com.telteno.mobile.sync.ERROR_BROADCAST");
		intentFilter.addAction("sync.broadcast.servicestate.backup");
		intentFilter.addAction("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");

		// Registered here and unregistered in onDestroy; the receiver gets the journal, UEB,
		// metadata, error, backup-state and offline-state actions above.
		registerReceiver(statusReceiver, intentFilter);

		setContentView(R.layout.main);

		try {
			syncController = new FragmentConfig(savedInstanceState, this);
		}
		catch (SyncIOException e) {
			Logger.logError(TAG, e.getLocalizedMessage());
			finish();
		}

		this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

		drawerList = (ExpandableListView) this.findViewById(R.id.left_drawer);
		drawerList.setScrollingCacheEnabled(false);
		drawerList.setGroupIndicator(null);
		drawerList.setAdapter(new SideDrawerAdapter(this));
		drawerList.setOnGroupClickListener(new GroupClickListener(this));
		drawerList.setOnChildClickListener(new ChildClickListener(this));

		this.findViewById(R.id.mainSideBarButton).setOnClickListener(
				new ShowFilesClickListener(this));

		// limit the side bar width so that a part of the screen stays visible,
		// and to at most 320dp
		ViewGroup.LayoutParams drawerParams = drawerList.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		// The shorter screen side is used so that the width is the same in portrait and landscape.
		int drawerWidth = Math.min(display.getHeight(), display.getWidth());
		Resources res = getResources();
		// The drawer leaves room for one button plus padding on the right and is capped at 320dp.
		// For example, on a 720px-wide screen with density 2.0, a 96px button and 16px padding,
		// the border is 720 - 112 = 608 and the cap is 640, so the width is 608.
		int border = drawerWidth
				- (res.getDimensionPixelSize(R.dimen.BUTTON_SIZE) + res
						.getDimensionPixelSize(R.dimen.PADDING_DIM));
		int actualDrawerWidth = (int) (320 * res.getDisplayMetrics().density);
		drawerWidth = Math.min(border, actualDrawerWidth);
		Logger.logDebug(TAG, "sidebar width: " + drawerWidth);
		drawerParams.width = drawerWidth;
		drawerList.setLayoutParams(drawerParams);

		drawerLayout.setFocusableInTouchMode(false);

		actionsArrow = this.findViewById(R.id.actionsArrowMain);
		actionsButtonLayout = this.findViewById(R.id.actionsButtonLayoutMain);
		// clickListener is a field initializer, so it already exists when onCreate runs, even
		// though it is declared further down.
		actionsButtonLayout.setOnClickListener(clickListener);

		this.findViewById(R.id.mainAddButton).setOnClickListener(clickListener);
		this.findViewById(R.id.mainCloseButton).setOnClickListener(clickListener);
		offlineButton = (ImageView) this.findViewById(R.id.mainOfflineButton);
		offlineButton.setOnClickListener(clickListener);
		shareButton = (ImageView) this.findViewById(R.id.mainShareButton);
		shareButton.setOnClickListener(clickListener);
		closeButton = (ImageView) this.findViewById(R.id.mainCloseButton);
		closeButton.setOnClickListener(clickListener);
		starButton = (ImageView) this.findViewById(R.id.mainStarButton);
		// Star and more-actions buttons start disabled until updateButtons finds a selected file.
		starButton.setEnabled(false);
		starButton.setOnClickListener(clickListener);
		moreActionsButton = (ImageView) this.findViewById(R.id.mainMoreActionsButton);
		moreActionsButton.setEnabled(false);
		moreActionsButton.setOnClickListener(clickListener);

		// Log the device out when no device name is stored.
		if (ClientPreferences.getFormattedDeviceName().length() == 0) {
			DeviceLogoutHelper.logoutDevice(this, false);
		}

		// Only a recreated activity restores the scroll position and refreshes the fragment; a
		// fresh start keeps selection at 0.
		if (savedInstanceState != null) {
			selection = savedInstanceState.getInt(SELECTION_KEY);
			refreshFragment(true, false);
		}

		((SyncApplication) getApplication()).getMessageStore().update();
		sidebarController = new ActionsMenuController(savedInstanceState, this);

		handleIntent(getIntent());

		// The overlay is shown until the preference records that it has been presented; the done
		// button's listener handles hiding it.
		if (!ClientPreferences.isHelpOverlayPresented()) {
			showHelpOverlay();
		}
	}

	/** Shows the help overlay to the user. */
	final void showHelpOverlay() {
		helpOverlay = findViewById(R.id.helpOverlayMain);
		if (helpOverlay != null) {
			helpOverlay.setVisibility(View.VISIBLE);
		}
		// Unlike the overlay view, the done button is used without a null check, so the layout
		// must contain it whenever showHelpOverlay is called.
		Button button = (Button) findViewById(R.id.helpOverlayDoneButton);
		button.setOnClickListener(new HideBannerClickListener(this));
	}

	/*
	 * @see
	 * android.support.v4.app.FragmentActivity#onNewIntent(android.content.Intent
	 * )
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
		// The new intent replaces the stored one after it is handled, so later getIntent calls see
		// it.
		setIntent(intent);
	}

	/**
	 * Create an <code>Intent</code> that allows to start this activity.
	 * 
	 * @param context
	 *            Context to use to create the Intent.
	 */
	public static Intent newIntent(final Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// Ensure that it's a new intent
		intent.setAction("com.telteno.sync.MainActivity.action_"
				+ System.currentTimeMillis());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(EXTRA_SHOW_LICENSE_INFO, true);
		return intent;
	}

	/**
	 * Handles the extras of the intent; restarts the application when the
	 * intent asks for it.
	 */
	private void handleIntent(Intent intent) {
		intent.hasExtra(EXTRA_SHOW_LICENSE_INFO);
		// Restart path: the activity finishes with no transition animation and starts
		// StartupActivity instead; any other extras are ignored.
		if (intent.getBooleanExtra(EXTRA_RESTART, false)) {
			Logger.logDebug(TAG, "Restarting the MainActivity...");
			finish();
			overridePendingTransition(0, 0);
			startActivity(new Intent(this, StartupActivity.class));
			return;
		}
	}

	/**
	 * Called when the activity is resumed. Starts pending uploads and the
	 * subscription validity check when needed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.logDebug(TAG, "onResume");

		// Broadcasts the current offline state each time the screen resumes, which statusReceiver
		// listens for.
		OfflineState.sendStateUpdate(this);

		// start the upload activity for uploads left pending
			List<Uri> uriList = UploadActivity.getPendingUris();
			if (!uriList.isEmpty()) {
				Toast.makeText(this, R.string.FILE_TRANSFER_UPLOADING_LABEL, Toast.LENGTH_SHORT).show();
				Intent uploadIntent = new Intent(this, UploadActivity.class);
				// One pending URI is sent as ACTION_SEND and several as ACTION_SEND_MULTIPLE, and
				// all of them go under EXTRA_STREAM either way.
				boolean isSoloIntent = uriList.size() == 1;
				uploadIntent.setAction(isSoloIntent ? android.content.Intent.ACTION_SEND
				: android.content.Intent.ACTION_SEND_MULTIPLE);
				// copy the pending uri list, then add it into the Intent
				List<Uri> cleanUriList = new ArrayList<Uri>();
				// putParcelableArrayListExtra needs an ArrayList, so the entries are copied into
				// one. The pending list is then cleared before UploadActivity starts and this
				// activity finishes.
				cleanUriList.addAll(uriList);
				uploadIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) cleanUriList);

				UploadActivity.clearPendingUris();
				startActivity(uploadIntent);
				finish();
			}

		if (ClientPreferences.isSubscriptionValidityCheckNeeded()) {
			Logger.logVerbose(TAG, "We have to do a subscription validity test.");

			// While a login is running, no QuotaFetcher is made and the check preference stays
			// set, so the next onResume tries again.
			if (((SyncApplication) SyncApplication.getAppContext())
					.getBackendClient().isLoginOngoing()) {
				Logger.logWarning(TAG, "Login in progress, no need for parallel"
						+ " check, postpone this");
			}
			else {
				SessionWrapper session = ((SyncApplication) getApplication())
						.getBackendSession();
				// This activity is passed as the listener, so results arrive in
				// onSubscriptionChecked or onAccountEvent.
				subscriptionCheck = new QuotaFetcher(this, session);
			}
		}
	}

	/*
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SyncApplication.enabled = true;

		startBackupIfNeeded();

		if (!ClientPreferences.isInitialSyncCompleted()) {
			((SyncApplication) getApplication()).getMessageStore().update();
		}
	}

	/** Start the backup controller if initial sync is completed */
	private void startBackupIfNeeded() {
		SyncApplication application = (SyncApplication) getApplication();
		// UEB is started on every call; only the backup itself depends on the flag and on the
		// initial sync.
		application.startUeb();

		// The flag is cleared when it is read, so one result from onActivityResult suppresses
		// exactly one backup start.
		if (skipBackup || !ClientPreferences.isInitialSyncCompleted()) {
			Logger.logDebug(TAG, "Skipping backup.");
			skipBackup = false;
		}
		else {
			application.getBackupController().startBackup(getApplicationContext());
		}
	}

	@Override
	protected void onStop() {
		// The journal dialogs are dismissed when the activity stops, so none of them is left
		// attached to a stopped activity.
		SyncDialog.dismissFragmentByTag(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal");
		SyncDialog.dismissFragment(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal_error");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Mirrors onStart, which sets the same application-wide flag to true.
		SyncApplication.enabled = false;

		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both controllers are created in onCreate, so this assumes onCreate completed normally.
		sidebarController.saveState(outState);
		syncController.saveState(outState);

		// store selection
		if (getMainFragment() instanceof GridFragment) {
			selection = ((GridFragment) getMainFragment()).getFirstVisiblePosition();
		}

		outState.putInt(SELECTION_KEY, selection);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the test menu when it is enabled, otherwise toggles the drawer.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The test menu is rebuilt on each call and returns true so that it is shown. Without it,
		// the menu key toggles the drawer and false is returned, so no options menu appears.
		if (SyncApplication.isTestMenuEnabled()) {
			MenuInflater menuInflater = getMenuInflater();
			menu.clear();
			menuInflater.inflate(R.menu.main_menu, menu);

			menu.add("Create folder").setOnMenuItemClickListener(new DrawerItemClickListener(this));
			hiddenFilesItem = menu.add(MediaDatabase.isShowingHiddenFiles() ? "Hide hidden files"
					: "Show hidden files");
			hiddenFilesItem.setOnMenuItemClickListener(new DrawerItemClickListener2(this));

			return true;
		}
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
		}
		else {
			drawerLayout.openDrawer(drawerList);
		}
		return false;
	}

	public final void updateButtons() {
		int selectedCount = CacheSelections.getSelectedCount();

		// Nothing selected, or offline: all four selection buttons are disabled.
		if (selectedCount <= 0 || OfflineState.isOffline()) {
			offlineButton.setEnabled(false);
			shareButton.setEnabled(false);
			starButton.setEnabled(false);
			moreActionsButton.setEnabled(false);
			return;
		}

		int folderSelected = CacheSelections.getSelectedFolderCount();
		// Offline, star and more actions need at least one non-folder item, while share only needs
		// any selection. For example, 3 selected items that are all folders leave only share
		// enabled; 3 selected with 1 folder enable all four.
		if (folderSelected == selectedCount) {
			offlineButton.setEnabled(false);
		}
		else {
			offlineButton.setEnabled(true);
		}

		shareButton.setEnabled(true);

		if (folderSelected == selectedCount) {
			starButton.setEnabled(false);
			moreActionsButton.setEnabled(false);
		}
		else {
			starButton.setEnabled(true);
			moreActionsButton.setEnabled(true);
		}
	}

	public final void setActionsEnabled(boolean enabled) {
		if (enabled) {
			actionsButtonLayout.setEnabled(true);
			actionsArrow.setEnabled(true);
		}
		else {
			actionsButtonLayout.setEnabled(false);
			actionsArrow.setEnabled(false);
			// Disabling the actions while their panel is open also calls showActions with a null
			// argument.
			if (sidebarController.isActionsVisible()) {
				sidebarController.showActions(this, null);
			}
		}
	}

	/** Override back button to support folder navigation. */
	@Override
	public void onBackPressed() {
		boolean isGridFragment = getMainFragment() instanceof GridFragment;
		// An open drawer takes the back press first, before any folder navigation.
		if (drawerLayout.isDrawerVisible(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
		}
		else if (isGridFragment && ClientPreferences.isFolderMode()) {
			selection = 0; //reset scroll when going back
			String currentFolderPath = ClientPreferences.getCurrentFolderPath();
			// at the devices root or the web device folder, default back handling applies
			if (currentFolderPath.equals("/me/files/devices")
					|| currentFolderPath.equals(ClientPreferences.getWebDeviceFolderPath())) {
				super.onBackPressed();
			}
			else {
				// if at sub-folder, back-button should return to parent folder
				if (currentFolderPath.length() > 17) {
					ClientPreferences
							.setCurrentFolder(MediaDatabase.getFileByPath(
									DeviceIds.getParentPath(currentFolderPath),
									((SyncApplication) SyncApplication
											.getAppContext())
											.getSyncDatabase()));
					refreshFragment(true, true);
				}
				else {
					Assert.fail();
				}
			}
		}
		else {
			super.onBackPressed();
		}
	}

	private final View.OnClickListener clickListener = new ActionsClickListener(this);

	public static void showFileListError(final FragmentActivity activity, final int reqStatus,
			final int errorCode) {
		Logger.logDebug(TAG, "showFileListErrorDialog, reqStatus: " + reqStatus
				+ ", http error: " + errorCode);

		// Each status has its own reaction: a logout-confirm dialog (9), an auth-failure report
		// (3), a journal retry (4), a network error dialog with a fixed or coded message (5, 6) or
		// a disk-space report (10). Statuses 1 and 2 do nothing, and any other value is only
		// logged.
		switch (reqStatus) {
		case 9:
			SyncDialog.showDialogWithListener(activity,
					"com.telteno.sync.Dialog.journal_error",
					activity.getString(R.string.ERROR_SERVER_AND_CLIENT_OUT_OF_SYNC),
					new LogoutConfirmListener());

			break;
		case 3:
			String error = "Journal updater authentication failed.";
			ErrorReporter.report(
					ErrorClass.ERROR_CLASS_AUTH_FAILED_BECAUSE_TICKET_EXPIRED, new SyncErrorException(error,
							SyncErrorType.ACCESS_DENIED));
			break;
		case 4:
			new JournalRetryRunnable().startRetry(activity);
			break;
		case 5:
			showJournalNetworkError(activity, activity.getString(R.string.STORAGE_FAILED));
			break;
		case 6:
			String errorMessage = activity.getString(R.string.ERROR_FATAL_FAILURE_AT_SYNC)
					+ " (" + errorCode + ")";
			showJournalNetworkError(activity, errorMessage);
			break;
		case 10:
			String outofmemoryError = "Cache write error, not enough memory";
			ErrorReporter.report(ErrorClass.ERROR_CLASS_CLIENT_SIDE_ERROR, new SyncErrorException(outofmemoryError,
					SyncErrorType.OUT_OF_DISK_SPACE));
			break;
		case 1:
		case 2:
			// Nothing is shown for these statuses.
			break;

		default:
			Logger.logDebug(TAG, "unhandled reqStatus: " + reqStatus);
		}
	}

	public static void showJournalNetworkError(final FragmentActivity activity, final String message) {
		Logger.logDebug(TAG, "showJournalNetworkErrorDialog: " + message);

		// Close the other journal dialogs first.
		SyncDialog.dismissFragment(activity.getSupportFragmentManager(),
				"com.telteno.sync.Dialog.journal_error");
		SyncDialog.removeFragment(activity.getSupportFragmentManager(),
				"com.telteno.sync.Dialog.journal.preparing");
		SyncDialog.dismissFragment(activity.getSupportFragmentManager(),
				"com.telteno.sync.Dialog.journal");

		SyncDialog.showDialogWithListener(activity, "com.telteno.sync.Dialog.journal_error", message,
				new ClearCacheConfirmListener());
	}

	/** @return Fragment that is used to show user's files in UI. */
	public final MainFragment getMainFragment() {
		// Returns null when no fragment is attached to the layout slot, which is why each caller
		// checks for null.
		return (MainFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragmentLayoutMain);
	}

	public final ActionsMenuController getSidebarController() {
		return sidebarController;
	}

	private void refreshFragment(boolean filterActive, boolean journalRelated) {
		MainFragment fragment = getMainFragment();
		if (fragment != null) {
			((MainFragment) fragment).refresh(filterActive, journalRelated);
		}
	}

	public final void refreshAll() {
		MainFragment fragment = getMainFragment();
		// Clears the fragment's filter and then recomputes the buttons, because the selection
		// state may have changed.
		if (fragment != null) {
			((MainFragment) fragment).onFilterCleared();
		}
		updateButtons();
	}

	public final void setSelection(int selection) {
		this.selection = selection;
	}

	@Override
	public final void onSubscriptionChecked(boolean hasSubscription) {
		if (hasSubscription) {
			// Only a positive answer clears the preference; on a negative answer the check stays
			// pending while the sign-out dialog is shown.
			ClientPreferences.setSubscriptionValidityCheckNeeded(false);
		}
		else {
			Logger.logVerbose(TAG,
					"Subscription validity check told there is no valid subscription, we have to logout.");
			SyncDialog.showDialogWithListener(this,
							"com.telteno.mobile.sync.MainActivity.SUBCHECKDIALOG",
							getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION),
							new SignOutDialogListener(this));
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// Set for every result, whatever its request code; see startBackupIfNeeded for how the
		// flag is consumed.
		skipBackup = true;

		// For request code 2, an empty device name logs the device out. Otherwise
		// startBackupIfNeeded runs right away, but it consumes the flag set above, so it starts
		// UEB without a backup before updating the message store.
		if (requestCode == 2) {
			if (ClientPreferences.getFormattedDeviceName().length() == 0) {
				DeviceLogoutHelper.logoutDevice(this, false);
			}
			else {
				startBackupIfNeeded();
				((SyncApplication) getApplication()).getMessageStore().update();
			}
		}
	}

	public final void setExpandedGroup(int group) {
		((SideDrawerAdapter) drawerList.getExpandableListAdapter())
				.selectItem(group);
	}

	/** A failed fetch hands over a usage with no quota: the check stays pending for the next onResume. */
	@Override
	public final void onAccountEvent(StorageUsage usage) {
		// A negative quota ends the handling here; only a usage with a quota of zero or more is
		// sent to the backend client.
		if (usage.getQuotaBytes() < 0) {
			return;
		}
		((SyncApplication) SyncApplication.getAppContext())
				.getBackendClient().sendRequest(this, usage);
	}
}
