/*
 * Stand-in for the app's backend server (the society server behind backend.example,
 * society-portal.example, visitors-api.example, society-backend.example, api.visitors.example and
 * gatekeeper.example), which can't be had. A JDK HttpsServer on 127.0.0.1:443 inside the test JVM,
 * with the key in stubs/backend.p12; stubs/hosts points those hosts here. Every path is served on
 * every host. It keeps its own state, seeded from stubs/backend/seed.json, computes each answer
 * from the request and that state, and refuses calls without an X-Auth-Token issued by app_login.
 *
 * The state lives in one JDK map kept in the system properties, so every Robolectric sandbox
 * class loader that loads this class sees the one server and its state.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class BackendServer {
    private static final String TAG = "BackendServer";
    private static final String STATE_KEY = "backend.BackendServer.state";
    private static final String IMAGE_BASE = "https://gatekeeper.example/public/images/";
    private static final String NO_IMAGE = IMAGE_BASE + "Not_available_icon.jpg";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private BackendServer() {
    }

    // ---------------------------------------------------------------- test-facing API

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        Map<String, Object> s = state();
        synchronized (s) {
            if (s.get("server") != null) {
                return;
            }
            if (s.get("society") == null) {
                seed(s);
            }
            try {
                SSLContext ssl = sslContext();
                final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", BackendServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, TAG);
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits daemon status from the thread that starts it.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                s.put("server", server);
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in could not start", e);
            }
        }
    }

    /** Back to the seed: data, sessions, records, uploaded images and steering. */
    public static void reset() {
        Map<String, Object> s = state();
        synchronized (s) {
            seed(s);
        }
    }

    /** Logs an account in as app_login would and returns its X-Auth-Token. */
    public static String login(String mobileNo) {
        Map<String, Object> s = state();
        synchronized (s) {
            Map<String, Object> account = find(list(s, "accounts"), "mobile_no", mobileNo);
            if (account == null) {
                throw new IllegalArgumentException("no account " + mobileNo);
            }
            return issueToken(s, account);
        }
    }

    public static List<Map<String, Object>> logins() {
        return records("logins");
    }

    public static List<Map<String, Object>> logouts() {
        return records("logouts");
    }

    /** Panic requests received from guard_panick_request. */
    public static List<Map<String, Object>> alerts() {
        return records("alerts");
    }

    public static List<Map<String, Object>> callHistories() {
        return records("call_histories");
    }

    /** Accepted add_new_visitor_extended requests; photos replaced by their URLs, plus visit_ids. */
    public static List<Map<String, Object>> addedVisitors() {
        return records("added_visitors");
    }

    public static List<Map<String, Object>> outTimes() {
        return records("out_times");
    }

    public static List<Map<String, Object>> statusUpdates() {
        return records("status_updates");
    }

    public static List<Map<String, Object>> memberEntries() {
        return records("member_entries");
    }

    /** Every request received at an endpoint (e.g. "app_login"): method, host, token, body. */
    public static List<Map<String, Object>> requests(String endpoint) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records("requests")) {
            if (endpoint.equals(r.get("endpoint"))) {
                out.add(r);
            }
        }
        return out;
    }

    /** All visits of the log, as the lists send them. */
    public static List<Map<String, Object>> visits() {
        Map<String, Object> s = state();
        synchronized (s) {
            return new ArrayList<>(list(s, "visits"));
        }
    }

    public static Map<String, Object> visit(long id) {
        Map<String, Object> s = state();
        synchronized (s) {
            return find(list(s, "visits"), "id", String.valueOf(id));
        }
    }

    /** The live society record (id, name, intercom_enabled, visitor_image_optional). */
    public static Map<String, Object> society() {
        return (Map<String, Object>) state().get("society");
    }

    /** The live list of visit reasons. */
    public static List<Object> reasons() {
        return (List<Object>) state().get("reasons");
    }

    /** The live list of the society's flats, as the wings-and-flats answers send them. */
    public static List<Map<String, Object>> flats() {
        return (List<Map<String, Object>>) state().get("flats");
    }

    /** The bytes of a served image, by file name or URL; null when there is none. */
    public static byte[] image(String nameOrUrl) {
        String name = nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1);
        Map<String, Object> s = state();
        synchronized (s) {
            return ((Map<String, byte[]>) s.get("images")).get(name);
        }
    }

    /** The next request to the endpoint gets no answer for millis, then its connection closes. */
    public static void stallNext(String endpoint, long millis) {
        steer(endpoint, obj("kind", "stall", "millis", millis));
    }

    /** The next request to the endpoint is refused: success false with the message. */
    public static void refuseNext(String endpoint, String message) {
        steer(endpoint, obj("kind", "refuse", "message", message));
    }

    /** The next request to the endpoint gets a cut-off answer (an I/O error, not a timeout). */
    public static void dropNext(String endpoint) {
        steer(endpoint, obj("kind", "drop"));
    }

    // ---------------------------------------------------------------- state

    private static Map<String, Object> state() {
        synchronized (System.getProperties()) {
            Object s = System.getProperties().get(STATE_KEY);
            if (s == null) {
                s = new HashMap<String, Object>();
                System.getProperties().put(STATE_KEY, s);
            }
            return (Map<String, Object>) s;
        }
    }

    private static void seed(Map<String, Object> s) {
        Map<String, Object> seed = (Map<String, Object>) toJava(JsonParser.parseString(
                new String(readFile("stubs/backend/seed.json"), StandardCharsets.UTF_8)));
        s.put("society", seed.get("society"));
        s.put("accounts", seed.get("accounts"));
        s.put("reasons", seed.get("reasons"));
        s.put("members", seed.get("members"));
        List<Map<String, Object>> flats = new ArrayList<>();
        for (Map<String, Object> wing : (List<Map<String, Object>>) seed.get("wings")) {
            for (Map<String, Object> flat : (List<Map<String, Object>>) wing.get("flats")) {
                flat.put("wing_name", wing.get("name"));
                flats.add(flat);
            }
        }
        s.put("flats", flats);
        Map<String, byte[]> images = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("images")).entrySet()) {
            images.put(e.getKey(), Base64.getDecoder().decode((String) e.getValue()));
        }
        s.put("images", images);
        List<Map<String, Object>> preApproved = new ArrayList<>();
        for (Map<String, Object> p : (List<Map<String, Object>>) seed.get("pre_approved")) {
            p.put("visit_date", LocalDate.now().plusDays(num(p.remove("visit_days"))).toString());
            preApproved.add(p);
        }
        s.put("pre_approved", preApproved);
        List<Map<String, Object>> visits = new ArrayList<>();
        long maxId = 0;
        for (Map<String, Object> v : (List<Map<String, Object>>) seed.get("visitors")) {
            long day = num(v.remove("day"));
            LocalDateTime in = seedTime(day, num(v.remove("in_minutes_ago")), null);
            Object outAgo = v.remove("out_minutes_ago");
            v.put("id", num(v.get("id")));
            v.put("wing_flat_id", str(v.get("wing_flat_id")));
            v.put("society_id", str(((Map<String, Object>) seed.get("society")).get("id")));
            v.put("visit_date_time", TIME.format(in));
            v.put("intime", TIME.format(in));
            v.put("outtime", outAgo == null ? null : TIME.format(seedTime(day, num(outAgo), in)));
            v.put("entry_type", "seed");
            if (!v.containsKey("reason_for_reject")) {
                v.put("reason_for_reject", null);
            }
            for (String key : new String[]{"selfie_pic", "photo_id", "vehical_img"}) {
                v.put(key, imageUrl((String) v.get(key)));
            }
            maxId = Math.max(maxId, num(v.get("id")));
            visits.add(v);
        }
        s.put("visits", visits);
        s.put("next_visit_id", maxId + 1);
        s.put("next_upload", 1L);
        s.put("sessions", new HashMap<String, Map<String, Object>>());
        s.put("records", new HashMap<String, List<Map<String, Object>>>());
        s.put("steering", new HashMap<String, LinkedList<Map<String, Object>>>());
    }

    /** A time on the given day (0 today, -1 yesterday...) minutes before now's time of day. */
    private static LocalDateTime seedTime(long day, long minutesAgo, LocalDateTime notBefore) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime t = now.minusMinutes(minutesAgo);
        if (day == 0) {
            if (t.toLocalDate().isBefore(now.toLocalDate())) {
                t = now.toLocalDate().atStartOfDay();
            }
        } else {
            t = now.toLocalDate().plusDays(day).atTime(t.toLocalTime());
        }
        return notBefore != null && t.isBefore(notBefore) ? notBefore : t;
    }

    private static byte[] readFile(String relative) {
        File f = new File(relative);
        if (!f.exists() && System.getProperty("basedir") != null) {
            f = new File(System.getProperty("basedir"), relative);
        }
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f.getAbsolutePath(), e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        File p12 = new File("stubs/backend.p12");
        if (!p12.exists() && System.getProperty("javax.net.ssl.trustStore") != null) {
            p12 = new File(System.getProperty("javax.net.ssl.trustStore"));
        }
        try (InputStream in = new FileInputStream(p12)) {
            keyStore.load(in, password);
        }
        // The first provider's TLS: under Robolectric that is Conscrypt, whose EC parameters
        // SunJSSE's own TLS cannot initialise with.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext ssl = SSLContext.getInstance("TLS");
        kmf.init(keyStore, password);
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static List<Map<String, Object>> records(String kind) {
        Map<String, Object> s = state();
        synchronized (s) {
            return new ArrayList<>(record(s, kind));
        }
    }

    private static List<Map<String, Object>> record(Map<String, Object> s, String kind) {
        Map<String, List<Map<String, Object>>> records =
                (Map<String, List<Map<String, Object>>>) s.get("records");
        List<Map<String, Object>> l = records.get(kind);
        if (l == null) {
            l = new ArrayList<>();
            records.put(kind, l);
        }
        return l;
    }

    private static void steer(String endpoint, Map<String, Object> action) {
        Map<String, Object> s = state();
        synchronized (s) {
            Map<String, LinkedList<Map<String, Object>>> steering =
                    (Map<String, LinkedList<Map<String, Object>>>) s.get("steering");
            String name = endpoint.substring(endpoint.lastIndexOf('/') + 1);
            if (!steering.containsKey(name)) {
                steering.put(name, new LinkedList<>());
            }
            steering.get(name).add(action);
        }
    }

    private static String issueToken(Map<String, Object> s, Map<String, Object> account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        ((Map<String, Map<String, Object>>) s.get("sessions")).put(token, account);
        return token;
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] raw = readAll(ex.getRequestBody());
            String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            Map<String, Object> s = state();
            Map<String, Object> body;
            try {
                body = parseBody(ex, new String(raw, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 400, json(fail("Malformed request body")));
                return;
            }
            Map<String, Object> action;
            synchronized (s) {
                record(s, "requests").add(obj("endpoint", name, "method", ex.getRequestMethod(),
                        "host", ex.getRequestHeaders().getFirst("Host"), "token", token, "body", body));
                LinkedList<Map<String, Object>> queue =
                        ((Map<String, LinkedList<Map<String, Object>>>) s.get("steering")).get(name);
                action = queue == null ? null : queue.poll();
            }
            if (action != null && steered(ex, action)) {
                return;
            }
            if (path.startsWith("/public/images/")) {
                byte[] img = image(name);
                if (img == null) {
                    send(ex, 404, json(fail("No such image")));
                } else {
                    send(ex, 200, img, contentType(img));
                }
                return;
            }
            if (!path.startsWith("/api/v1/")) {
                send(ex, 404, json(fail("No such endpoint")));
                return;
            }
            Map<String, Object> reply;
            synchronized (s) {
                Map<String, Object> account = token == null ? null
                        : ((Map<String, Map<String, Object>>) s.get("sessions")).get(token);
                if (!"app_login".equals(name) && account == null) {
                    send(ex, 401, json(fail("Unauthorized: invalid or missing X-Auth-Token")));
                    return;
                }
                reply = answer(s, name, body, account, token);
            }
            if (reply == null) {
                send(ex, 404, json(fail("No such endpoint")));
            } else {
                send(ex, 200, json(reply));
            }
        } catch (IOException e) {
            // The client went away (e.g. after its read timeout).
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, json(fail("Server error: " + e)));
        } finally {
            ex.close();
        }
    }

    private static boolean steered(HttpExchange ex, Map<String, Object> action) throws IOException {
        String kind = (String) action.get("kind");
        if ("stall".equals(kind)) {
            try {
                Thread.sleep(num(action.get("millis")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return true;
        }
        if ("refuse".equals(kind)) {
            send(ex, 200, json(fail((String) action.get("message"))));
            return true;
        }
        if ("drop".equals(kind)) {
            ex.sendResponseHeaders(200, 64);
            OutputStream out = ex.getResponseBody();
            out.write("{\"success\":".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        }
        return false;
    }

    private static Map<String, Object> parseBody(HttpExchange ex, String text) {
        Map<String, Object> body = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            body.putAll(parseForm(query));
        }
        if (text.trim().startsWith("{")) {
            body.putAll((Map<String, Object>) toJava(JsonParser.parseString(text).getAsJsonObject()));
        } else if (!text.trim().isEmpty()) {
            body.putAll(parseForm(text.trim()));
        }
        return body;
    }

    private static Map<String, Object> parseForm(String text) {
        Map<String, Object> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String json) {
        send(ex, code, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException e) {
            // The client went away.
        }
    }

    private static String contentType(byte[] img) {
        return img.length > 3 && img[0] == (byte) 0x89 && img[1] == 'P' ? "image/png" : "image/jpeg";
    }

    // ---------------------------------------------------------------- endpoints

    private static Map<String, Object> answer(Map<String, Object> s, String name, Map<String, Object> req,
                                              Map<String, Object> account, String token) {
        switch (name) {
            case "app_login":
                return login(s, req);
            case "device_logout":
                ((Map<String, Object>) s.get("sessions")).remove(token);
                record(s, "logouts").add(obj("mobile_no", account.get("mobile_no"), "token", token,
                        "time", now()));
                return ok("Logged out successfully");
            case "get_society_wing_flats":
                return wingFlats(s);
            case "get_society_visit_reasons_array":
                return obj("success", true, "reasons", s.get("reasons"));
            case "check_number_status":
                return checkNumber(s, str(req.get("phone_number")));
            case "add_new_visitor_extended":
                return addVisitor(s, req, account);
            case "add_visitor_outtime":
                return outTime(s, req, account);
            case "update_visitor_request_status":
                return updateStatus(s, req, account);
            case "get_society_pa_visitors":
                return preApproved(s);
            case "get_visitor_detail_by_qr_adv":
                return qrDetail(s, str(req.get("qr_code")));
            case "fast_member_entry":
                return memberEntry(s, str(req.get("member_id")), account);
            case "guard_panick_request":
                record(s, "alerts").add(obj("guard_id", account.get("id"), "guard_name", account.get("name"),
                        "mobile_no", account.get("mobile_no"), "society_id", str(society(s).get("id")),
                        "time", now()));
                return ok("Emergency alert sent to the society");
            case "save_intercom_call_history":
                return callHistory(s, req, account);
            case "get_society_declined_visitors":
                return visitorList(s, "rejected");
            case "get_society_active_visitors":
                return visitorList(s, "pending", "accepted");
            case "get_society_visitor_log":
                return visitorLog(s, req);
            default:
                return null;
        }
    }

    private static Map<String, Object> login(Map<String, Object> s, Map<String, Object> req) {
        String mobile = str(req.get("mobile_no"));
        String password = str(req.get("password"));
        if (isEmpty(mobile) || isEmpty(password)) {
            return fail("Mobile number and password are required");
        }
        Map<String, Object> account = find(list(s, "accounts"), "mobile_no", mobile);
        if (account == null || !password.equals(account.get("password"))) {
            return fail("Invalid mobile number or password");
        }
        String token = issueToken(s, account);
        Map<String, Object> society = society(s);
        record(s, "logins").add(obj("mobile_no", mobile, "device_id", str(req.get("device_id")),
                "user_type_id", str(req.get("user_type_id")), "token", token, "time", now()));
        return obj("success", true, "message", "Welcome " + account.get("name"),
                "apikey", token, "user_id", account.get("id"), "name", account.get("name"),
                "user_type", account.get("user_type"),
                "society_id", str(society.get("id")), "society_name", society.get("name"),
                "society_intercom_enabled", Boolean.TRUE.equals(society.get("intercom_enabled")),
                "visitor_image_optional", num(society.get("visitor_image_optional")));
    }

    private static Map<String, Object> wingFlats(Map<String, Object> s) {
        Map<String, Object> society = society(s);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : list(s, "flats")) {
            out.add(obj("id", f.get("id"), "wing_name", f.get("wing_name"), "flat_no", f.get("flat_no"),
                    "owner_name", f.get("owner_name"), "mobile_no", f.get("mobile_no"),
                    "intercom_settings", obj("phone_number", f.get("phone_number"),
                            "phone_number_alt", f.get("phone_number_alt"),
                            "number_shareable", f.get("number_shareable"))));
        }
        return obj("success", true, "society_details", obj("id", society.get("id"),
                "society_name", society.get("name"), "intercom_enabled", society.get("intercom_enabled"),
                "visitor_image_optional", num(society.get("visitor_image_optional"))),
                "wings_flats", out);
    }

    private static Map<String, Object> checkNumber(Map<String, Object> s, String phone) {
        List<Map<String, Object>> visits = new ArrayList<>();
        for (Map<String, Object> v : list(s, "visits")) {
            if (!isEmpty(phone) && phone.equals(v.get("mobile_no"))) {
                visits.add(v);
            }
        }
        if (visits.isEmpty()) {
            return obj("success", false, "status", false, "message", "No visitor with this number",
                    "user", null, "visit_history", new ArrayList<>());
        }
        visits.sort(LATEST_FIRST);
        Map<String, Object> last = visits.get(0);
        Map<String, Object> user = obj("id", last.get("id"), "first_name", last.get("first_name"),
                "last_name", last.get("last_name"), "mobile_no", phone, "vehicle_no", last.get("vehicle_no"),
                "reason_of_visit", last.get("reason_of_visit"), "society_id", last.get("society_id"),
                "qr_code_id", null, "is_deleted", "0", "created_by", null, "updated_by", null,
                "created_at", visits.get(visits.size() - 1).get("visit_date_time"),
                "updated_at", last.get("visit_date_time"));
        // Each photo from the latest visit that has one; "" when none has.
        for (String key : new String[]{"selfie_pic", "photo_id", "vehical_img"}) {
            user.put(key, "");
            for (Map<String, Object> v : visits) {
                if (!NO_IMAGE.equals(v.get(key))) {
                    user.put(key, v.get(key));
                    break;
                }
            }
        }
        List<Object> history = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> v : visits) {
            Map<String, Object> flat = flat(s, v.get("wing_flat_id"));
            if (flat != null && !seen.contains(str(flat.get("id")))) {
                seen.add(str(flat.get("id")));
                history.add(obj("wing_flat_id", flat.get("id"), "wing_name", flat.get("wing_name"),
                        "flat_no", flat.get("flat_no")));
            }
        }
        return obj("success", true, "status", true, "message", "Visitor found", "user", user,
                "visit_history", history);
    }

    private static Map<String, Object> addVisitor(Map<String, Object> s, Map<String, Object> req,
                                                  Map<String, Object> account) {
        String mobile = str(req.get("mobile_no"));
        if (isEmpty(mobile)) {
            return fail("mobile_no is required");
        }
        Object ids = req.get("wing_flat_id");
        List<Object> flatIds = ids instanceof List ? (List<Object>) ids
                : ids == null ? new ArrayList<>() : Collections.singletonList(ids);
        if (flatIds.isEmpty()) {
            return fail("Select at least one flat");
        }
        List<Map<String, Object>> flats = new ArrayList<>();
        for (Object id : flatIds) {
            Map<String, Object> flat = flat(s, id);
            if (flat == null) {
                return fail("Unknown flat " + str(id));
            }
            flats.add(flat);
        }
        long upload = num(s.get("next_upload"));
        Map<String, String> photos = new HashMap<>();
        for (String key : new String[]{"selfie_pic", "photo_id", "vehical_img"}) {
            String base64 = str(req.get(key));
            if (isEmpty(base64)) {
                continue;
            }
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                return fail("Invalid image in " + key);
            }
            String file = "upload_" + upload + "_" + key
                    + (contentType(bytes).endsWith("png") ? ".png" : ".jpg");
            ((Map<String, byte[]>) s.get("images")).put(file, bytes);
            photos.put(key, IMAGE_BASE + file);
        }
        s.put("next_upload", upload + 1);
        String name = str(req.get("visitor_name")) == null ? "" : str(req.get("visitor_name")).trim();
        int space = name.indexOf(' ');
        boolean admitted = Boolean.TRUE.equals(req.get("silent_entry"))
                || "pre_approved".equals(req.get("entry_type"));
        String status = admitted ? "accepted" : "pending";
        String time = now();
        List<Object> visitIds = new ArrayList<>();
        List<Object> phones = new ArrayList<>();
        for (Map<String, Object> flat : flats) {
            long id = num(s.get("next_visit_id"));
            s.put("next_visit_id", id + 1);
            Map<String, Object> v = obj("id", id,
                    "first_name", space < 0 ? name : name.substring(0, space),
                    "last_name", space < 0 ? "" : name.substring(space + 1),
                    "mobile_no", mobile, "whom_to_meet", str(req.get("whom_to_meet")),
                    "wing_flat_id", str(flat.get("id")), "reason_of_visit", str(req.get("reason_of_visit")),
                    "vehicle_no", str(req.get("vehicle_no")), "status", status,
                    "selfie_pic", photos.containsKey("selfie_pic") ? photos.get("selfie_pic") : NO_IMAGE,
                    "photo_id", photos.containsKey("photo_id") ? photos.get("photo_id") : NO_IMAGE,
                    "vehical_img", photos.containsKey("vehical_img") ? photos.get("vehical_img") : NO_IMAGE,
                    "visit_date_time", time,
                    "intime", isEmpty(str(req.get("in_time"))) ? time : str(req.get("in_time")),
                    "outtime", null, "reason_for_reject", null, "society_id", str(society(s).get("id")),
                    "entry_type", str(req.get("entry_type")), "created_by", account.get("id"));
            list(s, "visits").add(v);
            visitIds.add(obj("wing_flat_id", flat.get("id"), "visit_id", id));
            phones.add(flat.get("mobile_no"));
        }
        Map<String, Object> rec = new LinkedHashMap<>(req);
        rec.putAll(photos);
        rec.put("visit_ids", visitIds);
        rec.put("status", status);
        rec.put("guard_mobile", account.get("mobile_no"));
        record(s, "added_visitors").add(rec);
        return obj("success", true, "message", "Visitor added successfully", "status", status,
                "visit_id", visitIds, "phone_numbers", phones);
    }

    private static Map<String, Object> outTime(Map<String, Object> s, Map<String, Object> req,
                                               Map<String, Object> account) {
        Map<String, Object> v = find(list(s, "visits"), "id", str(req.get("visit_id")));
        if (v == null) {
            return fail("Visit not found");
        }
        if ("exited".equals(v.get("status"))) {
            return fail("Visitor has already exited");
        }
        String previous = (String) v.get("status");
        v.put("status", "exited");
        v.put("outtime", now());
        record(s, "out_times").add(obj("visit_id", v.get("id"), "day_flag", req.get("day_flag"),
                "previous_status", previous, "outtime", v.get("outtime"),
                "guard_mobile", account.get("mobile_no")));
        return obj("success", true, "message", "Visitor exited successfully", "visit_status", "exited",
                "outtime", v.get("outtime"));
    }

    private static Map<String, Object> updateStatus(Map<String, Object> s, Map<String, Object> req,
                                                    Map<String, Object> account) {
        Map<String, Object> v = find(list(s, "visits"), "id", str(req.get("visit_id")));
        if (v == null) {
            return fail("Visit not found");
        }
        String status = "approved".equals(req.get("status")) ? "accepted" : str(req.get("status"));
        if (!"accepted".equals(status) && !"rejected".equals(status)) {
            return fail("Invalid status " + str(req.get("status")));
        }
        if ("exited".equals(v.get("status"))) {
            return fail("Visitor has already exited");
        }
        v.put("status", status);
        v.put("reason_for_reject", "rejected".equals(status) ? str(req.get("reason")) : null);
        record(s, "status_updates").add(obj("visit_id", v.get("id"), "status", status,
                "action_by", str(req.get("action_by")), "reason", str(req.get("reason")),
                "guard_mobile", account.get("mobile_no"), "time", now()));
        return obj("success", true, "message", "Visitor " + status, "visit_status", status);
    }

    private static Map<String, Object> preApproved(Map<String, Object> s) {
        List<Object> out = new ArrayList<>();
        String today = LocalDate.now().toString();
        for (Map<String, Object> p : list(s, "pre_approved")) {
            if (((String) p.get("visit_date")).compareTo(today) < 0) {
                continue;
            }
            Map<String, Object> flat = flat(s, p.get("wing_flat_id"));
            String picture = (String) p.get("picture");
            out.add(obj("id", p.get("id"), "visitor_name", p.get("visitor_name"),
                    "mobile_no", p.get("mobile_no"), "otp", p.get("otp"),
                    "wing_flat_id", p.get("wing_flat_id"), "wing_name", flat.get("wing_name"),
                    "flat_no", flat.get("flat_no"), "reason_of_visit", p.get("reason_of_visit"),
                    "vehicle_number", p.get("vehicle_number"), "visit_date", p.get("visit_date"),
                    "picture_url", imageUrl(picture),
                    "picture_realpath", isEmpty(picture) ? null : "/public/images/" + picture,
                    "society_id", num(society(s).get("id")), "created_by", p.get("created_by"),
                    "updated_by", p.get("created_by"), "created_at", p.get("visit_date") + " 08:00:00",
                    "updated_at", p.get("visit_date") + " 08:00:00"));
        }
        return obj("success", true, "visitors", out);
    }

    private static Map<String, Object> qrDetail(Map<String, Object> s, String code) {
        Map<String, Object> m = isEmpty(code) ? null : find(list(s, "members"), "qr_code", code);
        if (m == null) {
            return fail("Invalid QR code");
        }
        Map<String, Object> flat = flat(s, m.get("wing_flat_id"));
        String type = (String) m.get("member_type");
        boolean member = "owner".equals(type) || "tenant".equals(type);
        String picture = (String) m.get("selfie_pic");
        Map<String, Object> d = obj("id", m.get("id"), "member_type", type, "first_name", m.get("first_name"),
                "last_name", m.get("last_name"), "mobile_no", m.get("mobile_no"),
                "current_society_member", member, "wing_flat_id", str(m.get("wing_flat_id")),
                "wing_name", flat.get("wing_name"), "flat_no", flat.get("flat_no"),
                "whom_to_meet", member ? flat.get("owner_name") : m.get("whom_to_meet"),
                "reason_of_visit", m.get("reason_of_visit"), "vehicle_no", m.get("vehicle_no"),
                "photo_available", !isEmpty(picture), "selfie_pic", imageUrl(picture),
                "photo_id", NO_IMAGE, "vehicle_img", NO_IMAGE,
                "tenancy_start_date", null, "tenancy_end_date", null,
                "tenancy_expiration_flag", false, "tenancy_remaining_time", null);
        if (m.get("tenancy_end_days") != null) {
            LocalDate end = LocalDate.now().plusDays(num(m.get("tenancy_end_days")));
            long left = ChronoUnit.DAYS.between(LocalDate.now(), end);
            LocalDate start = LocalDate.now().plusDays(num(m.get("tenancy_start_days")));
            d.put("tenancy_start_date", start.toString());
            d.put("tenancy_end_date", end.toString());
            d.put("tenancy_expiration_flag", left < 0);
            d.put("tenancy_remaining_time", Math.max(left, 0) + " days");
        }
        return obj("success", true, "message", "Details found", "user_detail", d);
    }

    private static Map<String, Object> memberEntry(Map<String, Object> s, String memberId,
                                                   Map<String, Object> account) {
        Map<String, Object> m = isEmpty(memberId) ? null : find(list(s, "members"), "id", memberId);
        if (m == null || !("owner".equals(m.get("member_type")) || "tenant".equals(m.get("member_type")))) {
            return fail("Not a member of this society");
        }
        if (m.get("tenancy_end_days") != null && num(m.get("tenancy_end_days")) < 0) {
            return fail("Tenancy of " + m.get("first_name") + " has expired");
        }
        Map<String, Object> flat = flat(s, m.get("wing_flat_id"));
        record(s, "member_entries").add(obj("member_id", m.get("id"), "member_type", m.get("member_type"),
                "wing_flat_id", flat.get("id"), "guard_mobile", account.get("mobile_no"), "time", now()));
        return ok("Entry recorded for " + m.get("first_name") + " " + m.get("last_name") + " ("
                + flat.get("wing_name") + "-" + flat.get("flat_no") + ")");
    }

    private static Map<String, Object> callHistory(Map<String, Object> s, Map<String, Object> req,
                                                   Map<String, Object> account) {
        Map<String, Object> flat = flat(s, req.get("wing_flat_id"));
        if (flat == null) {
            return fail("Unknown flat " + str(req.get("wing_flat_id")));
        }
        record(s, "call_histories").add(obj("wing_flat_id", flat.get("id"),
                "phone_number", str(req.get("phone_number")),
                "call_start_time", str(req.get("call_start_time")),
                "call_end_time", str(req.get("call_end_time")), "guard_mobile", account.get("mobile_no")));
        return ok("Call history saved");
    }

    private static Map<String, Object> visitorList(Map<String, Object> s, String... statuses) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : sorted(list(s, "visits"))) {
            for (String status : statuses) {
                if (status.equals(v.get("status"))) {
                    out.add(v);
                }
            }
        }
        return obj("success", true, "visitor_list", out);
    }

    private static Map<String, Object> visitorLog(Map<String, Object> s, Map<String, Object> req) {
        long dayFlag = req.get("day_flag") == null ? 1 : num(req.get("day_flag"));
        if (dayFlag != 1 && dayFlag != 2) {
            return fail("day_flag must be 1 (today) or 2 (older days)");
        }
        String today = LocalDate.now().toString();
        Map<String, Object> groups = new LinkedHashMap<>();
        String[][] names = {{"pending_visitors", "pending"}, {"rejected_visitors", "rejected"},
                {"active_visitors", "accepted"}, {"exited_visitors", "exited"}};
        for (String[] g : names) {
            List<Object> visitors = new ArrayList<>();
            for (Map<String, Object> v : sorted(list(s, "visits"))) {
                boolean isToday = ((String) v.get("visit_date_time")).startsWith(today);
                if (g[1].equals(v.get("status")) && isToday == (dayFlag == 1)) {
                    visitors.add(v);
                }
            }
            groups.put(g[0], obj("visitors", visitors, "count", visitors.size()));
        }
        return obj("success", true, "visitor_list", groups);
    }

    // ---------------------------------------------------------------- helpers

    private static final Comparator<Map<String, Object>> LATEST_FIRST = (a, b) -> {
        int c = ((String) b.get("visit_date_time")).compareTo((String) a.get("visit_date_time"));
        return c != 0 ? c : Long.compare(num(b.get("id")), num(a.get("id")));
    };

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> visits) {
        List<Map<String, Object>> l = new ArrayList<>(visits);
        l.sort(LATEST_FIRST);
        return l;
    }

    private static Map<String, Object> society(Map<String, Object> s) {
        return (Map<String, Object>) s.get("society");
    }

    private static List<Map<String, Object>> list(Map<String, Object> s, String key) {
        return (List<Map<String, Object>>) s.get(key);
    }

    private static Map<String, Object> flat(Map<String, Object> s, Object id) {
        return find(list(s, "flats"), "id", str(id));
    }

    private static Map<String, Object> find(List<Map<String, Object>> l, String key, String value) {
        for (Map<String, Object> m : l) {
            if (value != null && value.equals(str(m.get(key)))) {
                return m;
            }
        }
        return null;
    }

    private static String imageUrl(String file) {
        return isEmpty(file) ? NO_IMAGE : IMAGE_BASE + file;
    }

    private static Map<String, Object> ok(String message) {
        return obj("success", true, "message", message);
    }

    private static Map<String, Object> fail(String message) {
        return obj("success", false, "status", false, "message", message);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String json(Object o) {
        return GSON.toJson(o);
    }

    private static String now() {
        return TIME.format(LocalDateTime.now());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Text of a JSON value; whole numbers without a decimal point. */
    private static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? null : String.valueOf(o);
    }

    private static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? -1 : Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A Gson tree as plain JDK maps, lists, strings, Longs, Doubles and Booleans. */
    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                m.put(en.getKey(), toJava(en.getValue()));
            }
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                l.add(toJava(x));
            }
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String n = p.getAsString();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }
        return p.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
