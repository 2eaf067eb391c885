package com.talmetec.dispatch;

/**
 * Splits a queued hit ("<url>?<variables>") into the request URL and the form body that is posted.
 */
final class HitParser {
	private final String url;
	private final String body;

	private HitParser(String url, String body) {
		this.url = url;
		this.body = body;
	}

	static HitParser parse(String hit) {
		int query = hit.indexOf('?');
		return query < 0 ? new HitParser(hit, null) : new HitParser(hit.substring(0, query), hit.substring(query + 1));
	}

	String getUrl() {
		return url;
	}

	String getBody() {
		return body;
	}
}
