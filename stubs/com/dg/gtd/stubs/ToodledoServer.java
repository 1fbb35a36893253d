/*
 * Stand-in for the Toodledo API v2 server: a small working replacement written from the plug-in's
 * calls (its URL resources and what the sync classes send and read). It keeps accounts, tokens and
 * keys, folders, contexts, goals, tasks and notes in memory, checks the app id, signatures and keys,
 * stores what is added and edited, forgets what is deleted, records deletions with their time and
 * keeps each account's lastedit_* / lastdelete_* stamps (seconds) true. https on 127.0.0.2:443 and
 * http on 127.0.0.2:80; runs reach it through -Djdk.net.hosts.file=stubs/hosts and the trust store
 * it writes when it starts. Not the real service.
 */
package com.dg.gtd.stubs;

import com.dg.gtd.toodledo.connection.ConnectionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToodledoServer extends Dispatcher {

    static final String APP_ID = "YOUR_APP_ID";
    static final String API_KEY = "YOUR_API_KEY";
    static final String HOST = "api.toodledo.com";
    private static final long KEY_LIFETIME_MS = 4 * 60 * 60 * 1000L;

    /** Task fields with their defaults, as the get call returns them. */
    private static final Object[][] TASK_FIELDS = {
            {"title", ""}, {"tag", ""}, {"folder", 0}, {"context", 0}, {"goal", 0}, {"duedate", 0},
            {"duedatemod", 0}, {"startdate", 0}, {"duetime", 0}, {"starttime", 0}, {"remind", 0},
            {"repeat", ""}, {"repeatfrom", 0}, {"status", 0}, {"length", 0}, {"priority", 0}, {"star", 0},
            {"completed", 0}, {"parent", 0}, {"note", ""}, {"meta", JSONObject.NULL}};
    private static final Object[][] NOTE_FIELDS = {{"title", ""}, {"text", ""}, {"private", 0}, {"folder", 0}};

    /** The kinds of item an account holds, each with the stamp its changes move. */
    static final String[] KINDS = {"folders", "contexts", "goals", "tasks", "notes"};

    public class Account {
        final String userid;
        final String email;
        final String password;
        boolean pro;
        int hidemonths;
        final Map<String, List<JSONObject>> items = new LinkedHashMap<>();
        final Map<String, List<JSONObject>> deleted = new LinkedHashMap<>();
        final Map<String, Long> stamps = new LinkedHashMap<>();

        Account(String userid, String email, String password) {
            this.userid = userid;
            this.email = email;
            this.password = password;
            for (String kind : KINDS) {
                items.put(kind, new ArrayList<>());
                deleted.put(kind, new ArrayList<>());
                stamps.put("lastedit_" + kind, 0L);
            }
            stamps.put("lastdelete_tasks", 0L);
            stamps.put("lastdelete_notes", 0L);
        }

        public String userid() {
            return userid;
        }

        /** Test code only: accounts are free unless a test makes one pro. */
        public void setPro(boolean pro) {
            this.pro = pro;
        }

        public List<JSONObject> list(String kind) {
            return items.get(kind);
        }

        JSONObject find(String kind, long id) {
            for (JSONObject item : items.get(kind)) {
                if (item.optLong("id") == id) {
                    return item;
                }
            }
            return null;
        }

        JSONObject findByName(String kind, String name) {
            for (JSONObject item : items.get(kind)) {
                if (item.optString("name").equalsIgnoreCase(name)) {
                    return item;
                }
            }
            return null;
        }

        void touch(String stamp) {
            stamps.put(stamp, Math.max(stamps.get(stamp), now()));
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> keys = new LinkedHashMap<>();
    private final Map<String, Long> keyCreated = new LinkedHashMap<>();
    private long nextId = 1000;
    private String failPath;
    private int failStatus;
    /** Every request, as "METHOD path?query", for the run's printout. */
    public final List<String> log = new ArrayList<>();
    /** Called on each request before it is answered (the device notes what shows at that moment). */
    Runnable onRequest;
    private MockWebServer https;
    private MockWebServer http;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public Account addAccount(String email, String password) {
        Account account = new Account(Long.toString(nextId++), email, password);
        accounts.put(account.userid, account);
        return account;
    }

    public Account account(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equals(email)) {
                return account;
            }
        }
        throw new IllegalArgumentException("no account " + email);
    }

    /** Seeds accounts and their items from {"accounts":[{"email", "password", "folders":[...], ...}]}. */
    public void seed(JSONObject seed) throws JSONException {
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject given = list.getJSONObject(i);
            Account account = addAccount(given.getString("email"), given.getString("password"));
            account.hidemonths = given.optInt("hidemonths");
            for (String kind : KINDS) {
                JSONArray rows = given.optJSONArray(kind);
                for (int r = 0; rows != null && r < rows.length(); r++) {
                    JSONObject fields = new JSONObject();
                    for (Iterator<String> names = rows.getJSONObject(r).keys(); names.hasNext(); ) {
                        String name = names.next();
                        Object value = rows.getJSONObject(r).get(name);
                        JSONObject named = value instanceof String && name.matches("folder|context|goal") ? account.findByName(name + "s", (String) value) : null;
                        fields.put(name, named != null ? named.get("id") : value instanceof String ? serverValue((String) value) : value);
                    }
                    Object added = add(account, kind, fields);
                    if (added instanceof JSONObject && ((JSONObject) added).has("errorCode")) {
                        throw new IllegalArgumentException(kind + " " + rows.get(r) + ": " + added);
                    }
                }
            }
        }
    }

    /** The next request whose path holds pathPart answers with this HTTP status. */
    public void failOnce(String pathPart, int status) {
        failPath = pathPart;
        failStatus = status;
    }

    /** Forgets every session key, as when they expire. */
    public void expireKeys() {
        keys.clear();
    }

    public void start() throws IOException {
        HeldCertificate certificate = certificate();
        InetAddress address = InetAddress.getByName("127.0.0.2");
        https = new MockWebServer();
        https.setDispatcher(this);
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        https.start(address, 443);
        http = new MockWebServer();
        http.setDispatcher(this);
        http.start(address, 80);
    }

    public void stop() throws IOException {
        if (https != null) {
            https.shutdown();
            http.shutdown();
            https = null;
        }
    }

    /**
     * One certificate for the host per JVM, kept in a file so that every run in the JVM shares it: the
     * plug-in's HTTP client reads the trust store once. The trust store properties are set before the
     * first TLS call.
     */
    private static HeldCertificate certificate() throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "toodledo-stand-in-" + ProcessHandle.current().pid());
        File pem = new File(dir, "server.pem");
        if (pem.exists()) {
            return HeldCertificate.decode(new String(Files.readAllBytes(pem.toPath()), StandardCharsets.UTF_8));
        }
        dir.mkdirs();
        dir.deleteOnExit();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        Files.write(pem.toPath(), (certificate.certificatePem() + certificate.privateKeyPkcs8Pem()).getBytes(StandardCharsets.UTF_8));
        pem.deleteOnExit();
        File store = new File(dir, "truststore.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setCertificateEntry(HOST, (Certificate) certificate.certificate());
            keyStore.store(out, "changeit".toCharArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
        store.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return certificate;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (onRequest != null) {
            onRequest.run();
        }
        log.add(request.getMethod() + " " + url.scheme() + "://" + url.host() + url.encodedPath()
                + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()));
        if (failPath != null && url.encodedPath().contains(failPath)) {
            failPath = null;
            return new MockResponse().setResponseCode(failStatus).setBody("server error");
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        if ("POST".equals(request.getMethod())) {
            HttpUrl form = HttpUrl.get("http://x/?" + request.getBody().readUtf8());
            for (String name : form.queryParameterNames()) {
                params.put(name, form.queryParameter(name));
            }
        }
        try {
            Object answer = answer(url.encodedPath(), params);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
        } catch (JSONException | RuntimeException e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    static JSONObject error(int code, String desc) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorDesc", desc);
    }

    private Object answer(String path, Map<String, String> p) throws JSONException {
        String[] parts = path.replaceFirst("^/2/", "").replace(".php", "").split("/");
        if (parts.length != 2) {
            return error(1, "Unknown call");
        }
        String kind = parts[0];
        String call = parts[1];
        if ("account".equals(kind) && "lookup".equals(call)) {
            return lookup(p);
        }
        if ("account".equals(kind) && "token".equals(call)) {
            return token(p);
        }
        Account account = keys.get(p.get("key"));
        if (account == null || keyCreated.get(p.get("key")) + KEY_LIFETIME_MS < System.currentTimeMillis()) {
            return error(2, "Invalid key");
        }
        if ("account".equals(kind)) {
            return accountInfo(account);
        }
        boolean posted = "tasks".equals(kind) || "notes".equals(kind);
        switch (call) {
            case "get":
                return get(account, kind, p);
            case "deleted":
                return deleted(account, kind, Long.parseLong(p.get("after")));
            case "add":
                return posted ? each(account, kind, call, p) : add(account, kind, named(p));
            case "edit":
                return posted ? each(account, kind, call, p) : edit(account, kind, named(p));
            case "delete":
                return posted ? each(account, kind, call, p) : delete(account, kind, Long.parseLong(p.get("id")));
            default:
                return error(1, "Unknown call");
        }
    }

    private JSONObject lookup(Map<String, String> p) throws JSONException {
        String email = p.get("email");
        if (!APP_ID.equals(p.get("appid")) || email == null
                || !ConnectionHelper.md5(email + API_KEY).equals(p.get("sig"))) {
            return error(101, "Invalid app id or signature");
        }
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email) && account.password.equals(p.get("pass"))) {
                return new JSONObject().put("userid", account.userid);
            }
        }
        return error(102, "Incorrect e-mail or password");
    }

    private JSONObject token(Map<String, String> p) throws JSONException {
        Account account = accounts.get(p.get("userid"));
        if (!APP_ID.equals(p.get("appid")) || account == null
                || !ConnectionHelper.md5(account.userid + API_KEY).equals(p.get("sig"))) {
            return error(101, "Invalid app id or signature");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String key = ConnectionHelper.md5(ConnectionHelper.md5(account.password) + API_KEY + token);
        keys.put(key, account);
        keyCreated.put(key, System.currentTimeMillis());
        return new JSONObject().put("token", token);
    }

    private JSONObject accountInfo(Account a) throws JSONException {
        return new JSONObject().put("userid", a.userid).put("alias", a.email.replaceFirst("@.*", ""))
                .put("pro", a.pro ? "1" : "0").put("dateformat", "0").put("timezone", "0")
                .put("hidemonths", Integer.toString(a.hidemonths)).put("hotlistpriority", "3")
                .put("hotlistduedate", "2").put("hotliststar", "1").put("hotliststatus", "1")
                .put("showtabnums", "1").put("lastedit_folder", a.stamps.get("lastedit_folders"))
                .put("lastedit_context", a.stamps.get("lastedit_contexts"))
                .put("lastedit_goal", a.stamps.get("lastedit_goals")).put("lastedit_location", 0)
                .put("lastedit_task", a.stamps.get("lastedit_tasks"))
                .put("lastdelete_task", a.stamps.get("lastdelete_tasks"))
                .put("lastedit_notebook", a.stamps.get("lastedit_notes"))
                .put("lastdelete_notebook", a.stamps.get("lastdelete_notes"));
    }

    /** The query parameters of a folder, context or goal call as an item. */
    private static JSONObject named(Map<String, String> p) throws JSONException {
        JSONObject item = new JSONObject();
        for (Map.Entry<String, String> entry : p.entrySet()) {
            if (!"key".equals(entry.getKey())) {
                item.put(entry.getKey(), entry.getValue().matches("-?\\d+") ? (Object) Long.valueOf(entry.getValue()) : entry.getValue());
            }
        }
        return item;
    }

    /**
     * Unlike the real Toodledo API v2, where tasks/get returns only a few fixed fields plus those
     * named in its fields parameter, this stub ignores that parameter and returns every stored
     * field of each task.
     */
    private Object get(Account a, String kind, Map<String, String> p) throws JSONException {
        if (!"tasks".equals(kind) && !"notes".equals(kind)) {
            return new JSONArray(a.list(kind));
        }
        long modafter = Long.parseLong(p.getOrDefault("modafter", "0"));
        int comp = Integer.parseInt(p.getOrDefault("comp", "-1"));
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject item : a.list(kind)) {
            boolean completed = item.optLong("completed") > 0;
            if (item.getLong("modified") > modafter && (comp == -1 || (comp == 1) == completed)) {
                matching.add("tasks".equals(kind) ? withChildren(a, item) : item);
            }
        }
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        int num = Integer.parseInt(p.getOrDefault("num", "1000"));
        List<JSONObject> page = matching.subList(Math.min(start, matching.size()), Math.min(start + num, matching.size()));
        JSONArray answer = new JSONArray().put(new JSONObject().put("num", page.size()).put("total", matching.size()));
        for (JSONObject item : page) {
            answer.put(item);
        }
        return answer;
    }

    private JSONObject withChildren(Account a, JSONObject task) throws JSONException {
        int children = 0;
        for (JSONObject other : a.list("tasks")) {
            if (other.optLong("parent") == task.getLong("id")) {
                children++;
            }
        }
        return new JSONObject(task.toString()).put("children", children);
    }

    private JSONArray deleted(Account a, String kind, long after) throws JSONException {
        List<JSONObject> since = new ArrayList<>();
        for (JSONObject gone : a.deleted.get(kind)) {
            if (gone.getLong("stamp") > after) {
                since.add(gone);
            }
        }
        JSONArray answer = new JSONArray().put(new JSONObject().put("num", since.size()));
        for (JSONObject gone : since) {
            answer.put(gone);
        }
        return answer;
    }

    /** Tasks and notes: the posted array, one answer per element. */
    private JSONArray each(Account a, String kind, String call, Map<String, String> p) throws JSONException {
        JSONArray posted = new JSONArray(p.get("tasks".equals(kind) ? "tasks" : "notebooks"));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            Object element = posted.get(i);
            if ("delete".equals(call)) {
                answer.put(delete(a, kind, ((Number) element).longValue()));
            } else {
                Object result = "add".equals(call) ? add(a, kind, (JSONObject) element) : edit(a, kind, (JSONObject) element);
                answer.put(result instanceof JSONArray ? ((JSONArray) result).get(0) : result);
            }
        }
        return answer;
    }

    /** The error for a field naming a folder, context or goal that the account lacks, or null. */
    private JSONObject missingReference(Account a, String kind, JSONObject fields) throws JSONException {
        if (("tasks".equals(kind) || "notes".equals(kind)) && fields.optLong("folder") > 0
                && a.find("folders", fields.optLong("folder")) == null) {
            return error(8, "Invalid folder id");
        }
        return null;
    }

    private boolean nameTaken(Account a, String kind, JSONObject fields, long ownId) {
        if (!fields.has("name") || "tasks".equals(kind) || "notes".equals(kind)) {
            return false;
        }
        JSONObject other = a.findByName(kind, fields.optString("name"));
        return other != null && other.optLong("id") != ownId;
    }

    /** Adds an item; answers an array holding it, or an error. */
    public Object add(Account a, String kind, JSONObject fields) throws JSONException {
        if (fields.optString("name", fields.optString("title")).trim().isEmpty()) {
            return error(3, "Missing name");
        }
        if (nameTaken(a, kind, fields, 0)) {
            return error(5, "Name already in use");
        }
        JSONObject missing = missingReference(a, kind, fields);
        if (missing != null) {
            return missing;
        }
        JSONObject item = new JSONObject().put("id", nextId++);
        switch (kind) {
            case "folders":
                item.put("name", fields.getString("name")).put("archived", fields.optInt("archived"))
                        .put("ord", fields.optInt("ord", nextOrd(a)));
                break;
            case "contexts":
                item.put("name", fields.getString("name"));
                break;
            case "goals":
                item.put("name", fields.getString("name")).put("level", fields.optInt("level"))
                        .put("archived", fields.optInt("archived")).put("contributes", fields.optLong("contributes"))
                        .put("note", fields.optString("note"));
                break;
            default:
                for (Object[] field : "tasks".equals(kind) ? TASK_FIELDS : NOTE_FIELDS) {
                    item.put((String) field[0], fields.has((String) field[0]) ? fields.get((String) field[0]) : field[1]);
                }
                item.put("added", fields.optLong("added") > 0 ? fields.getLong("added") : now());
        }
        stamp(a, kind, item);
        a.list(kind).add(item);
        JSONObject answer = new JSONObject(item.toString());
        if (fields.has("ref")) {
            answer.put("ref", fields.get("ref"));
        }
        return new JSONArray().put(answer);
    }

    /** Edits the fields given of the item with fields' id; answers an array holding it, or an error. */
    public Object edit(Account a, String kind, JSONObject fields) throws JSONException {
        long id = fields.optLong("id");
        JSONObject item = a.find(kind, id);
        if (item == null) {
            return "tasks".equals(kind) || "notes".equals(kind) ? error(7, "Invalid id " + id) : error(4, "Invalid id " + id);
        }
        if (nameTaken(a, kind, fields, id)) {
            return error(5, "Name already in use");
        }
        JSONObject missing = missingReference(a, kind, fields);
        if (missing != null) {
            return missing;
        }
        for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
            String name = names.next();
            if (item.has(name) && !"id".equals(name) && !"modified".equals(name) && !"added".equals(name)) {
                item.put(name, fields.get(name));
            }
        }
        stamp(a, kind, item);
        return new JSONArray().put(new JSONObject(item.toString()));
    }

    /**
     * Deletes an item and records the deletion; tasks and notes in a deleted folder, context or goal
     * lose that reference.
     */
    public JSONObject delete(Account a, String kind, long id) throws JSONException {
        JSONObject item = a.find(kind, id);
        if (item == null) {
            return "tasks".equals(kind) ? error(7, "Invalid id " + id) : error(4, "Invalid id " + id);
        }
        a.list(kind).remove(item);
        long stamp = now();
        a.deleted.get(kind).add(new JSONObject().put("id", id).put("stamp", stamp));
        a.stamps.put("lastdelete_" + kind, Math.max(a.stamps.getOrDefault("lastdelete_" + kind, 0L), stamp));
        a.touch("lastedit_" + kind);
        String reference = kind.substring(0, kind.length() - 1);
        for (String other : "tasks".equals(kind) || "notes".equals(kind) ? new String[0] : new String[] {"tasks", "notes"}) {
            for (JSONObject row : a.list(other)) {
                if (row.has(reference) && row.optLong(reference) == id) {
                    row.put(reference, 0);
                    stamp(a, other, row);
                }
            }
        }
        return new JSONObject().put("deleted", id);
    }

    private static int nextOrd(Account a) {
        int last = 0;
        for (JSONObject folder : a.list("folders")) {
            last = Math.max(last, folder.optInt("ord"));
        }
        return last + 1;
    }

    private static void stamp(Account a, String kind, JSONObject item) throws JSONException {
        a.touch("lastedit_" + kind);
        if ("tasks".equals(kind) || "notes".equals(kind)) {
            item.put("modified", now());
        }
    }

    public synchronized String dump() throws JSONException {
        StringBuilder out = new StringBuilder();
        for (Account a : accounts.values()) {
            out.append("account ").append(a.email).append(" (userid ").append(a.userid).append(a.pro ? ", pro" : ", free")
                    .append(") ").append(new JSONObject(a.stamps)).append('\n');
            for (String kind : KINDS) {
                out.append("  ").append(kind).append(": ").append(a.list(kind).size()).append('\n');
                for (JSONObject item : a.list(kind)) {
                    out.append("    ").append(item).append('\n');
                }
                if (!a.deleted.get(kind).isEmpty()) {
                    out.append("    deleted: ").append(new JSONArray(a.deleted.get(kind))).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};

    static Long parseDate(String value, TimeZone zone) {
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(zone);
            parser.setLenient(false);
            try {
                if (value.length() == format.replace("'", "").length()) {
                    return parser.parse(value).getTime();
                }
            } catch (ParseException e) {
                // not this format
            }
        }
        return null;
    }

    /** A server value: numbers stay numbers; a date is the server's seconds of that wall-clock time. */
    static Object serverValue(String value) {
        if (value.matches("-?\\d+")) {
            return Long.valueOf(value);
        }
        Long date = parseDate(value, TimeZone.getTimeZone("GMT"));
        return date == null ? value : date / 1000;
    }
}
