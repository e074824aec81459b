/*
 * Runs one checkpoint of the word game, from the first question to the result. startGame resets
 * the counters and cool-downs, then shows question 0 by swapping in new keyboard, kk and word
 * fragments; the KkFragment and the top-bar timer report a pass, a drag or a time-up back here.
 * Each answer updates the stats and, in boss stages, both HP bars; endQuestion then locks input,
 * and a delayed forward either moves Global.questionIndex on or scores the game and sends the
 * result. API callbacks then drive the ending, reward, retry, candle-hint and HP-restore dialogs.
 * State is shared through the Global singleton (questionIndex, isPlayable, abilities, bagList) and
 * through the handler, which pause() empties.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.activities.BgmActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.Pausable;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.models.CardAbility;
import com.tortaria.game.views.buttons.CardButton;

import java.util.ArrayList;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the listener for its kk, keyboard and top-bar fragments (wired up in
 * onAttachFragment), for card preview buttons and for API replies.
 */
public class GameActivity extends BgmActivity implements Pausable, KkFragment.KkEventListener,
        KeyboardFragment.KeyboardListener, CardButton.ShowCardListener, GameTopFragment.TopBarListener,
        ApiReceiver {

    /**
     * Key of the boolean extra in the result intent built by exit; true asks the caller to start
     * the checkpoint again.
     */
    public static final String ARG_PLAY_AGAIN = "play_again";

    /**
     * Results of getStatus; forward treats every value other than STATUS_UNFINISHED as final and
     * sends the result.
     */
    private static final int STATUS_UNFINISHED = 0;
    private static final int STATUS_PASS = 1;
    private static final int STATUS_FAIL = 2;
    
    /*
        [Bgm]
            1st-dim: countryIndex
            2nd-dim: levelIndex, 4=boss
     */
    private static final int BGM[][] = {
            {R.raw.country_1_fast, R.raw.country_1_fast,
                    R.raw.country_1_medium, R.raw.country_1_slow,
                    R.raw.country_1_boss},
            {R.raw.country_2_fast, R.raw.country_2_fast,
                    R.raw.country_2_medium, R.raw.country_2_slow,
                    R.raw.country_2_boss},
            {R.raw.country_3_fast, R.raw.country_3_fast,
                    R.raw.country_3_medium, R.raw.country_3_slow,
                    R.raw.country_3_boss},
    };

    /**
     * Slots 0 to 3 hold items taken from Global.abilities, and slot 4 is the candle, which has its
     * own cool-down and click path. onClick reads each button's tag as its slot index here.
     */
    private static final int[] ABILITY_BTN_ID = {
            R.id.btn_item_1, R.id.btn_item_2,
            R.id.btn_item_3, R.id.btn_item_4,
            R.id.btn_candle,
    };

    /**
     * What to do after HP is restored (showCandle again or retry) or after the no-HP dialog is
     * dismissed (resume or exit).
     */
    private static final int HP_ACTION_CANDLE = 0;
    private static final int HP_ACTION_RESTART = 1;

    /**
     * Recorded by showNoHp and read later by apiSuccess and showNoDiamond, so it must be set
     * before the HP-restore request goes out.
     */
    private int hpAction;
    private View rootView;
    private ImageButton btnSound;
    /**
     * totalTime adds each question's limit in ms in onQuestionIndexChanged; unusedTime adds the
     * timer's remaining ms on each passed question. Their ratio feeds getScore.
     */
    private long totalTime;
    private long unusedTime;
    /**
     * totalQuestion counts the questions shown and passedQuestion the correct ones;
     * getCorrectRatio divides them.
     */
    private int totalQuestion;
    private int passedQuestion;
    // Set once the game's result is sent: a resume then neither forwards nor restarts the game.
    private boolean resultSent;
    /**
     * Registered in onResume and unregistered and nulled in onPause, so they only fire while the
     * activity is in front.
     */
    private HpChangeReceiver hpChangeReceiver;
    private NoHpReceiver noHpReceiver;
    /**
     * Carries the delayed word sound and the delayed forward. pause() removes every pending post,
     * so a dropped forward must be posted again by checkAndForward.
     */
    private Handler handler = new Handler();

    //--Boss Stage Start--//
    private ImageView ivYou;
    private ImageView ivEnemy;
    /**
     * Progress runs from 0 to max; damage and healing are applied as fractions of max and rounded.
     */
    private ProgressBar yourHpBar;
    private ProgressBar enemyHpBar;
    //--Boss Stage End--//

    private FrameLayout frameWord;
    private View abilityBar;
    private ImageButton[] abilityBtns;
    /**
     * Question index at which each slot was last used, with -1 meaning never. It drives the
     * cool-downs and getUnusedAbilityCount.
     */
    private int[] abilityLastUseQuestionIndex;
    // --ability fields--
    private float bonusAtk;
    private float bonusDef;
    /**
     * Set on the first drag of a question and cleared for each new question; while it is set, item
     * slots are blocked but the candle is not.
     */
    private boolean dragged;

    /**
     * Countries 0 and 1 use the tall-keyboard layout; every later country uses the short one.
     */
    private int getLayoutId() {
        if (Global.getInstance(this).countryIndex < 2) {
            return R.layout.activity_game_tall_keyboard;
        } else {
            return R.layout.activity_game_short_keyboard;
        }
    }

    /**
     * Called once from onCreate. commitAllowingStateLoss lets the replace go through even after
     * the activity state is saved.
     */
    private void updateGlobalUI() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_top, GameTopFragment.newInstance())
                .commitAllowingStateLoss();
    }

    /**
     * Sets the background from the current country's game_pic asset. When checkpointInfo is
     * present, it also shows the characters and HP bars only in boss stages and the ability bar
     * only where abilities are allowed. The top bar is refreshed in either case.
     */
    private void updateCheckpointBasedUI() {
        Global global = Global.getInstance(this);
        //updateBackground
        rootView.setBackground(AppResource.getDrawableFromAssets(this, global.getCurrentCountry().optString("game_pic")));
        if(global.checkpointInfo != null) {
            //showCharacters
            if (global.isInBossStage()) {
                ivYou.setVisibility(View.VISIBLE);
                ivEnemy.setVisibility(View.VISIBLE);
                yourHpBar.setVisibility(View.VISIBLE);
                enemyHpBar.setVisibility(View.VISIBLE);

                //playerCharacter
                if (global.playerInfo != null) {
                    ivYou.setImageDrawable(AppResource.getCharacterPic(this, global.playerInfo.optInt("avatar")));
                }
                //enemyCharacter
                if (global.checkpointInfo != null) {
                    ivEnemy.setImageDrawable(AppResource.getCharacterPic(this, global.checkpointInfo
                            .optJSONObject("body").optInt("host")));
                }
            } else {
                ivYou.setVisibility(View.INVISIBLE);
                ivEnemy.setVisibility(View.INVISIBLE);
                yourHpBar.setVisibility(View.INVISIBLE);
                enemyHpBar.setVisibility(View.INVISIBLE);
            }

            //showAbilityBar
            if (global.canUseAbility()) {
                abilityBar.setVisibility(View.VISIBLE);
                for (ImageButton button : abilityBtns) {
                    button.setVisibility(View.VISIBLE);
                }
            } else {
                abilityBar.setVisibility(View.INVISIBLE);
                for (ImageButton button : abilityBtns) {
                    button.setVisibility(View.INVISIBLE);
                }
            }
        }
        GameTopFragment topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.updateCheckpointBasedUI();
        }
    }

    /**
     * Each question gets new KeyboardFragment and KkFragment instances, so nothing a previous
     * question left in them carries over. The word frame is shown only when Global has a current
     * word. The method ends by making the game playable again and re-enabling the sound button
     * that endQuestion turned off.
     */
    private void updateQuestionBasedUI() {
        Global global = Global.getInstance(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_keyboard, KeyboardFragment.newInstance())
                .commitAllowingStateLoss();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_kk, KkFragment.newInstance())
                .commitAllowingStateLoss();

        // WordFragment:
        JSONObject currentWord = global.getCurrentWord();
        // Frame for WordFragment.
        frameWord.setVisibility(currentWord == null ? View.GONE : View.VISIBLE);
        // Only a visible frame gets a WordFragment; a hidden frame keeps whatever it held before.
        if(frameWord.getVisibility() == View.VISIBLE) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_word, WordFragment.newInstance())
                    .commitAllowingStateLoss();
        }
        GameTopFragment topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.updateQuestionBasedUI();
        }

        // Must come before updateAbilityBtnAppearance, because isAbilityEnabled returns false for
        // every slot while isPlayable is false.
        global.isPlayable = true;
        updateAbilityBtnAppearance();
        btnSound.setEnabled(true);
    }

    /**
     * A slot is ready if it was never used or enough questions have passed. For example, with a
     * hint cool-down of 3, an item used at question 2 is ready again at question 5, since 5 - 2 =
     * 3. The candle uses candle_cool_down and ignores dragged.
     */
    private boolean isAbilityEnabled(int index) {
        if (!Global.getInstance(this).isPlayable) {
            // If cannot play, disable all.
            return false;
        }
        int questionIndex = Global.getInstance(this).questionIndex;
        if (index == 4) {
            return abilityLastUseQuestionIndex[4] < 0 ||
                    (questionIndex - abilityLastUseQuestionIndex[4]) >=
                            getResources().getInteger(R.integer.candle_cool_down);
        } else if (dragged) {
            //cannot use items once dragging has started
            return false;
        } else {
            return abilityLastUseQuestionIndex[index] < 0 ||
                    (questionIndex - abilityLastUseQuestionIndex[index]) >=
                            getResources().getInteger(R.integer.hint_cool_down);
        }
    }

    /**
     * Applies each nonzero effect of the ability in turn. When it has hints but no visible
     * KkFragment exists, the method returns before the time, attack, defence and HP effects.
     */
    private void applyAbility(@NotNull CardAbility cardAbility) {
        Global.getInstance(this).playSound(R.raw.ability_sound);
        KkFragment kkFragment;
        if(cardAbility.getHintCount() != 0) {
            kkFragment = getKkFragment();
            if (kkFragment == null) {
                return;
            }
            kkFragment.hint(cardAbility.getHintCount(),
                    cardAbility.getHintKkTypes(), cardAbility.isHintTone());
        }
        if(cardAbility.getTimeBonus() != 0) {
            GameTopFragment topFragment = getTopFragment();
            if (topFragment != null) {
                // The time bonus is in seconds, so 2.5 becomes 2500 ms added to the timer.
                topFragment.extendTime(Math.round(cardAbility.getTimeBonus() * 1000));
            }
        }
        if(cardAbility.getAtk() != 0) {
            // Read by onQuestionPassed as extra damage multiplier; bonusDef is read by
            // onQuestionFailed to reduce damage taken.
            bonusAtk += cardAbility.getAtk();
        }
        if(cardAbility.getDef() != 0) {
            bonusDef += cardAbility.getDef();
        }
        if(cardAbility.isHpRecover()) {
            // HP recovery always fills the bar to max, whatever the current progress.
            yourHpBar.setProgress(yourHpBar.getMax());
        }
    }

    /**
     * Marks every slot, candle included, as never used; startGame calls this before the first
     * question, which reads the array.
     */
    private void initializeAbilityCoolDown() {
        abilityLastUseQuestionIndex = new int[ABILITY_BTN_ID.length];
        for (int i = 0; i < ABILITY_BTN_ID.length; i++) {
            abilityLastUseQuestionIndex[i] = -1;
        }
    }

    /**
     * Slot i shows the bagList entry at position abilities.get(i), using its pic as the icon and
     * keeping big_pic for the card preview. Item slots past the last ability are shown empty and
     * disabled. Without a bagList, all five buttons, candle included, are shown empty and
     * disabled.
     */
    private void updateAbilityBtnImage() {
        ArrayList<Integer> abilities = Global.getInstance(this).abilities;
        JSONArray bagList = Global.getInstance(this).bagList;
        if(bagList == null){
            for(ImageButton btn : abilityBtns) {
                btn.setImageResource(R.drawable.head_empty);
                btn.setEnabled(false);
                btn.setAlpha(1);
            }
            return;
        }

        for (int i = 0; i < abilities.size(); i++) {
            JSONObject item = bagList.optJSONObject(abilities.get(i));

            abilityBtns[i].setImageDrawable(AppResource.getDrawableFromAssets(this, item.optString("pic")));
            ((CardButton) abilityBtns[i]).cardPic = item.optString("big_pic");
        }
        // length - 1 leaves the candle slot (index 4) out of the emptying loop.
        if(abilities.size() < abilityBtns.length - 1) {
            for(int i = abilities.size(); i < abilityBtns.length - 1; ++i) {
                abilityBtns[i].setImageResource(R.drawable.head_empty);
                abilityBtns[i].setEnabled(false);
                abilityBtns[i].setAlpha(1f);
            }
        }
    }

    /**
     * Dims an item slot to half alpha when it is cooling down or the game is not playable; empty
     * slots keep the alpha of 1 that updateAbilityBtnImage set. The candle icon shows as usable
     * when Global HP is at least 80, the same threshold showCandle checks, and its alpha follows
     * its own cool-down.
     */
    private void updateAbilityBtnAppearance() {
        ArrayList<Integer> abilities = Global.getInstance(this).abilities;
        for (int i = 0; i < abilities.size(); i++) {
            abilityBtns[i].setAlpha(isAbilityEnabled(i) ? 1f : 0.5f);
        }
        abilityBtns[4].setImageResource(
                Global.getInstance(this).getHp() >= 80 ?
                        R.drawable.icon_game_hint_able : R.drawable.icon_game_hint_disable);
        if (isAbilityEnabled(4)) {
            abilityBtns[4].setAlpha(1f);
        } else {
            abilityBtns[4].setAlpha(0.5f);
        }
    }

    /**
     * The tip arrives in apiSuccess under api_get_checkpoint_tip, which resumes the game, applies
     * the candle and starts its cool-down.
     */
    private void getCandleHint() {
        Global.getInstance(this).getCandleTip(this, this,true);
    }

    /**
     * The sound button only replays the word. Any other button is an ability slot whose tag gives
     * its index. The candle (index 4) keeps itemIndex at -1: unless isExCandle holds, it opens the
     * paid candle flow; otherwise it applies candle_debug at once. An item applies the ability
     * named by its ability_sn.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play_sound) {
            playWordSound();
            return;
        }

        ArrayList<Integer> abilities = Global.getInstance(this).abilities;
        // The tag must be a string holding the slot number 0 to 4, or parsing throws.
        int index = Integer.valueOf((String) v.getTag());
        if (!isAbilityEnabled(index)){
            return;
        }else{
            //Common ability
            int itemIndex = -1;
            if(index < 4){
                itemIndex = abilities.get(index);
            }
            CardAbility cardAbility;
            JSONArray bagList = Global.getInstance(this).bagList;
            if (itemIndex == -1) {
                if (!Global.getInstance(this).isExCandle()) {
                    // The candle cool-down is not recorded here; apiSuccess records it once the
                    // tip comes back.
                    showCandle();
                    return;
                }
                cardAbility = CardAbility.getInstance("candle_debug");
            } else {
                JSONObject item = bagList.optJSONObject(itemIndex);
                cardAbility = CardAbility.getInstance(item.optString("ability_sn"));
            }

            applyAbility(cardAbility);
            // Starts the cool-down from the current question, so with a cool-down of 3, a slot
            // used at question 4 is next ready at question 7.
            abilityLastUseQuestionIndex[index] = Global.getInstance(this).questionIndex;
            updateAbilityBtnAppearance();
        }
    }

    /**
     * totalQuestion is at least 1 once the first question is shown; for example, 7 passed out of
     * 10 gives 0.7.
     */
    @Contract(pure = true)
    private float getCorrectRatio() {
        return (float) passedQuestion / totalQuestion;
    }

    /**
     * For example, 4 questions of 30 s give totalTime 120000, and 30000 ms left over in total
     * gives 0.25.
     */
    @Contract(pure = true)
    private float getTimeRatio() {
        return (float) unusedTime / totalTime;
    }

    /**
     * Share of the player's HP bar left, from 0 to 1.
     */
    private float getRemainHp() {
        return (float) yourHpBar.getProgress() / yourHpBar.getMax();
    }

    /**
     * Counts the item slots 0 to 3 still marked -1; the loop bound length - 1 leaves the candle
     * out.
     */
    @Contract(pure = true)
    private int getUnusedAbilityCount() {
        int count = 0;
        for (int i = 0; i < ABILITY_BTN_ID.length - 1; i++) {
            if (abilityLastUseQuestionIndex[i] < 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * In boss stages, the player's HP is checked first, so when both sides are below the threshold
     * the result is a fail. An enemy below the threshold is a pass, and reaching the last question
     * with both alive is a fail. Other stages only decide at the last question. For example, with
     * a pass percent of 60, 6 out of 10 correct gives exactly 60 and passes.
     */
    private int getStatus() {
        Global global = Global.getInstance(this);
        int totalQuestionCount = global.checkpointInfo.optJSONArray("question").length();
        int questionIndex = global.questionIndex;
        if (global.isInBossStage()) {
            // min_alive_hp is a fraction of max; with a fraction of 0.1 and a max of 1000,
            // progress below 100 counts as dead.
            if(yourHpBar.getProgress() < yourHpBar.getMax() *
                    AppResource.getFloatFromRes(this, R.dimen.min_alive_hp)) {
                return STATUS_FAIL;
            } else if(enemyHpBar.getProgress() < enemyHpBar.getMax() *
                    AppResource.getFloatFromRes(this, R.dimen.min_alive_hp)) {
                return STATUS_PASS;
            } else if(questionIndex == totalQuestionCount - 1) {
                return STATUS_FAIL;
            } else {
                return STATUS_UNFINISHED;
            }
        } else {
            if (questionIndex == totalQuestionCount - 1) {
                // All questions have been answered.
                int[] passPercents = getResources().getIntArray(R.array.normal_stage_pass_percent);
                if(getCorrectRatio() * 100 >= passPercents[global.levelIndex]) {
                    return STATUS_PASS;
                } else {
                    return STATUS_FAIL;
                }
            } else {
                return STATUS_UNFINISHED;
            }
        }
    }

    /**
     * Weighted sum with one coefficient per country; the time, unused-ability and HP parts are
     * added only in stages of that kind. For example, a ratio of 0.8 times 100 plus a time ratio
     * of 0.25 times 40 gives 90.
     */
    private int getScore() {
        Global global = Global.getInstance(this);

        int countryIndex = global.countryIndex;
        int[] correctCoefficient = getResources().getIntArray(R.array.correct_coefficient);
        int[] timeCoefficient = getResources().getIntArray(R.array.time_coefficient);
        int[] abilityCoefficient = getResources().getIntArray(R.array.ability_coefficient);
        int[] hpCoefficient = getResources().getIntArray(R.array.hp_coefficient);

        float total = 0f;
        total += getCorrectRatio() * correctCoefficient[countryIndex];

        if (global.isInTimerStage()) {
            total += getTimeRatio() * timeCoefficient[countryIndex];
        }

        if (global.canUseAbility()) {
            total += getUnusedAbilityCount() * abilityCoefficient[countryIndex];
        }

        if (global.isInBossStage()) {
            total += getRemainHp() * hpCoefficient[countryIndex];
        }

        return Math.round(total);
    }

    /**
     * Gives one star for each star_level threshold the correct percent reaches; with levels 50, 70
     * and 90, 75% earns 2 stars.
     */
    private int getStar() {
        int[] starLevels = getResources().getIntArray(R.array.star_level);
        float ratio = getCorrectRatio();

        int star = 0;
        for(int level : starLevels) {
            if(ratio * 100 >= level) {
                ++star;
            }
        }

        return star;
    }

    /**
     * Runs from onCreate and again from apiSuccess after retry reloads the checkpoint info. The
     * cool-downs must be set up before onQuestionIndexChanged, because its UI update reads them
     * for the button alpha.
     */
    private void startGame() {
        // 更新背景、人物圖示、道具欄
        updateCheckpointBasedUI();
        // 初始化各道具的 CD 時間
        initializeAbilityCoolDown();
        //更新道具圖示
        updateAbilityBtnImage();

        Global global = Global.getInstance(this);
        // 第一題題號 0
        global.questionIndex = 0;
        // boss關 HP 最大
        if (global.isInBossStage()) {
            yourHpBar.setProgress(yourHpBar.getMax());
            enemyHpBar.setProgress(enemyHpBar.getMax());
        }
        // 統計遊戲過程的變數初始化
        totalTime = 0;
        unusedTime = 0;
        totalQuestion = 0;
        passedQuestion = 0;
        // Cleared so that resume can forward and restart play again after a retry.
        resultSent = false;
        // 進入第一題
        onQuestionIndexChanged();
    }

    //成功/失敗時進入下一題/結算
    private void onQuestionIndexChanged() {
        // The timer only starts on the first drag, in onDragStart, so clearing this lets that drag
        // start it again.
        dragged = false;
        updateQuestionBasedUI();
        //延遲播放單字音
        handler.postDelayed(() -> playWordSound(), (long)(AppResource.getFloatFromRes(this, R.dimen.game_starting_delay) * 1000));
        // Reset after the UI update; the bonuses only matter once answers come in.
        bonusAtk = 0f;
        bonusDef = 0f;
        totalQuestion++;
        JSONObject checkpointBody = Global.getInstance(this).checkpointInfo.optJSONObject("body");
        // The checkpoint time is in seconds, so 30 adds 30000 ms.
        totalTime += checkpointBody.optInt("time") * 1000;
    }

    // 切換進下一題或結束遊戲，回傳值：是否有執行切題
    private boolean checkAndForward() {
        // A question can finish, or its time run out, while paused. pause() clears the handler,
        // which drops any pending delayed forward, so resume() comes through here to post it again.
        KkFragment kkFragment = getKkFragment();
        //檢查是否符合結束條件 (an ended question's KkFragment is disabled)
        if (kkFragment != null && (kkFragment.isQuestionFinished() || !kkFragment.enabled)) {
            // Posts the delayed forward again; play stays locked because endQuestion already
            // cleared isPlayable.
            forward(true);
            return true;
        }
        return false;
    }

    /**
     * The delayed path posts the non-delayed call after game_ending_delay seconds; a pause during
     * that wait drops it until resume calls checkAndForward. The direct path either shows the next
     * question or stores score and stars and sends the result, whose reply comes back in
     * apiSuccess or apiFailed. The retry dialog there calls forward(false) again, which recomputes
     * the status and resends.
     */
    private void forward(boolean delayed) {
        if (delayed) {
            //延遲後再切題
            handler.postDelayed(() -> forward(false),
                    (long)(AppResource.getFloatFromRes(this, R.dimen.game_ending_delay) * 1000));
            return;
        }

        int status = getStatus();
        Global global = Global.getInstance(this);
        // Set before sending, so a resume while the request is in flight neither forwards nor
        // unlocks play.
        resultSent = status != STATUS_UNFINISHED;
        switch (status) {
            case STATUS_UNFINISHED:
                //繼續下一題
                global.questionIndex++;
                onQuestionIndexChanged();
                break;
            case STATUS_FAIL:
                //失敗，結算
                global.score = getScore();
                global.star = getStar();
                global.sendCheckpointResult("fail",
                        this, this, true);
                break;
            case STATUS_PASS:
                //過關，結算
                global.score = getScore();
                global.star = getStar();
                global.sendCheckpointResult("pass",
                        this, this, true);
                break;
        }
    }

    // --Pausable inherited methods start--
    @Override
    public void pause() {
        // Called from the pause button, onPause and showCandle. It stops the word sound, locks
        // input, drops every pending post (delayed sound and delayed forward) and pauses the
        // top-bar timer.
        Global global = Global.getInstance(this);
        global.cancelWordSound(false);
        global.isPlayable = false;
        handler.removeCallbacksAndMessages(null);
        GameTopFragment topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.pause();
        }
    }

    /**
     * Nothing is unlocked once the result is sent, or when checkAndForward finds the question over
     * and posts its forward again. Only a question still in play becomes playable again and gets
     * its timer resumed.
     */
    @Override
    public void resume() {
        Global global = Global.getInstance(this);

        // 檢查是否符合切題條件
        if(resultSent || checkAndForward()) {
            return;
        }
        global.isPlayable = true;
        updateAbilityBtnAppearance();
        GameTopFragment topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.resume();
        }
    }
    // --Pausable inherited methods end--

    // -- Question responding methods start--
    private void endQuestion() {
        // Disables the sound button, the kk input and the abilities. checkAndForward later reads
        // the disabled KkFragment as an ended question. In easy levels, the forward waits until
        // the word sound finishes playing.
        btnSound.setEnabled(false);
        KkFragment kkFragment = getKkFragment();
        if (kkFragment != null) {
            kkFragment.enabled = false;
        }
        Global.getInstance(this).isPlayable = false;
        updateAbilityBtnAppearance();

        if (Global.getInstance(this).isInEasyLevel()) {
            //if in easy level, delay forward until audio finished
            Global.getInstance(this).playWordSound(true, () -> forward(true));
        } else {
            forward(true);
        }
    }

    /**
     * The fail sound plays in boss stages and in every level except index 3. Boss damage is
     * failed_damage percent reduced by bonusDef: 20 with a defence of 0.5 takes 0.1 of max, which
     * is 100 off a bar with a max of 1000.
     */
    private void onQuestionFailed() {
        Global global = Global.getInstance(this);
        if (global.isInBossStage() || global.levelIndex != 3) {
            global.playSound(R.raw.question_fail_sound);
        }

        if (global.isInBossStage()) {
            int failedDamage = getResources().getInteger(R.integer.failed_damage);
            float damage = failedDamage * (1 - bonusDef) / 100f;
            yourHpBar.setProgress(Math.round(yourHpBar.getProgress() - damage * yourHpBar.getMax()));
        }
        endQuestion();
    }

    /**
     * Counts the pass and plays the pass sound under the same rule as a fail. In boss stages it
     * damages the enemy and heals the player by correct_healing percent of max. It then stops the
     * timer, banks the time left and ends the question.
     */
    @Override
    public void onQuestionPassed() {
        ++passedQuestion;
        Global global = Global.getInstance(this);
        if (global.isInBossStage() || global.levelIndex != 3) {
            global.playSound(R.raw.question_pass_sound);
        }

        // --HP Related Start--
        if (global.isInBossStage()) {
            int[] bossPassPercents = null;
            // Boss lists of any length other than 3, 5 or 7 leave bossPassPercents null, so correct
            // answers deal no damage to the enemy.
            switch(global.getBossList().length()) {
                case 3:
                    bossPassPercents = getResources().getIntArray(R.array.boss_stage_pass_percent_3);
                    break;
                case 5:
                    bossPassPercents = getResources().getIntArray(R.array.boss_stage_pass_percent_5);
                    break;
                case 7:
                    bossPassPercents = getResources().getIntArray(R.array.boss_stage_pass_percent_7);
                    break;
            }

            if(global.checkpointInfo != null && bossPassPercents != null) {
                int totalQuestionCount = global.checkpointInfo
                        .optJSONArray("question").length();
                // The percent gives the share of questions that must be correct to win. With no
                // attack bonus, 10 questions and a percent of 50, each pass deals 1 / (10 * 0.5) =
                // 0.2 of max, so 5 passes empty the bar.
                float damage = (bonusAtk + 1) / ((float)totalQuestionCount
                        * bossPassPercents[global.getBossIndex()] / 100f);
                enemyHpBar.setProgress(Math.round(enemyHpBar.getProgress() - damage * enemyHpBar.getMax()));
            }

            int healPercent = getResources().getInteger(R.integer.correct_healing);
            float heal = healPercent / 100f;
            yourHpBar.setProgress(Math.round(yourHpBar.getProgress() + heal * yourHpBar.getMax()));
        }
        // --HP Related End--

        GameTopFragment topFragment = getTopFragment();
        // The timer is paused before its remaining time is read, so the banked value cannot keep
        // shrinking.
        if (topFragment != null) {
            // pause timer
            topFragment.pause();
            // Record unused time for scoring
            unusedTime += topFragment.getRemainingTime();
        }
        endQuestion();
    }
    // -- Question responding methods end--

    // -- KkEvent inherited methods start--
    @Override
    public void onDragStart() {
        // Start timer if in timer stage
        if(dragged) {
            return;
        }
        // Runs only for the first drag of a question: it blocks item slots from then on and starts
        // the top-bar timer once.
        dragged = true;
        updateAbilityBtnAppearance();
        GameTopFragment topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.startTimer();
        }
    }

    @Override
    public void onTimeUp() {
        // Running out of time counts as a failed answer, with the same sound and boss damage.
        onQuestionFailed();
    }
    // -- KkEvent inherited methods end--

    // --TopBarListener inherited methods start--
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
        // Leaves with a cancelled result and no request to play again.
        exit(false, false);
    }
    // --TopBarListener inherited methods end--

    // --Ending methods start--
    private void retry() {
        // Stages with abilities leave the activity and ask the caller to play again;
        //  other stages reload the checkpoint info here.
        if (Global.getInstance(this).canUseAbility()) {
            // Abilities may have been used up, so these stages return to the caller with playAgain
            // set instead of reloading here.
            exit(false, true);
        } else {
            // The response arrives in apiSuccess, which restarts the game.
            Global.getInstance(this).loadCheckpointInfo(this, this, true);
        }
    }

    /**
     * Clears Global.checkpointInfo before finishing. The result code is RESULT_OK only on success,
     * and the intent always carries ARG_PLAY_AGAIN.
     */
    private void exit(boolean success, boolean playAgain) {
        Global.getInstance(this).checkpointInfo = null;
        Intent intent = new Intent();
        intent.putExtra(ARG_PLAY_AGAIN, playAgain);
        setResult(success ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }
    // --Ending methods end--

    // --Reward From Sending Checkpoint Result start--

    private void showCandle() {
        // Pauses first so the timer stops while a dialog is up. At 80 HP or more, confirming
        // requests the tip and cancelling resumes play; below 80, the no-HP dialog opens with the
        // candle as its follow-up action.
        pause();
        if(Global.getInstance(this).getHp() >= 80) {
            DialogFactory.showCandleDialog(this, this::getCandleHint,
                    this::resume);
        } else {
            showNoHp(HP_ACTION_CANDLE);
        }
    }

    /**
     * Confirming asks the server to restore full HP; the reply reaches apiSuccess, which uses
     * hpAction to reopen the candle dialog or retry. Dismissing resumes play or exits, depending
     * on hpAction.
     */
    private void showNoHp(int hpAction) {
        this.hpAction = hpAction;
        DialogFactory.showNoHpDialog(this, false, () -> {
            Global.getInstance(this).recoverFullHp(
                    this, this,true);
        }, () -> {
            switch(this.hpAction) {
                case HP_ACTION_CANDLE: {
                    resume();
                    return;
                }
                case HP_ACTION_RESTART: {
                    exit(false, false);
                    return;
                }
            }
        });
    }

    /**
     * Opened from apiFailed when diamonds are short; it has no confirm action, and dismissing it
     * follows the hpAction stored by the earlier showNoHp.
     */
    private void showNoDiamond() {
        DialogFactory.showNoHpDialog(this, true, null, () -> {
            switch(this.hpAction) {
                case HP_ACTION_CANDLE: {
                    resume();
                    return;
                }
                case HP_ACTION_RESTART: {
                    exit(false, false);
                    return;
                }
            }
        });
    }

    /**
     * Shows the diamond reward, then the card reward, clearing each field before calling itself
     * again so each dialog appears once; runAfterComplete runs when both are done. Empty or "0"
     * values, including the empty string optString gives for a missing key, mean no reward.
     */
    private void showReward(Runnable runAfterComplete) {
        Global global = Global.getInstance(this);
        if(global.rewardDiamond != null && !global.rewardDiamond.isEmpty()
                && !global.rewardDiamond.equals("0")) {
            DialogFactory.showGetDiamondDialog(this, global.rewardDiamond, () -> {
                global.rewardDiamond = null;
                // Use recursive style processing
                showReward(runAfterComplete);
            });
            return;
        }
        if(global.rewardCard != null && !global.rewardCard.isEmpty()
                && !global.rewardCard.equals("0")) {
            DialogFactory.showCardRewardDialog(this, Integer.valueOf(global.rewardCard), () -> {
                global.rewardCard = null;
                // Use recursive style processing
                showReward(runAfterComplete);
            });
            return;
        }
        if(runAfterComplete != null) {
            runAfterComplete.run();
        }
    }

    /**
     * Recomputes the status; an unfinished game shows no dialog. Both buttons show the rewards
     * first: the first then retries, the second exits with the pass or fail result.
     */
    private void showEndingDialog() {
        boolean success;
        switch(getStatus()) {
            case STATUS_PASS: {
                success = true;
                break;
            }
            case STATUS_FAIL: {
                success = false;
                break;
            }
            default: {
                return;
            }
        }

        DialogFactory.showGameEndDialog(this, success, () -> showReward(() -> {
            retry();
        }), () -> showReward(() -> {
            exit(success, false);
        }));
    }
    // --Reward From Sending Checkpoint Result end--
    @Override
    public void apiSuccess(String action, JSONObject responseBody) {
        // Dispatches on the action string. A failed result goes straight to the ending dialog,
        // without reading reward fields from the response. A passed result stores the rewards and
        // exits at once in score stages, or shows the ending dialog otherwise.
        Global global = Global.getInstance(this);
        if (action.equals(getString(R.string.api_send_checkpoint_result))) {
            if(getStatus() == STATUS_FAIL) {
                showEndingDialog();
                return;
            }

            global.rewardDiamond = responseBody.optString("get_diamond");
            global.rewardCard = responseBody.optString("get_card");
            global.transferVideo = responseBody.optString("transfer_video_url");
            //in score stages, go back directly without the ending dialog
            if (Global.getInstance(this).isInScoreStage()) {
                exit(true, false);
            }else {
                showEndingDialog();
            }
        } else if(action.equals(getString(R.string.api_get_checkpoint_info))) {
            // Reply to the reload that retry requested; the game restarts from question 0.
            startGame();
        } else if(action.equals(getString(R.string.api_get_checkpoint_tip))) {
            // showCandle paused the game, so play and the timer are resumed before the candle hint
            // is applied.
            resume();
            applyAbility(CardAbility.getInstance("candle"));
            //update ability cool down
            abilityLastUseQuestionIndex[4] = Global.getInstance(this).questionIndex;
            updateAbilityBtnAppearance();
        } else if(action.equals(getString(R.string.api_restore_player_hp))) {
            // hpAction decides whether the restored HP opens the candle dialog again or restarts
            // the checkpoint.
            switch(hpAction) {
                case HP_ACTION_CANDLE:
                    showCandle();
                    return;
                case HP_ACTION_RESTART:
                    retry();
                    return;
            }
        }
    }

    @Override
    public void apiFailed(String action, @Nullable JSONObject responseBody) {
        // A diamond shortage is checked first, whatever the action. A failed result send offers a
        // retry, which calls forward(false) to recompute and resend, or an exit. Every other
        // failure shows the generic error dialog.
        if(responseBody != null && responseBody.optString("code")
                .equals("Diamond is not enough")) {
            showNoDiamond();
        } else if(action.equals(getString(R.string.api_send_checkpoint_result))) {
            String msg = responseBody == null ? "" : responseBody.optString("message");
            if(msg.isEmpty()) {
                msg = getString(R.string.default_error_message);
            }
            msg += "\n遊戲結果沒有送出，重試或離開？";
            DialogFactory.showRetryDialog(this, null, msg,
                    () -> forward(false), () -> {
                        exit(false, false);
                    });
        } else {
            DialogFactory.showErrorDialogJSON(this, responseBody, null);
        }
    }

    // --Override default methods start--
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shuffling is switched on before startGame builds the first question. Only slots 0 to 3
        // are CardButtons, so only they get the card-preview listener. The game starts right away
        // in onCreate.
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Global.getInstance(this).isQuestionShuffled = true;
        rootView = findViewById(R.id.root_view);
        btnSound = findViewById(R.id.btn_play_sound);
        ivYou = findViewById(R.id.iv_you);
        ivEnemy = findViewById(R.id.iv_enemy);
        yourHpBar = findViewById(R.id.hp_bar_you);
        enemyHpBar = findViewById(R.id.hp_bar_enemy);
        frameWord = findViewById(R.id.frame_word);
        abilityBar = findViewById(R.id.iv_item_box);
        abilityBtns = new ImageButton[ABILITY_BTN_ID.length];
        for (int i = 0; i < ABILITY_BTN_ID.length; i++) {
            abilityBtns[i] = findViewById(ABILITY_BTN_ID[i]);
            if (i < 4) {
                ((CardButton) abilityBtns[i]).showCardListener = this;
            }
        }
        updateGlobalUI();
        startGame();
    }

    @Override
    protected void onPause() {
        // Besides pausing play, it unregisters both receivers so no HP broadcast reaches a hidden
        // activity.
        super.onPause();
        pause();
        if(noHpReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(noHpReceiver);
            noHpReceiver = null;
        }
        if(hpChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hpChangeReceiver);
            hpChangeReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        // HP_CHANGED refreshes the candle icon and alpha; HP_NOT_ENOUGH opens the no-HP dialog
        // with a restart as its follow-up.
        super.onResume();
        resume();
        noHpReceiver = new NoHpReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(noHpReceiver, new IntentFilter(
                "com.tortaria.game.HP_NOT_ENOUGH"));
        hpChangeReceiver = new HpChangeReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(hpChangeReceiver, new IntentFilter(
                "com.tortaria.game.HP_CHANGED"));
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        // Each question attaches new fragment instances, and this is where every new one gets the
        // activity as its listener.
        super.onAttachFragment(fragment);
        // Place listeners
        if (fragment instanceof KkFragment) {
            ((KkFragment) fragment).listener = this;
        } else if(fragment instanceof KeyboardFragment) {
            ((KeyboardFragment) fragment).listener = this;
        } else if (fragment instanceof GameTopFragment) {
            ((GameTopFragment) fragment).listener = this;
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the top bar's pause dialog; only when no top fragment is visible does it fall
        // back to the default back handling.
        GameTopFragment topFragment = getTopFragment();
        if (topFragment == null) {
            super.onBackPressed();
            return;
        }
        topFragment.showGamePauseDialog();
    }
    // --Override default methods end--

    private class HpChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on HP_CHANGED, since the candle icon depends on the current HP.
            updateAbilityBtnAppearance();
        }
    }

    private class NoHpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on HP_NOT_ENOUGH; restoring HP then leads to a retry, and dismissing the
            // dialog exits.
            showNoHp(HP_ACTION_RESTART);
        }
    }

    @Override
    protected int getBgmResId() {
        // Boss stages use column 4; otherwise the level index picks the column, so country 1 at
        // level 2 gives country_2_medium.
        int levelIndex = Global.getInstance(this).isInBossStage() ?
                4 : Global.getInstance(this).levelIndex;
        return BGM[Global.getInstance(this).countryIndex][levelIndex];
    }

    private void playWordSound() {
        // Plays the word without easy-level waiting and with no callback after playback.
        Global.getInstance(this).playWordSound(false, null);
    }

    /**
     * Shows large card image
     * @param pic : card's big_pic asset path
     */
    @Override
    public void needShowCard(String pic){
        DialogFactory.showFullImageDialog(this, AppResource.getDrawableFromAssets(this, pic));
    }

    @Nullable
    private GameTopFragment getTopFragment() {
        // Only a visible GameTopFragment counts; callers treat null as "no timer to drive" and
        // skip that step.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GameTopFragment && fragment.isVisible()) {
                return (GameTopFragment) fragment;
            }
        }
        return null;
    }

    @Nullable
    private KkFragment getKkFragment() {
        // Returns null while no KkFragment is visible, as between a replace and its commit;
        // callers then skip the kk step.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KkFragment && fragment.isVisible()) {
                return (KkFragment) fragment;
            }
        }
        return null;
    }

    @Override
    protected int getBgmMode() {
        return 1;
    }
}
