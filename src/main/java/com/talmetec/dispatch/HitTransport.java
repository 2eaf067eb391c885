package com.talmetec.dispatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one hit over HTTP: a GET without a body, else a form POST.
 */
public final class HitTransport {

	/** @return true when the tracking server accepted the hit (2xx). */
	boolean send(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			int status = connection.getResponseCode();
			if (status >= 200 && status < 300) {
				try (InputStream in = connection.getInputStream()) {
					while (in.read() != -1) {
						// drain the reply so the connection can be reused
					}
				}
				return true;
			}
			HitLogger.error("AppMeasurement Error : Server answered " + status);
		} catch (IOException e) {
			HitLogger.error("AppMeasurement Error : " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}
}
