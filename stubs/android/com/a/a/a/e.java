// Stand-in: the analytics measurement client the app calls under its shortened name com.a.a.a.e,
// with only the members OmnitureWrapper calls. Each tracked hit is queued in
// com.talmetec.dispatch.DispatchSettings, whose HitDispatcher sends it to the tracking server as
// <server>/b/ss/<report suite>/1/AND-STANDIN/s<random>?AQB=1&ndh=1&<variables>&AQE=1.
package com.a.a.a;

import android.app.Activity;

import com.talmetec.dispatch.DispatchSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public final class e {
	private static e instance;

	private final DispatchSettings settings;
	private final Random random = new Random();
	private String reportSuiteId = "";
	private String trackingServer = "";
	private boolean ssl;
	private final Map<Integer, String> props = new TreeMap<Integer, String>();
	private final Map<Integer, String> evars = new TreeMap<Integer, String>();
	private String pageName;
	private String channel;
	private String events;
	private String products;

	private e(Activity activity) {
		settings = new DispatchSettings(activity.getApplicationContext());
	}

	/** The shared client. */
	public static synchronized e a(Activity activity) {
		if (instance == null) {
			instance = new e(activity);
		}
		return instance;
	}

	/** Sets the report suite and the tracking server. */
	public void a(String rsid, String server) {
		reportSuiteId = rsid;
		trackingServer = server;
	}

	/** The client's static start call; the stand-in has nothing to start. */
	public static void l() {
	}

	/** Sends over https when the server is given without a scheme. */
	public void a(boolean secure) {
		ssl = secure;
	}

	/** The configuration, as text. */
	public String k() {
		return "rsid=" + reportSuiteId + " server=" + trackingServer + " ssl=" + ssl;
	}

	/** Clears the variables of the last hit. */
	public void j() {
		props.clear();
		evars.clear();
		pageName = null;
		channel = null;
		events = null;
		products = null;
	}

	/** Sets prop n. */
	public void b(int n, String value) {
		props.put(n, value);
	}

	/** Sets eVar n. */
	public void a(int n, String value) {
		evars.put(n, value);
	}

	/** Reads prop n. */
	public String a(int n) {
		return props.get(n);
	}

	public void c(String value) {
		pageName = value;
	}

	public void d(String value) {
		channel = value;
	}

	public void e(String value) {
		events = value;
	}

	public void b(String value) {
		products = value;
	}

	/** Queues a hit holding the variables set since the last clear. */
	public void i() {
		String base = trackingServer.contains("://") ? trackingServer : (ssl ? "https://" : "http://") + trackingServer;
		StringBuilder hit = new StringBuilder(base).append("/b/ss/").append(encode(reportSuiteId))
				.append("/1/AND-STANDIN/s").append(Math.abs(random.nextLong())).append("?AQB=1&ndh=1");
		append(hit, "pageName", pageName);
		append(hit, "ch", channel);
		append(hit, "events", events);
		append(hit, "products", products);
		for (Map.Entry<Integer, String> prop : props.entrySet()) {
			append(hit, "c" + prop.getKey(), prop.getValue());
		}
		for (Map.Entry<Integer, String> evar : evars.entrySet()) {
			append(hit, "v" + evar.getKey(), evar.getValue());
		}
		settings.queue(hit.append("&AQE=1").toString());
	}

	private static void append(StringBuilder hit, String name, String value) {
		if (value != null) {
			hit.append('&').append(name).append('=').append(encode(value));
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
