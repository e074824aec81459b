/*
 * Drives the top bar of a game screen: the player avatar, question progress, and a countdown time
 * bar. Progress shows as a row of up to eight lights in mission mode and as an "n / total" text
 * otherwise. The host calls the update*BasedUI methods as the game moves through checkpoints,
 * questions, results and flash mode, and onCreateView runs the global, checkpoint and question
 * updates once. setupTimer rebuilds the time bar's CountDownTimer, and setupTimer, startTimer,
 * extendTime, pause and resume share bonusTime, remainingTime and timerStarted. Pause and exit
 * actions reach the host through TopBarListener, and mission lights read their state from
 * MissionDataSource.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.Pausable;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.GameProgressBar;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

public class GameTopFragment extends Fragment implements Pausable, View.OnClickListener {

    /**
     * questionResults holds one pass flag per answered question, in order. While isFlashing is
     * true the time bar is hidden and result lights are not redrawn.
     */
    public interface MissionDataSource {
        ArrayList<Boolean> questionResults();
        boolean isFlashing();
    }

    /**
     * Cleared in onDetach; every call site checks it for null.
     */
    public TopBarListener listener;
    MissionDataSource missionDataSource;

    private ImageView ivAvatar;

    /**
     * Its length caps how many mission lights exist and matches progressLights index for index.
     */
    private static final int[] LIGHTS_ID = {
            R.id.iv_light_1, R.id.iv_light_2, R.id.iv_light_3, R.id.iv_light_4,
            R.id.iv_light_5, R.id.iv_light_6, R.id.iv_light_7, R.id.iv_light_8
    };
    @Nullable
    private ImageView[] progressLights;

    @Nullable
    private TextView tvProgress;

    private GameProgressBar timeBar;
    /**
     * Milliseconds added by extendTime since the last question reset. They count toward both the
     * refilled length and the bar's full scale.
     */
    private long bonusTime;
    /**
     * Updated on every tick so that pause, resume and extendTime can rebuild the timer from where
     * it stopped.
     */
    private long remainingTime;
    @Nullable
    private CountDownTimer timer;
    /**
     * Set by startTimer for the current question. resume and extendTime restart the countdown only
     * when it is set, so a timer that was never started stays idle.
     */
    private boolean timerStarted;

    public interface TopBarListener {
        void onResumeClick();
        void onPauseClick();
        void onExitClick();
        void onTimeUp();
    }

    /**
     * Without a context this falls back to the checkpoint layout.
     */
    private int getLayoutId() {
        if (getContext() == null)
            return R.layout.fragment_game_top;
        //mission
        if (Global.getInstance(getContext()).isGameMission()) {
            return R.layout.fragment_mission_top;
        }
        return R.layout.fragment_game_top;
    }

    /**
     * The listener hears about the pause before the dialog opens. Each Runnable checks listener
     * when it runs, because the fragment may have detached while the dialog was open.
     */
    void showGamePauseDialog() {
        if (listener != null)
            listener.onPauseClick();
        DialogFactory.showGamePauseDialog(getActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onExitClick();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onResumeClick();
                    }
                }
        );
    }

    /**
     * Loads the asset named by playerInfo's "pic" field, or shows the empty head when there is no
     * context or no player info.
     */
    private void updateGlobalUI() {
        if (getContext() == null) {
            ivAvatar.setImageResource(R.drawable.head_empty);
            return;
        }
        // update player head icon
        Global global = Global.getInstance(getContext());
        if (global.playerInfo == null) {
            ivAvatar.setImageResource(R.drawable.head_empty);
            return;
        }
        ivAvatar.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), global.playerInfo.optString("pic")));
    }

    /**
     * In mission mode this shows one light per question and hides the rest; for example, 5
     * questions show lights 0–4 and hide 5–7. The time bar is hidden only for level 3 checkpoints
     * outside the boss stage.
     */
    void updateCheckpointBasedUI() {
        if (getContext() == null) {
            return;
        }
        Global global = Global.getInstance(getContext());
        int questionCount;
        //mission
        if (global.isGameMission()) {
            JSONArray questions = global.missionInfo.optJSONArray("question");
            questionCount = questions.length();
            for (int i = 0; i < questionCount; i++) {
                progressLights[i].setVisibility(View.VISIBLE);
            }
            for (int i = questionCount; i < LIGHTS_ID.length; i++) {
                progressLights[i].setVisibility(View.INVISIBLE);
            }
        }
        boolean isGameMission = global.isGameMission();
        boolean isInBossStage = global.isInBossStage();
        boolean isLevel3 = global.levelIndex == 3;
        boolean hideTimeBar = !isGameMission && !isInBossStage && isLevel3;
        timeBar.setVisibility(hideTimeBar ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Each answered question gets the active or disabled image according to its pass flag, and
     * lights for the remaining questions are set to disabled. This is skipped while flashing so
     * that the highlight drawn by updateQuestionBasedUI stays.
     */
    void updateResultBasedUI() {
        if (getContext() == null) {
            return;
        }
        Global global = Global.getInstance(getContext());
        //mission
        if (global.isGameMission() && missionDataSource != null) {
            if (missionDataSource.isFlashing()) {
                return;
            }
            JSONArray questions = global.missionInfo.optJSONArray("question");
            int questionCount = questions.length();
            //pass
            for (int i = 0; i < missionDataSource.questionResults().size(); i++) {
                progressLights[i].setImageResource(missionDataSource.questionResults().get(i) ? R.drawable.daily_passcount_active : R.drawable.daily_passcount_disable);
            }
            //deactivate unused lights
            for (int i = missionDataSource.questionResults().size(); i < questionCount; i++) {
                progressLights[i].setImageResource(R.drawable.daily_passcount_disable);
            }
        }
        //checkpoint - do nothing
    }

    /**
     * Redraws the result lights after toggling the bar; updateResultBasedUI does nothing while
     * still flashing.
     */
    void updateFlashModeBasedUI() {
        if (getContext() == null)
            return;
        Global global = Global.getInstance(getContext());
        //mission
        if (global.isGameMission() && missionDataSource != null) {
            timeBar.setVisibility(missionDataSource.isFlashing() ? View.INVISIBLE : View.VISIBLE);
            updateResultBasedUI();
        }
        //checkpoint - do nothing
    }

    /**
     * Called for each new question. The checkpoint counter is one-based, so questionIndex 2 of 10
     * shows "3 / 10". A visible time bar gets a fresh full timer with the bonus cleared, and
     * startTimer must then be called to run it.
     */
    void updateQuestionBasedUI() {
        if (getContext() == null)
            return;
        Global global = Global.getInstance(getContext());
        JSONArray questions = (global.isGameMission() ? global.missionInfo : global.checkpointInfo).optJSONArray("question");
        int questionCount = questions.length();
        //mission
        if (global.isGameMission()) {
            if (missionDataSource != null && missionDataSource.isFlashing()) {
                //deactivate current lights
                for (int i = 0; i < questionCount; i++) {
                    // Every light is cleared first, so only the current question's light is lit.
                    // global.questionIndex must be below 8.
                    progressLights[i].setImageResource(R.drawable.daily_passcount_disable);
                }
                //flash active light
                progressLights[global.questionIndex].setImageResource(R.drawable.daily_passcount_active);
            }
        }
        //checkpoint
        else {
            // update checkpoint progress
            if (global.checkpointInfo == null) {
                return;
            }
            tvProgress.setText((global.questionIndex + 1) + " / " + questionCount);
        }
        // update time bar
        if (timeBar.getVisibility() == View.VISIBLE) {
            //reset timer settings
            bonusTime = 0;
            remainingTime = 0;
            timerStarted = false;
            // reset progress bar
            timeBar.setProgress(1);
            // reset timer
            setupTimer(true);
        }
    }

    /**
     * Does nothing when setupTimer built no timer, for example when the configured time is 0.
     */
    void startTimer() {
        if (timer == null) {
            return;
        }
        timer.start();
        timerStarted = true;
    }

    /**
     * Adds the extension to both the bonus and the remaining time, then rebuilds the timer from
     * remainingTime. For example, 3000 ms left plus a 5000 ms extension restarts at 8000. The new
     * timer runs only if the old one had been started.
     */
    void extendTime(long ms) {
        if (timer == null) {
            return;
        }
        bonusTime += ms;
        remainingTime += ms;
        // reset timer param
        setupTimer(false);
        // start
        if (timerStarted) {
            timer.start();
        }
    }

    long getRemainingTime() {
        return remainingTime;
    }

    /**
     * Cancels any existing timer and builds a new one from the body's "time" field, given in
     * seconds. refillTime false continues from remainingTime, which pause, resume and extendTime
     * rely on. If info is missing or the time is 0, it returns early and leaves the cancelled old
     * timer in place.
     */
    private void setupTimer(boolean refillTime) {
        if (getContext() == null) {
            return;
        }
        Global global = Global.getInstance(getContext());
        // cancel old timer
        if (timer != null) {
            timer.cancel();
        }

        int time;
        //mission
        if (global.isGameMission()) {
            if (global.missionInfo == null) {
                return;
            }
            time = global.missionInfo.optJSONObject("body").optInt("time");
        }
        //checkpoint
        else {
            if (global.checkpointInfo == null) {
                return;
            }
            time = global.checkpointInfo.optJSONObject("body").optInt("time");
        }

        time *= 1000;
        if (time == 0) {
            return;
        }
        // The new timer length is the base time plus bonusTime, or the remaining time, which
        // already holds every bonus given since. For example, 12000 remaining after a 5000 bonus
        // gives 12000.
        long newRemainingTime = refillTime ? time + bonusTime : remainingTime;
        // create a new timer
        final int base = time;
        final long UPDATE_INTERVAL = 40;
        timer = new CountDownTimer(newRemainingTime, UPDATE_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The bar shows the share left of the full length including bonuses: 6000 left of
                // a 20000 base with a 5000 bonus gives 0.24.
                float progress = (float) millisUntilFinished / (base + bonusTime);
                timeBar.setProgress(progress);
                remainingTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                timeBar.setProgress(0);
                // Time is up: a resume must not start the timer again.
                remainingTime = 0;
                timerStarted = false;
                if (listener != null)
                    listener.onTimeUp();
            }
        };
        // Set here so that getRemainingTime and a later resume see the new length before the first
        // tick.
        remainingTime = newRemainingTime;
    }

    @NotNull
    public static GameTopFragment newInstance() {
        return new GameTopFragment();
    }

    /**
     * Only the current mode's progress views are bound. The three updates run after binding
     * because they read those views and timeBar. The timer is built here but not started.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(),container,false);

        ivAvatar = view.findViewById(R.id.iv_avatar);
        //mission
        if (Global.getInstance(inflater.getContext()).isGameMission()) {
            progressLights = new ImageView[LIGHTS_ID.length];
            for (int i = 0; i < progressLights.length; i++) {
                progressLights[i] = view.findViewById(LIGHTS_ID[i]);
            }
        }
        //checkpoint
        else {
            tvProgress = view.findViewById(R.id.tv_progress);
        }
        timeBar = view.findViewById(R.id.time_bar);
        ImageButton btnSettings = view.findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(this);

        updateGlobalUI();
        updateCheckpointBasedUI();
        updateQuestionBasedUI();
        return view;
    }

    /**
     * Cancelling the timer keeps a late tick or onTimeUp from reaching a detached host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void pause() {
        if (timer == null) {
            return;
        }
        timer.cancel();
    }

    /**
     * Rebuilds the timer from remainingTime instead of refilling it, and starts it only if it was
     * running, so a paused question continues where it left off.
     */
    @Override
    public void resume() {
        if (timer == null) {
            return;
        }
        setupTimer(false);
        if (timerStarted) {
            timer.start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_settings) {
            showGamePauseDialog();
        }
    }
}
