/*
 * Builds error JSON objects with a status of error plus a message or code. It also filters a JSON
 * array in place down to enabled items, unless the global free-enter setting is on.
 */
package com.tortaria.game.libs;

import android.content.Context;

import com.tortaria.game.Global;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONGenerator {

    public static JSONObject errorResponseWithMessage(String message) {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so a null message leaves only the status key.
            json.putOpt("status", "error");
            json.putOpt("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject errorResponseWithCode(String code) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("status", "error");
            json.putOpt("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Contract("_, _ -> param2")
    public static JSONArray eliminateDisabledItem(@NotNull Context context, JSONArray data) {
        if (Global.getInstance(context).isFreeEnter()) {
            return data;
        }
        // The index advances only when an item is kept, because remove shifts later items left;
        // for enabled values 1, 0, 0, 1 the index stays at 1 through two removals.
        for (int i = 0; i < data.length();) {
            JSONObject item = data.optJSONObject(i);
            if (item.optInt("enabled") != 1) {
                data.remove(i);
            }
            else {
                ++i;
            }
        }
        return data;
    }
}
