package com.telteno.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The actions on selected files of the main screen, through to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
	/** Add button in the Web folder, "add folder", a name: the folder is created on the server. */
	@Test
	public void createFolder() throws Exception {
		MainScreen s = MainScreen.open("t3-folder", "a.txt");
		StubServer server = TestServer.get();
		s.tap(R.id.mainAddButton);
		LinearLayout options = (LinearLayout) s.dialog("add_operation_selection_dlg").findViewById(R.id.selectionDialogLayout);
		boolean found = false;
		for (int i = 0; i < options.getChildCount(); i++) {
			View option = options.getChildAt(i);
			if (option instanceof TextView && ((TextView) option).getText().toString()
					.equals(s.activity.getString(R.string.ACTION_ADD_FOLDER_TITLE))) {
				option.performClick();
				found = true;
			}
		}
		assertTrue(found);
		MainScreen.idle();
		AlertDialog nameDialog = s.dialog("folder_name_dlg");
		TextView name = (TextView) nameDialog.findViewById(R.id.createFolderName);
		TextView error = (TextView) nameDialog.findViewById(R.id.createFolderErrorText);
		// invalid names keep the dialog open with the reason
		name.setText("a/b");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(s.activity.getString(R.string.ERROR_FOLDER_NAME_ILLEGAL_CHARACTERS_LABEL), error.getText().toString());
		name.setText("");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(s.activity.getString(R.string.ERROR_FOLDER_NAME_LENGTH_NOT_ALLOWED_LABEL), error.getText().toString());
		assertTrue(nameDialog.isShowing());

		name.setText("Holiday");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestSession.waitFor(() -> server.fileKeys(s.user).contains(MainScreen.WEB + "Holiday")));
		assertFalse(nameDialog.isShowing());

		// the same name again: the server refuses and the error dialog says so
		MainActivity.showDrawerSection(s.activity, SidebarSection.SYNC);
		ActionsMenuController controller = s.activity.getSidebarController();
		controller.selectOperation(R.string.ACTION_ADD_FOLDER_TITLE);
		MainScreen.idle();
		nameDialog = s.dialog("folder_name_dlg");
		((TextView) nameDialog.findViewById(R.id.createFolderName)).setText("Holiday");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestSession.waitFor(() -> s.activity.getSupportFragmentManager().findFragmentByTag("folder_create_error_dlg") != null));
	}

	/** More actions, delete, confirm: the file is deleted on the server and leaves the DB. */
	@Test
	public void deleteFiles() throws Exception {
		MainScreen s = MainScreen.open("t3-delete", "keep.txt", "gone.txt");
		StubServer server = TestServer.get();
		s.select("gone.txt");
		assertEquals(s.activity.getString(R.string.ACTION_DELETE_TITLE), s.moreAction(0));
		s.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(MediaDatabase.getMarkedForDeletion(TestSession.app().getSyncDatabase()).contains(MainScreen.WEB + "gone.txt"));
		MainScreen.runService(DeleteService.class);
		assertTrue(TestSession.waitFor(() -> !server.fileKeys(s.user).contains(MainScreen.WEB + "gone.txt")));
		assertTrue(server.fileKeys(s.user).contains(MainScreen.WEB + "keep.txt"));
		TestSession.app().getMessageStore().update();
		assertTrue(TestSession.waitFor(() -> s.row("gone.txt") == null));
		assertNotNull(s.row("keep.txt"));

		// The grid shows the kept file in its cell.
		assertTrue(MainScreenTest.shows(s, "keep.txt"));

		// A delete that the server refuses is unmarked, and the file is listed again.
		server.setUnavailable("keep.txt");
		s.select("keep.txt");
		s.moreAction(0);
		s.press(AlertDialog.BUTTON_POSITIVE);
		MainScreen.runService(DeleteService.class);
		assertTrue(TestSession.waitFor(() -> MediaDatabase.getMarkedForDeletion(TestSession.app().getSyncDatabase()).isEmpty()));
		server.setUnavailable(null);
		assertTrue(MainScreenTest.shows(s, "keep.txt"));
	}

	/** More actions, download: the file's bytes land in the Download folder. */
	@Test
	public void downloadToDevice() throws Exception {
		MainScreen s = MainScreen.open("t3-download", "photo.jpg");
		File target = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/photo.jpg");
		File second = new File(target.getParentFile(), "photo(1).jpg");
		for (File expected : new File[] {target, second}) {
			s.select("photo.jpg");
			assertEquals(s.activity.getString(R.string.ACTION_DOWNLOAD_TITLE), s.moreAction(1));
			MainScreen.runService(com.telteno.mobile.sync.filetransfer.FileTransferService.class);
			// a second download keeps the first file and takes a numbered name
			assertTrue(TestSession.waitFor(() -> expected.exists()));
			assertArrayEquals("photo.jpg bytes".getBytes("UTF-8"), Files.readAllBytes(expected.toPath()));
		}
	}

	/** Offline button, info dialog OK: the file is kept under the offline folder, DB state 2. */
	@Test
	public void makeAvailableOffline() throws Exception {
		MainScreen s = MainScreen.open("t3-offline", "song.txt");
		ClientPreferences.setFlag("offline.do_not_show_offline_info", false);
		s.select("song.txt");
		s.tap(R.id.mainOfflineButton);
		s.press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, s.row("song.txt").getChildCount());
		// the service waits while a journal sync runs; the app starts it again after the sync
		assertTrue(MainScreen.waitLong(() -> {
			MainScreen.runService(com.telteno.mobile.sync.offline.OfflineService.class);
			return s.row("song.txt").getChildCount() == 2;
		}));
		File offline = new File(s.activity.getExternalFilesDir(null), "offline/" + s.row("song.txt").uniqueKey + "/song.txt");
		assertArrayEquals("song.txt bytes".getBytes("UTF-8"), Files.readAllBytes(offline.toPath()));

		// again: back to online only, the local copy is removed
		s.select("song.txt");
		s.tap(R.id.mainOfflineButton);
		s.press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, s.row("song.txt").getChildCount());
		assertFalse(offline.exists());
	}

	static String starred(MainScreen s, String name) throws Exception {
		return s.serverItem(name).getJSONObject("user_metadata").optString("starred");
	}

	/** Star button: the star reaches the server; a second star request unstars. */
	@Test
	public void starAndUnstar() throws Exception {
		MainScreen s = MainScreen.open("t3-star", "a.jpg", "b.jpg");
		s.select("a.jpg", "b.jpg");
		s.tap(R.id.mainStarButton);
		assertFalse(StarredState.NotStarred.equals(TestSession.app().getStarredState(s.row("a.jpg"))));
		assertTrue(TestSession.waitFor(() -> "true".equals(starred(s, "a.jpg")) && "true".equals(starred(s, "b.jpg"))));

		s.select("a.jpg");
		s.tap(R.id.mainStarButton);
		assertTrue(TestSession.waitFor(() -> "false".equals(starred(s, "a.jpg"))));
		assertEquals("true", starred(s, "b.jpg"));
	}

	/**
	 * Share by e-mail: the share is created on the server and the mail carries a link that
	 * opens the shared file; excluded content types are left out after a warning.
	 */
	@Test
	public void shareLink() throws Exception {
		MainScreen s = MainScreen.open("t3-share", "pic.jpg", "doc.txt");
		java.lang.reflect.Field excluded = SyncApplication.class.getDeclaredField("preventSharingContentTypes");
		excluded.setAccessible(true);
		Object before = excluded.get(null);
		excluded.set(null, "file.image");
		try {
			s.select("pic.jpg", "doc.txt");
			s.tap(R.id.mainShareButton);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			MainScreen.idle();
			// one of the two is an image: the partial-share warning; share the rest
			s.press(AlertDialog.BUTTON_POSITIVE);
			Application app = RuntimeEnvironment.getApplication();
			Intent[] mail = new Intent[1];
			assertTrue(TestSession.waitFor(() -> (mail[0] = shadowOf(app).getNextStartedActivity()) != null
					&& Intent.ACTION_VIEW.equals(mail[0].getAction())));
			assertEquals("mailto:", mail[0].getDataString());
			assertEquals("com.google.android.gm", mail[0].getPackage());
			String text = mail[0].getStringExtra(Intent.EXTRA_TEXT);
			String prefix = s.activity.getString(R.string.HOST_CP_SHARE) + s.activity.getString(R.string.CP_SHARE_LINK_POSTFIX);
			int at = text.indexOf(prefix);
			assertTrue(text, at >= 0);
			String code = text.substring(at + prefix.length()).split("\\s")[0];
			String data = s.activity.getString(R.string.HOST_FSIO_DATA) + "/v2/data/share:" + code + "/files/";
			assertEquals("doc.txt bytes", MainScreen.read(new URL(data + "doc.txt").openStream()));
			try {
				MainScreen.read(new URL(data + "pic.jpg").openStream());
				fail("the excluded image was shared");
			} catch (FileNotFoundException expected) {
				// 404
			}
			assertTrue(s.serverItem("doc.txt").getBoolean("shared"));
			assertFalse(s.serverItem("pic.jpg").getBoolean("shared"));
		} finally {
			excluded.set(null, before);
		}
	}
}
