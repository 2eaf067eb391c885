/*
 * Runs as a daemon thread that drains settings.hits front first, parsing each queued hit string
 * with HitParser and sending its URL and body through settings.transport. Each pass sleeps for the
 * configured interval, or for 30 seconds when SendConditions forbids sending or a send fails with
 * retryOnFailure set. The loop ends once it sees the queue empty.
 */
package com.talmetec.dispatch;

final class HitDispatcher extends Thread {
	long sleepMillis = 0;

	int pendingCount = 0;

    public DispatchSettings settings = null;

    public boolean finished = false;

    public HitDispatcher(DispatchSettings settings) {
        this.settings = settings;
		if (settings.hits != null) {
			this.pendingCount = settings.hits.size();
		}

		// The interval is restored after every sleep, so a 30-second backoff applies to one pass
		// only.
		this.sleepMillis = Math.round(settings.intervalMillis);
        this.setDaemon(true);
    }

	@Override
	public final void run() {
		try {
			while (!finished) {
				if (SendConditions.canSend()) {
					if (pendingCount > 0) {
						String hit = null;
						synchronized (settings.hits) {
							if (settings.hits != null && settings.hits.size() > 0) {
								hit = settings.hits.get(0);
								settings.hits.remove(0);
							}
						}

						if (hit != null) {
							HitParser parser = HitParser.parse(hit);
							if (settings.transport.send(parser.getUrl(), parser.getBody())) {
								if (settings.retryOnFailure) {
									settings.flush();
								}
							} else {
								// failed to send, need to retry later
								HitLogger.error("AppMeasurement Error : Error Sending Hit");

								// If retry on failure, push this back to the front of the queue.
								if (settings.retryOnFailure) {
									synchronized (settings.hits) {
										sleepMillis = 30 * 1000;
										settings.hits.add(0, hit); // back to the front
									}
								}
							}
						}
					}

					// Recounting under the queue lock lets hits added by other threads keep the
					// thread alive; seeing zero here ends it.
					synchronized (settings.hits) {
						pendingCount = settings.hits.size();
						if (pendingCount == 0) {
							finished = true;
						}
					}
				} else {
					sleepMillis = 30000; // cannot send now, a big sleep
				}

				Thread.sleep(sleepMillis);
				sleepMillis = Math.round(settings.intervalMillis);
			}
		} catch (InterruptedException e) {
			HitLogger.error("AppMeasurement Error : Background Thread Interrupted : " + e.getMessage());
		}
	}
}
