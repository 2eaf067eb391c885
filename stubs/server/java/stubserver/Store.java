// Stand-in server for tests and the start command: the state the replacement FSIO server keeps in
// memory (users, tokens, tickets, item tree with file bytes, journal, devices, messages, contacts,
// shares, uploads, notification states, analytics hits). All access holds the Store's lock.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final String FILES = "/me/files";
    static final String[] STATE_TYPES = {"fsio:account", "fsio:file", "fsio:metadata", "sebe:trigger", "fsio:device"};
    static final long TOKEN_MILLIS = 30L * 24 * 3600 * 1000;

    static final class User {
        final String id = UUID.randomUUID().toString();
        final String login;
        String password;
        long quota = 5L * 1024 * 1024 * 1024;
        Long subscriptionEnd;
        final TreeMap<String, Item> items = new TreeMap<>();
        final List<Item> trash = new ArrayList<>();
        final List<Entry> journal = new ArrayList<>();
        final Map<String, Obj> devices = new LinkedHashMap<>();
        final Map<String, Obj> messages = new LinkedHashMap<>();
        final Map<String, Obj> contacts = new LinkedHashMap<>();
        final Map<String, Long> states = new HashMap<>();
        long nextObjectId = 1;

        User(String login) {
            this.login = login;
        }
    }

    /** A file or folder under /me/files. Times are microseconds. */
    static final class Item {
        final String key;
        final boolean folder;
        final long created;
        long contentDate;
        long modified;
        long version;
        final TreeMap<Long, byte[]> data = new TreeMap<>();
        String sha256 = "";
        JSONObject userMetadata = new JSONObject();
        boolean shared;
        long journalId;
        final String streamToken = UUID.randomUUID().toString();

        Item(String key, boolean folder, long now) {
            this.key = key;
            this.folder = folder;
            this.created = now;
            this.contentDate = now;
            this.modified = now;
        }

        byte[] bytes() {
            return data.isEmpty() ? new byte[0] : data.lastEntry().getValue();
        }

        long size() {
            return bytes().length;
        }
    }

    /** A device, message or contact: the stored JSON and the last journal id that touched it. */
    static final class Obj {
        final String id;
        JSONObject json;
        long journalId;

        Obj(String id, JSONObject json) {
            this.id = id;
            this.json = json;
        }

        boolean visible() {
            return !"deleted".equals(json.optString("visibility"));
        }
    }

    /** One journal event; related is the object's JSON at the time (null for a plain delete). */
    static final class Entry {
        final long id;
        final String operation;
        final String type;
        final String key;
        final long version;
        final JSONObject related;

        Entry(long id, String operation, String type, String key, long version, JSONObject related) {
            this.id = id;
            this.operation = operation;
            this.type = type;
            this.key = key;
            this.version = version;
            this.related = related;
        }
    }

    static final class Upload {
        final String id = UUID.randomUUID().toString();
        final User user;
        final String key;
        final long total;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(User user, String key, long total) {
            this.user = user;
            this.key = key;
            this.total = total;
        }
    }

    static final class Expiring {
        final User user;
        final long expires;

        Expiring(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Expiring> tokens = new HashMap<>();
    final Map<String, Expiring> tickets = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Object[]> shares = new HashMap<>();
    final List<StubServer.Hit> hits = new ArrayList<>();
    String clientVersions = "[{\"client\":\"Sync Android\",\"minimum_version\":\"0\",\"blocked_versions\":[]}]";
    String products = "{\"storage_100gb\":{\"subscription_length\":\"1 month\",\"subscription_quota\":\"107374182400\","
            + "\"subscription_type\":\"monthly\"},\"storage_500gb\":{\"subscription_length\":\"1 month\","
            + "\"subscription_quota\":\"536870912000\",\"subscription_type\":\"monthly\"}}";
    volatile boolean stopped;
    private long lastMicros;

    /** Strictly increasing microsecond clock, so every change gets a newer server date. */
    long now() {
        lastMicros = Math.max(System.currentTimeMillis() * 1000, lastMicros + 1);
        return lastMicros;
    }

    User user(String login) {
        User u = users.get(login);
        if (u == null) {
            u = new User(login);
            users.put(login, u);
        }
        return u;
    }

    /** Sign-in: a new name registers with its password; a known one must match. */
    User login(String login, String password) {
        User u = user(login);
        if (u.password == null) {
            u.password = password;
        }
        return u.password.equals(password) ? u : null;
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Expiring(u, System.currentTimeMillis() + TOKEN_MILLIS));
        return token;
    }

    Expiring token(String token) {
        Expiring e = token == null ? null : tokens.get(token);
        return e != null && e.expires > System.currentTimeMillis() ? e : null;
    }

    String newTicket(User u, long ttlSeconds) {
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, new Expiring(u, System.currentTimeMillis() + ttlSeconds * 1000));
        return ticket;
    }

    User ticket(String ticket) {
        Expiring e = ticket == null ? null : tickets.get(ticket);
        return e != null && e.expires > System.currentTimeMillis() ? e.user : null;
    }

    // ----- notification states and journal

    String state(User u, String type) {
        Long n = u.states.get(type);
        return n == null ? "" : String.valueOf(n);
    }

    void bump(User u, String... types) {
        for (String t : types) {
            u.states.put(t, u.states.containsKey(t) ? u.states.get(t) + 1 : 1L);
        }
        notifyAll();
    }

    long journalMax(User u) {
        return u.journal.isEmpty() ? 1 : u.journal.get(u.journal.size() - 1).id + 1;
    }

    long addEntry(User u, String op, String type, String key, long version, JSONObject related) {
        long id = journalMax(u);
        u.journal.add(new Entry(id, op, type, key, version, related));
        return id;
    }

    // ----- item tree

    static String parent(String key) {
        int slash = key.lastIndexOf('/');
        return slash <= 0 ? "" : key.substring(0, slash);
    }

    static String name(String key) {
        return key.substring(key.lastIndexOf('/') + 1);
    }

    static String objectType(String key) {
        String n = name(key).toLowerCase(Locale.US);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        if (ext.matches("jpe?g|png|gif|bmp|webp|heic")) {
            return "file.image";
        } else if (ext.matches("mp4|3gp|mkv|avi|mov|webm|m4v")) {
            return "file.video";
        } else if (ext.matches("mp3|m4a|aac|wav|ogg|flac|amr|wma")) {
            return "file.audio";
        } else if (ext.matches("pdf|docx?|pptx?|xlsx?|txt|rtf|odt|ods|odp")) {
            return "file.document";
        }
        return "file.other";
    }

    static String mimeType(String key) {
        String n = name(key).toLowerCase(Locale.US);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        String[][] map = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"},
            {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"},
            {"pdf", "application/pdf"}, {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"txt", "text/plain"}};
        for (String[] m : map) {
            if (m[0].equals(ext)) {
                return m[1];
            }
        }
        return "application/octet-stream";
    }

    /** Creates the missing folders from /me/files down to key (inclusive); false if a file is in the way. */
    boolean mkdirs(User u, String key, Fsio fsio) {
        if (key.length() <= FILES.length()) {
            return true;
        }
        Item it = u.items.get(key);
        if (it != null) {
            return it.folder;
        }
        if (!mkdirs(u, parent(key), fsio)) {
            return false;
        }
        it = new Item(key, true, now());
        u.items.put(key, it);
        it.journalId = addEntry(u, "create", "folder", key, 0, fsio.itemJson(it));
        bump(u, "fsio:file");
        return true;
    }

    /** Stores a file's bytes as a new item or a new version, with its journal entry. Null if blocked. */
    Item commitFile(User u, String key, byte[] bytes, Fsio fsio) {
        if (!mkdirs(u, parent(key), fsio)) {
            return null;
        }
        Item it = u.items.get(key);
        if (it != null && it.folder) {
            return null;
        }
        boolean created = it == null;
        long now = now();
        if (created) {
            it = new Item(key, false, now);
            u.items.put(key, it);
        }
        it.version++;
        it.contentDate = now;
        it.modified = now;
        it.data.put(it.version, bytes);
        it.sha256 = sha256(bytes);
        it.journalId = addEntry(u, created ? "create" : "update", "file", key, it.version, fsio.itemJson(it));
        bump(u, "fsio:file", "fsio:account");
        return it;
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Live items at or under key, deepest first. */
    List<Item> subtree(User u, String key) {
        List<Item> out = new ArrayList<>();
        for (Item it : u.items.tailMap(key, true).values()) {
            if (it.key.equals(key) || it.key.startsWith(key + "/")) {
                out.add(0, it);
            } else if (!it.key.startsWith(key)) {
                break;
            }
        }
        return out;
    }

    long objectId(User u) {
        return u.nextObjectId++;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
