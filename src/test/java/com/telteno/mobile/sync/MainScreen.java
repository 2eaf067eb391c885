package com.telteno.mobile.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: the main screen of a signed-in user, with the taps and checks the main-screen tests share. */
public final class MainScreen {
	static final String WEB = "/me/files/devices/Web/";

	MainActivity activity;
	GridView grid;
	String user;

	/** Signs in, stores the files (paths under the Web folder, at most one per subfolder), opens the Web folder. */
	static MainScreen open(String login, String... names) throws Exception {
		MainScreen s = new MainScreen();
		s.user = login;
		TestSession.signIn(login);
		TestSession.setUpDevice("Phone");
		freshCacheWindow();
		FilterConfiguration.resetFilters();
		com.telteno.mobile.sync.cache.CacheSelections.clearSelections();
		for (String name : names) {
			TestServer.get().putFile(login, WEB + name, (name + " bytes").getBytes("UTF-8"));
		}
		s.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitLong(() -> ClientPreferences.isInitialSyncCompleted()));
		for (String name : names) {
			// the metadata of each file is in (the offline service and the grid wait for it)
			assertTrue(waitLong(() -> s.row(name) != null && s.row(name).loadState == 1));
		}
		MainActivity.showDrawerSection(s.activity, SidebarSection.SYNC);
		GridView grid = s.grid = (GridView) s.activity.findViewById(R.id.grid);
		assertTrue(TestSession.waitFor(() -> grid.getAdapter().getCount() == names.length));
		return s;
	}

	/** Waits up to 30 s (a sync or a pushed change may take a while on a busy machine). */
	static boolean waitLong(java.util.concurrent.Callable<Boolean> condition) {
		return TestSession.waitFor(condition) || TestSession.waitFor(condition) || TestSession.waitFor(condition);
	}

	/** The grid's cache window is static and bound to the first test's database: rebuild it. */
	public static void freshCacheWindow() throws Exception {
		java.lang.reflect.Field window = MediaDatabase.class.getDeclaredField("cacheManager");
		window.setAccessible(true);
		window.set(null, null);
		MediaDatabase.initCache(TestSession.app().getSyncDatabase());
	}

	static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	View cell(int position) throws InterruptedException {
		grid.getAdapter().getView(position, null, grid);
		idle();
		return grid.getAdapter().getView(position, null, grid);
	}

	int position(String name) throws InterruptedException {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((TextView) cell(i).findViewById(R.id.gridColumnFileName)).getText().toString().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not in the grid");
	}

	/** Long-press on the first name, taps on the others: the items are selected. */
	void select(String... names) throws InterruptedException {
		int first = position(names[0]);
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell(first), first, first);
		for (int i = 1; i < names.length; i++) {
			int p = position(names[i]);
			grid.performItemClick(cell(p), p, p);
		}
		idle();
	}

	void tap(int id) throws InterruptedException {
		View v = activity.findViewById(id);
		assertTrue(v.isEnabled());
		v.performClick();
		idle();
	}

	/** The actions bar finished its closing animation (runs the queued action). */
	void barClosed() throws InterruptedException {
		((AnimatedLinearLayout) activity.findViewById(R.id.actionsMenuLayoutMain)).onAnimationEnd();
		idle();
	}

	AlertDialog dialog(String tag) {
		return dialog(activity, tag);
	}

	static AlertDialog dialog(android.support.v4.app.FragmentActivity screen, String tag) {
		Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, f);
		return (AlertDialog) ((DialogFragment) f).getDialog();
	}

	/** More actions, then its option at the index (0 delete, 1 download); returns the option's label. */
	String moreAction(int index) throws InterruptedException {
		tap(R.id.mainMoreActionsButton);
		android.widget.ListView options = (android.widget.ListView) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("MoreOptionsDialogFragment")).getView().findViewById(R.id.options_list);
		options.performItemClick(options.getAdapter().getView(index, null, options), index, index);
		barClosed();
		return options.getAdapter().getItem(index).toString();
	}

	/** The last shown dialog fragment. */
	AlertDialog lastDialog() {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) instanceof DialogFragment) {
				return (AlertDialog) ((DialogFragment) fragments.get(i)).getDialog();
			}
		}
		throw new AssertionError("no dialog shown");
	}

	/** Presses a button of the last shown dialog. */
	void press(int button) throws InterruptedException {
		lastDialog().getButton(button).performClick();
		idle();
	}

	/** Runs the started services of the given class (the others are dropped). */
	static void runService(Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		}
	}

	MediaItem row(String name) {
		return MediaDatabase.getFileByPath(WEB + name, TestSession.app().getSyncDatabase());
	}

	/** The item as the server's content API gives it to a fresh ticket of the user. */
	JSONObject serverItem(String name) throws Exception {
		String token = TestSession.webLogin(user, "pw")[0];
		HttpURLConnection c = (HttpURLConnection) new URL(activity.getString(R.string.HOST_FSIO_TICKET)
				+ "/ticket/1_0_0/ticket?role=user&ttl=600").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("AuthenticationToken", token).toString().getBytes("UTF-8"));
		String ticket = new JSONObject(read(c.getInputStream())).getString("Ticket");
		c = (HttpURLConnection) new URL(activity.getString(R.string.HOST_FSIO_CONTENT) + "/v2/content" + WEB + name)
				.openConnection();
		c.setRequestProperty("authorization", "FsioToken " + ticket);
		return new JSONObject(read(c.getInputStream())).getJSONArray("items").getJSONObject(0);
	}

	static String read(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

}
