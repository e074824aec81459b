// Stand-in for the game server's API logic and database: every api/<name> the app posts, answered
// from in-memory state loaded from stubs/server/data.json and changed by the calls. Written from
// what the app sends and reads (Global.call*API and the response readers); used by StandInServer.
package com.tortaria.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class GameState {
    /** An error answer: {"status":"error","code":code,"message":code}. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code) {
            super(code);
            this.code = code;
        }
    }

    interface Api {
        JSONObject call(Player p, Map<String, String> q) throws Exception;
    }

    static class Player {
        String sn, uid, idToken, accessToken, name, avatar;
        int diamond, hp;
        long hpStamp = System.currentTimeMillis();
        String facebookUid = "", facebookName = "", facebookPic = "", wechatUid = "", wechatName = "";
        String deviceModel = "", deviceName = "";
        Set<String> bag = new LinkedHashSet<>();
        Set<String> passed = new HashSet<>();
        Map<String, int[]> best = new HashMap<>();
        int loginDays;
        LocalDate lastLogin;
        Set<Integer> bonusClaimed = new HashSet<>();
        Set<String> readAnnouncements = new HashSet<>();
        Map<String, String> missionStatus = new HashMap<>();
        LocalDate missionDay = LocalDate.now();
        /** friend sn -> origin ("game" or "facebook"). */
        Map<String, String> friends = new LinkedHashMap<>();
        Set<String> sentRequests = new LinkedHashSet<>();
        Map<String, LocalDate> hpGiven = new HashMap<>();
    }

    static class Order {
        String outTradeNo, playerSn, productId;
        int qty;
        boolean paid, shipped;
    }

    final JSONObject data;
    final JSONObject rules;
    final World world;
    final String base;
    final Map<String, JSONObject> cards = new LinkedHashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final List<String[]> gifts = new ArrayList<>(); // {sn, from sn, to sn}
    final Set<String> transactionIds = new HashSet<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Map<String, String>> trackLogs = new ArrayList<>();
    final Map<String, Api> apis = new HashMap<>();
    /** APIs the app calls without a player_sn. */
    final Set<String> open = Set.of("get_player_access_token", "check_player", "add_player",
            "get_initial_cards", "get_store_diamond_list", "track_log");
    int counter = 1;

    GameState(JSONObject data, String base) {
        this.data = data;
        this.base = base;
        rules = data.optJSONObject("rules");
        world = new World(data);
        JSONArray cs = data.optJSONArray("cards");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            cards.put(c.optString("card_sn"), c);
        }
        JSONArray ps = data.optJSONArray("players");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.optJSONObject(i);
            Player p = new Player();
            p.sn = o.optString("sn");
            p.uid = o.optString("uid");
            p.idToken = o.optString("id_token");
            p.accessToken = o.optString("access_token");
            p.name = o.optString("name");
            p.avatar = o.optString("avatar");
            p.diamond = o.optInt("diamond");
            p.hp = o.optInt("hp");
            p.facebookUid = o.optString("facebook_uid");
            p.facebookName = o.optString("facebook_name");
            p.wechatUid = o.optString("wechat_uid");
            p.bag.addAll(strings(o.optJSONArray("bag")));
            p.passed.addAll(strings(o.optJSONArray("passed")));
            JSONObject best = o.optJSONObject("best");
            for (Iterator<String> it = best == null ? Collections.emptyIterator() : best.keys(); it.hasNext(); ) {
                String k = it.next();
                p.best.put(k, new int[]{best.optJSONArray(k).optInt(0), best.optJSONArray(k).optInt(1)});
            }
            p.loginDays = o.optInt("login_days");
            if (o.has("last_login_days_ago")) {
                p.lastLogin = LocalDate.now().minusDays(o.optInt("last_login_days_ago"));
            }
            for (String d : strings(o.optJSONArray("bonus_claimed"))) {
                p.bonusClaimed.add(Integer.valueOf(d));
            }
            p.readAnnouncements.addAll(strings(o.optJSONArray("read_announcements")));
            players.put(p.sn, p);
        }
        JSONArray fs = data.optJSONArray("friends");
        for (int i = 0; i < fs.length(); i++) {
            makeFriends(players.get(fs.optJSONArray(i).optString(0)), players.get(fs.optJSONArray(i).optString(1)), "game");
        }
        JSONArray rs = data.optJSONArray("friend_requests");
        for (int i = 0; i < rs.length(); i++) {
            players.get(rs.optJSONArray(i).optString(0)).sentRequests.add(rs.optJSONArray(i).optString(1));
        }
        JSONArray gs = data.optJSONArray("hp_gifts");
        for (int i = 0; i < gs.length(); i++) {
            JSONObject g = gs.optJSONObject(i);
            gifts.add(new String[]{g.optString("sn"), g.optString("from"), g.optString("to")});
            counter = Math.max(counter, Integer.parseInt(g.optString("sn")) + 1);
        }
        register();
    }

    // region Dispatch
    JSONObject handle(String name, Map<String, String> q) {
        try {
            Api api = apis.get(name);
            if (api == null || !data.optString("api_key").equals(q.get("key"))) {
                throw new Fail("API ERROR");
            }
            Player p = null;
            if (!open.contains(name)) {
                p = byAccessToken(q.get("player_sn"));
                if (p == null) {
                    return new JSONObject().put("status", "error").put("code", "TOKEN_MISMATCH").put("message", "TOKEN_MISMATCH");
                }
                regenerate(p);
            }
            JSONObject out = api.call(p, q);
            return (out == null ? new JSONObject() : out).put("status", "ok");
        } catch (Fail f) {
            return error(f.code);
        } catch (Exception e) {
            return error("ERROR");
        }
    }

    static JSONObject error(String code) {
        try {
            return new JSONObject().put("status", "error").put("code", code).put("message", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void register() {
        // Accounts
        apis.put("get_player_access_token", (p, q) -> {
            Player x = byField(q.get("id_token"), pl -> pl.idToken);
            if (x == null || q.get("id_token").isEmpty()) {
                throw new Fail("INVALID");
            }
            x.accessToken = newToken("at");
            return obj("access_token", x.accessToken);
        });
        apis.put("check_player", (p, q) -> {
            String type = q.getOrDefault("type", "");
            Player x;
            if (type.equals("facebook")) {
                x = bound(q.get("facebook_uid"), pl -> pl.facebookUid);
            } else if (type.equals("wechat")) {
                x = bound(q.get("wechat_uid"), pl -> pl.wechatUid);
            } else {
                throw new Fail("ERROR TYPE");
            }
            if (x == null) {
                throw new Fail("EMPTY PLAYER");
            }
            x.accessToken = newToken("at");
            return obj("id_token", x.idToken, "access_token", x.accessToken);
        });
        apis.put("add_player", (p, q) -> {
            String type = q.getOrDefault("reg_type", "");
            String name = q.getOrDefault("name", "");
            checkName(name, null);
            String avatar = q.getOrDefault("avatar", "");
            if (!strings(data.optJSONArray("initial_cards")).contains(avatar)) {
                throw new Fail("EMPTY CARD");
            }
            Player x = new Player();
            if (type.equals("facebook")) {
                x.facebookUid = bindable(q.get("facebook_uid"), "EMPTY FACEBOOK UID", pl -> pl.facebookUid);
                x.facebookName = q.getOrDefault("facebook_name", "");
                x.facebookPic = q.getOrDefault("facebook_pic", "");
            } else if (type.equals("wechat")) {
                x.wechatUid = bindable(q.get("wechat_uid"), "EMPTY WECHAT UID", pl -> pl.wechatUid);
                x.wechatName = q.getOrDefault("wechat_nickname", "");
            } else if (!type.equals("demo")) {
                throw new Fail("ERROR TYPE");
            }
            int n = 1001;
            while (players.containsKey(String.valueOf(n))) {
                n++;
            }
            x.sn = String.valueOf(n);
            x.uid = String.valueOf(100000 + n - 1000);
            x.idToken = newToken("idt");
            x.accessToken = newToken("at");
            x.name = name;
            x.avatar = avatar;
            x.bag.add(avatar);
            x.diamond = rules.optInt("new_player_diamond");
            x.hp = rules.optInt("new_player_hp");
            players.put(x.sn, x);
            return obj("id_token", x.idToken, "access_token", x.accessToken);
        });
        apis.put("get_player_info", (p, q) -> {
            JSONObject card = card(p.avatar);
            return obj("info", obj("uid", p.uid, "name", p.name, "avatar", p.avatar,
                    "pic", card.optString("pic"), "pic_pressed", card.optString("pic_pressed"),
                    "diamond", String.valueOf(p.diamond), "HP", String.valueOf(p.hp),
                    "schedule", world.passedCheckpointCount(p) + "/" + world.checkpoints.size(),
                    "facebook_uid", p.facebookUid, "wechat_uid", p.wechatUid));
        });
        apis.put("update_player_info", (p, q) -> {
            checkName(q.getOrDefault("name", ""), p);
            p.name = q.get("name");
            return null;
        });
        apis.put("update_player_avatar", (p, q) -> {
            if (!p.bag.contains(q.get("card_sn"))) {
                throw new Fail("EMPTY CARD");
            }
            p.avatar = q.get("card_sn");
            return null;
        });
        apis.put("bind_facebook_account", (p, q) -> {
            p.facebookUid = bindable(q.get("facebook_uid"), "EMPTY FACEBOOK UID", pl -> pl.facebookUid);
            p.facebookName = q.getOrDefault("facebook_name", "");
            p.facebookPic = q.getOrDefault("facebook_pic", "");
            return null;
        });
        apis.put("bind_wechat_account", (p, q) -> {
            p.wechatUid = bindable(q.get("wechat_uid"), "EMPTY WECHAT UID", pl -> pl.wechatUid);
            p.wechatName = q.getOrDefault("wechat_name", "");
            return null;
        });
        apis.put("delete_player", (p, q) -> {
            players.remove(p.sn);
            gifts.removeIf(g -> g[1].equals(p.sn) || g[2].equals(p.sn));
            for (Player o : players.values()) {
                o.friends.remove(p.sn);
                o.sentRequests.remove(p.sn);
            }
            return null;
        });
        apis.put("add_player_device", (p, q) -> {
            p.deviceModel = q.getOrDefault("device_model", "");
            p.deviceName = q.getOrDefault("device_name", "");
            return null;
        });
        apis.put("track_log", (p, q) -> {
            trackLogs.add(new LinkedHashMap<>(q));
            return null;
        });

        // Login days and bonus: days 1..3 of a streak, each claimable once.
        apis.put("add_player_login", (p, q) -> {
            LocalDate today = LocalDate.now();
            if (!today.equals(p.lastLogin)) {
                p.loginDays = today.minusDays(1).equals(p.lastLogin) ? p.loginDays + 1 : 1;
                if (p.loginDays % 3 == 1) {
                    p.bonusClaimed.clear();
                }
                p.lastLogin = today;
            }
            return null;
        });
        apis.put("check_login_bonus", (p, q) -> obj("bonus_type", new JSONArray(pendingBonus(p))));
        apis.put("get_login_bonus", (p, q) -> {
            int day = parseInt(q.get("get_type"));
            if (!pendingBonus(p).contains(day)) {
                throw new Fail(day > streakDay(p) && day <= 3 ? "Login Consecutive Days is not enough" : "ERROR Bonus Type");
            }
            p.bonusClaimed.add(day);
            p.diamond += rules.optJSONArray("bonus_diamond").optInt(day - 1);
            JSONObject out = obj("diamond", String.valueOf(p.diamond));
            if (rules.optJSONArray("bonus_cards").optInt(day - 1) > 0) {
                out.put("info", obj("pic", card(giveCard(p)).optString("big_pic")));
            }
            return out;
        });
        apis.put("get_badge_info", (p, q) -> {
            int unread = 0;
            JSONArray as = data.optJSONArray("announcements");
            for (int i = 0; i < as.length(); i++) {
                if (!p.readAnnouncements.contains(as.optJSONObject(i).optString("sn"))) {
                    unread++;
                }
            }
            int missions = 0;
            JSONArray ms = data.optJSONArray("missions");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject m = ms.optJSONObject(i);
                if (m.optInt("enabled") == 1 && missionStatus(p, m.optString("sn")).equals("none")) {
                    missions++;
                }
            }
            // The friend button leads to the requests; gifts wait on the HP page.
            int friend = receivedRequests(p).size();
            return obj("announcement", String.valueOf(unread), "mission", String.valueOf(missions), "friend", String.valueOf(friend));
        });

        // Stages
        apis.put("get_country_list", (p, q) -> obj("info", world.countryList()));
        apis.put("get_island_list", (p, q) -> obj("info", world.islandList(p, q.get("country_sn"))));
        apis.put("get_ethnic_list", (p, q) -> obj("info", world.ethnicList(p, q.get("island_sn"))));
        apis.put("get_checkpoint_list", (p, q) -> world.checkpointList(p, q.get("island_sn"), base));
        apis.put("get_checkpoint_level_list", (p, q) -> {
            World.Checkpoint cp = world.checkpoint(q.get("checkpoint_sn"));
            if (cp.isBoss()) {
                throw new Fail("Error Level");
            }
            return obj("info", world.levelList(p, cp));
        });
        apis.put("skip_checkpoint_level", (p, q) -> {
            World.Checkpoint cp = world.checkpoint(q.get("checkpoint_sn"));
            int level = cp.isBoss() ? -1 : cp.levelIndex(q.getOrDefault("level", ""));
            if (level != 1 && level != 2) {
                throw new Fail("Error Level");
            }
            if (p.passed.contains(cp.levelSn(level))) {
                throw new Fail(level == 1 ? "Advanced class has been cleared" : "Middle class has been cleared");
            }
            if (!world.levelEnabled(p, cp, level)) {
                throw new Fail("The junior class is not cleared");
            }
            pay(p, rules.optInt("skip_level_cost"));
            p.passed.add(cp.levelSn(level));
            return obj("diamond", String.valueOf(p.diamond));
        });
        apis.put("get_checkpoint_info", (p, q) ->
                obj("info", world.checkpointInfo(world.checkpoint(q.get("checkpoint_sn")), q.getOrDefault("level_sn", ""), base)));
        apis.put("deduct_play_hp", (p, q) -> {
            useHp(p, parseInt(q.get("hp")));
            return obj("hp", String.valueOf(p.hp));
        });
        apis.put("send_checkpoint_result", (p, q) -> {
            World.Checkpoint cp = world.checkpoint(q.get("checkpoint_sn"));
            int level = cp.isBoss() ? 0 : cp.levelIndex(q.getOrDefault("level_sn", ""));
            if (level < 0) {
                throw new Fail("Error Level");
            }
            String getDiamond = "0";
            String getCard = "0";
            String video = "";
            if ("pass".equals(q.get("status"))) {
                String key = World.passKey(cp, level);
                int score = parseInt(q.get("score"));
                int star = Math.max(0, Math.min(3, parseInt(q.get("star"))));
                int[] old = p.best.get(cp.sn + "/" + key);
                if (old == null || score > old[0]) {
                    p.best.put(cp.sn + "/" + key, new int[]{score, star});
                }
                if (p.passed.add(key)) {
                    int reward = rules.optInt(cp.isBoss() ? "boss_pass_diamond" : "level_pass_diamond");
                    p.diamond += reward;
                    getDiamond = String.valueOf(reward);
                    String card = cp.data.optString("reward_card");
                    if (level == 0 && !card.isEmpty()) {
                        p.bag.add(card);
                        getCard = card;
                    }
                    // The checkpoint's story video plays once, when it is first cleared.
                    if (level == 0 && !cp.data.optString("transfer_video").isEmpty()) {
                        video = base + "/videos/" + cp.data.optString("transfer_video");
                    }
                }
            }
            return obj("diamond", String.valueOf(p.diamond), "get_diamond", getDiamond, "get_card", getCard,
                    "transfer_video_url", video);
        });
        apis.put("get_checkpoint_tip", (p, q) -> {
            world.checkpoint(q.get("checkpoint_sn"));
            if ("card".equals(q.get("get_type"))) {
                if (!p.bag.contains(q.get("card_sn"))) {
                    throw new Fail("EMPTY CARD");
                }
            } else {
                useHp(p, rules.optInt("tip_hp_cost"));
            }
            return obj("hp", String.valueOf(p.hp));
        });
        apis.put("get_checkpoint_pass_list", (p, q) -> {
            World.Checkpoint cp = world.checkpoint(q.get("checkpoint_sn"));
            String key = cp.sn + "/" + (cp.isBoss() ? cp.sn : q.getOrDefault("level", ""));
            List<Player> who = new ArrayList<>();
            who.add(p);
            for (String f : p.friends.keySet()) {
                who.add(players.get(f));
            }
            who.removeIf(x -> !x.best.containsKey(key));
            who.sort((a, b) -> b.best.get(key)[0] - a.best.get(key)[0]);
            JSONArray info = new JSONArray();
            for (Player x : who) {
                info.put(obj("name", x.name, "pic", card(x.avatar).optString("pic"),
                        "star", x.best.get(key)[1], "score", x.best.get(key)[0]));
            }
            return obj("info", info);
        });

        // Missions (status per day)
        apis.put("get_mission_list", (p, q) -> {
            JSONArray info = new JSONArray();
            JSONArray ms = data.optJSONArray("missions");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject m = ms.optJSONObject(i);
                info.put(obj("sn", m.optString("sn"), "title", m.optString("title"), "enabled", m.optInt("enabled"),
                        "status", missionStatus(p, m.optString("sn"))));
            }
            return obj("info", info);
        });
        apis.put("get_mission_info", (p, q) -> obj("info", world.missionInfo(mission(q.get("mission_sn")), base)));
        apis.put("send_mission_result", (p, q) -> {
            String sn = mission(q.get("mission_sn")).optString("sn");
            String getDiamond = "0";
            if ("pass".equals(q.get("status"))) {
                if (!missionStatus(p, sn).equals("pass")) {
                    getDiamond = String.valueOf(rules.optInt("mission_pass_diamond"));
                    p.diamond += rules.optInt("mission_pass_diamond");
                }
                p.missionStatus.put(sn, "pass");
            } else if (!missionStatus(p, sn).equals("pass")) {
                p.missionStatus.put(sn, "fail");
            }
            return obj("diamond", String.valueOf(p.diamond), "get_diamond", getDiamond);
        });

        // Shop and bag
        apis.put("get_store_diamond_list", (p, q) -> obj("info", data.optJSONArray("store")));
        apis.put("get_initial_cards", (p, q) -> {
            JSONArray info = new JSONArray();
            for (String sn : strings(data.optJSONArray("initial_cards"))) {
                info.put(card(sn));
            }
            return obj("info", info);
        });
        apis.put("get_bag_list", (p, q) -> {
            JSONArray info = new JSONArray();
            for (String sn : p.bag) {
                info.put(card(sn));
            }
            return obj("info", info);
        });
        apis.put("draw_card", (p, q) -> {
            pay(p, rules.optInt("draw_card_cost"));
            String sn = giveCard(p);
            return obj("diamond", String.valueOf(p.diamond), "info", obj("card_sn", sn, "pic", card(sn).optString("big_pic")));
        });
        apis.put("buy_store_diamond_new", (p, q) -> {
            JSONObject item = storeItem(q.get("product_id"));
            String tid = q.getOrDefault("transaction_id", "");
            if (!"android".equals(q.get("platform"))) {
                throw new Fail("ERROR Platform Type");
            }
            if (tid.isEmpty()) {
                throw new Fail("ERROR Transaction ID");
            }
            if (!transactionIds.add(tid)) {
                throw new Fail("Duplicate Transaction ID");
            }
            p.diamond += item.optInt("qty");
            return obj("diamond", String.valueOf(p.diamond), "diamond_qty", item.optInt("qty"), "buy_diamond", item.optInt("qty"));
        });
        apis.put("wechat_unifiedorder", (p, q) -> {
            JSONObject item = storeItem(q.get("product_id"));
            Order o = new Order();
            o.outTradeNo = String.format(Locale.ROOT, "SO%08d", orders.size() + 1);
            o.playerSn = p.sn;
            o.productId = item.optString("product_id_android");
            o.qty = item.optInt("qty");
            orders.put(o.outTradeNo, o);
            String prepay = "wx-prepay-" + o.outTradeNo;
            String nonce = md5(o.outTradeNo).substring(0, 16);
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            String sign = md5("appid=YOUR_WECHAT_APP_ID&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000000&prepayid="
                    + prepay + "&timestamp=" + time).toUpperCase();
            return obj("info", obj("wechat_sandbox", 0, "out_trade_no", o.outTradeNo, "appid", "YOUR_WECHAT_APP_ID",
                    "partnerid", "1900000000", "prepayid", prepay, "package", "Sign=WXPay", "noncestr", nonce,
                    "timestamp", time, "sign", sign));
        });
        apis.put("wechat_orderquery", (p, q) -> {
            Order o = orders.get(q.getOrDefault("out_trade_no", ""));
            if (o == null || !o.playerSn.equals(p.sn)) {
                throw new Fail("ORDER NOT EXIST");
            }
            if (!o.paid) {
                throw new Fail("PAY FAIL");
            }
            int qty = 0;
            if (!o.shipped) {
                o.shipped = true;
                p.diamond += o.qty;
                qty = o.qty;
            }
            return obj("diamond_target", String.valueOf(p.diamond), "diamond_qty", qty);
        });

        // Friends and HP
        apis.put("get_friend_list", (p, q) -> {
            JSONArray info = new JSONArray();
            for (Map.Entry<String, String> f : p.friends.entrySet()) {
                Player x = players.get(f.getKey());
                boolean given = LocalDate.now().equals(p.hpGiven.get(x.sn));
                info.put(obj("to_player_sn", x.sn, "name", x.name, "pic", card(x.avatar).optString("pic"),
                        "schedule", world.passedCheckpointCount(x) + "/" + world.checkpoints.size(),
                        "enabled", given ? 0 : 1, "origin", f.getValue()));
            }
            return obj("info", info);
        });
        apis.put("get_friend_hp_list", (p, q) -> {
            JSONArray info = new JSONArray();
            for (String[] g : giftsTo(p)) {
                Player from = players.get(g[1]);
                info.put(obj("sn", g[0], "name", from.name, "pic", card(from.avatar).optString("pic")));
            }
            return obj("info", info);
        });
        apis.put("get_send_friend_request_list", (p, q) -> {
            JSONArray info = new JSONArray();
            for (String sn : p.sentRequests) {
                Player x = players.get(sn);
                info.put(obj("to_player_sn", x.sn, "name", x.name, "pic", card(x.avatar).optString("pic")));
            }
            return obj("info", info);
        });
        apis.put("get_accept_friend_request_list", (p, q) -> {
            JSONArray info = new JSONArray();
            for (Player x : receivedRequests(p)) {
                info.put(obj("from_player_sn", x.sn, "name", x.name, "pic", card(x.avatar).optString("pic")));
            }
            return obj("info", info);
        });
        apis.put("get_accept_friend_request_badge", (p, q) -> obj("info", String.valueOf(receivedRequests(p).size())));
        apis.put("send_friend_request", (p, q) -> {
            String uid = q.getOrDefault("player_uid", "").trim();
            if (uid.isEmpty()) {
                throw new Fail("EMPTY");
            }
            Player x = byField(uid, pl -> pl.uid);
            if (x == null || x == p) {
                throw new Fail("INVALID PLAYER UID");
            }
            if (p.friends.containsKey(x.sn)) {
                throw new Fail("ALREADY A FRIEND");
            }
            if (!p.sentRequests.add(x.sn)) {
                throw new Fail("WAITING FOR FRIEND TO AGREE");
            }
            return null;
        });
        apis.put("delete_friend_request", (p, q) -> {
            p.sentRequests.remove(q.get("to_player_sn"));
            return null;
        });
        apis.put("skip_friend_request", (p, q) -> {
            Player x = players.get(q.get("from_player_sn"));
            if (x != null) {
                x.sentRequests.remove(p.sn);
            }
            return null;
        });
        apis.put("accept_friend_request", (p, q) -> {
            Player x = players.get(q.get("from_player_sn"));
            if (x == null || !x.sentRequests.remove(p.sn)) {
                throw new Fail("INVALID DATA");
            }
            p.sentRequests.remove(x.sn);
            makeFriends(p, x, "game");
            return null;
        });
        apis.put("delete_friend", (p, q) -> {
            Player x = players.get(q.get("to_player_sn"));
            if (x == null || p.friends.remove(x.sn) == null) {
                throw new Fail("NON-FRIEND");
            }
            x.friends.remove(p.sn);
            return null;
        });
        apis.put("update_player_facebook_friends", (p, q) -> {
            JSONArray list = new JSONArray(q.getOrDefault("friend_json", "[]"));
            for (int i = 0; i < list.length(); i++) {
                Player x = bound(list.optJSONObject(i).optString("facebook_uid"), pl -> pl.facebookUid);
                if (x != null && x != p) {
                    makeFriends(p, x, "facebook");
                }
            }
            return null;
        });
        apis.put("give_player_hp", (p, q) -> {
            JSONArray list = new JSONArray(q.getOrDefault("friend_json", "[]"));
            for (int i = 0; i < list.length(); i++) {
                String sn = list.optJSONObject(i).optString("player_sn");
                if (!p.friends.containsKey(sn)) {
                    throw new Fail("NON-FRIEND");
                }
                if (!LocalDate.now().equals(p.hpGiven.get(sn))) {
                    p.hpGiven.put(sn, LocalDate.now());
                    gifts.add(new String[]{String.valueOf(counter++), p.sn, sn});
                }
            }
            return null;
        });
        apis.put("get_player_hp", (p, q) -> {
            String[] gift = null;
            for (String[] g : giftsTo(p)) {
                if (g[0].equals(q.get("sn"))) {
                    gift = g;
                }
            }
            if (gift == null) {
                throw new Fail("INVALID DATA");
            }
            gifts.remove(gift);
            setHp(p, Math.min(rules.optInt("max_hp"), p.hp + rules.optInt("gift_hp")));
            return obj("hp", String.valueOf(p.hp));
        });
        apis.put("get_player_current_hp", (p, q) -> {
            int max = rules.optInt("max_hp");
            long period = rules.optLong("hp_regen_seconds") * 1000;
            long now = System.currentTimeMillis();
            int remaining = (int) rules.optLong("hp_regen_seconds");
            String full = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            if (p.hp < max) {
                remaining = (int) Math.max(1, (p.hpStamp + period - now + 999) / 1000);
                int steps = (max - p.hp + rules.optInt("hp_regen_amount") - 1) / rules.optInt("hp_regen_amount");
                full = LocalTime.now().plusSeconds(remaining + (steps - 1) * period / 1000)
                        .format(DateTimeFormatter.ofPattern("HH:mm"));
            }
            return obj("hp", String.valueOf(p.hp), "next_hp", full, "remaining_time", remaining);
        });
        apis.put("restore_player_hp", (p, q) -> {
            if (p.hp >= rules.optInt("max_hp")) {
                throw new Fail("HP IS FULL");
            }
            pay(p, rules.optInt("restore_hp_cost"));
            setHp(p, rules.optInt("max_hp"));
            return obj("diamond", String.valueOf(p.diamond), "hp", String.valueOf(p.hp));
        });

        // Announcements
        apis.put("get_announcement_list", (p, q) -> {
            JSONArray info = new JSONArray();
            JSONArray as = data.optJSONArray("announcements");
            for (int i = 0; i < as.length(); i++) {
                JSONObject a = as.optJSONObject(i);
                info.put(obj("sn", a.optString("sn"), "type", a.optString("type"), "title", a.optString("title"),
                        "is_read", p.readAnnouncements.contains(a.optString("sn")) ? "1" : "0"));
            }
            return obj("info", info);
        });
        apis.put("get_announcement_info", (p, q) -> {
            JSONArray as = data.optJSONArray("announcements");
            for (int i = 0; i < as.length(); i++) {
                JSONObject a = as.optJSONObject(i);
                if (a.optString("sn").equals(q.get("sn"))) {
                    p.readAnnouncements.add(a.optString("sn"));
                    return obj("info", obj("title", a.optString("title"), "content", a.optString("content")));
                }
            }
            throw new Fail("INVALID DATA");
        });
    }
    // endregion

    // region Helpers
    Player byAccessToken(String token) {
        return token == null || token.isEmpty() ? null : byField(token, pl -> pl.accessToken);
    }

    /** A player by access token or id token (for tests). */
    Player byToken(String token) {
        Player p = byAccessToken(token);
        return p != null ? p : byField(token, pl -> pl.idToken);
    }

    interface Field {
        String of(Player p);
    }

    Player byField(String value, Field f) {
        for (Player p : players.values()) {
            if (f.of(p).equals(value)) {
                return p;
            }
        }
        return null;
    }

    Player bound(String uid, Field f) {
        return uid == null || uid.isEmpty() ? null : byField(uid, f);
    }

    String bindable(String uid, String emptyCode, Field f) {
        if (uid == null || uid.isEmpty()) {
            throw new Fail(emptyCode);
        }
        if (bound(uid, f) != null) {
            throw new Fail("This account is already bound");
        }
        return uid;
    }

    void checkName(String name, Player self) {
        if (name.trim().isEmpty()) {
            throw new Fail("EMPTY");
        }
        Player other = byField(name, pl -> pl.name);
        if (other != null && other != self) {
            throw new Fail("DUPLICATE NAME");
        }
    }

    String newToken(String prefix) {
        return prefix + "-" + md5(prefix + System.nanoTime() + counter++).substring(0, 20);
    }

    JSONObject card(String sn) throws Exception {
        JSONObject c = cards.get(sn);
        if (c == null) {
            throw new Fail("EMPTY CARD");
        }
        String n = String.format(Locale.ROOT, "%03d", Integer.parseInt(sn));
        return obj("card_sn", sn, "ability_sn", c.optString("ability_sn"),
                "pic", "files/card/" + n + "_icon.png", "pic_pressed", "files/card/" + n + "_icon_pressed.png",
                "big_pic", "files/card/" + n + "_card_normal.png");
    }

    /** The first draw-pool card not yet owned (or the first of the pool), added to the bag. */
    String giveCard(Player p) {
        List<String> pool = strings(data.optJSONArray("draw_pool"));
        String sn = pool.get(0);
        for (String c : pool) {
            if (!p.bag.contains(c)) {
                sn = c;
                break;
            }
        }
        p.bag.add(sn);
        return sn;
    }

    JSONObject storeItem(String productId) {
        JSONArray store = data.optJSONArray("store");
        for (int i = 0; i < store.length(); i++) {
            if (store.optJSONObject(i).optString("product_id_android").equals(productId)) {
                return store.optJSONObject(i);
            }
        }
        throw new Fail("EMPTY STORE ITEM");
    }

    JSONObject mission(String sn) {
        JSONArray ms = data.optJSONArray("missions");
        for (int i = 0; i < ms.length(); i++) {
            if (ms.optJSONObject(i).optString("sn").equals(sn)) {
                return ms.optJSONObject(i);
            }
        }
        throw new Fail("INVALID DATA");
    }

    String missionStatus(Player p, String sn) {
        if (!LocalDate.now().equals(p.missionDay)) {
            p.missionDay = LocalDate.now();
            p.missionStatus.clear();
        }
        return p.missionStatus.getOrDefault(sn, "none");
    }

    void pay(Player p, int diamonds) {
        if (p.diamond < diamonds) {
            throw new Fail("Diamond is not enough");
        }
        p.diamond -= diamonds;
    }

    void useHp(Player p, int hp) {
        if (p.hp < hp) {
            throw new Fail("HP is not enough");
        }
        setHp(p, p.hp - hp);
    }

    void setHp(Player p, int hp) {
        if (p.hp >= rules.optInt("max_hp")) {
            p.hpStamp = System.currentTimeMillis();
        }
        p.hp = hp;
    }

    /** hp_regen_amount HP every hp_regen_seconds up to max_hp. */
    void regenerate(Player p) {
        int max = rules.optInt("max_hp");
        long period = rules.optLong("hp_regen_seconds") * 1000;
        long now = System.currentTimeMillis();
        if (p.hp >= max) {
            p.hpStamp = now;
            return;
        }
        long steps = (now - p.hpStamp) / period;
        p.hp = (int) Math.min(max, p.hp + steps * rules.optInt("hp_regen_amount"));
        p.hpStamp = p.hp >= max ? now : p.hpStamp + steps * period;
    }

    int streakDay(Player p) {
        return p.loginDays == 0 ? 0 : (p.loginDays - 1) % 3 + 1;
    }

    List<Integer> pendingBonus(Player p) {
        List<Integer> out = new ArrayList<>();
        for (int d = 1; d <= streakDay(p); d++) {
            if (!p.bonusClaimed.contains(d)) {
                out.add(d);
            }
        }
        return out;
    }

    List<Player> receivedRequests(Player p) {
        List<Player> out = new ArrayList<>();
        for (Player x : players.values()) {
            if (x.sentRequests.contains(p.sn)) {
                out.add(x);
            }
        }
        return out;
    }

    List<String[]> giftsTo(Player p) {
        List<String[]> out = new ArrayList<>();
        for (String[] g : gifts) {
            if (g[2].equals(p.sn) && players.containsKey(g[1])) {
                out.add(g);
            }
        }
        return out;
    }

    void makeFriends(Player a, Player b, String origin) {
        a.friends.put(b.sn, origin);
        b.friends.put(a.sn, origin);
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            throw new Fail("INVALID DATA");
        }
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            o.put(k, from.opt(k) == null ? "" : from.opt(k));
        }
        return o;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return String.format(Locale.ROOT, "%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    // endregion
}
