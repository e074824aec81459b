package com.tortaria.game;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import com.tortaria.game.activities.BasicActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Sends a crash or test log once on creation, then waits for the user to close the app.
 */
public class SendLogActivity extends BasicActivity implements ApiReceiver {

    /**
     * Saved in both save overloads and restored on recreation, so a configuration change does not
     * send the log again.
     */
    private boolean sent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            sent = savedInstanceState.getBoolean("sent");
        }

        if (!sent) {
            String message = getIntent().getStringExtra("info");
            String playerSn = getIntent().getStringExtra("player_sn");

            Global global = Global.getInstance(this);
            String type = "Test";
            // The type is "Crash" outside debug mode and "Test" otherwise.
            if (global.isNotDebugMode()) {
                type = "Crash";
            }
            global.callTrackLogAPI(playerSn, type, message, this, this, true, true);
            // Marked as sent when the request is made, not when it succeeds, so a failed send is
            // never retried.
            sent = true;
        }

        setContentView(R.layout.activity_send_log);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            sent = savedInstanceState.getBoolean("sent");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean("sent", sent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("sent", sent);
    }

    public void onClick(View v) {
        // Closes this activity and every activity below it in the task with the same affinity.
        finishAffinity();
    }

    /**
     * This function is called when an API is called successfully.
     *
     * @param api      the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format.
     */
    @Override
    public void apiSuccess(String api, JSONObject response) {

    }

    /**
     * This function is called when an API is called with errors.
     *
     * @param api      the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format; may be null.
     */
    @Override
    public void apiFailed(String api, @Nullable JSONObject response) {
        // Only an error dialog is shown; sent stays true.
        DialogFactory.showErrorDialog(this, "錯誤回報失敗。", null);
    }
}
