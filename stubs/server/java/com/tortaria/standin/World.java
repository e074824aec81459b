// Stand-in for the game server's stage content (countries, islands, ethnics, checkpoints, levels,
// questions and missions) and its unlock rules. Written from what the app reads; used by GameState.
package com.tortaria.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class World {
    static final String GUARDIAN = "守護者關";

    static class Checkpoint {
        JSONObject data;
        String sn;
        Ethnic ethnic;
        int index;

        boolean isBoss() {
            return ethnic.isGuardian() || ethnic.island.isCastle();
        }

        /** Four levels, index 0 = challenge ... 3 = easy. */
        String levelSn(int i) {
            return sn + "-" + i;
        }

        int levelIndex(String levelSn) {
            for (int i = 0; i < 4; i++) {
                if (levelSn(i).equals(levelSn)) {
                    return i;
                }
            }
            return -1;
        }
    }

    static class Ethnic {
        JSONObject data;
        String sn;
        Island island;
        int index;
        List<Checkpoint> checkpoints = new ArrayList<>();

        boolean isGuardian() {
            return GUARDIAN.equals(data.optString("name"));
        }
    }

    static class Island {
        JSONObject data;
        String sn;
        JSONObject country;
        List<Island> siblings;
        int index;
        List<Ethnic> ethnics = new ArrayList<>();

        boolean isCastle() {
            return index == siblings.size() - 1;
        }
    }

    final JSONArray countries;
    final Map<String, List<Island>> islandsByCountry = new LinkedHashMap<>();
    final Map<String, Island> islands = new LinkedHashMap<>();
    final Map<String, Ethnic> ethnics = new LinkedHashMap<>();
    final Map<String, Checkpoint> checkpoints = new LinkedHashMap<>();
    final JSONObject words;
    final JSONObject rules;
    final long bonusStart = System.currentTimeMillis();

    World(JSONObject data) {
        countries = data.optJSONArray("countries");
        words = data.optJSONObject("words");
        rules = data.optJSONObject("rules");
        for (int c = 0; c < countries.length(); c++) {
            JSONObject country = countries.optJSONObject(c);
            List<Island> list = new ArrayList<>();
            islandsByCountry.put(country.optString("country_sn"), list);
            JSONArray is = country.optJSONArray("islands");
            for (int i = 0; is != null && i < is.length(); i++) {
                Island island = new Island();
                island.data = is.optJSONObject(i);
                island.sn = island.data.optString("island_sn");
                island.country = country;
                island.siblings = list;
                island.index = i;
                list.add(island);
                islands.put(island.sn, island);
                JSONArray es = island.data.optJSONArray("ethnics");
                for (int e = 0; es != null && e < es.length(); e++) {
                    Ethnic ethnic = new Ethnic();
                    ethnic.data = es.optJSONObject(e);
                    ethnic.sn = ethnic.data.optString("island_sn");
                    ethnic.island = island;
                    ethnic.index = e;
                    island.ethnics.add(ethnic);
                    ethnics.put(ethnic.sn, ethnic);
                    JSONArray cs = ethnic.data.optJSONArray("checkpoints");
                    for (int k = 0; k < cs.length(); k++) {
                        Checkpoint cp = new Checkpoint();
                        cp.data = cs.optJSONObject(k);
                        cp.sn = cp.data.optString("checkpoint_sn");
                        cp.ethnic = ethnic;
                        cp.index = k;
                        ethnic.checkpoints.add(cp);
                        checkpoints.put(cp.sn, cp);
                    }
                }
            }
        }
    }

    // region Progress rules (a player's passed set holds level sns and boss checkpoint sns)

    /** The key a result is stored under: the level sn, or for a boss the checkpoint sn. */
    static String passKey(Checkpoint cp, int levelIndex) {
        return cp.isBoss() ? cp.sn : cp.levelSn(levelIndex);
    }

    boolean passed(GameState.Player p, Checkpoint cp) {
        return p.passed.contains(passKey(cp, 0));
    }

    boolean passed(GameState.Player p, Ethnic e) {
        for (Checkpoint cp : e.checkpoints) {
            if (!passed(p, cp)) {
                return false;
            }
        }
        return true;
    }

    boolean passed(GameState.Player p, Island island) {
        if (island.ethnics.isEmpty()) {
            return false;
        }
        for (Ethnic e : island.ethnics) {
            if (!passed(p, e)) {
                return false;
            }
        }
        return true;
    }

    /** An island opens by its data flag, or (if it has content) once every earlier island with content is passed. */
    boolean enabled(GameState.Player p, Island island) {
        if (island.data.optInt("enabled") == 1) {
            return true;
        }
        if (island.ethnics.isEmpty()) {
            return false;
        }
        for (Island before : island.siblings.subList(0, island.index)) {
            if (!before.ethnics.isEmpty() && !passed(p, before)) {
                return false;
            }
        }
        return true;
    }

    /** Normal ethnics and the guardian row are always open; castle bosses open from the last row up. */
    boolean enabled(GameState.Player p, Ethnic e) {
        if (!enabled(p, e.island)) {
            return false;
        }
        if (e.island.isCastle()) {
            List<Ethnic> rows = e.island.ethnics;
            return e.index == rows.size() - 1 || passed(p, rows.get(e.index + 1));
        }
        return true;
    }

    boolean enabled(GameState.Player p, Checkpoint cp) {
        Ethnic e = cp.ethnic;
        if (!enabled(p, e)) {
            return false;
        }
        List<Checkpoint> rows = e.checkpoints;
        if (e.isGuardian()) {
            // Boss list: index 0 is the final boss, the last row is played first, after the island's other ethnics.
            for (Ethnic other : e.island.ethnics) {
                if (other != e && !passed(p, other)) {
                    return false;
                }
            }
            return cp.index == rows.size() - 1 || passed(p, rows.get(cp.index + 1));
        }
        if (e.island.isCastle()) {
            return true;
        }
        return cp.index == 0 || passed(p, rows.get(cp.index - 1));
    }

    /** Level 3 (easy) opens with the checkpoint, each lower index once the one above is passed. */
    boolean levelEnabled(GameState.Player p, Checkpoint cp, int i) {
        return enabled(p, cp) && (i == 3 || p.passed.contains(cp.levelSn(i + 1)));
    }

    int passedCheckpointCount(GameState.Player p) {
        int n = 0;
        for (Checkpoint cp : checkpoints.values()) {
            if (passed(p, cp)) {
                n++;
            }
        }
        return n;
    }
    // endregion

    // region Lists as the app reads them
    JSONArray countryList() throws Exception {
        JSONArray out = new JSONArray();
        for (int c = 0; c < countries.length(); c++) {
            JSONObject country = countries.optJSONObject(c);
            out.put(GameState.copy(country, "country_sn", "enabled", "btn_pic", "bg_pic", "game_pic"));
        }
        return out;
    }

    JSONArray islandList(GameState.Player p, String countrySn) throws Exception {
        List<Island> list = islandsByCountry.get(countrySn);
        if (list == null) {
            throw new GameState.Fail("EMPTY ISLAND");
        }
        JSONArray out = new JSONArray();
        for (Island island : list) {
            out.put(GameState.copy(island.data, "island_sn", "island_pic", "island_text", "host_text", "host_pic")
                    .put("enabled", enabled(p, island) ? 1 : 0)
                    .put("passed", passed(p, island) ? 1 : 0));
        }
        return out;
    }

    JSONArray ethnicList(GameState.Player p, String islandSn) throws Exception {
        Island island = islands.get(islandSn);
        if (island == null) {
            throw new GameState.Fail("EMPTY ISLAND");
        }
        JSONArray out = new JSONArray();
        for (Ethnic e : island.ethnics) {
            long remain = (bonusStart + e.data.optLong("bonus_seconds") * 1000 - System.currentTimeMillis()) / 1000;
            out.put(GameState.copy(e.data, "island_sn", "name", "island_pic", "btn_pic", "bonus_type")
                    .put("enabled", enabled(p, e) ? 1 : 0)
                    .put("passed", passed(p, e) ? 1 : 0)
                    .put("bonus_remain_second", Math.max(0, remain)));
        }
        return out;
    }

    JSONObject checkpointList(GameState.Player p, String ethnicSn, String base) throws Exception {
        Ethnic e = ethnics.get(ethnicSn);
        if (e == null) {
            throw new GameState.Fail("EMPTY CHECKPOINT");
        }
        String video = e.data.optString("video_url");
        JSONObject body = new JSONObject()
                .put("video_url", video.isEmpty() ? "" : base + "/videos/" + video)
                .put("ethnic_text", e.data.optString("ethnic_text"));
        JSONArray info = new JSONArray();
        for (Checkpoint cp : e.checkpoints) {
            info.put(new JSONObject()
                    .put("checkpoint_sn", cp.sn)
                    .put("btn_pic", "files/checkpoint/checkpoint_" + (cp.index + 1) + ".png")
                    .put("enabled", enabled(p, cp) ? 1 : 0)
                    .put("passed", passed(p, cp) ? 1 : 0));
        }
        return new JSONObject().put("body", body).put("info", info);
    }

    JSONArray levelList(GameState.Player p, Checkpoint cp) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < 4; i++) {
            boolean enabled = levelEnabled(p, cp, i);
            boolean passed = p.passed.contains(cp.levelSn(i));
            out.put(new JSONObject()
                    .put("level_sn", cp.levelSn(i))
                    .put("enabled", enabled ? 1 : 0)
                    .put("passed", passed ? 1 : 0)
                    .put("btn_pic", "files/level/level_" + i + (enabled ? "" : "_disabled") + ".png")
                    .put("skip_checkpoint_enabled", (i == 1 || i == 2) && enabled && !passed ? 1 : 0));
        }
        return out;
    }

    Checkpoint checkpoint(String sn) {
        Checkpoint cp = checkpoints.get(sn);
        if (cp == null) {
            throw new GameState.Fail("EMPTY CHECKPOINT");
        }
        return cp;
    }
    // endregion

    // region Question content built from the words table
    JSONObject word(String w) {
        JSONObject o = words.optJSONObject(w);
        if (o == null) {
            throw new GameState.Fail("INVALID DATA");
        }
        return o;
    }

    /** One KK column per "kk" or "kk:tone" entry of the word. */
    JSONArray kkColumns(String w) throws Exception {
        JSONArray kk = word(w).optJSONArray("kk");
        JSONArray out = new JSONArray();
        for (int i = 0; i < kk.length(); i++) {
            String[] parts = kk.optString(i).split(":");
            String tone = parts.length > 1 ? parts[1] : "";
            boolean vowel = "aeiou".indexOf(parts[0].charAt(0)) >= 0;
            out.put(new JSONObject()
                    .put("kk", parts[0])
                    .put("kk_img", "files/phonetic/" + parts[0] + "_q.png")
                    .put("tone", tone)
                    .put("tone_img", tone.isEmpty() ? "" : "files/tone/q.png")
                    .put("kk_type", new JSONArray().put(vowel ? "m" : "b"))
                    .put("kk_is_combination", 0)
                    .put("answer_mode", "")
                    .put("kk_element_code_array", new JSONArray())
                    .put("kk_answered", 0)
                    .put("tone_answered", 0));
        }
        return out;
    }

    /** The keys that answer the word, its tones, and one kk key that fits nowhere. */
    JSONArray keyboard(String w) throws Exception {
        JSONArray cols = kkColumns(w);
        JSONArray out = new JSONArray();
        List<String> kks = new ArrayList<>();
        List<String> tones = new ArrayList<>();
        for (int i = 0; i < cols.length(); i++) {
            JSONObject col = cols.optJSONObject(i);
            kks.add(col.optString("kk"));
            if (!col.optString("tone").isEmpty() && !tones.contains(col.optString("tone"))) {
                tones.add(col.optString("tone"));
            }
        }
        for (String spare : new String[]{"p", "b", "m"}) {
            if (!kks.contains(spare)) {
                kks.add(spare);
                break;
            }
        }
        for (String k : kks) {
            out.put(new JSONObject().put("type", "kk").put("value", k).put("img", "files/phonetic/" + k + "_brick.png"));
        }
        for (String t : tones) {
            out.put(new JSONObject().put("type", "tone").put("value", t).put("img", "files/tone/" + t + ".png"));
        }
        return out;
    }

    /** The word's letters, vowels red in the "r" set. */
    JSONObject wordLetters(String w) throws Exception {
        JSONObject out = new JSONObject();
        for (String set : new String[]{"r", "b"}) {
            JSONArray upper = new JSONArray();
            JSONArray lower = new JSONArray();
            for (char ch : w.toCharArray()) {
                String color = set.equals("r") && "aeiou".indexOf(ch) >= 0 ? "r" : "b";
                upper.put(new JSONObject().put("text", String.valueOf(Character.toUpperCase(ch))).put("color", color));
                lower.put(new JSONObject().put("text", String.valueOf(ch)).put("color", color));
            }
            out.put(set, new JSONObject().put("uppercase", upper).put("lowercase", lower));
        }
        return out.put("word_border", new JSONArray());
    }

    JSONObject checkpointInfo(Checkpoint cp, String levelSn, String base) throws Exception {
        int time;
        if (cp.isBoss()) {
            time = rules.optInt("boss_time");
        } else {
            int level = cp.levelIndex(levelSn);
            if (level < 0) {
                throw new GameState.Fail("Error Level");
            }
            time = rules.optJSONArray("level_time").optInt(level);
        }
        JSONObject body = new JSONObject()
                .put("deduction_hp", rules.optInt("deduction_hp"))
                .put("time", time)
                .put("host", cp.data.optInt("host"))
                .put("alphabet_mode", cp.data.optString("alphabet_mode"));
        JSONArray question = new JSONArray();
        JSONArray keyboard = new JSONArray();
        JSONArray word = new JSONArray();
        JSONArray sound = new JSONArray();
        JSONArray midSound = new JSONArray();
        JSONArray ws = cp.data.optJSONArray("words");
        for (int i = 0; i < ws.length(); i++) {
            String w = ws.optString(i);
            question.put(kkColumns(w));
            keyboard.put(keyboard(w));
            word.put(wordLetters(w));
            sound.put(base + "/sounds/" + w + ".mp3");
            midSound.put(base + "/sounds/" + w + "_mid.mp3");
        }
        return new JSONObject().put("body", body).put("question", question).put("keyboard", keyboard)
                .put("word", word).put("sound", sound).put("mid_sound", midSound);
    }

    /** A V_C mission shows the word's KK, so its columns name the brick and tone pictures, not the empty slots. */
    JSONArray shownKk(JSONArray cols) throws Exception {
        for (int i = 0; i < cols.length(); i++) {
            JSONObject col = cols.optJSONObject(i);
            col.put("kk_img", "files/phonetic/" + col.optString("kk") + "_brick.png");
            if (!col.optString("tone").isEmpty()) {
                col.put("tone_img", "files/tone/" + col.optString("tone") + ".png");
            }
        }
        return cols;
    }

    /** Four options per question; the answer sits at position i % 4, the others are the next meanings of the words table. */
    JSONObject missionInfo(JSONObject mission, String base) throws Exception {
        List<String> meanings = new ArrayList<>();
        for (java.util.Iterator<String> it = words.keys(); it.hasNext(); ) {
            meanings.add(words.optJSONObject(it.next()).optString("meaning"));
        }
        boolean kk = mission.optString("method").equals("V_C");
        JSONArray question = new JSONArray();
        JSONArray answer = new JSONArray();
        JSONArray option = new JSONArray();
        JSONArray sound = new JSONArray();
        JSONArray ws = mission.optJSONArray("words");
        for (int i = 0; i < ws.length(); i++) {
            String w = ws.optString(i);
            String meaning = word(w).optString("meaning");
            question.put(kk ? shownKk(kkColumns(w)) : wordLetters(w));
            answer.put(meaning);
            List<String> opts = new ArrayList<>();
            int start = meanings.indexOf(meaning);
            for (int k = 1; opts.size() < 3; k++) {
                opts.add(meanings.get((start + k) % meanings.size()));
            }
            opts.add(i % 4, meaning);
            option.put(new JSONArray(opts));
            sound.put(base + "/sounds/" + w + ".mp3");
        }
        JSONObject body = new JSONObject()
                .put("method", mission.optString("method"))
                .put("time", mission.optInt("time"))
                .put("deduction_hp", mission.optInt("deduction_hp"));
        return new JSONObject().put("body", body).put("question", question).put("answer", answer)
                .put("option", option).put("sound", sound);
    }
    // endregion
}
