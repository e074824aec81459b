/*
 * Result screen after a stage. It shows up to three stars and the formatted score from Global,
 * hosts FriendScoreFragment in the friend frame, and offers retry and next. On creation it either
 * plays a pending transfer video first or goes straight to the reward dialogs and the pass sound.
 * showReward chains reward dialogs one after another until no diamond or card reward is left.
 * Retry and next/back leave the screen through local broadcasts to the host. When an ability
 * cannot be used, retry first loads checkpoint info.
 */
package com.tortaria.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;

import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class ScoreFragment extends ContainerFragment
        implements View.OnClickListener, ApiReceiver, BackPresseListener {

    private FrameLayout friendFrame;

    /**
     * Star views in display order; updateUI lights the first global.star of them and greys the
     * rest.
     */
    private static final int[] STAR_ID = {
            R.id.iv_star_1,
            R.id.iv_star_2,
            R.id.iv_star_3
    };

    private ImageView[] ivStars;

    private TextView tvScore;

    @Override
    protected Fragment getInitialChild() {
        return FriendScoreFragment.newInstance();
    }

    public static @NotNull ScoreFragment newInstance() {
        return new ScoreFragment();
    }

    private void updateUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Global global = Global.getInstance(context);

        // global.star is expected from 0 to STAR_ID.length. For example, star 2 lights indexes 0
        // and 1 and disables index 2.
        for (int i = 0; i < global.star; ++i) {
            ivStars[i].setImageResource(R.drawable.iv_score_star);
        }

        for (int i = global.star; i < ivStars.length; ++i) {
            ivStars[i].setImageResource(R.drawable.iv_score_star_disable);
        }

        // Uses the default locale's grouping, for example 12345 becomes "12,345" in an English
        // locale.
        String score = NumberFormat.getNumberInstance().format(global.score);
        tvScore.setText(score);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context == null) {
            return;
        }

        Global global = Global.getInstance(context);

        // The video path clears transferVideo right after starting, so it plays once. Rewards wait
        // for onActivityResult.
        if (global.transferVideo != null && !global.transferVideo.isEmpty()) {
            // Started from this fragment (not through Global.showVideo's activity), so the video's
            // end reaches onActivityResult(REQUEST_SHOW_VIDEO) below.
            startActivityForResult(global.videoIntent(global.transferVideo, false, false), Global.REQUEST_SHOW_VIDEO);
            global.transferVideo = null;
        } else {
            // The pass sound plays only after every pending reward dialog has been dismissed.
            showReward(() -> {
                global.playSound(R.raw.pass_sound);
            });
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_score, container, false);
        // Built before updateUI, which indexes ivStars.
        ivStars = new ImageView[STAR_ID.length];
        for (int i = 0; i < STAR_ID.length; ++i) {
            ivStars[i] = view.findViewById(STAR_ID[i]);
        }

        friendFrame = view.findViewById(R.id.frame_friend_score);
        tvScore = view.findViewById(R.id.tv_score);

        updateUI();

        ImageButton btnRetry = view.findViewById(R.id.btn_retry);
        ImageButton btnNext = view.findViewById(R.id.btn_next);

        btnRetry.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_SHOW_VIDEO shows any pending rewards again, this time with no completion.
        if (requestCode == Global.REQUEST_SHOW_VIDEO) {
            // After the video, rewards are shown with a null completion, so this path plays no
            // pass sound.
            showReward(null);
        }
    }

    @Override
    protected int getContentFrame() {
        return R.id.frame_friend_score;
    }

    private void showReward(Runnable completion) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        Global global = Global.getInstance(context);

        // Diamond is checked before card, and null, empty or "0" counts as no reward. Each
        // dialog's close clears its field and calls showReward again. With diamond "50" and card
        // "3", the diamond dialog shows, then the card dialog, then the completion runs.
        if (global.rewardDiamond != null && !global.rewardDiamond.isEmpty()
                && !global.rewardDiamond.equals("0")) {
            DialogFactory.showGetDiamondDialog(getActivity(), global.rewardDiamond, () -> {
                global.rewardDiamond = null;
                showReward(completion);
            });
        } else if (global.rewardCard != null && !global.rewardCard.isEmpty()
                && !global.rewardCard.equals("0")) {
            // rewardCard must be a decimal integer string here, since Integer.valueOf throws
            // NumberFormatException otherwise.
            int cardId = Integer.valueOf(global.rewardCard);
            DialogFactory.showCardRewardDialog(getActivity(), cardId, () -> {
                global.rewardCard = null;
                showReward(completion);
            });
        } else {
            if (completion != null) {
                completion.run();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Global global = Global.getInstance(context);

        if (v.getId() == R.id.btn_retry) {
            // With an ability usable, the host goes straight to teammate choice. Otherwise
            // checkpoint info loads, and its success in apiSuccess broadcasts START_GAME.
            if (global.canUseAbility()) {
                Intent intent = new Intent("com.tortaria.game.GO_TO_CHOOSE_TEAMMATE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                global.loadCheckpointInfo(this, getActivity(), true);
            }
        } else {
            // Any other clicked view, which here can only be btn_next, leaves the screen the same
            // way a back press does.
            onBackPressed();
        }
    }

    /**
     * This function is called when an API is called successfully.
     *
     * @param api the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format.
     */
    @Override
    public void apiSuccess(String api, JSONObject response) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Only the checkpoint info reply is acted on; replies to any other API name are ignored.
        if (api.equals(getString(R.string.api_get_checkpoint_info))) {
            // Ask the host to start the game
            Intent intent = new Intent("com.tortaria.game.START_GAME");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * This function is called when an API is called with errors.
     *
     * @param api the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format; may be null.
     */
    @Override
    public void apiFailed(String api, @Nullable JSONObject response) {
        DialogFactory.showErrorDialogJSON(getActivity(), response, null);
    }

    @Override
    public boolean onBackPressed() {
        Context context = getContext();
        if (context == null) {
            // Without a context the press is not consumed.
            return false;
        }

        Global global = Global.getInstance(context);

        // While the UI is frozen, the press is consumed and nothing happens.
        if (global.isUiFrozen()) {
            return true;
        }

        Intent intent = new Intent("com.tortaria.game.GO_TO_JUMP_OUT_STAGE_LAYER");
        // Leaves through the host's GO_TO_JUMP_OUT_STAGE_LAYER handler with the extra pass set to
        // true, and returns true so the press counts as handled.
        intent.putExtra("pass", true);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        return true;
    }

    /**
     * Needs onCreateView to have run, since friendFrame is assigned there.
     */
    void setFriendFrameHidden(boolean hidden) {
        friendFrame.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }
}
