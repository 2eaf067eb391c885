// Stand-in server for tests and the start command: one HTTP server on 127.0.0.1 that replaces every
// server the app talks to (its HOST_* strings point here). It routes to the FSIO replacement (Fsio),
// the batch envelope, and plain stand-ins for sign-in (OneID discovery, login page, current user,
// relogin), the purchase server (always unpaid), the analytics hit collector and the EULA/privacy pages.
// Run: java -cp <android-all jar>:<classes> -Dstub.port=18080 stubserver.StubServer
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Http.Req;
import stubserver.Http.Resp;
import stubserver.Store.Item;
import stubserver.Store.Obj;
import stubserver.Store.User;

public final class StubServer {
    /** One analytics hit as received. */
    public static final class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Hit(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, -1, -1, -1, 0, 0, 0, 33, -7, 4,
        1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final Fsio fsio;
    private final String base;
    private String unavailable;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        fsio = new Fsio(store, base);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        store.stopped = true;
        synchronized (store) {
            store.notifyAll();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Port from -Dstub.port (default 18080). With -Dstub.seed.dir=<dir> every file below that folder is
     * stored for user -Dstub.seed.user (default "demo", password -Dstub.seed.password, default "demo")
     * under /me/files/devices/Web/, the Web device's data folder.
     */
    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.getInteger("stub.port", 18080));
        String seed = System.getProperty("stub.seed.dir");
        if (seed != null) {
            String login = System.getProperty("stub.seed.user", "demo");
            server.addUser(login, System.getProperty("stub.seed.password", "demo"));
            java.nio.file.Path root = java.nio.file.Paths.get(seed);
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root)) {
                for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.sorted()::iterator) {
                    if (java.nio.file.Files.isRegularFile(f)) {
                        server.putFile(login, Store.FILES + "/devices/Web/"
                                + root.relativize(f).toString().replace('\\', '/'), java.nio.file.Files.readAllBytes(f));
                    }
                }
            }
        }
        System.out.println("stub server listening on " + server.base);
    }

    // ----- read access and set-up for tests and the start command

    /** Analytics hits received so far, in order. */
    public List<Hit> hits() {
        synchronized (store) {
            return new ArrayList<>(store.hits);
        }
    }

    /** Current bytes of a stored file (key "/me/files/..."), or null. */
    public byte[] fileBytes(String login, String key) {
        synchronized (store) {
            Item it = store.user(login).items.get(key);
            return it == null || it.folder ? null : it.bytes();
        }
    }

    /** Keys of the live files and folders of a user. */
    public List<String> fileKeys(String login) {
        synchronized (store) {
            return new ArrayList<>(store.user(login).items.keySet());
        }
    }

    /** Stored messages (with "key" and "visibility"). */
    public List<JSONObject> messages(String login) {
        synchronized (store) {
            return objects(store.user(login).messages);
        }
    }

    /** Stored contacts (with "key" and "visibility"). */
    public List<JSONObject> contacts(String login) {
        synchronized (store) {
            return objects(store.user(login).contacts);
        }
    }

    /** Stored devices, as the device list returns them. */
    public List<JSONObject> devices(String login) {
        synchronized (store) {
            return objects(store.user(login).devices);
        }
    }

    private static List<JSONObject> objects(Map<String, Obj> map) {
        List<JSONObject> out = new ArrayList<>();
        for (Obj o : map.values()) {
            out.add(Store.copy(o.json));
        }
        return out;
    }

    /** Registers a user for the login page (a new name also registers at its first login). */
    public void addUser(String login, String password) {
        synchronized (store) {
            store.user(login).password = password;
        }
    }

    /** Stores a file for a user as an upload would (journal, notifications), e.g. to seed the start. */
    public void putFile(String login, String key, byte[] bytes) {
        synchronized (store) {
            if (store.commitFile(store.user(login), key, bytes, fsio) == null) {
                throw new IllegalArgumentException("a file or folder is in the way: " + key);
            }
        }
    }

    /** The client_versions.json the data host serves (a JSON array). */
    public void setClientVersions(String json) {
        synchronized (store) {
            store.clientVersions = json;
        }
    }

    /** Sets a user's storage quota in bytes. */
    public void setQuota(String login, long bytes) {
        synchronized (store) {
            store.user(login).quota = bytes;
        }
    }

    /** Stores a subscription end for a user (null: none, which the client treats as valid). */
    public void setSubscriptionEnd(String login, Date end) {
        synchronized (store) {
            User u = store.user(login);
            u.subscriptionEnd = end == null ? null : end.getTime();
            store.bump(u, "fsio:account");
        }
    }

    /** Answers each request whose path ends with pathEnd 503, as a server out of service would (null: none). */
    public void setUnavailable(String pathEnd) {
        synchronized (store) {
            unavailable = pathEnd;
        }
    }

    // ----- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    headers, body);
            Resp resp = route(req);
            for (String[] h : resp.headers) {
                ex.getResponseHeaders().add(h[0], h[1]);
            }
            if (resp.type != null) {
                ex.getResponseHeaders().set("Content-Type", resp.type);
            }
            boolean noBody = resp.status == 204 || resp.body.length == 0 || req.method.equals("HEAD");
            ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(resp.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    Resp route(Req r) {
        try {
            String p = r.path;
            synchronized (store) {
                if (unavailable != null && p.endsWith(unavailable)) {
                    return Http.error(503, 100, "service unavailable");
                }
            }
            if (p.startsWith("/ticket/1_0_0") && r.method.equals("POST")) {
                return fsio.ticket(r);
            } else if (p.startsWith("/v2/token/oauth/bearer") && r.method.equals("POST")) {
                return fsio.bearer(r);
            } else if (p.matches("/v2/data/app:can:[^/]*/files/client_versions\\.json") && r.method.equals("GET")) {
                return fsio.clientVersions();
            } else if (p.startsWith("/v2/data/stream/")) {
                return fsio.stream(r, p.substring(16));
            } else if (p.matches("/v2/data/share:[^/]+/files/.+")) {
                return fsio.shared(r, p.substring(15, p.indexOf('/', 15)), p.substring(p.indexOf("/files/") + 7));
            } else if (p.startsWith("/v2/batch/jobs") || p.startsWith("/v2/content/") || p.startsWith("/v2/data/")
                    || p.startsWith("/v2/notification/")) {
                User u = fsio.auth(r);
                if (u == null) {
                    return Fsio.unauthorized();
                } else if (p.startsWith("/v2/batch/jobs")) {
                    return batch(r);
                } else if (p.startsWith("/v2/content/")) {
                    return fsio.content(r, u, p.substring(11));
                } else if (p.startsWith("/v2/data/")) {
                    return fsio.data(r, u, p.substring(8));
                } else if (p.endsWith("/notifications") && r.method.equals("POST")) {
                    return fsio.notifications(r, u);
                }
            } else if (p.equals("/OneID/sso/2_0_0/discovery/providers")) {
                return providers();
            } else if (p.equals("/login")) {
                return login(r);
            } else if (p.equals("/OneID/user/2_0_0/scim/v1/Users/current")) {
                return currentUser(r);
            } else if (p.equals("/OneID/sso/2_0_0/oauth2/relogin")) {
                return relogin(r);
            } else if (p.startsWith("/inapp/v1/app/")) {
                return purchase(r);
            } else if (p.startsWith("/b/ss/")) {
                synchronized (store) {
                    store.hits.add(new Hit(r.method, r.path, r.query, r.text()));
                }
                return new Resp(200, "image/gif", GIF);
            } else if (p.equals("/eula.html")) {
                return Http.html(200, page("End User License Agreement",
                        "<p>This is the licence agreement of the test service. Accept it in the app to go on.</p>"));
            } else if (p.equals("/privacy.html")) {
                return Http.html(200, page("Privacy Policy",
                        "<p>The test service keeps what the app sends to it in memory only.</p>"));
            }
            return Http.error(404, 151, "no such resource: " + r.method + " " + p);
        } catch (JSONException e) {
            return Http.error(400, 101, "bad JSON: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            return Http.error(500, 100, "server error: " + e);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    // ----- batch envelope: POST /v2/batch/jobs/

    private Resp batch(Req r) throws JSONException {
        if (!r.method.equals("POST")) {
            return Http.error(404, 151, "batch jobs take POST");
        }
        JSONArray requests = r.json().optJSONArray("requests");
        if (requests == null) {
            return Http.error(400, 101, "no \"requests\" array");
        }
        JSONArray responses = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject q = requests.getJSONObject(i);
            String url = q.optString("url");
            int mark = url.indexOf('?');
            Map<String, String> headers = new LinkedHashMap<>(r.headers);
            JSONObject sub = q.optJSONObject("headers");
            if (sub != null) {
                for (java.util.Iterator<String> it = sub.keys(); it.hasNext();) {
                    String name = it.next();
                    headers.put(name.toLowerCase(Locale.US), sub.optString(name));
                }
            }
            byte[] body = q.isNull("body") ? null : q.optString("body").getBytes(StandardCharsets.UTF_8);
            Resp resp = url.startsWith("/v2/batch/") ? Http.error(400, 101, "nested batch")
                    : route(new Req(q.optString("method", "GET"), mark < 0 ? url : url.substring(0, mark),
                            mark < 0 ? null : url.substring(mark + 1), headers, body));
            JSONObject out = new JSONObject().put("name", q.optString("name")).put("status", resp.status);
            if (resp.status != 200 && resp.status != 204) {
                try {
                    JSONObject error = new JSONObject(resp.text());
                    out.put("code", error.optInt("code")).put("message", error.optString("message"));
                } catch (JSONException e) {
                    out.put("message", resp.text());
                }
            }
            responses.put(out.put("body", resp.text()));
        }
        return Http.ok(new JSONObject().put("responses", responses));
    }

    // ----- sign-in stand-in (OneID)

    private Resp providers() throws JSONException {
        JSONObject method = new JSONObject().put("type", "proxy").put("uri", base + "/login")
                .put("key", base + "/OneID/sso/2_0_0/oauth2/relogin");
        return Http.ok(new JSONObject().put("providers", new JSONArray()
                .put(new JSONObject().put("name", "Test operator").put("methods", new JSONArray().put(method)))));
    }

    /** The operator login page: a form, or with user and password it sets the token cookie and redirects. */
    private Resp login(Req r) {
        String redirect = r.param("redirect_url") == null ? "https://127.0.0.1/" : r.param("redirect_url");
        String user = r.param("user");
        String password = r.param("password");
        if (user != null && !user.isEmpty() && password != null) {
            synchronized (store) {
                User u = store.login(user, password);
                if (u != null) {
                    String token = store.newToken(u);
                    return new Resp(302, "text/html", null).header("Set-Cookie", "authenticationToken=" + token
                            + "; Path=/; Expires=" + Http.cookieDate(System.currentTimeMillis() + Store.TOKEN_MILLIS))
                            .header("Location", redirect);
                }
            }
            return new Resp(302, "text/html", null).header("Location",
                    base + "/login?error_code=BT40003&redirect_url=" + java.net.URLEncoder.encode(redirect, StandardCharsets.UTF_8));
        }
        StringBuilder form = new StringBuilder();
        if (r.param("error_code") != null) {
            form.append("<p id=\"error\">Wrong user name or password.</p>");
        }
        form.append("<form method=\"get\" action=\"/login\">");
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().matches("user|password|error_code")) {
                form.append("<input type=\"hidden\" name=\"").append(escape(e.getKey())).append("\" value=\"")
                        .append(escape(e.getValue())).append("\">");
            }
        }
        form.append("<p>User <input type=\"text\" name=\"user\"></p><p>Password <input type=\"password\" name=\"password\">")
                .append("</p><p><input type=\"submit\" value=\"Sign in\"></p></form>");
        return Http.html(200, page("Sign in", form.toString()));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Store.Expiring cookieToken(Req r) {
        String cookie = r.header("cookie");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("authenticationToken=([^;\\s]*)")
                .matcher(cookie == null ? "" : cookie);
        return store.token(m.find() ? m.group(1) : null);
    }

    private Resp currentUser(Req r) throws JSONException {
        synchronized (store) {
            Store.Expiring token = cookieToken(r);
            if (token == null) {
                return Http.error(401, 104, "authentication token invalid or expired", "auth_invalid.oneid_token_expired");
            }
            long from = token.expires - Store.TOKEN_MILLIS;
            return Http.ok(new JSONObject().put("id", token.user.id).put("userName", token.user.login)
                    .put("urn:telteno:scim:schemas:extension:oneid:1.0", new JSONObject().put("tokenInfo",
                            new JSONObject().put("validFrom", from).put("validTo", token.expires))));
        }
    }

    private Resp relogin(Req r) {
        synchronized (store) {
            Store.Expiring token = cookieToken(r);
            if (token == null) {
                return Http.error(401, 104, "authentication token invalid or expired", "auth_invalid.oneid_token_expired");
            }
            String fresh = store.newToken(token.user);
            return Http.ok(new JSONObject()).header("Set-Cookie", "authenticationToken=" + fresh + "; Expires="
                    + Http.cookieDate(store.tokens.get(fresh).expires) + "; Path=/");
        }
    }

    // ----- purchase server stand-in: lists products, never verifies a purchase

    private Resp purchase(Req r) throws JSONException {
        String p = r.path.replaceAll("/+$", "");
        synchronized (store) {
            JSONObject products = new JSONObject(store.products);
            if (p.endsWith("/FSMS/getProducts")) {
                JSONArray meta = new JSONArray();
                for (java.util.Iterator<String> it = products.keys(); it.hasNext();) {
                    meta.put(new JSONObject().put("productIdentifier", it.next()));
                }
                return Http.ok(new JSONObject().put("meta", meta));
            } else if (p.endsWith("/product")) {
                return Http.ok(new JSONObject().put("product_list", products));
            } else if (p.endsWith("/purchase")) {
                return Http.json(402, new JSONObject().put("verified", false).put("error", "not paid"));
            }
        }
        return Http.json(404, new JSONObject().put("error", "no such method"));
    }
}
