/*
 * A stand-in for the loyalty server that the SDK talks to, used by the tests and the demo run.
 *
 * It reads the SDK's settings file (base_url, app_uuid, web_id, api_key) and a JSON data file of
 * users, couponsets, merchants and campaigns, listens on localhost at base_url's port, and answers
 * the SDK's POST calls from that data: the partner login that issues tokens, logout, the
 * authorized context endpoint and the public one. On the context endpoints the request body names
 * the action, e.g. {"coupon": {"action": "user_coupons"}}. A success is HTTP 200 with
 * {"status":1,"result":...}; a failure is {"status":0,"error":"..."} with 400, 401 or 404
 * (500 only if the data file is broken).
 * Every request must carry loyalty-web-id equal to web_id and loyalty-signature equal to the
 * lowercase hex SHA-256 of api_key + loyalty-date, except GET /img/<name>: that serves the images
 * which the data names, the file <name> of the folder img beside the data file, as image/png
 * (404 when there is no such file).
 */
package loyaltyserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class LoyaltyServer {

    /** Groups: the API prefix, the app UUID, the endpoint. A trailing slash is optional. */
    private static final Pattern ROUTE =
            Pattern.compile("/(partners/oauth|oauth|api/mobile/v2)/([^/]+)/(token|logout|context)/?");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String appUuid, webId, apiKey;
    private final JSONObject data;
    private final File imgDir;
    /** Access token to the user's GUID, for every token pair issued and not yet revoked. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final HttpServer http;

    /** A request that is answered with an error status. */
    private static final class Fail extends Exception {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** Reads the settings (Java properties) and the data, and starts serving at once. */
    public static LoyaltyServer start(File settings, File data) throws IOException {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(settings.toPath(), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        try {
            return new LoyaltyServer(props, new JSONObject(json), new File(data.getAbsoluteFile().getParentFile(), "img"));
        } catch (JSONException e) {
            throw new IOException("data file is not a JSON object: " + data, e);
        }
    }

    private LoyaltyServer(Properties props, JSONObject data, File imgDir) throws IOException {
        this.appUuid = setting(props, "app_uuid");
        this.webId = setting(props, "web_id");
        this.apiKey = setting(props, "api_key");
        this.data = data;
        this.imgDir = imgDir;
        int port = URI.create(setting(props, "base_url")).getPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                port < 0 ? 80 : port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Stops listening and ends the server's threads. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private static String setting(Properties props, String key) throws IOException {
        String value = props.getProperty(key, "").trim();
        if (value.isEmpty()) throw new IOException("settings file lacks " + key);
        return value;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/")) {
            File image = new File(imgDir, new File(path.substring(5)).getName());
            if (!image.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
            return;
        }
        int code = 200;
        String reply;
        try {
            reply = "{\"status\":1,\"result\":" + answer(ex) + "}";
        } catch (Fail f) {
            code = f.code;
            reply = "{\"status\":0,\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 500;
            reply = "{\"status\":0,\"error\":" + JSONObject.quote("server error: " + e) + "}";
        }
        send(ex, code, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Checks the request and returns the result: a JSONObject or a JSONArray. */
    private Object answer(HttpExchange ex) throws Exception {
        Headers headers = ex.getRequestHeaders();
        String date = headers.getFirst("loyalty-date");
        if (!webId.equals(headers.getFirst("loyalty-web-id")) || date == null
                || !sha256Hex(apiKey + date).equals(headers.getFirst("loyalty-signature"))) {
            throw new Fail(401, "bad web id or signature");
        }
        Matcher route = ROUTE.matcher(ex.getRequestURI().getPath());
        if (!"POST".equals(ex.getRequestMethod()) || !route.matches()) throw new Fail(404, "unknown path");
        if (!appUuid.equals(route.group(2))) throw new Fail(404, "unknown app " + route.group(2));
        String endpoint = route.group(1) + " " + route.group(3);
        switch (endpoint) {
            case "partners/oauth token": return token(body(ex));
            case "oauth logout": return logout(body(ex));
            case "oauth context": // the token is checked before the body is read
                return userContext(sessionUser(headers.getFirst("Authorization")), body(ex));
            case "api/mobile/v2 context": return publicContext(body(ex));
            default: throw new Fail(404, "unknown path");
        }
    }

    private static JSONObject body(HttpExchange ex) throws IOException, Fail {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text.trim().isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            throw new Fail(400, "body is not a JSON object");
        }
    }

    private JSONObject token(JSONObject body) throws Exception {
        String guid = body.optString("guid", "");
        if (guid.isEmpty() || user(guid) == null) throw new Fail(401, "unknown user");
        String access = randomHex();
        sessions.put(access, guid);
        return new JSONObject().put("access_token", access).put("refresh_token", randomHex());
    }

    private JSONObject logout(JSONObject body) throws Fail {
        if (sessions.remove(body.optString("access_token", "")) == null) throw new Fail(401, "unknown access token");
        return new JSONObject();
    }

    private JSONObject sessionUser(String authorization) throws Fail {
        String prefix = "Bearer ";
        String guid = authorization == null || !authorization.startsWith(prefix) ? null
                : sessions.get(authorization.substring(prefix.length()).trim());
        if (guid == null) throw new Fail(401, "missing, unknown or revoked access token");
        return user(guid);
    }

    private Object userContext(JSONObject user, JSONObject body) throws Exception {
        JSONObject args = request(body);
        switch (args.getString("op")) {
            case "consumer_data get_profile":
                String metadata = new JSONObject().put("guid", user.getString("guid")).toString();
                return new JSONObject().put("first_name", user.optString("first_name"))
                        .put("last_name", user.optString("last_name"))
                        .put("profile_metadata", metadata);
            case "consumer_data market_pass": return marketPass(user);
            case "coupon user_coupons": return list(user, "coupons");
            case "coupon unified_coupons": return list(user, "unified_coupons");
            case "coupon sharing_history": return list(user, "sharing_history");
            case "coupon couponsets": return couponsets(args);
            default: throw new Fail(400, "unknown action " + args.getString("op"));
        }
    }

    private Object publicContext(JSONObject body) throws Exception {
        JSONObject args = request(body);
        switch (args.getString("op")) {
            case "coupon couponsets": return couponsets(args);
            case "merchants get_merchants": return list(data, "merchants");
            case "campaigns get_campaigns": return list(data, "campaigns");
            default: throw new Fail(400, "unknown action " + args.getString("op"));
        }
    }

    /** The body's one object with an "action", copied with "op" set to "key action". */
    private static JSONObject request(JSONObject body) throws Exception {
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject inner = body.optJSONObject(key);
            if (inner != null && inner.has("action")) {
                return new JSONObject(inner.toString()).put("op", key + " " + inner.optString("action"));
            }
        }
        throw new Fail(400, "body names no action");
    }

    /** The couponsets of args' couponset_type, or all of them when it gives none. */
    private JSONArray couponsets(JSONObject args) {
        String type = args.isNull("couponset_type") ? null : args.optString("couponset_type");
        JSONArray all = list(data, "couponsets");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject set = all.optJSONObject(i);
            if (set != null && (type == null || type.equals(set.optString("couponset_type")))) found.put(set);
        }
        return found;
    }

    /** The pass, with total_discount summed over the user's redeemed supermarket coupons. */
    private JSONObject marketPass(JSONObject user) throws Exception {
        JSONObject pass = user.optJSONObject("market_pass");
        if (pass == null) throw new Fail(404, "this user has no market pass");
        Set<String> supermarketSets = new HashSet<>();
        JSONArray sets = couponsets(new JSONObject().put("couponset_type", "supermarket"));
        for (int i = 0; i < sets.length(); i++) supermarketSets.add(sets.getJSONObject(i).optString("uuid"));
        BigDecimal total = BigDecimal.ZERO;
        JSONArray coupons = list(user, "coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if (coupon.optInt("status", -1) == 0 && supermarketSets.contains(coupon.optString("couponset_uuid"))) {
                total = total.add(new BigDecimal(coupon.optString("discount", "0").trim()));
            }
        }
        return new JSONObject().put("barcode", pass.optString("barcode"))
                .put("supermarkets", list(pass, "supermarkets"))
                .put("total_discount", total.doubleValue());
    }

    private JSONObject user(String guid) {
        JSONArray users = list(data, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && guid.equals(user.optString("guid"))) return user;
        }
        return null;
    }

    private static JSONArray list(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    private static String randomHex() {
        return String.format("%048x", new BigInteger(192, RANDOM));
    }

    static String sha256Hex(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }
}
