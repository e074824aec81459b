/*
 * Wraps another ApiReceiver so that each successful API call first sends local BADGE_CHANGED and
 * FRIEND_LIST_UPDATED broadcasts through the Global context and then forwards the result. Failures
 * are only forwarded. The wrapped receiver may be null; success still broadcasts in that case.
 */
package com.tortaria.game;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.interfaces.ApiReceiver;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

class BadgeRefreshReceiver implements ApiReceiver {

    final Global global;
    final ApiReceiver receiver;

    BadgeRefreshReceiver(Global global, ApiReceiver receiver) {
        this.global = global;
        this.receiver = receiver;
    }

    @Override
    public void apiSuccess(String name, JSONObject data) {
        LocalBroadcastManager.getInstance(global).sendBroadcast(new Intent("com.tortaria.game.BADGE_CHANGED"));
        LocalBroadcastManager.getInstance(global).sendBroadcast(new Intent("com.tortaria.game.FRIEND_LIST_UPDATED"));
        if (receiver != null)
            receiver.apiSuccess(name, data);
    }

    @Override
    public void apiFailed(String name, @Nullable JSONObject errorJSON) {
        if (receiver != null)
            receiver.apiFailed(name, errorJSON);
    }
}
