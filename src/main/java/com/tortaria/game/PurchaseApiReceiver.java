/*
 * Handles the server's reply to a billing-library diamond purchase. On success it broadcasts
 * BUY_DIAMOND with the granted amount and the retrieve flag, then consumes the purchase through
 * Global. A failure whose code says the order was already handled still consumes it, with no
 * broadcast. Any other failure broadcasts BUY_DIAMOND_FAILED and leaves the purchase unconsumed.
 */
package com.tortaria.game;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.tortaria.game.interfaces.ApiReceiver;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

class PurchaseApiReceiver implements ApiReceiver {

    final Global global;
    /**
     * Copied into the is_retrieve extra of both broadcasts.
     */
    final boolean retrieve;
    final Purchase purchase;

    PurchaseApiReceiver(Global global, boolean retrieve, Purchase purchase) {
        this.global = global;
        this.retrieve = retrieve;
        this.purchase = purchase;
    }

    @Override
    public void apiSuccess(String name, JSONObject data) {
        Intent intent = new Intent("com.tortaria.game.BUY_DIAMOND");
        // Defaults to 0 when the reply has no buy_diamond field.
        intent.putExtra("buy_diamond", data.optInt("buy_diamond"));
        intent.putExtra("is_retrieve", retrieve);
        LocalBroadcastManager.getInstance(global).sendBroadcast(intent);
        global.consumePurchase(purchase);
    }

    @Override
    public void apiFailed(String name, @Nullable JSONObject errorJSON) {
        //order already processed - consume it anyway
        if (errorJSON != null && (
                errorJSON.optString("code").equals("Duplicate Transaction ID") ||
                errorJSON.optString("code").equals("This order has been shipped")
        )) {
            global.consumePurchase(purchase);
            return;
        }
        Intent intent = new Intent("com.tortaria.game.BUY_DIAMOND_FAILED");
        intent.putExtra("is_retrieve", retrieve);
        LocalBroadcastManager.getInstance(global).sendBroadcast(intent);
    }
}
