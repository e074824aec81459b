// Stand-in for the game's own backend server, plus the two WeChat web APIs (OAuth access token, user
// info) and the Facebook Graph reads (me, me/friends) that the app and its SDK stand-ins call. A
// plain JDK HttpServer on loopback; state comes from stubs/server/data.json and is changed by the
// calls (see GameState). Also serves placeholder media: /sounds/*.mp3, /videos/*, /pics/*.
package com.tortaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private final JSONObject data;
    private GameState state;
    private HttpServer http;
    private final List<String> wechatTokens = new ArrayList<>();

    /** Reads the data file at dataPath (relative to the working directory). */
    public StandInServer(String dataPath) {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server data " + dataPath, e);
        }
    }

    /** Reads the file named by System property "standin.data", default stubs/server/data.json. */
    public StandInServer() {
        this(System.getProperty("standin.data", DEFAULT_DATA));
    }

    /** Starts a server with fresh state on 127.0.0.1:port, or returns the one already running there. */
    public static synchronized StandInServer start(int port) {
        StandInServer s = RUNNING.get(port);
        if (s == null) {
            s = new StandInServer().listen(port);
        }
        return s;
    }

    public synchronized StandInServer listen(int port) {
        state = new GameState(data, "http://127.0.0.1:" + port);
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::serve);
        http.start();
        synchronized (StandInServer.class) {
            RUNNING.put(port, this);
        }
        return this;
    }

    public void stop() {
        HttpServer h;
        synchronized (this) {
            h = http;
            http = null;
        }
        if (h != null) {
            synchronized (StandInServer.class) {
                RUNNING.remove(h.getAddress().getPort());
            }
            h.stop(0);
        }
    }

    // region Read accessors for tests (token = access token or id token)

    /** The player's info as get_player_info answers it (diamond, HP, name, avatar, uid...), or null. */
    public synchronized JSONObject playerInfo(String token) {
        GameState.Player p = state.byToken(token);
        return p == null ? null : state.handle("get_player_info", params(p)).optJSONObject("info");
    }

    /** The card sns in the player's bag, or null. */
    public synchronized List<String> bag(String token) {
        GameState.Player p = state.byToken(token);
        return p == null ? null : new ArrayList<>(p.bag);
    }

    /** The player's current access token (a new one is issued by get_player_access_token, check_player, add_player). */
    public synchronized String accessToken(String idToken) {
        GameState.Player p = state.byToken(idToken);
        return p == null ? null : p.accessToken;
    }

    /** Every track_log call's form fields, in order. */
    public synchronized List<Map<String, String>> trackLogs() {
        return new ArrayList<>(state.trackLogs);
    }

    /** The out_trade_no of the last wechat_unifiedorder, or null. */
    public synchronized String lastOrderNo() {
        String last = null;
        for (String no : state.orders.keySet()) {
            last = no;
        }
        return last;
    }

    /**
     * Marks a WeChat order paid, as WeChat's payment notice would; only then does wechat_orderquery
     * credit its diamonds. Also reachable as GET /wechat/pay/notify?out_trade_no=... (or ?prepay_id=...)
     */
    public synchronized boolean markOrderPaid(String outTradeNo) {
        GameState.Order o = state.orders.get(outTradeNo);
        if (o == null) {
            return false;
        }
        o.paid = true;
        return true;
    }
    // endregion

    private Map<String, String> params(GameState.Player p) {
        Map<String, String> q = new HashMap<>();
        q.put("key", data.optString("api_key"));
        q.put("player_sn", p.accessToken);
        return q;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Object out;
            synchronized (this) {
                out = route(path, q);
            }
            if (out instanceof JSONObject) {
                reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                reply(ex, 200, mime(path), (byte[]) out);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> q) throws Exception {
        if (path.startsWith("/api/")) {
            return state.handle(path.substring(5), q);
        }
        JSONObject wechat = data.optJSONObject("wechat");
        JSONObject fb = data.optJSONObject("facebook");
        switch (path) {
            case "/wechat/sns/oauth2/access_token":
                if (q.getOrDefault("code", "").isEmpty()) {
                    return GameState.obj("errcode", 40029, "errmsg", "invalid code");
                }
                String token = "wx-at-" + GameState.md5(q.get("code") + wechatTokens.size()).substring(0, 16);
                wechatTokens.add(token);
                return GameState.obj("access_token", token, "expires_in", 7200, "refresh_token", token + "-r",
                        "openid", wechat.optString("openid"), "scope", "snsapi_userinfo", "unionid", wechat.optString("unionid"));
            case "/wechat/sns/userinfo":
                if (!wechatTokens.contains(q.get("access_token")) || !wechat.optString("openid").equals(q.get("openid"))) {
                    return GameState.obj("errcode", 40014, "errmsg", "invalid access_token");
                }
                return GameState.obj("openid", wechat.optString("openid"), "nickname", wechat.optString("nickname"),
                        "unionid", wechat.optString("unionid"), "headimgurl", state.base + "/pics/wechat.png");
            case "/wechat/pay/notify":
                // By out_trade_no, or by the prepay id (wechat_unifiedorder's "wx-prepay-" + out_trade_no) it was paid under.
                String no = q.getOrDefault("out_trade_no", q.getOrDefault("prepay_id", "").replaceFirst("^wx-prepay-", ""));
                return GameState.obj("return_code", markOrderPaid(no) ? "SUCCESS" : "FAIL");
            case "/graph/me":
                if (q.getOrDefault("access_token", "").isEmpty()) {
                    return graphError();
                }
                return graphUser(fb.optString("id"), fb.optString("name"));
            case "/graph/me/friends":
                if (q.getOrDefault("access_token", "").isEmpty()) {
                    return graphError();
                }
                JSONArray list = new JSONArray();
                JSONArray friends = fb.optJSONArray("friends");
                for (int i = 0; i < friends.length(); i++) {
                    list.put(graphUser(friends.optJSONObject(i).optString("id"), friends.optJSONObject(i).optString("name")));
                }
                return GameState.obj("data", list, "summary", GameState.obj("total_count", list.length()));
            default:
                if (path.startsWith("/sounds/") || path.startsWith("/videos/") || path.startsWith("/pics/")) {
                    return path.endsWith(".png") ? PNG : silentMp3();
                }
                return null;
        }
    }

    private JSONObject graphUser(String id, String name) throws Exception {
        return GameState.obj("id", id, "name", name, "picture", GameState.obj("data", GameState.obj(
                "url", state.base + "/pics/fb_" + id + ".png", "width", 200, "height", 200, "is_silhouette", false)));
    }

    private static JSONObject graphError() throws Exception {
        return GameState.obj("error", GameState.obj("message", "An active access token must be used", "type", "OAuthException", "code", 2500));
    }

    /** Ten silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): a placeholder any player accepts. */
    private static byte[] silentMp3() {
        byte[] out = new byte[417 * 10];
        for (int f = 0; f < 10; f++) {
            out[f * 417] = (byte) 0xFF;
            out[f * 417 + 1] = (byte) 0xFB;
            out[f * 417 + 2] = (byte) 0x90;
            out[f * 417 + 3] = (byte) 0x64;
        }
        return out;
    }

    private static String mime(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "audio/mpeg";
    }

    /** Form body or query string; values that are not valid URL-encoding (the app's raw GET values) are taken as they are. */
    static Map<String, String> parse(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
