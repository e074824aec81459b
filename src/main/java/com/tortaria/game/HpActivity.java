/*
 * Runs an energy (HP) recovery screen as a three-state machine. Idle offers a full recovery,
 * no-diamond reports too few diamonds, and recover-full confirms the refill. refreshViews sets the
 * same widgets for every state, the state survives recreation through the saved bundle, and the
 * confirm button acts according to the state. In idle, confirming asks Global to restore HP with
 * this activity as the API receiver, and the reply moves the state on.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tortaria.game.activities.BgmActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;

import org.json.JSONObject;

public class HpActivity extends BgmActivity implements ApiReceiver {

    /**
     * These values are saved in the instance bundle and select both the layout in refreshViews and
     * the confirm action.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_NO_DIAMOND = 1;
    public static final int STATE_RECOVER_FULL = 2;

    private static final String ARG_STATE = "state";

    private int state;

    private View backView;
    private ImageView ivHp;
    private ImageView ivRecoveryAmount;
    private ImageView ivNoDiamond;
    private ImageView ivDiamond;
    private ImageView ivText;
    private ImageButton btnCancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hp);

        //load states
        if (savedInstanceState != null) {
            // Restoring the state keeps a screen that already shows recover-full or no-diamond
            // from falling back to idle after recreation.
            state = savedInstanceState.getInt(ARG_STATE);
        }
        else {
            state = STATE_IDLE;
        }

        //bind widgets
        backView = findViewById(R.id.back_view);
        ivHp = findViewById(R.id.iv_hp);
        ivRecoveryAmount = findViewById(R.id.iv_hp_recovery_amount);
        ivNoDiamond = findViewById(R.id.iv_no_diamond);
        ivDiamond = findViewById(R.id.iv_diamond);
        ivText = findViewById(R.id.iv_text);
        btnCancel = findViewById(R.id.btn_cancel);

        refreshViews();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        //save states
        outState.putInt(ARG_STATE, state);
    }

    /**
     * Every case sets the same views, so switching states leaves nothing over from the previous
     * one. The cancel button is visible only while idle.
     */
    private void refreshViews() {
        switch (state) {
            case STATE_IDLE: {
                backView.setBackgroundColor(getResources().getColor(R.color.black_50));
                ivHp.setImageResource(R.drawable.image_energynotenough);
                ivRecoveryAmount.setVisibility(View.INVISIBLE);
                ivNoDiamond.setVisibility(View.INVISIBLE);
                ivDiamond.setVisibility(View.INVISIBLE);
                ivText.setVisibility(View.VISIBLE);
                ivText.setImageResource(R.drawable.text_recover_energy);
                btnCancel.setVisibility(View.VISIBLE);
                break;
            }
            case STATE_NO_DIAMOND: {
                backView.setBackgroundColor(getResources().getColor(R.color.black_50));
                ivHp.setImageResource(R.drawable.image_energynotenough);
                ivRecoveryAmount.setVisibility(View.INVISIBLE);
                ivNoDiamond.setVisibility(View.VISIBLE);
                ivDiamond.setVisibility(View.INVISIBLE);
                ivText.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.GONE);
                break;
            }
            case STATE_RECOVER_FULL: {
                backView.setBackgroundResource(R.drawable.bg_energy100effect);
                ivHp.setImageResource(R.drawable.image_energy100);
                ivRecoveryAmount.setVisibility(View.VISIBLE);
                ivNoDiamond.setVisibility(View.INVISIBLE);
                ivDiamond.setVisibility(View.INVISIBLE);
                ivText.setVisibility(View.VISIBLE);
                ivText.setImageResource(R.drawable.text_maxenergy);
                btnCancel.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    protected int getBgmResId() {
        return R.raw.main_bgm;
    }

    @Override
    protected int getBgmMode() {
        return 1;
    }

    /**
     * Confirm in no-diamond closes with RESULT_OK. After recovery it closes with RESULT_CANCELED,
     * the same result the cancel button gives.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm: {
                switch (state) {
                    case STATE_IDLE: {
                        // The reply comes back through apiSuccess or apiFailed below, because this
                        // activity is passed as the receiver.
                        Global.getInstance(this).recoverFullHp(this, this, true);
                        break;
                    }
                    case STATE_NO_DIAMOND: {
                        setResult(RESULT_OK);
                        finish();
                        break;
                    }
                    case STATE_RECOVER_FULL: {
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    }
                }
                break;
            }
            case R.id.btn_cancel: {
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }
    }

    /**
     * Only a success for the restore-HP API moves to recover-full; other API names are ignored.
     */
    @Override
    public void apiSuccess(String name, JSONObject data) {
        if (name.equals(getString(R.string.api_restore_player_hp))) {
            state = STATE_RECOVER_FULL;
            refreshViews();
        }
    }

    /**
     * A null error body shows a generic error dialog. The "Diamond is not enough" code switches to
     * no-diamond and plays its sound instead of showing a dialog. Any other code is shown from the
     * error JSON.
     */
    @Override
    public void apiFailed(String name, @Nullable JSONObject errorJSON) {
        if (errorJSON == null) {
            DialogFactory.showErrorDialog(HpActivity.this, null, null);
            return;
        }
        if ("Diamond is not enough".equals(errorJSON.optString("code"))) {
            state = STATE_NO_DIAMOND;
            Global.getInstance(this).playSound(R.raw.no_diamond_sound);
            refreshViews();
        }
        else {
            DialogFactory.showErrorDialogJSON(HpActivity.this, errorJSON, null);
        }
    }
}
