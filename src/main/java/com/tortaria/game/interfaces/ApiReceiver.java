package com.tortaria.game.interfaces;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Implementers tell concurrent api calls apart by the taskName passed back to either callback.
 */
public interface ApiReceiver {
    /**
     * Called when calling api did finish.
     * @param taskName Task name of this api task.
     * @param data Returned data.
     */
    void apiSuccess(String taskName, JSONObject data);

    /**
     * Called when an api call failed.
     * @param taskName Task name of this api task.
     * @param data The error json message, may be null.
     */
    void apiFailed(String taskName, @Nullable JSONObject data);
}
