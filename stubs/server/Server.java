package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in for the maker's web API (the JSON commands at /api/mobile/ and the firmware downloads at
 * /api/get_firmware/) and for the Google Geocoding web service (/maps/api/geocode/json), which the
 * app can't reach here. Listens on 127.0.0.1; all state is kept in memory and lost on stop.
 * The app finds it through the system property xf.server (see D.server).
 * Run by hand: java -cp ... server.Server [port], default port 8081.
 */
public class Server {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private HttpServer http;
    private ExecutorService executor;

    private final Firmware firmware = new Firmware();
    private final Gazetteer gazetteer = new Gazetteer();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Store> stores = new HashMap<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();

    /** A user's account, with the settings the app pushes and reads back at sign-in. */
    private static final class User {
        int id;
        String email, username, firstName, lastName, units, manualModeJson;
        int bandSize;
        boolean receivePromo;
        byte[] salt, pwHash;
    }

    /** Cloud profiles of one kind (matrix or geo), their ids from this store's own sequence. */
    private static final class Store {
        final String idKey;
        int seq;
        final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();

        Store(String idKey) {
            this.idKey = idKey;
        }
    }

    public Server(int port) {
        this.requestedPort = port;
        stores.put("matrix_storage", new Store("matrix_id"));
        stores.put("geo_storage", new Store("geo_id"));
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8081).start();
        System.out.println("Server at " + server.url() + " (set -Dxf.server=" + server.url() + ")");
    }

    public Server start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The scheme, host and port: the value for the app's xf.server setting. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The diagnostics logs received so far, decoded: varex_name, log_text, issue_text. */
    public synchronized List<Map<String, Object>> logs() {
        return new ArrayList<>(logs);
    }

    //
    //  HTTP
    //

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.endsWith("/")) path += "/";
            boolean post = ex.getRequestMethod().equals("POST");
            if (post && path.equals("/api/mobile/")) {
                send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(api(formField(ex))));
            } else if (post && path.equals("/api/get_firmware/")) {
                byte[] image = download(formField(ex));
                send(ex, image == null ? 404 : 200, "application/octet-stream", image);
            } else if (ex.getRequestMethod().equals("GET") && path.equals("/maps/api/geocode/json/")) {
                // Any key parameter is ignored, so requests with no key get results, whereas
                // Google's Geocoding service answers REQUEST_DENIED when the key is missing or
                // invalid; Google's service is also reached over HTTPS, while this stub serves
                // plain HTTP on the loopback address.
                send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(gazetteer.geocode(query(ex))));
            } else {
                send(ex, 404, "application/json; charset=utf-8", JSON.writeValueAsBytes(fail("not_found")));
            }
        } catch (Exception e) {
            // A geocode request that throws here, such as a latlng that is not two numbers, gets
            // this envelope with status 200; Google's Geocoding service instead answers in its own
            // form, with a status field such as INVALID_REQUEST.
            send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(
                    Map.of("resp", List.of(fail("bad_request")))));
        } finally {
            ex.close();
        }
    }

    /** Sends the body with its exact Content-Length; null or empty sends Content-Length 0. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The JSON of the form field "req" in an application/x-www-form-urlencoded body, or null. */
    private static Object formField(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("req")) {
                return JSON.readValue(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), Object.class);
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    //
    //  Envelope
    //

    private synchronized Map<String, Object> api(Object body) {
        Object entries = body instanceof Map ? ((Map<?, ?>) body).get("req") : null;
        List<Object> results = new ArrayList<>();
        if (!(entries instanceof List)) {
            results.add(fail("bad_request"));
        } else {
            for (Object e : (List<?>) entries) {
                results.add(e instanceof Map ? entry((Map<?, ?>) e) : fail("bad_request"));
            }
        }
        return Map.of("resp", results);
    }

    private Map<String, Object> entry(Map<?, ?> e) {
        String cmd = String.valueOf(e.get("cmd"));
        Object payload;
        switch (cmd) {
            case "signup":
                payload = signup(e);
                break;
            case "signin":
                payload = signin(e);
                break;
            case "signout":
                sessions.remove(e.get("auth"));
                payload = ok(null);
                break;
            case "user_request":
                User user = users.get(sessions.get(e.get("auth")));
                if (user == null) {
                    return Map.of("stat", "fail", "auth", "fail");
                }
                payload = userRequest(user, e.get("req") instanceof Map ? (Map<?, ?>) e.get("req") : Map.of());
                break;
            default:
                return fail("unknown_cmd");
        }
        return Map.of("stat", "ok", "rsp", Map.of("cmd", cmd, "rsp", payload));
    }

    private static Map<String, Object> fail(String error) {
        return Map.of("stat", "fail", "error", error);
    }

    private static Map<String, Object> ok(Object obj) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("stat", "ok");
        if (obj != null) p.put("obj", obj);
        return p;
    }

    //
    //  Accounts
    //

    /** {email, password} from base64("email:password"), split at the first ':'; null if undecodable. */
    private static String[] credentials(Object auth) {
        try {
            String s = new String(Base64.getMimeDecoder().decode((String) auth), StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            return colon < 0 ? null : new String[]{s.substring(0, colon), s.substring(colon + 1)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private Map<String, Object> signup(Map<?, ?> e) {
        String[] cred = credentials(e.get("auth"));
        String first = text(e.get("first_name")), last = text(e.get("last_name")), username = text(e.get("username"));
        int errors = 0;
        if (first.isEmpty()) errors |= 0x2;
        if (last.isEmpty()) errors |= 0x4;
        if (cred == null) {
            errors |= 0x8 | 0x100;
        } else {
            if (!cred[0].trim().matches("[^@\\s:]+@[^@\\s]+\\.[^@\\s]+")) errors |= 0x8;
            else if (userByEmail(cred[0]) != null) errors |= 0x10;
            if (cred[1].isEmpty() || cred[1].length() > 128) errors |= 0x200;
            else if (cred[1].length() < 5) errors |= 0x100;
        }
        if (!username.matches("[A-Za-z0-9_.-]*")) errors |= 0x20;
        if (username.length() < 2) errors |= 0x40;
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) errors |= 0x80;
        }
        if (errors != 0) {
            return Map.of("errors", errors);
        }
        User u = new User();
        u.id = users.size() + 1;
        u.email = cred[0].trim().toLowerCase();
        u.username = username;
        u.firstName = first;
        u.lastName = last;
        u.receivePromo = "true".equals(e.get("receive_promo"));
        u.salt = new byte[16];
        RANDOM.nextBytes(u.salt);
        u.pwHash = hash(cred[1], u.salt);
        storeSettings(u, e.get("varex_settings") instanceof Map ? (Map<?, ?>) e.get("varex_settings") : Map.of());
        users.put(u.id, u);
        return login(u);
    }

    private Map<String, Object> signin(Map<?, ?> e) {
        String[] cred = credentials(e.get("auth"));
        User u = cred == null ? null : userByEmail(cred[0]);
        if (u == null || !MessageDigest.isEqual(u.pwHash, hash(cred[1], u.salt))) {
            return Map.of("error", "invalid_credentials");
        }
        return login(u);
    }

    /** Opens a session: the reply sign-up and sign-in share, with the stored settings as the app reads them. */
    private Map<String, Object> login(User u) {
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        String jwt = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        sessions.put(jwt, u.id);
        Map<String, Object> config = Map.of("units", "units_" + u.units, "band_size", u.bandSize,
                "manual_mode_json", u.manualModeJson);
        return Map.of("JWT", jwt, "user_id", u.id, "user_config", config);
    }

    /** Keeps what is valid of units, band_size and manual_mode, falling back to metric, 1 and [25,50,75]. */
    private static void storeSettings(User u, Map<?, ?> s) {
        u.units = "imperial".equals(s.get("units")) ? "imperial" : "metric";
        Object band = s.get("band_size");
        u.bandSize = band instanceof Integer && (Integer) band >= 0 && (Integer) band <= 2 ? (Integer) band : 1;
        u.manualModeJson = "[25,50,75]";
        try {
            List<?> presets = JSON.readValue((String) s.get("manual_mode"), List.class);
            if (presets.size() == 3 && presets.stream().allMatch(p -> p instanceof Integer)) {
                u.manualModeJson = (String) s.get("manual_mode");
            }
        } catch (Exception ignored) {
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Object o) {
        return o instanceof String ? ((String) o).trim() : "";
    }

    //
    //  user_request
    //

    private Object userRequest(User u, Map<?, ?> r) {
        String req = String.valueOf(r.get("req")), cmd = String.valueOf(r.get("cmd"));
        Map<?, ?> data = r.get("data") instanceof Map ? (Map<?, ?>) r.get("data") : null;
        Store store = stores.get(req);
        switch (req + "." + cmd) {
            case "user.profile_data":
                return ok(Map.of("first_name", u.firstName, "last_name", u.lastName, "email", u.email,
                        "username", u.username));
            case "user.profile_update_settings":
                if (data == null) return fail("invalid_data");
                storeSettings(u, data);
                return ok(null);
            case "logs.add_varex_log":
                return addLog(u, data == null ? Map.of() : data);
            case "matrix_storage.get_matrix_list":
            case "geo_storage.get_geo_list":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> row : store.rows.values()) {
                    if (row.get("user_id").equals(u.id)) {
                        list.add(Map.of("id", row.get("id"), "name", row.get("name"), "json_data", row.get("json_data")));
                    }
                }
                return ok(list);
            case "matrix_storage.add_profile":
            case "geo_storage.add_profile":
                Object name = data == null ? null : data.get("name");
                Object json = data == null ? null : data.get("json_profile");
                if (!(name instanceof String) || ((String) name).isEmpty() || !(json instanceof String)
                        || !(req.equals("geo_storage") ? validGeo((String) json) : validMatrix((String) json))) {
                    return fail("invalid_profile");
                }
                Map<String, Object> row = new HashMap<>();
                row.put("id", ++store.seq);
                row.put("user_id", u.id);
                row.put("name", name);
                row.put("json_data", json);
                store.rows.put(store.seq, row);
                return ok(Map.of(store.idKey, store.seq));
            case "matrix_storage.delete_profile":
            case "geo_storage.delete_profile":
                Map<String, Object> found = data == null ? null : store.rows.get(data.get(store.idKey));
                if (found == null || !found.get("user_id").equals(u.id)) return fail("not_found");
                store.rows.remove(found.get("id"));
                return ok(null);
            case "firmware.firmware_get_update_data":
                return ok(firmware.catalogue(u.email));
            default:
                return fail("unknown_request");
        }
    }

    private Object addLog(User u, Map<?, ?> data) {
        String log = gunzip(data.get("base64_gzip_log")), issue = gunzip(data.get("base64_gzip_issue"));
        if (log == null || issue == null) return fail("bad_log");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("log_id", logs.size() + 1);
        row.put("user_id", u.id);
        row.put("varex_name", data.get("varex_name") instanceof String ? data.get("varex_name") : "Varex SmartBox");
        row.put("log_text", log);
        row.put("issue_text", issue);
        logs.add(row);
        return ok(Map.of("log_id", row.get("log_id")));
    }

    /** base64 (whitespace ignored, padding optional) of gzip of UTF-8 text, or null if it isn't. */
    private static String gunzip(Object b64) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode((String) b64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The matrix presets the app parses: an array of {index 0..3, enabled boolean, eight int settings}. */
    private static boolean validMatrix(String json) {
        try {
            List<?> presets = JSON.readValue(json, List.class);
            for (Object p : presets) {
                Map<?, ?> m = (Map<?, ?>) p;
                Object index = m.get("index");
                if (!(index instanceof Integer) || (Integer) index < 0 || (Integer) index > 3
                        || !(m.get("enabled") instanceof Boolean)) return false;
                for (String k : new String[]{"vis", "vos", "min_rpm", "max_rpm", "min_spd", "max_spd", "min_thr", "max_thr"}) {
                    if (!(m.get(k) instanceof Integer)) return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The region the app parses: an object with int title, vis, vos and floating radius, lat, lon. */
    private static boolean validGeo(String json) {
        try {
            Map<?, ?> m = JSON.readValue(json, Map.class);
            for (String k : new String[]{"title", "vis", "vos"}) {
                if (!(m.get(k) instanceof Integer)) return false;
            }
            for (String k : new String[]{"radius", "lat", "lon"}) {
                if (!(m.get(k) instanceof Double)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //
    //  Firmware download
    //

    /** The image asked for by {"req":{firmware_id, firmware_type, auth}}, or null when refused. */
    private synchronized byte[] download(Object body) {
        Object r = body instanceof Map ? ((Map<?, ?>) body).get("req") : null;
        if (!(r instanceof Map) || users.get(sessions.get(((Map<?, ?>) r).get("auth"))) == null) return null;
        Map<?, ?> req = (Map<?, ?>) r;
        return firmware.image(String.valueOf(req.get("firmware_type")), req.get("firmware_id"));
    }
}
