package com.talmetec.dispatch;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Queue of tracking hits and how HitDispatcher sends them. While retryOnFailure is on, the queue is
 * kept in a file, so hits that could not be sent yet survive a restart.
 */
public final class DispatchSettings {
	public final List<String> hits = new ArrayList<String>();
	/** Pause between two hits. */
	public double intervalMillis = 0;
	public boolean retryOnFailure = true;
	public final HitTransport transport = new HitTransport();
	private final File queueFile;
	private HitDispatcher dispatcher;

	public DispatchSettings(Context context) {
		SendConditions.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		queueFile = new File(context.getFilesDir(), "tracking_hits");
		if (queueFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(queueFile))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.length() > 0) {
						hits.add(line);
					}
				}
			} catch (IOException e) {
				HitLogger.error("AppMeasurement Error : Cannot read queued hits : " + e.getMessage());
			}
		}
	}

	/** Adds a hit to the queue and starts a dispatcher when none is running. */
	public void queue(String hit) {
		synchronized (hits) {
			hits.add(hit);
			if (retryOnFailure) {
				flush();
			}
			if (dispatcher == null || dispatcher.finished) {
				dispatcher = new HitDispatcher(this);
				dispatcher.start();
			}
		}
	}

	/** Writes the hits still queued to the queue file. */
	public void flush() {
		synchronized (hits) {
			try (Writer writer = new FileWriter(queueFile)) {
				for (String hit : hits) {
					writer.write(hit);
					writer.write('\n');
				}
			} catch (IOException e) {
				HitLogger.error("AppMeasurement Error : Cannot save queued hits : " + e.getMessage());
			}
		}
	}
}
