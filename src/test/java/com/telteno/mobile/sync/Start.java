/*
 * Walks the app from launch to MainActivity's file grid on Robolectric, playing both Android's
 * activity manager and the user. start seeds the stub server and launches the launcher intent,
 * then loops: the activity on top of stack gets userPart, the loop waits until it starts something
 * or finishes, and then either the oldest pending intent is launched or back returns to the
 * activity below. launch and back drive ActivityController lifecycles in Android's order and pass
 * results only to activities started for one; stack, forResult and pending are the state they
 * share. print and texts log each screen, and waitFor and idle run the main looper between checks.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * The start: the stub server with a demo user's files, then the app as Android launches it
 * (SyncApplication, then the manifest's launcher activity), following each started activity through
 * the EULA, sign-in and device setup to MainActivity's file grid. The user's part (taps, typing)
 * and a WebView's part (loading pages, cookies, redirects) are done here; each screen is printed.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Serves as both the user name and the password, when the user is added and when the login
	 * form is submitted.
	 */
	static final String USER = "demo";
	/**
	 * Typed into the device-setup wizard, then looked for in the grid as the first sign that
	 * MainActivity is ready.
	 */
	static final String DEVICE = "DemoPhone";
	static final String[] FILES = {"Holiday.jpg", "Notes.txt", "Song.mp3"};

	/** Started activities, top first, with whether each was started for a result. */
	final Deque<ActivityController<?>> stack = new ArrayDeque<>();
	/**
	 * Controllers whose intent matched the activity below's start-for-result; back delivers a
	 * result only to the activity below these.
	 */
	final List<ActivityController<?>> forResult = new ArrayList<>();
	SyncApplication app;
	/** Activities started and not yet launched, oldest first. */
	final List<Intent> pending = new ArrayList<>();

	/**
	 * Drains the shadow's started-activity queue, reversing its order, and appends the result to
	 * pending; it returns pending itself, so anything not yet launched keeps it non-empty.
	 */
	List<Intent> started() {
		List<Intent> newer = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			newer.add(0, i);
		}
		pending.addAll(newer);
		return pending;
	}

	@Test
	public void start() throws Exception {
		StubServer server = TestServer.get();
		server.addUser(USER, USER);
		// Each file holds "demo file <name>" in UTF-8 under the Web device's folder, which the
		// drawer's Sync section shows.
		for (String name : FILES) {
			server.putFile(USER, "/me/files/devices/Web/" + name, ("demo file " + name).getBytes(StandardCharsets.UTF_8));
		}
		app = (SyncApplication) SyncApplication.getAppContext();
		System.out.println("START stub server at " + app.getString(R.string.HOST_ONE_ID) + "; user " + USER
				+ " holds " + server.fileKeys(USER));
		// The launcher intent comes from the manifest through the package manager, as a home
		// screen would start the app.
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// At most 40 screen transitions; a flow that never reaches MainActivity fails after the
		// loop.
		for (int step = 0; step < 40; step++) {
			Activity a = (Activity) stack.peek().get();
			if (a instanceof MainActivity) {
				List<String> grid = new ArrayList<>();
				// This wait's result is not checked; the grid list is refilled on each attempt, so
				// the print shows the last one.
				waitFor(() -> gridShowsFiles((MainActivity) a, grid, new String[] {DEVICE}), 30);
				print(a);
				System.out.println("START grid items: " + grid);
				View done = a.findViewById(R.id.helpOverlayDoneButton);
				if (done != null && done.isShown()) {
					tap(done);
				}
				// the server's files are in the Web device's folder: the drawer's Sync section
				openDrawerSection((MainActivity) a, R.string.SIDEBAR_SYNC_TITLE);
				boolean shown = waitFor(() -> gridShowsFiles((MainActivity) a, grid, FILES), 30);
				print(a);
				System.out.println("START grid items: " + grid);
				assertTrue("MainActivity's grid does not show the server's files " + List.of(FILES), shown);
				System.out.println("START done: MainActivity shows the files the server holds");
				return;
			}
			userPart(a);
			// Waits up to 30 seconds for a newly started activity or for the current one to
			// finish; started() fills pending as a side effect.
			waitFor(() -> !started().isEmpty() || a.isFinishing(), 30);
			// Starting wins over finishing: an activity that starts another and finishes is left
			// to launch, which destroys it once it is stopped.
			if (!pending.isEmpty()) {
				launch(pending.remove(0));
			} else if (a.isFinishing()) {
				back();
			} else {
				print(a);
				// Neither started nor finished: the screen needs input this class does not give.
				fail("the start is stuck at " + a.getClass().getSimpleName());
			}
		}
		fail("MainActivity was not reached");
	}

	/** Starts an activity as Android does: the one below pauses, the new one runs, the old one stops. */
	void launch(Intent intent) throws Exception {
		ActivityController<?> below = stack.peek();
		boolean result = false;
		if (below != null) {
			// The new activity counts as started for a result when the below activity's next
			// for-result intent is filterEquals to it, meaning the same action, data, type, class
			// and categories, with extras ignored.
			ShadowActivity.IntentForResult r = shadowOf((Activity) below.get()).getNextStartedActivityForResult();
			result = r != null && r.intent.filterEquals(intent);
			// The activity below pauses before the new one is created, as on a device.
			below.pause();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<?> c = Robolectric.buildActivity(type, intent).setup();
		stack.push(c);
		if (result) {
			forResult.add(c);
		}
		// Runs posted main-thread work before the first print, so the screen shows what its
		// start-up posted.
		idle();
		print((Activity) c.get());
		// The old activity stops only after the new one is visible; if it finished meanwhile it is
		// destroyed and dropped from the stack, so back never returns to it.
		if (below != null) {
			below.stop();
			if (((Activity) below.get()).isFinishing()) {
				below.destroy();
				stack.remove(below);
			}
		}
	}

	/** The top activity finished with nothing started: the one below gets its result and resumes. */
	void back() {
		ActivityController<?> top = stack.pop();
		Activity a = (Activity) top.get();
		top.pause();
		ActivityController<?> below = stack.peek();
		if (below == null) {
			fail(a.getClass().getSimpleName() + " finished with nothing below it");
		}
		// forResult.remove is true only for an activity started for a result; the shadow then
		// matches the top's own starting intent to the request that started it.
		if (forResult.remove(top)) {
			ShadowActivity s = shadowOf(a);
			shadowOf((Activity) below.get()).receiveResult(a.getIntent(), s.getResultCode(), s.getResultIntent());
		}
		// The activity below restarts and resumes before the top one stops and is destroyed,
		// Android's order when going back.
		below.restart().resume();
		top.stop().destroy();
		idle();
		System.out.println("START back to " + below.get().getClass().getSimpleName());
	}

	/** What the user (and a WebView) does on each screen. */
	void userPart(Activity a) throws Exception {
		if (a instanceof EulaActivity) {
			// Robolectric's WebView loads nothing, so the page is fetched over HTTP only to print
			// it, and the client's page callbacks are called by hand; the accept button gets up to
			// 10 seconds to become enabled.
			WebView web = (WebView) a.findViewById(R.id.eula_webview);
			String url = shadowOf(web).getLastLoadedUrl();
			System.out.println("START web page " + url + ": " + text(get(url, false)));
			WebViewClient client = shadowOf(web).getWebViewClient();
			client.onPageStarted(web, url, null);
			client.onPageFinished(web, url);
			Button accept = (Button) a.findViewById(R.id.Accept_button);
			waitFor(() -> accept.isEnabled(), 10);
			print(a);
			tap(accept);
		} else if (a instanceof DialogActivity) {
			// Presses the positive button of each showing AlertDialog; other dialog types are left
			// alone.
			waitFor(() -> dialogs(a).size() > 0, 10);
			for (Dialog d : dialogs(a)) {
				if (d instanceof AlertDialog) {
					tap(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
				}
			}
		} else if (a instanceof OperatorActivity) {
			WebView web = (WebView) a.findViewById(R.id.operator_webview);
			String url = shadowOf(web).getLastLoadedUrl();
			WebViewClient client = shadowOf(web).getWebViewClient();
			client.onPageStarted(web, url, null);
			System.out.println("START web page " + url + ": " + text(get(url, false)));
			client.onPageFinished(web, url);
			// the user fills in the form and submits it (GET, as the stand-in's form says)
			String submit = url + "&user=" + USER + "&password=" + USER;
			System.out.println("START web: user " + USER + " signs in");
			// Redirects are not followed, so the Set-Cookie and Location headers of the sign-in
			// response can be read.
			HttpURLConnection c = get(submit, true);
			client.onPageStarted(web, submit, null);
			String cookie = c.getHeaderField("Set-Cookie");
			String location = c.getHeaderField("Location");
			if (cookie != null) {
				// The cookie is copied into CookieManager for the host, where the operator screen
				// looks for the token.
				CookieManager.getInstance().setCookie(app.getString(R.string.HOST_ONE_ID), cookie);
			}
			System.out.println("START web: " + c.getResponseCode() + " to " + location + (cookie == null ? "" : ", cookie set"));
			// The redirect is only followed when the client lets the WebView load it;
			// onPageFinished is skipped when onPageStarted already finished the activity.
			if (location != null && !client.shouldOverrideUrlLoading(web, location)) {
				client.onPageStarted(web, location, null);
				if (!a.isFinishing()) {
					client.onPageFinished(web, location);
				}
			}
		} else if (a instanceof AutoBackupWizardActivity) {
			EditText name = (EditText) a.findViewById(R.id.autoBackupWizardDeviceNameField);
			// The condition is never true, so this only runs the looper and sleeps for about a
			// second before typing.
			waitFor(() -> false, 1);
			name.setText(DEVICE);
			print(a);
			System.out.println("START typed device name " + DEVICE);
			tap(a.findViewById(R.id.autoBackupWizardContinueButton));
		}
	}

	/**
	 * Finds the drawer group whose id equals the title's string resource, builds its row view for
	 * its texts and clicks it at the group's flat position with the title as id; fails when no
	 * group matches.
	 */
	void openDrawerSection(MainActivity a, int title) {
		ExpandableListView drawer = (ExpandableListView) a.findViewById(R.id.left_drawer);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (adapter.getGroupId(g) == title) {
				View row = adapter.getGroupView(g, false, null, drawer);
				List<String> t = new ArrayList<>();
				texts(row, t, false);
				System.out.println("START tap drawer " + t);
				drawer.performItemClick(row, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), title);
				idle();
				return;
			}
		}
		fail("no drawer entry " + a.getString(title));
	}

	/**
	 * Clears and refills items on each call and is false while the grid or its adapter is missing;
	 * each name must be a substring of some item text, e.g. names {DemoPhone} pass when any item
	 * text contains DemoPhone.
	 */
	boolean gridShowsFiles(MainActivity a, List<String> items, String[] names) {
		items.clear();
		GridView grid = (GridView) a.findViewById(R.id.grid);
		if (grid == null || grid.getAdapter() == null) {
			return false;
		}
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts(adapter.getView(i, null, grid), items, false);
		}
		for (String f : names) {
			boolean found = false;
			for (String s : items) {
				found |= s.contains(f);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	void tap(View v) {
		System.out.println("START tap [" + (v instanceof TextView ? ((TextView) v).getText() : v.toString()) + "]");
		v.performClick();
		idle();
	}

	/**
	 * Only showing dialogs of support DialogFragments count; an activity that is not a
	 * FragmentActivity gives an empty list.
	 */
	static List<Dialog> dialogs(Activity a) {
		List<Dialog> out = new ArrayList<>();
		if (a instanceof FragmentActivity) {
			for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
				if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
						&& ((DialogFragment) f).getDialog().isShowing()) {
					out.add(((DialogFragment) f).getDialog());
				}
			}
		}
		return out;
	}

	/** Prints the activity and the texts of its visible views and dialogs. */
	static void print(Activity a) {
		List<String> texts = new ArrayList<>();
		// peekDecorView keeps an activity without a window content from being given one just to
		// print it.
		if (a.getWindow() != null && a.getWindow().peekDecorView() != null) {
			texts(a.getWindow().getDecorView(), texts, true);
		}
		for (Dialog d : dialogs(a)) {
			texts.add("dialog:");
			texts(d.getWindow().getDecorView(), texts, true);
		}
		System.out.println("START screen " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finishing)" : "") + ": " + texts);
	}

	static void texts(View v, List<String> out, boolean visibleOnly) {
		// Stops at any view that is not VISIBLE, skipping its whole subtree; empty texts are
		// dropped, EditText text is shown in <>, Button text in [], and newlines become spaces.
		if (visibleOnly && v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String t = ((TextView) v).getText().toString().replace('\n', ' ');
			out.add(v instanceof EditText ? "<" + t + ">" : v instanceof Button ? "[" + t + "]" : t);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out, visibleOnly);
			}
		}
	}

	/**
	 * getResponseCode sends the request at once, so callers can read headers and status straight
	 * away.
	 */
	static HttpURLConnection get(String url, boolean noRedirect) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(!noRedirect);
		c.getResponseCode();
		return c;
	}

	/** The visible text of a page (tags dropped). */
	static String text(HttpURLConnection c) throws Exception {
		// Status 400 and above is read from the error stream. For example, <input type="password"
		// name="p"> becomes [password]; the head is dropped, other tags become spaces and
		// whitespace collapses.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<input[^>]*type=\"(text|password|submit)\"[^>]*>", "[$1]")
					.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		}
	}

	/**
	 * Advances the main looper's clock by 20 ms, running the tasks that come due.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * Checks at least once even with zero seconds and idles before each check; the real 20 ms
	 * sleep lets background threads progress. Returns false on timeout instead of failing.
	 */
	static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
