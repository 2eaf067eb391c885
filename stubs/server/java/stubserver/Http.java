// Stand-in server for tests and the start command (replaces the app's FSIO, sign-in, purchase and
// analytics servers on 127.0.0.1): request and response types, decoding and JSON/date helpers.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class Http {
    private Http() {
    }

    /** One request, from the socket or from a batch envelope. Header names are lower case. */
    static final class Req {
        final String method;
        final String path;
        final String query;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers;
        final byte[] body;

        Req(String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body) {
            this.method = method.toUpperCase(Locale.US);
            this.path = decode(rawPath, false);
            this.query = rawQuery;
            this.headers = headers;
            this.body = body == null ? new byte[0] : body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq), true);
                    params.put(name.toLowerCase(Locale.US), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(params.get(name));
        }

        long longParam(String name, long fallback) {
            try {
                return params.containsKey(name) ? Long.parseLong(params.get(name)) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws JSONException {
            String text = text().trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** One answer: status, content type, body and extra headers (a name may repeat). */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body == null ? new byte[0] : body;
        }

        Resp header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static Resp json(int status, Object json) {
        return new Resp(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp ok(Object json) {
        return json(200, json);
    }

    static Resp noContent() {
        return new Resp(204, null, null);
    }

    static Resp html(int status, String html) {
        return new Resp(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** FSIO error body; the reason goes in both "detail" and "error". */
    static Resp error(int status, int code, String message, String reason) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code).put("message", message).put("detail", reason).put("error", reason)
                    .put("status", String.valueOf(status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json(status, o);
    }

    static Resp error(int status, int code, String message) {
        return error(status, code, message, "");
    }

    /** Percent-decodes UTF-8; '+' is a space only in query strings. */
    static String decode(String s, boolean query) {
        if (s == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            byte b = in[i];
            if (b == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
                    && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else {
                out.write(query && b == '+' ? ' ' : b);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The client's 27-character ISO form, from microseconds since the epoch (UTC). */
    static String iso(long micros) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(micros / 1000)) + String.format(Locale.US, ".%06dZ", micros % 1000000);
    }

    /** Reads the ISO forms the client sends (27, 24, 20 characters or a bare date) as microseconds. */
    static long parseIso(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(s.length() < 17 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss",
                    Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long micros = f.parse(s.length() < 17 ? s : s.substring(0, 19)).getTime() * 1000;
            if (s.length() > 20 && s.charAt(19) == '.') {
                String frac = s.substring(20).replace("Z", "");
                frac = (frac + "000000").substring(0, 6);
                micros += Long.parseLong(frac);
            }
            return micros;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Cookie date form the client parses (EEE, dd-MMM-yyyy HH:mm:ss zzz). */
    static String cookieDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
