/*
 * Stand-in for the school-bus backend (see ../shared/SERVER.md for the contract it keeps): an HTTPS
 * server on 127.0.0.1:8080 that serves the app's api0 calls from stubs/server/data.json, keeping
 * every change in memory while it runs. The hosts file beside it points the app's server names
 * here; its key is target/stubserver.p12, which build/resources.sh makes and the tests' JVM trusts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    private static BackendServer instance;

    private final HttpsServer server;
    private JSONObject data;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once; later calls return the running one. */
    public static synchronized BackendServer start() throws Exception {
        if (instance == null) instance = new BackendServer();
        return instance;
    }

    /** Stops the server; the next start() opens a new one. */
    public static synchronized void stop() {
        if (instance != null) instance.server.stop(0);
        instance = null;
    }

    private BackendServer() throws Exception {
        reset();
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubserver.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api0/", this::handle);
        server.start();
    }

    /** Reloads the data file and forgets tokens and PINs. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8"));
        tokens.clear();
        pins.clear();
    }

    /** The data as it stands now. */
    public synchronized JSONObject data() {
        return data;
    }

    /** The last PIN issued to a phone (the SMS is not sent). */
    public synchronized String pinFor(String phone) {
        return pins.get(phone);
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            String uri = exchange.getRequestURI().getPath().substring("/api0/".length());
            String body = read(exchange.getRequestBody());
            Object reply;
            if (uri.equals("update")) {
                reply = update(new JSONObject(body));
            } else {
                reply = answer(uri, form(body));
            }
            byte[] out = reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String uri, Map<String, String> form) throws Exception {
        switch (uri) {
            case "signin":
                return signin(form);
            case "getpin":
                return getpin(form);
            case "signup":
                return signup(form);
            case "resetpassword":
                return resetpassword(form);
        }
        Integer parentId = tokens.get(form.get("token"));
        if (parentId == null) return new JSONObject().put("code", -999).put("msg", "Signed out");
        JSONObject parent = find(data.getJSONArray("parents"), "id", parentId);
        switch (uri) {
            case "logout":
                tokens.remove(form.get("token"));
                return ok(null);
            case "monitor/feedback":
                append("feedback", new JSONObject().put("parent", parentId)
                        .put("contact", form.get("contact")).put("content", form.get("content")));
                return ok(null);
            case "monitor/messages":
                return ok(messages(parentId, null));
            case "monitor/message_filter":
                return ok(messages(parentId, form.get("key")));
            case "monitor/message_count": {
                int count = 0;
                for (JSONObject m : list(data.getJSONArray("messages"))) {
                    if (m.getInt("parent") == parentId && !m.getBoolean("read")) count++;
                }
                return ok(count);
            }
            case "monitor/message_markall":
                for (JSONObject m : list(data.getJSONArray("messages"))) {
                    if (m.getInt("parent") == parentId) m.put("read", true);
                }
                return ok(null);
            case "monitor/message_del": {
                List<String> ids = java.util.Arrays.asList(form.get("id").split(","));
                JSONArray kept = new JSONArray();
                for (JSONObject m : list(data.getJSONArray("messages"))) {
                    if (m.getInt("parent") != parentId || !ids.contains(Integer.toString(m.getInt("id")))) kept.put(m);
                }
                data.put("messages", kept);
                return ok(null);
            }
            case "monitor/saveMsgSign":
                parent.put("msgSign", Integer.parseInt(form.get("msg_sign")));
                return ok(null);
            case "monitor/loadSetting":
                return new JSONObject().put("code", 0).put("msg", data.getJSONObject("school").getString("params"));
            case "monitor/students":
                return ok(students(parent));
            case "monitor/realtimes":
                return ok(realtimes(parent, form.get("studentId")));
            case "monitor/events":
                return ok(events(parent, Integer.parseInt(form.get("type"))));
            case "monitor/saveevents":
                return saveevent(parent, form);
            case "monitor/cancelevents": {
                JSONArray kept = new JSONArray();
                for (JSONObject e : list(data.getJSONArray("events"))) {
                    if (!(e.getInt("id") == Integer.parseInt(form.get("id")) && e.getInt("t") == Integer.parseInt(form.get("type")))) kept.put(e);
                }
                data.put("events", kept);
                return ok(null);
            }
            case "monitor/record":
                return ok(new JSONObject().put("students", students(parent)).put("sri", records(parent)));
        }
        return new JSONObject().put("code", 1).put("msg", "Unknown request: " + uri);
    }

    private JSONObject signin(Map<String, String> form) throws Exception {
        JSONObject parent = find(data.getJSONArray("parents"), "account", form.get("account"));
        if (parent == null || !parent.getString("password").equals(form.get("password"))) {
            return new JSONObject().put("code", 1).put("msg", "Wrong account or password");
        }
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, parent.getInt("id"));
        JSONObject user = new JSONObject();
        for (String key : new String[]{"id", "aid", "account", "name", "school", "compus", "msgSign"}) {
            user.put(key, parent.get(key));
        }
        return ok(new JSONObject().put("token", token).put("user", user));
    }

    private JSONObject getpin(Map<String, String> form) throws Exception {
        String phone = form.get("phone");
        boolean reset = "true".equals(form.get("reset"));
        boolean known = find(data.getJSONArray("parents"), "account", phone) != null;
        if (reset && !known) return new JSONObject().put("code", 1).put("msg", "No account has this phone number");
        if (!reset && known) return new JSONObject().put("code", 1).put("msg", "This phone number is registered already");
        String pin = String.format("%06d", random.nextInt(1000000));
        pins.put(phone, pin);
        System.out.println("[stand-in server] PIN for " + phone + ": " + pin);
        return ok(null);
    }

    private JSONObject signup(Map<String, String> form) throws Exception {
        String phone = form.get("phone");
        if (phone == null || pins.get(phone) == null || !pins.get(phone).equals(form.get("pin"))) {
            return new JSONObject().put("code", 1).put("msg", "Wrong PIN");
        }
        if (find(data.getJSONArray("parents"), "account", phone) != null) {
            return new JSONObject().put("code", 1).put("msg", "This phone number is registered already");
        }
        pins.remove(phone);
        JSONArray parents = data.getJSONArray("parents");
        parents.put(new JSONObject().put("id", parents.length() + 1).put("aid", "parent" + (parents.length() + 1))
                .put("account", phone).put("name", phone).put("password", form.get("password"))
                .put("school", data.getJSONObject("school").getInt("id")).put("compus", "").put("msgSign", 1)
                .put("students", new JSONArray()));
        return ok(null);
    }

    private JSONObject resetpassword(Map<String, String> form) throws Exception {
        String account = form.get("account");
        JSONObject parent = find(data.getJSONArray("parents"), "account", account);
        String old = form.get("oldPassword");
        if (parent == null || old == null) return new JSONObject().put("code", 1).put("msg", "No such account");
        if (old.equals(parent.getString("password"))) {
            parent.put("password", form.get("password"));
        } else if (old.equals(pins.get(account))) {
            pins.remove(account);
            parent.put("password", form.get("password"));
        } else {
            return new JSONObject().put("code", 1).put("msg", "Wrong password or PIN");
        }
        return ok(null);
    }

    private JSONArray messages(int parentId, String key) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : list(data.getJSONArray("messages"))) {
            if (m.getInt("parent") != parentId) continue;
            if (key != null && !m.getString("sender").contains(key) && !m.getString("content").contains(key)) continue;
            found.add(new JSONObject().put("id", m.get("id")).put("senderType", m.get("senderType"))
                    .put("sender", m.get("sender")).put("time", m.get("time")).put("content", m.get("content")));
        }
        found.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return new JSONArray(found);
    }

    private List<JSONObject> children(JSONObject parent) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray ids = parent.getJSONArray("students");
        for (int i = 0; i < ids.length(); i++) {
            found.add(find(data.getJSONArray("students"), "id", ids.getInt(i)));
        }
        return found;
    }

    private JSONArray students(JSONObject parent) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject s : children(parent)) {
            out.put(copy(s, "id", "name", "rollNo", "schoolType", "photoSig", "male"));
        }
        return out;
    }

    private JSONArray realtimes(JSONObject parent, String studentId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject s : children(parent)) {
            if (studentId != null && s.getInt("id") != Integer.parseInt(studentId)) continue;
            JSONObject item = new JSONObject().put("student", copy(s, "id", "name", "male", "photoKey", "allowTemp"));
            JSONObject station = find(data.getJSONArray("stations"), "id", s.getInt("stationId"));
            JSONObject last = null;
            for (JSONObject r : list(data.getJSONArray("records"))) {
                if (r.getInt("studentId") == s.getInt("id") && (last == null || r.getLong("time") > last.getLong("time"))) last = r;
            }
            if (last != null) {
                item.put("sri", new JSONObject().put("address", last.getString("address")).put("lineName", last.getString("lineName"))
                        .put("station", new JSONObject().put("address", station.getString("address")))
                        .put("up", last.getBoolean("up")).put("time", last.getLong("time")));
            }
            item.put("school", copy(data.getJSONObject("school"), "id", "name", "address", "latitude", "longitude"))
                    .put("home", s.getJSONObject("home"));
            JSONArray bus = new JSONArray();
            JSONObject line = find(data.getJSONArray("lines"), "id", s.getInt("lineId"));
            if (line.getBoolean("running")) {
                bus.put(new JSONObject().put("line", new JSONObject().put("name", line.getString("name")))
                        .put("state", new JSONObject().put("lineId", line.getInt("id"))).put("gps", line.getJSONObject("gps"))
                        .put("station", station).put("commander", line.getJSONObject("commander")));
            }
            out.put(item.put("bus", bus));
        }
        return out;
    }

    private JSONObject events(JSONObject parent, int type) throws Exception {
        JSONArray s = new JSONArray();
        List<String> mine = new ArrayList<>();
        for (JSONObject child : children(parent)) {
            s.put(copy(child, "id", "name"));
            mine.add(Integer.toString(child.getInt("id")));
        }
        JSONArray r = new JSONArray();
        for (JSONObject e : list(data.getJSONArray("events"))) {
            if (e.getInt("t") != type || !mine.containsAll(java.util.Arrays.asList(e.getString("studentIds").split(",")))) continue;
            JSONObject item = copy(e, "id", "beginDate", "studentIds", "remark", "type");
            if (e.has("endDate")) item.put("endDate", e.getLong("endDate"));
            r.put(item);
        }
        return new JSONObject().put("s", s).put("r", r);
    }

    private JSONObject saveevent(JSONObject parent, Map<String, String> form) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        int id = 0;
        for (JSONObject e : list(data.getJSONArray("events"))) id = Math.max(id, e.getInt("id"));
        JSONObject event = new JSONObject().put("id", id + 1).put("t", Integer.parseInt(form.get("t")))
                .put("beginDate", day.parse(form.get("beginDateInt")).getTime())
                .put("studentIds", form.get("studentIds")).put("remark", form.containsKey("remark") ? form.get("remark") : "")
                .put("type", form.containsKey("type") ? form.get("type") : "");
        if (form.get("endDateInt") != null) event.put("endDate", day.parse(form.get("endDateInt")).getTime());
        data.getJSONArray("events").put(event);
        return ok(null);
    }

    private JSONArray records(JSONObject parent) throws Exception {
        List<Integer> mine = new ArrayList<>();
        for (JSONObject child : children(parent)) mine.add(child.getInt("id"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : list(data.getJSONArray("records"))) {
            if (!mine.contains(r.getInt("studentId"))) continue;
            JSONObject station = find(data.getJSONArray("stations"), "id", r.getInt("stationId"));
            found.add(copy(r, "studentId", "time", "up", "address", "lineName", "replaced", "latitude", "longitude")
                    .put("station", new JSONObject().put("name", station.getString("name"))));
        }
        found.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return new JSONArray(found);
    }

    private JSONObject update(JSONObject request) throws Exception {
        JSONObject update = data.getJSONObject("update");
        if (update.getInt("verCode") <= request.optInt("vc")) return new JSONObject().put("success", false);
        return copy(update, "verName", "verCode", "message", "url").put("success", true);
    }

    private void append(String name, JSONObject item) throws Exception {
        if (!data.has(name)) data.put(name, new JSONArray());
        data.getJSONArray(name).put(item);
    }

    private static JSONObject ok(Object value) throws Exception {
        JSONObject reply = new JSONObject().put("code", 0);
        if (value != null) reply.put("data", value);
        return reply;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject to = new JSONObject();
        for (String key : keys) to.put(key, from.get(key));
        return to;
    }

    private static JSONObject find(JSONArray array, String key, Object value) {
        for (JSONObject item : list(array)) {
            if (String.valueOf(value).equals(String.valueOf(item.opt(key)))) return item;
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), "UTF-8");
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
