/*
 * Robolectric tests that open the signed-in main screen for a test user with given server files,
 * then check the file grid, the drawer sections, search, the filter screen, item selection and the
 * test options menu. The helpers names, shows and drawer read the grid and tap drawer entries.
 * Each test then acts on the views and asserts on ClientPreferences, CacheSelections,
 * MediaDatabase, started intents and the grid's names. Grid refreshes, clicks and dialog handlers
 * run on the main looper, so steps idle it or poll with TestSession.waitFor before asserting.
 * Within a test, later asserts depend on the preference and selection state the earlier steps left
 * behind.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telteno.mobile.sync.cache.CacheSelections;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.contacts.ContactsFragment;
import com.telteno.mobile.sync.messages.MessagesFragment;
import com.telteno.mobile.sync.sidedrawer.SideDrawerAdapter;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The main screen, its grid, search, filter, selection, drawer and test menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Collects every cell's file-name text into a TreeSet, so the result is sorted and a repeated
	 * name appears once. For example, cells "b.jpg" and "a.txt" give "a.txt,b.jpg".
	 */
	static String names(MainScreen s) throws InterruptedException {
		java.util.TreeSet<String> out = new java.util.TreeSet<String>();
		// Each adapter position is read through MainScreen.cell, so the loop covers exactly the
		// adapter's current count.
		for (int i = 0; i < s.grid.getAdapter().getCount(); i++) {
			out.add(((TextView) s.cell(i).findViewById(R.id.gridColumnFileName)).getText().toString());
		}
		return String.join(",", out);
	}

	/**
	 * The grid shows these names (sorted, comma-separated). The grid refreshes at most every 2 s of
	 * the main looper's clock, so the wait moves that clock on, even while the grid is empty.
	 */
	static boolean shows(MainScreen s, String expected) {
		// Each poll idles the main looper before reading the names, so a pending refresh is
		// applied before the comparison; the result is true only once the joined names equal the
		// expected string.
		return TestSession.waitFor(() -> {
			MainScreen.idle();
			return names(s).equals(expected);
		});
	}

	/** Taps a drawer group (or, with a child id, that child of the group). */
	static void drawer(MainScreen s, int group, int child) throws InterruptedException {
		// The drawer adapter is cast to SideDrawerAdapter, so a different adapter type fails here
		// with a ClassCastException.
		ExpandableListView list = s.activity.drawerList;
		SideDrawerAdapter adapter = (SideDrawerAdapter) list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Groups are matched by id, not by position. The tests pass string resource ids such
			// as R.string.SIDEBAR_SYNC_TITLE as the group and child ids.
			if (adapter.getGroupId(g) == group) {
				// A child id of 0 means a tap on the group row itself, clicked at the group's flat
				// list position with the group id as the item id.
				if (child == 0) {
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), group);
				} else {
					// The group is expanded first so that its children have flat list positions to
					// click. Only a child whose id matches is clicked, and a missing child id
					// clicks nothing and does not fail.
					list.expandGroup(g);
					for (int c = 0; c < adapter.getChildrenCount(g); c++) {
						if (adapter.getChildId(g, c) == child) {
							list.performItemClick(null, list.getFlatListPosition(
									ExpandableListView.getPackedPositionForChild(g, c)), child);
						}
					}
				}
				// Idles the main looper so the click's handler has run before the caller asserts.
				MainScreen.idle();
				return;
			}
		}
		// Reached only when no group id matches, so a wrong group id fails the test instead of
		// silently doing nothing.
		throw new AssertionError("no drawer group " + group);
	}

	/** The main screen opens only once signed in; the journal fills the grid and the backup starts. */
	@Test
	public void openMainScreen() throws Exception {
		// With the login cleared, building MainActivity must leave it finishing rather than
		// showing the grid.
		ClientPreferences.clearLogin(RuntimeEnvironment.getApplication());
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());

		MainScreen s = MainScreen.open("t3-main", "a.txt", "b.jpg");
		assertFalse(s.activity.isFinishing());
		assertTrue(s.activity.getMainFragment() instanceof GridFragment);
		assertNotNull(s.row("a.txt"));
		assertTrue(shows(s, "a.txt,b.jpg"));
		Application app = RuntimeEnvironment.getApplication();
		boolean backup = false;
		Intent started;
		// Drains the whole queue of started services; the flag becomes true if any one of them
		// carries the backup scanner's start action, wherever it stands in the queue.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			backup |= "com.telteno.mobile.sync.backup.BackupScannerService_START".equals(started.getAction());
		}
		assertTrue("backup scan started after the initial sync", backup);
	}

	/** Drawer sections, folders and the back key move through the file tree of the local DB. */
	@Test
	public void browseSectionsAndFolders() throws Exception {
		MainScreen s = MainScreen.open("t3-browse", "docs/a.txt", "b.jpg");
		// "docs/a.txt" lies inside a folder, so the top level lists the folder "docs" beside
		// "b.jpg".
		assertTrue(shows(s, "b.jpg,docs"));

		drawer(s, R.string.SIDEBAR_DEVICES_TITLE, 0);
		assertEquals("/me/files/devices", ClientPreferences.getCurrentFolderPath());
		// the Web device is the sync section's, not listed among the devices
		assertTrue(shows(s, "Phone"));
		// The cell's adapter position is used as both the position and the id of the click.
		int phone = s.position("Phone");
		s.grid.performItemClick(s.cell(phone), phone, phone);
		assertEquals("/me/files/devices/Phone", ClientPreferences.getCurrentFolderPath());
		// Back goes up one folder level, from the Phone folder to the devices folder.
		s.activity.onBackPressed();
		assertEquals("/me/files/devices", ClientPreferences.getCurrentFolderPath());
		assertTrue(shows(s, "Phone"));

		drawer(s, R.string.SIDEBAR_SYNC_TITLE, 0);
		assertTrue(shows(s, "b.jpg,docs"));
		int docs = s.position("docs");
		s.grid.performItemClick(s.cell(docs), docs, docs);
		// Opening "docs" inside the sync section moves the current folder to the Web device's
		// "docs" path.
		assertEquals(MainScreen.WEB + "docs", ClientPreferences.getCurrentFolderPath());
		assertTrue(shows(s, "a.txt"));

		s.activity.onBackPressed();
		// Back from "docs" returns to the Web device folder, which the sync section shows.
		assertEquals("/me/files/devices/Web", ClientPreferences.getCurrentFolderPath());
		assertTrue(shows(s, "b.jpg,docs"));

		drawer(s, R.string.SIDEBAR_HOME_TITLE, 0);
		// The all-files section turns folder mode off.
		assertFalse(ClientPreferences.isFolderMode());
		// all files: every file of every folder, flat, no folders
		assertTrue(shows(s, "a.txt,b.jpg"));
		// Back from the all-files view leaves the activity, so it ends up finishing.
		s.activity.onBackPressed();
		assertTrue(s.activity.isFinishing());
	}

	/** Three letters in the search field (after the pause) narrow the folder view. */
	@Test
	public void searchInFolders() throws Exception {
		MainScreen s = MainScreen.open("t3-search", "holiday.jpg", "notes.txt", "house.jpg");
		EditText field = (EditText) s.activity.findViewById(R.id.search_field);
		// Two letters, even after a three-second pause of the looper clock, leave all three files
		// in the grid.
		field.setText("ho");
		MainScreen.idle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(3, s.grid.getAdapter().getCount());

		// With four letters and the pause, the search text is stored where
		// FilterConfiguration.getDeviceName reads it, and only "holiday.jpg" matches.
		field.setText("holi");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals("holi", FilterConfiguration.getDeviceName());
		assertTrue(shows(s, "holiday.jpg"));

		// The clear button brings back all three files.
		s.activity.findViewById(R.id.image_button_clear_search_text).performClick();
		assertTrue(shows(s, "holiday.jpg,house.jpg,notes.txt"));
	}

	/** The filter screen narrows all files by type and status; "show all" and reset undo it. */
	@Test
	public void filterAllFiles() throws Exception {
		MainScreen s = MainScreen.open("t3-filter", "a.jpg", "b.txt", "c.txt");
		// The filter bar is used from the all-files view, so the test switches there and waits for
		// all three files first.
		drawer(s, R.string.SIDEBAR_HOME_TITLE, 0);
		assertTrue(TestSession.waitFor(() -> s.grid.getAdapter().getCount() == 3));
		s.activity.findViewById(R.id.view_filter_bar).performClick();
		// The filter screen is only started as an intent; the test builds FilterActivity itself
		// from that intent, because Robolectric does not launch started activities.
		Intent filter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());

		FilterActivity screen = Robolectric.buildActivity(FilterActivity.class, filter).setup().get();
		// The count in "Show all (3)" is the three files the screen was opened with.
		assertEquals("Show all (3)", ((TextView) screen.findViewById(R.id.filterButton)).getText().toString());
		screen.findViewById(R.id.fileTypesButton).performClick();
		MainScreen.idle();
		AlertDialog types = MainScreen.dialog(screen, "FileTypesDialog");
		// photos only: untick videos, music, other
		for (int i = 1; i <= 3; i++) {
			// A row view is built through the adapter and passed as the clicked view, one click
			// for each of items 1 to 3. That leaves item 0 ticked, so only "a.jpg" matches: "Show
			// 1 items".
			types.getListView().performItemClick(types.getListView().getAdapter().getView(i, null, types.getListView()), i, i);
		}
		TextView title = (TextView) screen.findViewById(R.id.title);
		assertEquals("Show 1 items", title.getText().toString());
		// No file is starred, so the starred status gives 0; "all" returns to the type filter's 1.
		screen.findViewById(R.id.starredButton).performClick();
		assertEquals("Show 0 items", title.getText().toString());
		screen.findViewById(R.id.allButton).performClick();
		assertEquals("Show 1 items", title.getText().toString());
		// from a device: the phone has no files, the Web device has them
		screen.findViewById(R.id.devicesButton).performClick();
		MainScreen.idle();
		android.widget.ListView devices = (android.widget.ListView) MainScreen.dialog(screen, "DevicesDialog").findViewById(R.id.list);
		// Each device's row is found by its text and clicked. The title then shows 0 items for
		// "Phone" and 1 item for "Web", where the photo lies.
		for (String device : new String[] {"Phone", "Web"}) {
			for (int i = 0; i < devices.getCount(); i++) {
				TextView row = (TextView) devices.getAdapter().getView(i, null, devices).findViewById(R.id.text);
				if (row.getText().toString().equals(device)) {
					devices.performItemClick(row, i, i);
				}
			}
			assertEquals(device.equals("Web") ? "Show 1 items" : "Show 0 items", title.getText().toString());
		}
		// content date: yesterday none, today all
		for (int option = 2; option > 0; option--) {
			screen.findViewById(R.id.dateButton).performClick();
			MainScreen.idle();
			AlertDialog dates = MainScreen.dialog(screen, "DateDialog");
			// The list click only picks an option; the positive button applies it, and the looper
			// is idled so the title updates.
			dates.getListView().performItemClick(null, option, option);
			dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			MainScreen.idle();
			assertEquals("Show " + (2 - option) + " items", title.getText().toString());
		}
		// The up button finishes the filter screen.
		screen.findViewById(R.id.upButton).performClick();
		assertTrue(screen.isFinishing());

		// back on the main screen: the filtered grid
		MainScreen.freshCacheWindow();
		// A new MainActivity is built, and s.activity and s.grid are pointed at it, because the
		// helpers read those two fields.
		s.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		s.grid = (android.widget.GridView) s.activity.findViewById(R.id.grid);
		assertTrue(shows(s, "a.jpg"));
		TextView bar = (TextView) s.activity.findViewById(R.id.text_filter);
		// The filter bar counts the items left after filtering, here the one photo.
		assertEquals("Filtered view: 1 items", bar.getText().toString());
		// Reset removes the filters, and the grid returns to all three files.
		s.activity.findViewById(R.id.reset_filters_button).performClick();
		assertTrue(TestSession.waitFor(() -> s.grid.getAdapter().getCount() == 3));
	}

	/** Long-press starts selection, taps add to it; the action buttons follow what is selected. */
	@Test
	public void selectItems() throws Exception {
		MainScreen s = MainScreen.open("t3-select", "docs/x.txt", "a.txt", "b.txt");
		View star = s.activity.findViewById(R.id.mainStarButton);
		View share = s.activity.findViewById(R.id.mainShareButton);
		View offline = s.activity.findViewById(R.id.mainOfflineButton);
		// With nothing selected, the star button starts out disabled.
		assertFalse(star.isEnabled());

		s.select("a.txt", "b.txt");
		assertTrue(s.activity.getSidebarController().isSelectionMode());
		assertEquals(2, CacheSelections.getSelectedCount());
		assertTrue(star.isEnabled() && share.isEnabled() && offline.isEnabled());
		// The selected cell shows its checkbox overlay.
		assertEquals(View.VISIBLE, s.cell(s.position("a.txt")).findViewById(R.id.gridColumnImageSelectedCheckbox).getVisibility());
		// tapping a selected item again unselects it
		int b = s.position("b.txt");
		// Tapping the already selected "b.txt" unselects it, so the count goes from 2 to 1.
		s.grid.performItemClick(s.cell(b), b, b);
		assertEquals(1, CacheSelections.getSelectedCount());

		// the close button ends selection mode and clears the selection
		s.activity.findViewById(R.id.mainCloseButton).performClick();
		assertFalse(s.activity.getSidebarController().isSelectionMode());
		assertEquals(0, CacheSelections.getSelectedCount());
		assertFalse(star.isEnabled() || share.isEnabled());

		// only a folder selected: share alone
		s.select("docs");
		assertTrue(share.isEnabled());
		assertFalse(star.isEnabled() || offline.isEnabled());
	}

	/** The drawer's links open the account and help pages, about, settings, contacts and messages. */
	@Test
	public void drawerLinks() throws Exception {
		MainScreen s = MainScreen.open("t3-drawer", "a.txt");
		ShadowActivity shadow = shadowOf(s.activity);

		// The account entry starts an ACTION_VIEW intent whose data is the
		// URL_CHANGE_ACCOUNT_DETAILS string.
		drawer(s, R.string.SIDEBAR_ACCOUNT_TITLE, 0);
		Intent account = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, account.getAction());
		assertEquals(s.activity.getString(R.string.URL_CHANGE_ACCOUNT_DETAILS), account.getDataString());

		// Help is a group with children, so the child id picks the online-help entry.
		drawer(s, R.string.SIDEBAR_HELP_TITLE, R.string.SIDEBAR_HELP_ONLINE_HELP);
		assertEquals(s.activity.getString(R.string.URL_HELP), shadow.getNextStartedActivity().getDataString());

		// The overlay flag is set beforehand, and "show tips" still opens the overlay; done hides
		// it and leaves the flag true.
		ClientPreferences.setHelpOverlayPresented(true);
		drawer(s, R.string.SIDEBAR_HELP_TITLE, R.string.SIDEBAR_HELP_SHOW_TIPS);
		assertEquals(View.VISIBLE, s.activity.findViewById(R.id.helpOverlayMain).getVisibility());
		s.activity.findViewById(R.id.helpOverlayDoneButton).performClick();
		assertEquals(View.GONE, s.activity.findViewById(R.id.helpOverlayMain).getVisibility());
		assertTrue(ClientPreferences.isHelpOverlayPresented());

		drawer(s, R.string.SIDEBAR_ABOUT_TITLE, 0);
		assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		drawer(s, R.string.SIDEBAR_SETTINGS_TITLE, 0);
		// Settings is started for a result, with request code 1.
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(1, settings.requestCode);

		// Contacts and messages replace the main fragment, and the sync section puts the
		// GridFragment back.
		drawer(s, R.string.SIDEBAR_CONTACTS_TITLE, 0);
		assertTrue(s.activity.getMainFragment() instanceof ContactsFragment);
		drawer(s, R.string.SIDEBAR_MESSAGES_TITLE, 0);
		assertTrue(s.activity.getMainFragment() instanceof MessagesFragment);
		drawer(s, R.string.SIDEBAR_SYNC_TITLE, 0);
		assertTrue(s.activity.getMainFragment() instanceof GridFragment);
	}

	/** With the test menu, "Create folder" creates the typed path and hidden files can be shown. */
	@Test
	public void testMenu() throws Exception {
		MainScreen s = MainScreen.open("t3-menu", "a.txt");
		// The static field testMenuEnabled is set through reflection so that onPrepareOptionsMenu
		// adds the test items; the finally block turns it off again, so other tests do not see it
		// set.
		Field enabled = SyncApplication.class.getDeclaredField("testMenuEnabled");
		enabled.setAccessible(true);
		enabled.set(null, true);
		try {
			RoboMenu menu = new RoboMenu(s.activity);
			assertTrue(s.activity.onPrepareOptionsMenu(menu));
			// The test items are read as the last two items of the prepared menu, "Create folder"
			// second to last.
			RoboMenuItem create = (RoboMenuItem) menu.getItem(menu.size() - 2);
			RoboMenuItem hidden = (RoboMenuItem) menu.getItem(menu.size() - 1);
			assertEquals("Create folder", create.getTitle());
			assertEquals("Show hidden files", hidden.getTitle());
			// Each click flips MediaDatabase's hidden-files state and the item's title.
			hidden.click();
			assertTrue(MediaDatabase.isShowingHiddenFiles());
			assertEquals("Hide hidden files", hidden.getTitle());
			hidden.click();
			assertFalse(MediaDatabase.isShowingHiddenFiles());

			create.click();
			MainScreen.idle();
			// The create dialog opens prefilled with the Web device path, and the typed path is
			// sent with the neutral button.
			AlertDialog dialog = s.dialog("createfolder");
			EditText path = (EditText) dialog.findViewById(R.id.dialog_edit_text_field);
			assertEquals(MainScreen.WEB, path.getText().toString());
			path.setText(MainScreen.WEB + "Made");
			s.press(AlertDialog.BUTTON_NEUTRAL);
			// Passes once the test server lists the new folder's key for this user.
			assertTrue(TestSession.waitFor(() -> TestServer.get().fileKeys(s.user).contains(MainScreen.WEB + "Made")));

			// With the test menu: settings' refresh fetches the journal again
			TestServer.get().putFile(s.user, MainScreen.WEB + "new.txt", new byte[1]);
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			settings.findViewById(R.id.settingsRefresh).performClick();
			assertTrue(settings.isFinishing());
			assertTrue(TestSession.waitFor(() -> s.row("new.txt") != null));
		} finally {
			enabled.set(null, false);
		}
	}
}
