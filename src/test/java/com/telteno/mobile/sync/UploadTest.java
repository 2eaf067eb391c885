/*
 * Checks that files handed to UploadActivity end up in the stub server's per-user file store.
 * Files come either from the in-app "add file" operation through a picker result, or from
 * ACTION_SEND and ACTION_SEND_MULTIPLE shares. file() writes the content to upload, and uploaded()
 * polls the server for it. Nothing reaches the server until the test runs FileTransferService
 * through MainScreen.runService, so each upload is started by the activity and then pushed by that
 * service run. The shared-files test depends on its order: it signs in and sets up the device
 * first, then clears the saved token and later restores it.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Files picked in the app or shared from other apps are uploaded to the Web device. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	static Uri file(String name, String text) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return Uri.fromFile(f);
	}

	/**
	 * Polls for at most 10 s until the server holds bytes under MainScreen.WEB + name, then reads
	 * them again and compares them with the text. A time-out or different content gives false; for
	 * example, name "docs/up.jpg" looks up the key MainScreen.WEB + "docs/up.jpg".
	 */
	static boolean uploaded(String login, String name, String text) throws Exception {
		StubServer server = TestServer.get();
		return TestSession.waitFor(() -> server.fileBytes(login, MainScreen.WEB + name) != null)
				&& new String(server.fileBytes(login, MainScreen.WEB + name), "UTF-8").equals(text);
	}

	/** "add file", picture: the picked file is uploaded into the current Web folder. */
	@Test
	public void uploadFromApp() throws Exception {
		MainScreen s = MainScreen.open("t3-upload", "docs/a.txt");
		Uri picked = file("up.jpg", "picked photo");
		int docs = s.position("docs");
		// Opening the "docs" folder first makes it the current Web folder, so the picked file must
		// land under docs/; the position is passed as both position and id.
		s.grid.performItemClick(s.cell(docs), docs, docs);
		s.activity.getSidebarController().selectOperation(R.string.ACTION_ADD_FILE_TITLE);
		// The add-file operation starts an activity with SELECT_FILE_ACTION; this intent is reused
		// to build UploadActivity twice, once before and once after a picker is registered.
		Intent select = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(UploadActivity.SELECT_FILE_ACTION, select.getAction());

		// no picker app: the user is told so
		UploadActivity none = Robolectric.buildActivity(UploadActivity.class, select).setup().get();
		// With no app able to handle the picker intent, choosing the first dialog entry leaves a
		// fragment tagged with the product name, which the assertion below looks up.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		MainScreen.idle();
		assertNotNull(none.getSupportFragmentManager().findFragmentByTag(none.getString(R.string.PRODUCT_NAME_LONG)));

		Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "com.example.gallery";
		picker.activityInfo.name = "Gallery";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(get, picker);
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, select).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Returning the picked Uri with RESULT_OK finishes the activity; the bytes only reach the
		// server once FileTransferService runs.
		shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(upload.isFinishing());
		MainScreen.runService(FileTransferService.class);
		assertTrue(uploaded(s.user, "docs/up.jpg", "picked photo"));
	}

	/**
	 * One or several files shared from another app go to the Web device; files of the app's
	 * own data folder are refused; before sign-in the files wait and the main screen sends them on.
	 */
	@Test
	public void uploadSharedFromOtherApps() throws Exception {
		TestSession.signIn("t3-shared");
		TestSession.setUpDevice("Phone");
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("one.txt", "first"));
		assertTrue(Robolectric.buildActivity(UploadActivity.class, send).setup().get().isFinishing());
		MainScreen.runService(FileTransferService.class);
		assertTrue(uploaded("t3-shared", "one.txt", "first"));

		ArrayList<Uri> two = new ArrayList<Uri>();
		two.add(file("two.txt", "second"));
		two.add(file("three.txt", "third"));
		Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, two);
		// Whether the activity finishes is not checked here; only the arrival of both files is.
		Robolectric.buildActivity(UploadActivity.class, multiple).setup();
		MainScreen.runService(FileTransferService.class);
		assertTrue(uploaded("t3-shared", "two.txt", "second"));
		assertTrue(uploaded("t3-shared", "three.txt", "third"));

		// Creates an empty file inside the app's own data directory; sharing it must finish the
		// activity without starting any service.
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "secret.txt");
		own.getParentFile().mkdirs();
		new FileOutputStream(own).close();
		Intent ownShare = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
		assertTrue(Robolectric.buildActivity(UploadActivity.class, ownShare).setup().get().isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// signed out: kept, each file once, until the main screen is back
		String token = ClientPreferences.getOneIdToken(RuntimeEnvironment.getApplication());
		// Setting the token to an empty string puts the app in the signed-out state that the
		// comment above names; the saved token is put back below, before the main screen opens.
		ClientPreferences.setOneIdToken(RuntimeEnvironment.getApplication(), "");
		ArrayList<Uri> later = new ArrayList<Uri>();
		later.add(file("later.txt", "later"));
		later.add(file("latest.txt", "latest"));
		UploadActivity waiting = Robolectric.buildActivity(UploadActivity.class,
				new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, later)).setup().get();
		// While signed out, UploadActivity sends the user to StartupActivity and keeps the shared
		// URIs, in order, as pending.
		assertEquals(StartupActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
		assertEquals(later, UploadActivity.getPendingUris());
		ClientPreferences.setOneIdToken(RuntimeEnvironment.getApplication(), token);
		MainScreen.freshCacheWindow();
		// On opening, MainActivity sends the pending list again as ACTION_SEND_MULTIPLE and
		// empties it, so each file is sent once; the test feeds that intent to a new
		// UploadActivity itself.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent resend = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, resend.getAction());
		assertEquals(later, resend.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertTrue(UploadActivity.getPendingUris().isEmpty());
		Robolectric.buildActivity(UploadActivity.class, resend).setup();
		MainScreen.runService(FileTransferService.class);
		assertTrue(uploaded("t3-shared", "later.txt", "later"));
		assertTrue(uploaded("t3-shared", "latest.txt", "latest"));
	}
}
