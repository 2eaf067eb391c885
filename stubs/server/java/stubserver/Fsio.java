// Stand-in server for tests and the start command: the replacement of the FSIO ticket, content,
// data and notification hosts. It stores what it is sent (Store) and answers from that.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Http.Req;
import stubserver.Http.Resp;
import stubserver.Store.Entry;
import stubserver.Store.Item;
import stubserver.Store.Obj;
import stubserver.Store.Upload;
import stubserver.Store.User;

final class Fsio {
    private static final int BAD_REQUEST = 101;
    private static final int ALREADY_EXISTS = 111;
    private static final int UPLOAD_UNKNOWN = 115;
    private static final int QUOTA = 125;
    private static final int RANGE_CONFLICT = 149;
    private static final int NOT_FOUND = 151;

    private final Store store;
    private final String base;
    private final long pollMillis = Long.getLong("stub.poll.seconds", 10) * 1000;

    Fsio(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    // ----- ticket host

    /** POST /ticket/1_0_0/...?role=user&ttl=3600 with the OneID token in the body. */
    Resp ticket(Req r) throws JSONException {
        synchronized (store) {
            Store.Expiring token = store.token(r.json().optString("AuthenticationToken", null));
            if (token == null) {
                return Http.error(401, 104, "authentication token invalid or expired", "auth_invalid.oneid_token_expired");
            }
            long ttl = r.longParam("ttl", 3600);
            return Http.ok(new JSONObject().put("Ticket", store.newTicket(token.user, ttl)).put("Ttl", ttl)
                    .put("u_uuid", token.user.id));
        }
    }

    /** POST /v2/token/oauth/bearer?operator_id&ttl with "Authorization: Bearer <OneID token>". */
    Resp bearer(Req r) throws JSONException {
        synchronized (store) {
            String auth = r.header("authorization");
            Store.Expiring token = store.token(auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null);
            if (token == null) {
                return Http.error(401, 104, "authentication token invalid or expired", "auth_invalid.oneid_token_expired");
            }
            long ttl = r.longParam("ttl", 3600);
            return Http.ok(new JSONObject().put("token", store.newTicket(token.user, ttl)).put("ttl", ttl)
                    .put("u_uuid", token.user.id));
        }
    }

    /** The user of the request's FSIO ticket, or null. */
    User auth(Req r) {
        String auth = r.header("authorization");
        String ticket = auth != null && auth.startsWith("FsioToken ") ? auth.substring(10).trim()
                : r.header("x-application-ticket");
        synchronized (store) {
            return store.ticket(ticket);
        }
    }

    static Resp unauthorized() {
        return Http.error(401, 104, "ticket invalid or expired", "auth_invalid.ticket_expired");
    }

    // ----- content host: /v2/content/...

    Resp content(Req r, User u, String path) throws JSONException {
        synchronized (store) {
            if (path.equals("/me/account") && r.method.equals("GET")) {
                return account(u);
            } else if (path.equals("/me/journal") && r.method.equals("GET")) {
                return journal(r, u);
            } else if (path.equals("/me/files") || path.startsWith("/me/files/")) {
                String key = normalize(path);
                if (r.method.equals("GET")) {
                    return key.equals(Store.FILES) ? (r.params.containsKey("server_modified_after")
                            || r.flag("recursive") ? search(r, u) : metadata(r, u, key)) : metadata(r, u, key);
                } else if (r.method.equals("POST")) {
                    return filePost(r, u, key);
                } else if (r.method.equals("DELETE")) {
                    return delete(r, u, key);
                }
            } else if (path.equals("/shares") && r.method.equals("POST")) {
                return share(r, u);
            } else if (path.equals("/me/devices")) {
                if (r.method.equals("GET")) {
                    return page(r, new ArrayList<>(u.devices.values()), d -> deviceJson(u, d), new JSONObject());
                } else if (r.method.equals("POST")) {
                    return createDevice(r, u);
                }
            } else if (path.startsWith("/me/messages")) {
                return objects(r, u, path.substring(12), u.messages, "messages", "message.text");
            } else if (path.startsWith("/me/contacts")) {
                return objects(r, u, path.substring(12), u.contacts, "contacts", "contact");
            }
            return Http.error(404, NOT_FOUND, "no such resource: " + r.method + " " + path);
        }
    }

    private static String normalize(String path) {
        String key = path.replaceAll("/+", "/");
        return key.length() > 1 && key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
    }

    private Resp account(User u) throws JSONException {
        long total = 0;
        long images = 0;
        long videos = 0;
        long audio = 0;
        long documents = 0;
        long trash = 0;
        for (Item it : u.items.values()) {
            if (!it.folder) {
                long size = it.size();
                String type = Store.objectType(it.key);
                total += size;
                images += type.equals("file.image") ? size : 0;
                videos += type.equals("file.video") ? size : 0;
                audio += type.equals("file.audio") ? size : 0;
                documents += type.equals("file.document") ? size : 0;
            }
        }
        for (Item it : u.trash) {
            trash += it.size();
        }
        JSONObject subscription = new JSONObject().put("quota", u.quota).put("customer_id", u.id)
                .put("license_id", "").put("keycode", "").put("subscription_type", "");
        if (u.subscriptionEnd != null) {
            subscription.put("subscription_end_date", Http.iso(u.subscriptionEnd * 1000));
        }
        return Http.ok(new JSONObject().put("usage_excluding_history", new JSONObject().put("total", total)
                .put("trash", trash).put("images", images).put("videos", videos).put("audio", audio)
                .put("documents", documents)).put("subscription_info", subscription));
    }

    private long usage(User u) {
        long total = 0;
        for (Item it : u.items.values()) {
            total += it.size();
        }
        for (Item it : u.trash) {
            total += it.size();
        }
        return total;
    }

    // ----- journal

    private Resp journal(Req r, User u) throws JSONException {
        int limit = (int) Math.max(1, Math.min(1000, r.longParam("limit", 200)));
        long gt = r.longParam("journal_id_gt", Long.MIN_VALUE);
        long lt = r.longParam("journal_id_lt", Long.MAX_VALUE);
        List<String> types = null;
        if (r.param("types") != null && !r.param("types").isEmpty()) {
            types = new ArrayList<>();
            for (String t : r.param("types").split(",")) {
                types.add(t.trim().toLowerCase(Locale.US));
            }
        }
        List<Entry> entries = new ArrayList<>();
        if (r.flag("initial_sync")) {
            // A snapshot: one create per live object, at the id of the last event that touched it.
            for (Item it : u.items.values()) {
                entries.add(new Entry(it.journalId, "create", it.folder ? "folder" : "file", it.key, it.version, itemJson(it)));
            }
            for (Obj d : u.devices.values()) {
                entries.add(new Entry(d.journalId, "create", "device", d.json.getString("key"), 0, deviceJson(u, d)));
            }
            for (Obj m : u.messages.values()) {
                if (m.visible()) {
                    entries.add(new Entry(m.journalId, "create", "message.text", m.json.getString("key"), 0, m.json));
                }
            }
            for (Obj c : u.contacts.values()) {
                if (c.visible()) {
                    entries.add(new Entry(c.journalId, "create", "contact", c.json.getString("key"), 0, c.json));
                }
            }
            entries.sort((a, b) -> Long.compare(a.id, b.id));
        } else {
            entries.addAll(u.journal);
        }
        JSONArray items = new JSONArray();
        int total = 0;
        for (Entry e : entries) {
            if (e.id > gt && e.id < lt && (types == null || types.contains(e.type))) {
                total++;
                if (items.length() < limit) {
                    items.put(entryJson(e));
                }
            }
        }
        return Http.ok(new JSONObject().put("total", total).put("count", items.length())
                .put("journal_max", store.journalMax(u)).put("items", items));
    }

    private static JSONObject entryJson(Entry e) throws JSONException {
        JSONObject o = new JSONObject().put("journal_id", e.id).put("operation", e.operation).put("type", e.type)
                .put("key", e.key).put("version_id", e.version);
        if (e.related != null) {
            String field = e.type.equals("message.text") ? "related_message" : "related_" + e.type;
            o.put(field, e.related);
        }
        return o;
    }

    // ----- files and folders

    JSONObject itemJson(Item it) {
        try {
            String type = it.folder ? "folder" : Store.objectType(it.key);
            JSONObject o = new JSONObject().put("name", Store.name(it.key)).put("key", it.key)
                    .put("object_category", it.folder ? "folder" : "file").put("object_type", type);
            if (!it.folder) {
                o.put("mime_type", Store.mimeType(it.key));
            }
            o.put("client_created_date", Http.iso(it.created)).put("client_modified_date", Http.iso(it.contentDate))
                    .put("server_created_date", Http.iso(it.created)).put("server_modified_date", Http.iso(it.modified))
                    .put("size", it.size()).put("version_id", it.version).put("shared", it.shared)
                    .put("appearance", "normal").put("user_metadata", Store.copy(it.userMetadata));
            if (!it.folder) {
                o.put("worker_statuses", new JSONObject().put("file_type_status", "ready").put("metadata_status", "ready")
                        .put("thumbnail_status", "ready").put("transcoding_video_status", "ready")
                        .put("transcoding_audio_status", "ready").put("av_result", "clean"));
            }
            if (type.equals("file.image") || type.equals("file.video")) {
                o.put("previews", new JSONArray()
                        .put(new JSONObject().put("format", "jpg").put("width", 256).put("height", 256))
                        .put(new JSONObject().put("format", "jpg").put("width", 2048).put("height", 2048)));
            }
            if (type.equals("file.video") || type.equals("file.audio")) {
                JSONObject stream = new JSONObject().put("format", "progressive")
                        .put("url", base + "/v2/data/stream/" + it.streamToken);
                byte[] bytes = it.bytes();
                int[] size = type.equals("file.video") ? videoSize(bytes, 0, bytes.length) : null;
                if (size != null) {
                    stream.put("width", size[0]).put("height", size[1]);
                }
                o.put("streams", new JSONArray().put(stream));
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The width and height of the first video track header (MP4 moov/trak/tkhd) in b[from, to), or null. */
    static int[] videoSize(byte[] b, int from, int to) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        for (int at = from; at + 8 <= to; ) {
            int size = buf.getInt(at);
            if (size < 8 || size > to - at) {
                return null;
            }
            String type = new String(b, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("moov") || type.equals("trak")) {
                int[] found = videoSize(b, at + 8, at + size);
                if (found != null) {
                    return found;
                }
            } else if (type.equals("tkhd") && size >= 92 && buf.getInt(at + size - 8) > 0) {
                // width and height end the header, as 16.16 fixed-point numbers
                return new int[] {buf.getInt(at + size - 8) >>> 16, buf.getInt(at + size - 4) >>> 16};
            }
            at += size;
        }
        return null;
    }

    /** GET /v2/content/me/files/?server_modified_after=..: files and folders changed later, newest first. */
    private Resp search(Req r, User u) throws JSONException {
        long after = r.param("server_modified_after") == null ? Long.MIN_VALUE : Http.parseIso(r.param("server_modified_after"));
        List<Item> found = new ArrayList<>();
        for (Item it : u.items.values()) {
            if (it.modified > after) {
                found.add(it);
            }
        }
        found.sort((a, b) -> Long.compare(b.modified, a.modified));
        return page(r, found, this::itemJson, new JSONObject());
    }

    /** The JSON of one listed entry: a file, a folder or a device. */
    private interface ToJson<T> {
        JSONObject of(T entry) throws JSONException;
    }

    /** One page of the list, from the request's offset, up to its limit (100 by default). */
    private <T> Resp page(Req r, List<T> list, ToJson<T> json, JSONObject out) throws JSONException {
        int offset = (int) Math.max(0, r.longParam("offset", 0));
        int limit = (int) Math.max(1, r.longParam("limit", 100));
        JSONArray items = new JSONArray();
        for (int i = offset; i < list.size() && items.length() < limit; i++) {
            items.put(json.of(list.get(i)));
        }
        return Http.ok(out.put("count", items.length()).put("total", list.size()).put("items", items));
    }

    /** GET /v2/content/me/files/<path>: folder info (with children unless exclude_contents) or the file. */
    private Resp metadata(Req r, User u, String key) throws JSONException {
        if (key.equals(Store.FILES)) {
            return page(r, children(u, key), this::itemJson, new JSONObject());
        }
        Item it = u.items.get(key);
        if (it == null) {
            return Http.error(404, NOT_FOUND, "not found: " + key);
        }
        if (!it.folder) {
            return Http.ok(new JSONObject().put("items", new JSONArray().put(itemJson(it))));
        }
        JSONObject out = new JSONObject().put("folder_info", itemJson(it));
        return r.flag("exclude_contents") ? Http.ok(out) : page(r, children(u, key), this::itemJson, out);
    }

    private static List<Item> children(User u, String key) {
        List<Item> out = new ArrayList<>();
        for (Item it : u.items.tailMap(key + "/", false).values()) {
            if (!it.key.startsWith(key + "/")) {
                break;
            }
            if (Store.parent(it.key).equals(key)) {
                out.add(it);
            }
        }
        return out;
    }

    /** POST /v2/content/me/files/<path>: create_folder or update (user metadata). */
    private Resp filePost(Req r, User u, String key) throws JSONException {
        JSONObject body = r.json();
        String op = body.optString("operation");
        if (key.equals(Store.FILES)) {
            return Http.error(400, BAD_REQUEST, "no item path");
        }
        if (op.equals("create_folder")) {
            if (u.items.containsKey(key)) {
                return Http.error(409, ALREADY_EXISTS, "already exists: " + key);
            }
            if (!store.mkdirs(u, key, this)) {
                return Http.error(409, ALREADY_EXISTS, "a file is in the way: " + key);
            }
            return Http.ok(itemJson(u.items.get(key)));
        } else if (op.equals("update")) {
            Item it = u.items.get(key);
            if (it == null) {
                return Http.error(404, NOT_FOUND, "not found: " + key);
            }
            if (body.optJSONObject("user_metadata") != null) {
                it.userMetadata = body.getJSONObject("user_metadata");
            }
            it.modified = store.now();
            store.bump(u, "fsio:metadata");
            return Http.ok(itemJson(it));
        }
        return Http.error(400, BAD_REQUEST, "unknown operation: " + op);
    }

    /** DELETE /v2/content/me/files/<path>?soft_delete=True: the subtree goes to the trash. */
    private Resp delete(Req r, User u, String key) throws JSONException {
        if (!u.items.containsKey(key)) {
            return Http.error(400, NOT_FOUND, "not found: " + key);
        }
        for (Item it : store.subtree(u, key)) {
            u.items.remove(it.key);
            if (r.flag("soft_delete")) {
                u.trash.add(it);
            }
            store.addEntry(u, "delete", it.folder ? "folder" : "file", it.key, it.version, null);
        }
        store.bump(u, "fsio:file", "fsio:account");
        return Http.ok(new JSONObject());
    }

    /** POST /v2/content/shares: marks the files shared and answers the share's key. */
    private Resp share(Req r, User u) throws JSONException {
        JSONArray files = r.json().optJSONArray("files");
        if (files == null || files.length() == 0) {
            return Http.error(400, BAD_REQUEST, "no files to share");
        }
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            String key = normalize(files.getString(i));
            if (!u.items.containsKey(key)) {
                return Http.error(404, NOT_FOUND, "not found: " + key);
            }
            keys.add(key);
        }
        for (String key : keys) {
            Item it = u.items.get(key);
            it.shared = true;
            it.modified = store.now();
        }
        String uuid = UUID.randomUUID().toString();
        store.shares.put(uuid, new Object[] {u, keys});
        store.bump(u, "fsio:metadata");
        return Http.ok(new JSONObject().put("key", "/shares/" + uuid));
    }

    // ----- devices

    private Resp createDevice(Req r, User u) throws JSONException {
        JSONObject body = r.json();
        String name = body.optString("name");
        if (name.isEmpty()) {
            return Http.error(400, BAD_REQUEST, "device name missing");
        }
        String id = body.optString("id");
        id = id.isEmpty() ? UUID.randomUUID().toString() : id;
        for (Obj d : u.devices.values()) {
            if (d.id.equals(id) || d.json.optString("name").equals(name)) {
                return Http.error(409, ALREADY_EXISTS, "device already exists: " + name);
            }
        }
        String folder = body.optString("data_folder");
        folder = folder.isEmpty() ? "devices/" + name : folder.replaceAll("^/+", "");
        JSONObject json = new JSONObject().put("key", "/me/devices/" + id).put("name", name)
                .put("type", body.optString("type", "physical")).put("data_folder", folder)
                .put("metadata", body.optJSONObject("metadata") == null ? new JSONObject() : body.getJSONObject("metadata"))
                .put("last_seen", Http.iso(store.now()));
        if (r.flag("create_dir") && !store.mkdirs(u, Store.FILES + "/" + folder, this)) {
            return Http.error(409, ALREADY_EXISTS, "a file is in the way: " + folder);
        }
        Obj d = new Obj(id, json);
        u.devices.put(id, d);
        d.journalId = store.addEntry(u, "create", "device", json.getString("key"), 0, deviceJson(u, d));
        store.bump(u, "fsio:device");
        return Http.ok(deviceJson(u, d));
    }

    private JSONObject deviceJson(User u, Obj d) throws JSONException {
        JSONObject o = Store.copy(d.json);
        String prefix = Store.FILES + "/" + o.getString("data_folder") + "/";
        int count = 0;
        long usage = 0;
        long lastSync = 0;
        for (Item it : u.items.tailMap(prefix, true).values()) {
            if (!it.key.startsWith(prefix)) {
                break;
            }
            if (!it.folder) {
                count++;
                usage += it.size();
                lastSync = Math.max(lastSync, it.contentDate);
            }
        }
        JSONObject files = new JSONObject().put("visible_count", count).put("usage", Math.min(usage, Integer.MAX_VALUE));
        if (lastSync > 0) {
            files.put("last_sync", Http.iso(lastSync));
        }
        return o.put("files", files).put("contacts", counts(u.contacts, d.id)).put("messages", counts(u.messages, d.id));
    }

    private static JSONObject counts(Map<String, Obj> objects, String deviceId) throws JSONException {
        int count = 0;
        String last = null;
        for (Obj o : objects.values()) {
            if (o.visible() && deviceId.equals(o.json.optString("device_id"))) {
                count++;
                last = o.json.optString("server_modified_date", null);
            }
        }
        JSONObject out = new JSONObject().put("visible_count", count);
        return last == null ? out : out.put("last_sync", last);
    }

    // ----- messages and contacts: POST one, DELETE one by id, DELETE all of a device

    private Resp objects(Req r, User u, String rest, Map<String, Obj> objects, String collection, String type)
            throws JSONException {
        String id = rest.replaceAll("^/+|/+$", "");
        if (r.method.equals("POST") && id.isEmpty()) {
            JSONObject body = r.json();
            String device = body.optString("device_id");
            if (device.isEmpty()) {
                return Http.error(400, BAD_REQUEST, "device_id missing");
            }
            Obj existing = null;
            if (body.optBoolean("update_if_exists", false) && body.has("external_id")) {
                String ext = String.valueOf(body.get("external_id"));
                for (Obj o : objects.values()) {
                    if (device.equals(o.json.optString("device_id")) && o.json.has("external_id")
                            && ext.equals(String.valueOf(o.json.get("external_id")))) {
                        existing = o;
                    }
                }
            }
            body.remove("update_if_exists");
            Obj o = existing != null ? existing : new Obj(String.valueOf(store.objectId(u)), body);
            body.put("key", "/me/" + collection + "/" + o.id).put("visibility", "visible")
                    .put("server_modified_date", Http.iso(store.now()));
            o.json = body;
            objects.put(o.id, o);
            o.journalId = store.addEntry(u, existing != null ? "update" : "create", type, body.getString("key"), 0, Store.copy(body));
            store.bump(u, "fsio:device");
            return Http.ok(body);
        } else if (r.method.equals("DELETE")) {
            List<Obj> gone = new ArrayList<>();
            if (id.isEmpty()) {
                String device = r.param("device_id");
                if (device == null) {
                    return Http.error(400, BAD_REQUEST, "device_id missing");
                }
                for (Obj o : objects.values()) {
                    if (o.visible() && device.equals(o.json.optString("device_id"))) {
                        gone.add(o);
                    }
                }
            } else if (objects.containsKey(id) && objects.get(id).visible()) {
                gone.add(objects.get(id));
            } else {
                return Http.error(404, NOT_FOUND, "not found: /me/" + collection + "/" + id);
            }
            for (Obj o : gone) {
                o.json.put("visibility", "deleted").put("server_modified_date", Http.iso(store.now()));
                o.journalId = store.addEntry(u, "delete", type, o.json.getString("key"), 0, Store.copy(o.json));
            }
            if (!gone.isEmpty()) {
                store.bump(u, "fsio:device");
            }
            return Http.ok(new JSONObject());
        }
        return Http.error(404, NOT_FOUND, "no such resource: " + r.method + " /me/" + collection + rest);
    }

    // ----- data host: /v2/data/...

    Resp data(Req r, User u, String path) throws JSONException, IOException {
        synchronized (store) {
            if (path.startsWith("/me/files/") && r.method.equals("PUT")) {
                return upload(r, u, normalize(path));
            } else if (path.startsWith("/me/files/") && r.method.equals("GET")) {
                Item it = u.items.get(normalize(path));
                if (it == null || it.folder) {
                    return Http.error(404, NOT_FOUND, "not found: " + path);
                }
                byte[] bytes = it.data.containsKey(r.longParam("version_id", -1)) ? it.data.get(r.longParam("version_id", -1))
                        : it.bytes();
                return r.param("preview") != null ? preview(bytes, r.param("preview"), Store.mimeType(it.key))
                        : new Resp(200, Store.mimeType(it.key), bytes);
            } else if (path.startsWith("/upload_partial/") && r.method.equals("GET")) {
                Upload up = store.uploads.get(path.substring(16));
                if (up == null || up.user != u) {
                    return Http.error(404, UPLOAD_UNKNOWN, "upload id unknown");
                }
                return Http.ok(new JSONObject().put("bytes", up.data.size()));
            }
            return Http.error(404, NOT_FOUND, "no such resource: " + r.method + " " + path);
        }
    }

    /** PUT /v2/data/me/files/<path>: one chunk; 204 + x-upload-id until the last byte, then 200. */
    private Resp upload(Req r, User u, String key) throws JSONException, IOException {
        long start = 0;
        long end = -1;
        long total = 0;
        String range = r.header("content-range");
        if (range != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)").matcher(range.trim());
            if (!m.matches()) {
                return Http.error(400, BAD_REQUEST, "bad content-range: " + range);
            }
            start = Long.parseLong(m.group(1));
            end = Long.parseLong(m.group(2));
            total = Long.parseLong(m.group(3));
        }
        Upload up;
        if (start == 0) {
            if (usage(u) + total > u.quota) {
                return Http.error(403, QUOTA, "quota exceeded");
            }
            up = new Upload(u, key, total);
            store.uploads.put(up.id, up);
        } else {
            up = store.uploads.get(r.header("x-upload-id"));
            if (up == null || up.user != u || !up.key.equals(key)) {
                return Http.error(404, UPLOAD_UNKNOWN, "upload id unknown");
            }
            if (start != up.data.size()) {
                return Http.error(409, RANGE_CONFLICT, "range starts at " + start + ", server holds " + up.data.size());
            }
        }
        if (r.body.length != end - start + 1) {
            return Http.error(409, RANGE_CONFLICT, "chunk has " + r.body.length + " bytes, range says " + (end - start + 1));
        }
        up.data.write(r.body);
        if (up.data.size() < up.total) {
            return Http.noContent().header("x-upload-id", up.id);
        }
        store.uploads.remove(up.id);
        Item it = store.commitFile(u, key, up.data.toByteArray(), this);
        if (it == null) {
            return Http.error(409, ALREADY_EXISTS, "a folder is in the way: " + key);
        }
        return Http.ok(new JSONObject().put("sha256", it.sha256).put("key", it.key)
                .put("object_type", Store.objectType(it.key)).put("version_id", it.version));
    }

    /** preview=WxH.fmt: the stored image if it is one, else a small generated image of that format. */
    static Resp preview(byte[] bytes, String preview, String mime) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)\\.(\\w+)").matcher(preview);
        int w = m.matches() ? Math.max(1, Math.min(64, Integer.parseInt(m.group(1)))) : 64;
        int h = m.matches() ? Math.max(1, Math.min(64, Integer.parseInt(m.group(2)))) : 64;
        String format = m.matches() && m.group(3).equalsIgnoreCase("png") ? "png" : "jpg";
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            image = null;
        }
        if (image != null) {
            return new Resp(200, mime, bytes);
        }
        BufferedImage tile = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                tile.setRGB(x, y, 0x5080b0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(tile, format, out);
        return new Resp(200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    /** GET /v2/data/stream/<token>: a file's bytes for the media player, with a simple Range. */
    Resp stream(Req r, String token) {
        synchronized (store) {
            for (User u : store.users.values()) {
                for (Item it : u.items.values()) {
                    if (it.streamToken.equals(token) && !it.folder) {
                        byte[] bytes = it.bytes();
                        String range = r.header("range");
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)")
                                .matcher(range == null ? "" : range.trim());
                        if (m.matches() && Long.parseLong(m.group(1)) < bytes.length) {
                            int from = Integer.parseInt(m.group(1));
                            int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(m.group(2)));
                            byte[] part = java.util.Arrays.copyOfRange(bytes, from, to + 1);
                            return new Resp(206, Store.mimeType(it.key), part)
                                    .header("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
                        }
                        return new Resp(200, Store.mimeType(it.key), bytes).header("Accept-Ranges", "bytes");
                    }
                }
            }
            return Http.error(404, NOT_FOUND, "no such stream");
        }
    }

    /** GET /v2/data/share:<uuid>/files/<name>[?preview=..]: a shared file or its preview, no login. */
    Resp shared(Req r, String uuid, String name) throws IOException {
        synchronized (store) {
            Object[] share = store.shares.get(uuid);
            if (share != null) {
                User u = (User) share[0];
                for (Object key : (List<?>) share[1]) {
                    Item it = u.items.get(key);
                    if (it != null && Store.name(it.key).equals(name) && !it.folder) {
                        return r.param("preview") != null ? preview(it.bytes(), r.param("preview"), Store.mimeType(it.key))
                                : new Resp(200, Store.mimeType(it.key), it.bytes());
                    }
                }
            }
            return Http.error(404, NOT_FOUND, "no such shared file");
        }
    }

    Resp clientVersions() {
        synchronized (store) {
            return new Resp(200, "application/json", store.clientVersions.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    // ----- notification host: the long poll

    /** POST /v2/notification/uid:<u_uuid>/notifications: answers changed states, or {} after a short wait. */
    Resp notifications(Req r, User u) throws JSONException {
        JSONObject body = r.json();
        List<String> include = new ArrayList<>();
        JSONArray types = body.optJSONArray("include_content_types");
        for (int i = 0; types != null && i < types.length(); i++) {
            include.add(types.getString(i));
        }
        if (include.isEmpty()) {
            include.addAll(java.util.Arrays.asList(Store.STATE_TYPES));
        }
        Map<String, String> seen = new HashMap<>();
        JSONArray last = body.optJSONArray("last_seen_notifications");
        for (int i = 0; last != null && i < last.length(); i++) {
            JSONObject o = last.getJSONObject(i);
            seen.put(o.optString("content_type"), o.optString("state_id"));
        }
        long wait = Math.min(pollMillis, Math.max(0, body.optLong("keep_alive_threshold", 600)) * 1000);
        long deadline = System.currentTimeMillis() + wait;
        synchronized (store) {
            while (true) {
                JSONArray changed = new JSONArray();
                for (String type : include) {
                    String state = store.state(u, type);
                    String before = seen.containsKey(type) ? seen.get(type) : "";
                    if (!state.equals(before)) {
                        changed.put(new JSONObject().put("content_type", type).put("state_id", state));
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (changed.length() > 0) {
                    return Http.ok(new JSONObject().put("notifications", changed));
                } else if (left <= 0 || store.stopped) {
                    return Http.ok(new JSONObject());
                }
                try {
                    store.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return Http.ok(new JSONObject());
                }
            }
        }
    }
}
