/*
 * Runs a vocabulary mission in two passes over the questions in Global.missionInfo. The first
 * resume starts the flash pass, which shows each answer, plays its sound and moves on by itself
 * after a delay. After the last question, a dialog offers to replay the flash pass or start the
 * quiz pass. In the quiz pass the questions are shuffled and timed, and each pick or time-up is
 * stored in questionResults. After the last question the pass or fail result is sent, and a reward
 * and end dialog follow. One Handler carries every delayed step, so pause, forward and destroy
 * clear it to keep a stale callback from moving the index.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.activities.BgmActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.Pausable;
import com.tortaria.game.libs.AppResource;

import java.util.ArrayList;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class MissionActivity extends BgmActivity implements
        GameTopFragment.MissionDataSource,
        GameTopFragment.TopBarListener,
        Pausable,
        ApiReceiver {
    /**
     * Paired by index with TV_CHOICE_ID, so button i and label i belong to option i.
     */
    private static final int[] BTN_CHOICE_ID = {
            R.id.btn_choice_1,
            R.id.btn_choice_2,
            R.id.btn_choice_3,
            R.id.btn_choice_4
    };
    private static final int[] TV_CHOICE_ID = {
            R.id.tv_choice_1,
            R.id.tv_choice_2,
            R.id.tv_choice_3,
            R.id.tv_choice_4
    };
    // view
    private FrameLayout frameWord, frameKk;
    private ImageButton btnSound;
    /**
     * Option i of Global.getCurrentOptions() goes to slot i here and in choiceTvs.
     */
    private ImageButton[] choiceBtns;
    private TextView[] choiceTvs;
    private TextView tvAnswer, tvProgress;
    private ImageButton btnNext;
    private View rootView;

    // data
    private Handler handler;
    private boolean flashMode;
    private boolean initialFlashStarted;
    /**
     * Holds one entry per answered quiz question, in order; its size minus one equals
     * questionIndex once the current question is answered.
     */
    private ArrayList<Boolean> questionResults;
    /**
     * Set once a pass reaches its end (the flash pass's dialog, or the quiz pass's result): a
     * resume then neither forwards again nor restarts the sound or the timer.
     */
    private boolean passEnded;

    // life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);

        // init member
        handler = new Handler();
        // A new list per activity; startGame clears it for each quiz pass.
        questionResults = new ArrayList<>();

        // load views
        rootView = findViewById(R.id.root_view);
        // sound
        btnSound = findViewById(R.id.btn_play_sound);
        // content
        frameWord = findViewById(R.id.frame_word);
        frameKk = findViewById(R.id.frame_kk);
        // choice buttons
        choiceBtns = new ImageButton[BTN_CHOICE_ID.length];
        for(int i = 0; i < BTN_CHOICE_ID.length; i++)
            choiceBtns[i] = findViewById(BTN_CHOICE_ID[i]);
        choiceTvs = new TextView[TV_CHOICE_ID.length];
        for(int i = 0; i < TV_CHOICE_ID.length; i++)
            choiceTvs[i] = findViewById(TV_CHOICE_ID[i]);
        tvAnswer = findViewById(R.id.tv_answer);
        // progress
        tvProgress = findViewById(R.id.tv_progress);
        // next button
        btnNext = findViewById(R.id.btn_next);

        // The mission method decides which content frame is visible, and this is fixed for the
        // whole activity.
        updateGlobalUI();
        updateMissionBasedUI();

        // Leaves the first start to resume(), so the flash pass only begins once the activity is
        // in the foreground.
        initialFlashStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending sound or forward callback so none run on a destroyed activity; the
        // handler is nulled right after.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        questionResults = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume();
    }

    // override: Activity
    @Override
    public void onBackPressed() {
        GameTopFragment gameTopFragment = getTopFragment();
        if(gameTopFragment == null) {
            // Without the top fragment, back falls through to the default behaviour; with it, back
            // opens the pause dialog instead.
            super.onBackPressed();
        } else {
            gameTopFragment.showGamePauseDialog();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The top fragment is wired here as it attaches, so the listener and data source are set
        // before it calls back.
        if(fragment instanceof GameTopFragment) {
            GameTopFragment gameTopFragment = (GameTopFragment) fragment;
            gameTopFragment.listener = this;
            gameTopFragment.missionDataSource = this;
        }
    }

    // override: BgmActivity
    @Override
    protected int getBgmResId() {
        return R.raw.mission_bgm;
    }

    @Override
    protected int getBgmMode() {
        return 1;
    }

    // private method
    @Nullable
    private GameTopFragment getTopFragment() {
        // Returns the first GameTopFragment that is added, or null while the replace from
        // updateGlobalUI has not yet run.
        for(Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment instanceof GameTopFragment && fragment.isAdded())
                return (GameTopFragment) fragment;
        }
        return null;
    }

    // update UI
    private void updateGlobalUI() {
        rootView.setBackground(AppResource.getDrawableFromAssets(this, "files/bg/3_game.png"));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_top, GameTopFragment.newInstance())
                .commitAllowingStateLoss();
    }

    private void updateMissionBasedUI() {
        Global global = Global.getInstance(this);
        JSONObject missionInfo = global.missionInfo;
        // "E_C" shows only the word frame, "V_C" only the kk frame; any other method hides both.
        String method = missionInfo.optJSONObject("body").optString("method");
        if (method.equals("E_C"))
            frameWord.setVisibility(View.VISIBLE);
        else
            frameWord.setVisibility(View.INVISIBLE);
        if (method.equals("V_C"))
            frameKk.setVisibility(View.VISIBLE);
        else
            frameKk.setVisibility(View.INVISIBLE);
    }

    private void updateModeBasedUI() {
        // question/answer
        if(flashMode) {
            tvAnswer.setVisibility(View.VISIBLE);
            for (int i = 0; i < choiceBtns.length; i++) {
                choiceBtns[i].setVisibility(View.INVISIBLE);
                choiceTvs[i].setVisibility(View.INVISIBLE);
            }
            btnNext.setEnabled(true);
        } else {
            tvAnswer.setVisibility(View.INVISIBLE);
            for (int i = 0; i < choiceBtns.length; i++) {
                choiceBtns[i].setVisibility(View.VISIBLE);
                choiceTvs[i].setVisibility(View.VISIBLE);
            }
            btnSound.setEnabled(true);
        }
        // top fragment
        GameTopFragment gameTopFragment = getTopFragment();
        if(gameTopFragment != null)
            gameTopFragment.updateFlashModeBasedUI();
    }

    private void updateQuestionBasedUI() {
        Global global = Global.getInstance(this);
        JSONObject missionInfo = global.missionInfo;
        if(missionInfo == null)
            return;
        // A new content fragment replaces the old one for every question, so it is built for the
        // current questionIndex.
        String method = missionInfo.optJSONObject("body").optString("method");
        if (method.equals("E_C"))
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_word, WordFragment.newInstance())
                    .commitAllowingStateLoss();
        if (method.equals("V_C"))
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_kk, KkFragment.newInstance())
                    .commitAllowingStateLoss();
        // top fragment
        GameTopFragment gameTopFragment = getTopFragment();
        if(gameTopFragment != null)
            gameTopFragment.updateQuestionBasedUI();
        // sound button
        btnSound.setEnabled(true);
        // question and answer
        if(flashMode) {
            // Flash mode shows the answer; quiz mode fills the choices from the current options
            // and resets each button to its normal, enabled state.
            tvAnswer.setText(global.getCurrentAnswer());
        } else {
            ArrayList<String> options = global.getCurrentOptions();
            for (int i = 0; i < options.size(); i++) {
                choiceTvs[i].setText(options.get(i));
                choiceBtns[i].setEnabled(true);
                choiceBtns[i].setImageResource(R.drawable.btn_game_qa_normal);
            }
        }
        // progress
        int totalNum = missionInfo.optJSONArray("question").length();
        String progress = (global.questionIndex + 1) + "/" + totalNum;
        tvProgress.setText(progress);
    }

    // play word sound
    private void playWordSound() {
        // Clears any pending forward first, so replaying a sound restarts the flash countdown and
        // does not add a second one.
        handler.removeCallbacksAndMessages(null);
        // Only in flash mode does the end of the sound schedule forward() after
        // mission_flash_waiting; in quiz mode nothing runs when it ends.
        Runnable soundDone = flashMode ? new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forward();
                    }
                }, getResources().getInteger(R.integer.mission_flash_waiting));
            }
        } : null;
        Global.getInstance(this).playWordSound(false, soundDone);
    }

    // forward
    private boolean checkAndForward() {
        // True when the current question already has a result, meaning a pause cancelled its
        // delayed forward; for example questionIndex 2 with three results moves on at once.
        if (Global.getInstance(this).questionIndex == questionResults.size() - 1) {
            forward();
            return true;
        }
        return false;
    }

    @Contract(pure = true)
    private boolean isFailed() {
        // A single wrong or timed-out answer fails the whole pass.
        return questionResults.contains(false);
    }

    private void forward() {
        // Cancels the delayed forward and the sound first, so a Next tap and a pending callback
        // cannot both advance the index.
        handler.removeCallbacksAndMessages(null);
        Global global = Global.getInstance(this);
        global.cancelWordSound(true);

        // check if this is last question.
        if(global.questionIndex == global.missionInfo.optJSONArray("question").length() - 1) {
            // end
            passEnded = true;
            // At the end of the flash pass, the dialog offers another flash pass or the quiz; at
            // the end of the quiz pass, the result is sent.
            if(isFlashing())
                DialogFactory.showImageTwoBtnDialog(this, R.drawable.bg_pop_start_mission, R.drawable.btn_replay_daily, R.drawable.btn_ok,
                        new Runnable() {
                            @Override
                            public void run() {
                                startFlash();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                startGame();
                            }
                        });
            else
                sendMissionResult();
        } else { // still have question unasked
            // Moves to the next question and runs the full per-question setup.
            global.questionIndex++;
            onQuestionIndexChanged();
        }
    }

    // show reward
    private void showReward(Runnable completion) {
        Global global = Global.getInstance(this);
        // Shows the diamond dialog when the reward is non-empty and not "0"; its callback clears
        // the reward and calls this again, so the second call runs the completion.
        if(global.rewardDiamond != null && !global.rewardDiamond.isEmpty() && !global.rewardDiamond.equals("0")) {
            DialogFactory.showGetDiamondDialog(this, global.rewardDiamond, new Runnable() {
                @Override
                public void run() {
                    global.rewardDiamond = null;
                    showReward(completion);
                }
            });
        } else if(completion != null) {
            completion.run();
        }
    }

    // show end dialog
    private void showEndingDialog() {
        // Both choices go through showReward, so any diamond reward is shown before a new flash
        // pass starts or the activity exits.
        DialogFactory.showGameEndDialog(this, !isFailed(), new Runnable() {
            @Override
            public void run() {
                // redo flashing
                showReward(new Runnable() {
                    @Override
                    public void run() {
                        startFlash();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // leave
                showReward(new Runnable() {
                    @Override
                    public void run() {
                        exit(true);
                    }
                });
            }
        });
    }

    // send mission result
    private void sendMissionResult() {
        // The mission passes only when isFailed() is false.
        Global.getInstance(this).sendMissionResult(isFailed() ? "fail" : "pass", this, this, true);
    }

    // question index
    private void onQuestionIndexChanged() {
        // Order matters: the UI shows the new question, old sound and callbacks are cleared, then
        // the new sound plays.
        updateQuestionBasedUI();
        Global.getInstance(this).cancelWordSound(true);
        handler.removeCallbacksAndMessages(null);
        playWordSound();
        // Only the quiz pass times questions and disables Next; in flash mode the sound callback
        // moves on instead.
        if(!flashMode) {
            btnNext.setEnabled(false);
            GameTopFragment gameTopFragment = getTopFragment();
            if(gameTopFragment != null) gameTopFragment.startTimer();
        }
    }

    // flash
    private void startFlash() {
        // Clearing passEnded lets resume() restart sounds or the timer again.
        flashMode = true;
        passEnded = false;
        updateModeBasedUI();
        Global global = Global.getInstance(this);
        // The flash pass uses the question order without shuffling and the quiz pass shuffles it;
        // this must be set before questionIndex is reset and the first question is read.
        global.isQuestionShuffled = false;
        global.questionIndex = 0;
        onQuestionIndexChanged();
    }

    // game
    private void startGame() {
        flashMode = false;
        // Earlier results are dropped so isFailed() and checkAndForward() only see this pass.
        questionResults.clear();
        passEnded = false;
        updateModeBasedUI();
        Global global = Global.getInstance(this);
        global.isQuestionShuffled = true;
        global.questionIndex = 0;
        onQuestionIndexChanged();
    }

    private void exit(boolean success) {
        // RESULT_OK is used only when the player leaves through the end dialog; exiting from the
        // top bar or after a failed send gives RESULT_CANCELED.
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        Global.getInstance(this).missionInfo = null;
        finish();
    }

    // option clicked
    private void optionClicked(int optionIndex) {
        for (ImageButton button : choiceBtns)
            button.setEnabled(false);
        Global global = Global.getInstance(this);
        if (global.missionInfo == null) {
            return;
        }
        ArrayList<String> options = global.getCurrentOptions();
        String answer = global.getCurrentAnswer();
        // Index -1 comes from onTimeUp; it counts as wrong and plays the time-up sound.
        String clickedAnswer = optionIndex == -1 ? null : options.get(optionIndex);
        if (clickedAnswer != null && clickedAnswer.equals(answer)) {
            choiceBtns[optionIndex].setImageResource(R.drawable.btn_game_qa_correct);
            questionResults.add(true);
            global.playSound(R.raw.question_pass_sound);
        } else {
            questionResults.add(false);
            if(optionIndex != -1)
                choiceBtns[optionIndex].setImageResource(R.drawable.btn_game_qa_wrong);
            // On a wrong pick or time-up, every option equal to the answer is marked correct, so
            // the right choice is shown.
            for (int i = 0; i < options.size(); i++)
                if (options.get(i).equals(answer))
                    choiceBtns[i].setImageResource(R.drawable.btn_game_qa_correct);
            global.playSound(optionIndex == -1 ? R.raw.mission_timeup_sound : R.raw.mission_wrong_sound);
        }

        // The timer stops at once so it cannot fire onTimeUp for a question that is already
        // answered.
        GameTopFragment topFragment = getTopFragment();
        if(topFragment != null) {
            topFragment.pause();
            topFragment.updateResultBasedUI();
        }

        // Replay is blocked between the answer and the delayed forward after
        // mission_answer_waiting.
        btnSound.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forward();
            }
        }, getResources().getInteger(R.integer.mission_answer_waiting));
    }

    // click handler
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                forward();
                // prevent user clicking double times
                btnNext.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setEnabled(true);
                    }
                }, 200);
                break;
            case R.id.btn_play_sound:
                playWordSound();
                break;
            default:
                // Any other view with this handler is taken as an option button whose tag holds
                // its index as a string.
                int optionIndex = Integer.valueOf((String) v.getTag());
                optionClicked(optionIndex);
                break;
        }
    }

    // interface: MissionDataSource
    @Override
    public ArrayList<Boolean> questionResults() {
        return questionResults;
    }

    @Override
    public boolean isFlashing() {
        return flashMode;
    }

    // interface: Pausable
    @Override
    public void pause() {
        Global.getInstance(this).cancelWordSound(false);
        handler.removeCallbacksAndMessages(null);
        GameTopFragment gameTopFragment = getTopFragment();
        if(gameTopFragment != null) gameTopFragment.pause();
    }

    @Override
    public void resume() {
        // The first resume starts the flash pass; later resumes continue whatever the pause
        // interrupted.
        if(!initialFlashStarted) {
            initialFlashStarted = true;
            startFlash();
        } else if (passEnded) {
            // The pass's end dialog or its result is pending: nothing resumes.
        } else if (flashMode) {
            playWordSound();
        } else if(!checkAndForward()) {
            // The current question has no result yet, so the top fragment's timer continues from
            // where it was paused.
            GameTopFragment gameTopFragment = getTopFragment();
            if(gameTopFragment != null)
                gameTopFragment.resume();
        }
    }

    // interface: TopBarListener
    @Override
    public void onTimeUp() {
        // Time-up is handled as an answer with no option picked.
        optionClicked(-1);
    }

    @Override
    public void onPauseClick() {
        pause();
    }

    @Override
    public void onResumeClick() {
        resume();
    }

    @Override
    public void onExitClick() {
        exit(false);
    }

    // interface: ApiReceiver
    @Override
    public void apiSuccess(String apiName, JSONObject result) {
        Global global = Global.getInstance(this);
        // Stores the reward before the end dialog, so showReward can show it after either choice.
        if(apiName.equals(getString(R.string.api_send_mission_result))) {
            // get diamond
            global.rewardDiamond = result.optString("get_diamond");
            showEndingDialog();
        }
    }

    @Override
    public void apiFailed(String apiName, @Nullable JSONObject result) {
        if(apiName.equals(getString(R.string.api_send_mission_result))) {
            // A null result or an empty message falls back to the default error text.
            String message = result == null ? "" : result.optString("message");
            if(message.isEmpty()) message = getString(R.string.default_error_message);
            // allow retry
            DialogFactory.showRetryDialog(this, null, message + "\n遊戲結果沒有送出，重試或離開？",
                    new Runnable() {
                @Override
                public void run() {
                    // Retry calls forward(); questionIndex is still on the last question, so the
                    // result is sent again.
                    forward();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // leave
                    exit(false);
                }
            });
        } else {
            // Failures from other APIs only show the error dialog and offer no retry.
            DialogFactory.showErrorDialogJSON(this, result, null);
        }
    }
}
