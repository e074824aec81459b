package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Stages (world map to the team page) and a checkpoint game, then the rules they rest on. */
public class StagesTest extends GameTest {
    private Play play;
    private Global global;

    // region Helpers: the player's way through the stage screens
    /** Signs in, takes the day's login bonus (dialog, and a card page on card days) and stops on the world map. */
    private void toWorldMap(String idToken) {
        registeredAs(idToken);
        play = Play.startToMain();
        global = Global.getInstance(play.top());
        waitFor("the login bonus", () -> button(R.id.dialog_btn_1));
        while (button(R.id.dialog_btn_1) || shown(R.id.btn_confirm)) {
            play.tap(button(R.id.dialog_btn_1) ? R.id.dialog_btn_1 : R.id.btn_confirm);
            waitFor("the next bonus step", () -> button(R.id.dialog_btn_1) || shown(R.id.btn_confirm) || shown(R.id.btn_country_1));
        }
    }

    /** World map -> country 1 -> island 1 -> the ethnic at row -> its first checkpoint's level list. */
    private void toLevelList(String idToken, int ethnicRow) {
        toWorldMap(idToken);
        tapAndWait(R.id.btn_country_1, 0, R.id.btn_island_1);
        tapAndWait(R.id.btn_island_1, 0, R.id.btn_ethnic_block);
        tapAndWait(R.id.btn_ethnic_block, ethnicRow, R.id.recycler_view);
        tapAndWait(R.id.button, global.getHintVideo().isEmpty() ? 0 : 1, R.id.tv_progress);
    }

    /** Taps a level (0..3; row n+1 of the list) and, through the skip offer if any, starts it without the team page. */
    private GameActivity startLevel(int level) {
        play.tap(R.id.button, level);
        waitFor("the game or a dialog", () -> play.top() instanceof GameActivity || button(R.id.dialog_btn_2));
        if (!(play.top() instanceof GameActivity)) {
            play.tap(R.id.dialog_btn_2);    // "don't skip": play it
        }
        return inGame();
    }

    private GameActivity inGame() {
        waitFor("the game", () -> play.top() instanceof GameActivity && global.isPlayable);
        return play.top(GameActivity.class);
    }

    private void tapAndWait(int id, int n, int next) {
        play.tap(id, n);
        waitFor("view " + play.top().getResources().getResourceEntryName(next), () -> shown(next));
    }

    /** Lets game time and the server run until the condition holds with no loading on screen. */
    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        play.settle();
        while (global.isUiFrozen() || !condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on " + play.top());
            }
            play.pass(250);
        }
    }

    private boolean shown(int id) {
        View v = play.top().findViewById(id);
        return v != null && v.isShown();
    }

    /** A dialog with this button is on screen. */
    private static boolean button(int id) {
        return Play.dialog() != null && Play.dialog().findViewById(id) != null && Play.dialog().findViewById(id).isShown();
    }

    /** A finger down and up on the view, as a player's tap: a disabled button ignores it. */
    private void touch(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        play.settle();
    }

    private List<View> views(int id) {
        return Play.views(play.top().getWindow().getDecorView(), id);
    }

    private String progress() {
        return ((TextView) play.top().findViewById(R.id.tv_progress)).getText().toString();
    }

    /** Answers every question left, as a player who knows the words, until the game ends. */
    private void answerAll(GameActivity game) {
        while (play.top() == game && Play.dialog() == null) {
            int q = global.questionIndex;
            play.pass(1500);    // the word is heard first
            play.answer();
            waitFor("the next question or the end", () -> play.top() != game || Play.dialog() != null
                    || global.questionIndex != q && global.isPlayable);
        }
    }

    /** Takes the reward dialogs (diamonds, then a card) one by one. */
    private void takeRewards() {
        play.settle();
        while (Play.dialog() != null && (Play.dialog().findViewById(R.id.tv_message) != null || Play.dialog().findViewById(R.id.iv_card) != null)) {
            play.tap(R.id.dialog_btn_1);
        }
    }

    private static boolean noHpDialog() {
        return Play.dialog() != null && Play.dialog().findViewById(R.id.iv_text) != null;
    }

    private int serverDiamonds(String token) {
        return Integer.parseInt(server.playerInfo(token).optString("diamond"));
    }

    private int serverHp(String token) {
        return Integer.parseInt(server.playerInfo(token).optString("HP"));
    }

    private Fragment stage() {
        Fragment f = play.top(ActivityMain.class).getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        while (f != null && !f.getChildFragmentManager().getFragments().isEmpty()) {
            List<Fragment> children = f.getChildFragmentManager().getFragments();
            f = children.get(children.size() - 1);
        }
        return f;
    }
    // endregion

    // region Stages and a checkpoint game
    @Test
    public void j7_worldMapToTheTeamPage() {
        toWorldMap("idt-1002");
        tapAndWait(R.id.btn_country_1, 0, R.id.btn_island_1);
        assertFalse("island 2 is locked", play.top().findViewById(R.id.btn_island_2).isEnabled());
        tapAndWait(R.id.btn_island_1, 0, R.id.btn_ethnic_block);
        // guardian, 河谷族 (half HP for a day), 山林族
        assertEquals(3, views(R.id.btn_ethnic_block).size());
        assertTrue(Play.visibleTexts(play.screen()).contains(play.top().getString(R.string.half_hp)));

        // The guardian's row shows its boss list: the bosses wait for the island's other ethnics.
        tapAndWait(R.id.btn_ethnic_block, 0, R.id.btn_challenge);
        assertEquals(3, views(R.id.btn_challenge).size());
        assertFalse(views(R.id.btn_challenge).get(2).isEnabled());
        play.back();
        waitFor("the ethnic list", () -> shown(R.id.btn_ethnic_block));

        // 山林族: the first entry plays its hint video, then the checkpoints (the first open)
        tapAndWait(R.id.btn_ethnic_block, 2, R.id.recycler_view);
        assertEquals(List.of("http://127.0.0.1:" + Play.PORT + "/videos/hint_113.mp4"), play.videos);
        List<View> cells = views(R.id.button);
        assertEquals("hint cell and 3 checkpoints", 4, cells.size());
        assertTrue(cells.get(1).isEnabled());
        assertFalse(cells.get(2).isEnabled());
        touch(cells.get(2));
        assertTrue("a locked checkpoint is refused", stage() instanceof CheckpointListFragment);
        play.back();
        waitFor("the ethnic list", () -> shown(R.id.btn_ethnic_block));
        tapAndWait(R.id.btn_ethnic_block, 2, R.id.recycler_view);
        assertEquals("the hint plays on the first entry only", 1, play.videos.size());

        // levels: 3 and 2 passed before, so 1 is open (with a skip offer) and 0 locked
        tapAndWait(R.id.button, 1, R.id.tv_progress);
        assertEquals("任務 1 / 3", progress());
        List<View> levels = views(R.id.button);
        assertFalse(levels.get(0).isEnabled());
        assertTrue(levels.get(1).isEnabled());
        touch(levels.get(0));
        assertTrue("a locked level is refused", stage() instanceof LevelListFragment && Play.dialog() == null);

        // skip level 1 with diamonds: the list redraws with level 0 open
        int diamonds = serverDiamonds("idt-1002");
        play.tap(R.id.button, 1);
        assertTrue(Play.visibleTexts(play.screen()).contains(play.top().getString(R.string.skip_high_level)));
        play.tap(R.id.dialog_btn_1);
        waitFor("the level list again", () -> views(R.id.button).get(0).isEnabled());
        assertEquals(diamonds - 10, serverDiamonds("idt-1002"));
        assertEquals(String.valueOf(diamonds - 10), ((TextView) play.top().findViewById(R.id.tv_diamond)).getText().toString());

        // level 0: the team page with the bag's ability cards; one is taken, then the game starts
        tapAndWait(R.id.button, 0, R.id.btn_slot);
        assertEquals(server.bag("idt-1002").size(), views(R.id.btn_slot).size());
        play.tap(R.id.btn_slot, 1);
        assertEquals(List.of(1), global.abilities);
        assertTrue(play.top().findViewById(R.id.btn_team_1).isEnabled());
        assertFalse(play.top().findViewById(R.id.btn_team_2).isEnabled());
        int hp = serverHp("idt-1002");
        play.tap(R.id.btn_confirm);
        GameActivity game = inGame();
        assertEquals("the checkpoint costs HP", hp - 5, serverHp("idt-1002"));
        assertTrue(game.findViewById(R.id.btn_item_1).isEnabled());
        assertEquals(View.VISIBLE, game.findViewById(R.id.iv_item_box).getVisibility());
    }

    @Test
    public void j8_playALevelToTheScorePageAndTheChallengeToTheTransferVideo() {
        toLevelList("idt-1002", 2);
        GameActivity game = startLevel(1);
        assertEquals("1 / 2", progress());
        // the word sounds came through DownloadManager and the download receiver
        File downloads = game.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(downloads, "cat.mp3").length() > 0 && new File(downloads, "dog.mp3").length() > 0);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.iv_item_box).getVisibility());

        // answer checking: a tone key is refused on a kk slot and flies back; the right key stays
        JSONArray keys = global.getCurrentKeyboard();
        int tone = keys.length() - 1;
        play.drag(tone, 1);
        assertTrue("refused, back on the keyboard", play.key(tone).isShown());
        int kk = -1;
        for (int k = 0; k < keys.length() && kk < 0; k++) {
            kk = keys.optJSONObject(k).optString("value").equals(global.getCurrentKk().optJSONObject(0).optString("kk")) ? k : -1;
        }
        play.drag(kk, 1);
        assertFalse("taken by its slot", play.key(kk).isShown());

        // pause and resume
        play.back();
        assertTrue(button(R.id.dialog_btn_2));
        assertFalse(global.isPlayable);
        play.tap(R.id.dialog_btn_2);
        assertTrue(global.isPlayable);

        int diamonds = serverDiamonds("idt-1002");
        answerAll(game);
        // a pass at level 1 goes straight to the score page: its reward, stars, score, friends' scores
        waitFor("the score page", () -> play.top() instanceof ActivityMain && stage() instanceof FriendScoreFragment
                && button(R.id.dialog_btn_1) && shown(R.id.tv_name));
        assertEquals(diamonds + 5, serverDiamonds("idt-1002"));
        play.tap(R.id.dialog_btn_1);
        assertEquals(3, global.star);
        assertEquals(String.format("%,d", global.score), ((TextView) play.top().findViewById(R.id.tv_score)).getText().toString());
        assertTrue(Play.visibleTexts(play.screen()).contains("小華"));
        // share the score picture
        play.tap(R.id.btn_right);
        waitFor("the share chooser", () -> android.content.Intent.ACTION_CHOOSER.equals(play.started.get(play.started.size() - 1).getAction()));

        // next: back to the level list, where the challenge is now open
        tapAndWait(R.id.btn_next, 0, R.id.tv_progress);
        assertTrue(views(R.id.button).get(0).isEnabled());

        // the challenge: team page, an ability card, the candle (not enough HP), then the pass
        tapAndWait(R.id.button, 0, R.id.btn_slot);
        play.tap(R.id.btn_slot, 1);
        play.tap(R.id.btn_confirm);
        game = inGame();
        play.tap(R.id.btn_item_1);
        assertFalse("card 5 gave the tone: its key is gone", play.key(global.getCurrentKeyboard().length() - 1).isShown());
        assertTrue("the card is spent", game.findViewById(R.id.btn_item_1).getAlpha() < 1);
        play.tap(R.id.btn_candle);
        assertTrue("no HP for the candle", button(R.id.dialog_btn_2) && Play.dialog().findViewById(R.id.iv_text) != null);
        play.tap(R.id.dialog_btn_2);
        assertTrue(global.isPlayable);
        diamonds = serverDiamonds("idt-1002");
        answerAll(game);
        // the checkpoint's transfer video, then its rewards on the score page
        waitFor("the reward", () -> play.top() instanceof ActivityMain && button(R.id.dialog_btn_1));
        assertEquals("http://127.0.0.1:" + Play.PORT + "/videos/transfer_1131.mp4", play.videos.get(play.videos.size() - 1));
        assertEquals(diamonds + 5, serverDiamonds("idt-1002"));
        play.tap(R.id.dialog_btn_1);
        assertNull(global.rewardDiamond);
        // next: the checkpoint list, the first passed and the second open
        tapAndWait(R.id.btn_next, 0, R.id.recycler_view);
        assertTrue(stage() instanceof CheckpointListFragment);
        assertTrue(views(R.id.button).get(2).isEnabled());
    }
    // endregion

    // region The rules
    /** Level 3: no timer and no cards, mid sounds, an ending dialog; then diamonds skip 2 and 1, and level 0's candle is bought with HP. */
    @Test
    public void easyLevelEndsInADialogThenSkipsAndTheCandle() {
        toLevelList("idt-1001", 2);
        GameActivity game = startLevel(3);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.time_bar).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.btn_candle).getVisibility());
        answerAll(game);
        // the word's second sound was fetched too
        assertTrue(new File(game.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cat_mid.mp3").exists());
        // not a score stage: the pass dialog, and next goes back to the level list (layer 5)
        assertTrue(button(R.id.dialog_btn_2));
        play.tap(R.id.dialog_btn_2);    // next, after the reward
        takeRewards();
        waitFor("the level list", () -> play.top() instanceof ActivityMain && stage() instanceof LevelListFragment);
        assertEquals(Global.STAGE_LAYER_CHECKPOINT, global.getJumpOutLayer(true));

        int diamonds = serverDiamonds("idt-1001");
        for (int level = 2; level >= 1; level--) {
            play.tap(R.id.button, level);
            play.tap(R.id.dialog_btn_1);    // skip
            int open = level - 1;
            waitFor("level " + open + " open", () -> views(R.id.button).get(open).isEnabled());
        }
        assertEquals(diamonds - 20, serverDiamonds("idt-1001"));

        tapAndWait(R.id.button, 0, R.id.btn_slot);
        play.tap(R.id.btn_slot, 0);
        play.tap(R.id.btn_confirm);
        game = inGame();
        assertEquals(View.VISIBLE, game.findViewById(R.id.time_bar).getVisibility());
        assertEquals("an empty item slot shows its empty head", 255, ((android.widget.ImageView) game.findViewById(R.id.btn_item_2)).getImageAlpha());
        play.drag(play.key(0), play.key(0));    // a key put back where it was stays on the keyboard
        assertTrue(play.key(0).isShown());
        int hp = serverHp("idt-1001");
        play.tap(R.id.btn_candle);
        assertTrue(button(R.id.dialog_btn_1));
        play.tap(R.id.dialog_btn_1);
        waitFor("the tip", () -> global.isPlayable && Play.dialog() == null);
        assertEquals("the candle costs 80 HP", hp - 80, serverHp("idt-1001"));
        int hidden = 0;
        for (int k = 0; k < global.getCurrentKeyboard().length(); k++) {
            hidden += play.key(k).isShown() ? 0 : 1;
        }
        assertEquals("one slot answered by the candle, its key gone", 1, hidden);

        // pause -> exit: back to the level list, nothing sent
        play.back();
        play.tap(R.id.dialog_btn_1);
        waitFor("the level list", () -> play.top() instanceof ActivityMain && stage() instanceof LevelListFragment);
        assertTrue("no result was sent", server.playerInfo("idt-1001").optString("schedule").startsWith("0/"));
    }

    /** A question fails only once its timer, started by the first drag, runs out; 1 of 2 fails level 2; play again starts over. */
    @Test
    public void aTimedOutQuestionFailsTheLevelAndPlayAgainStartsOver() {
        toLevelList("idt-1002", 2);
        GameActivity game = startLevel(2);
        int hp = serverHp("idt-1002");
        play.pass(15000);
        assertEquals("no drag, no timer", 0, global.questionIndex);
        int keys = global.getCurrentKeyboard().length();
        play.drag(keys - 1, 1);     // refused, but the clock runs
        waitFor("question 2", () -> global.questionIndex == 1 && global.isPlayable);
        answerAll(game);
        assertTrue("the fail dialog", button(R.id.dialog_btn_1));
        assertEquals(1, global.star);   // 50%: one star, under level 2's 60%
        play.tap(R.id.dialog_btn_1);    // try again: the checkpoint is loaded (and paid) again
        waitFor("the restart", () -> global.questionIndex == 0 && global.isPlayable && Play.dialog() == null);
        assertEquals("1 / 2", progress());
        assertEquals(hp - 5, serverHp("idt-1002"));
        play.back();
        play.tap(R.id.dialog_btn_1);
        waitFor("the level list", () -> play.top() instanceof ActivityMain && stage() instanceof LevelListFragment);
    }

    /** HP runs out in the game (no-HP dialog, then no diamonds to refill), and a skip without diamonds offers the shop. */
    @Test
    public void noHpThenNotEnoughDiamonds() {
        toLevelList("idt-1003", 2);     // 20 HP, 10 diamonds
        GameActivity game = startLevel(3);
        answerAll(game);
        play.tap(R.id.dialog_btn_2);    // next, after the reward (5 diamonds)
        takeRewards();
        waitFor("the level list", () -> play.top() instanceof ActivityMain && stage() instanceof LevelListFragment);
        play.tap(R.id.button, 2);
        play.tap(R.id.dialog_btn_1);    // skip level 2 with 10 of the 15 diamonds
        waitFor("level 1 open", () -> views(R.id.button).get(1).isEnabled());
        assertEquals(5, serverDiamonds("idt-1003"));

        game = startLevel(3);
        do {    // 5 HP a play
            answerAll(game);
            play.tap(R.id.dialog_btn_1);    // try again
            waitFor("the restart or no HP", () -> global.isPlayable && Play.dialog() == null || noHpDialog());
        } while (!noHpDialog());
        assertEquals(0, serverHp("idt-1003"));
        play.tap(R.id.dialog_btn_1);    // refill HP with diamonds
        waitFor("the no-diamond dialog", () -> noHpDialog() && !button(R.id.dialog_btn_2));
        play.tap(R.id.btn_x);    // closed: the checkpoint ends
        waitFor("the level list", () -> play.top() instanceof ActivityMain && stage() instanceof LevelListFragment);

        play.tap(R.id.button, 1);
        play.tap(R.id.dialog_btn_1);    // skip level 1: not enough diamonds, the shop is offered
        waitFor("the shop offer", () -> button(R.id.dialog_btn_1));
        assertTrue(Play.visibleTexts(play.screen()).contains(play.top().getString(R.string.no_diamond_buy)));
        play.tap(R.id.dialog_btn_1);
        waitFor("the shop", () -> play.top(ActivityMain.class).getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof ShopFragment);
        assertEquals(5, serverDiamonds("idt-1003"));
    }

    /** The castle: its boss list, a boss won (score page, back to the list with the next boss open), a boss lost and played again. */
    @Test
    public void castleBossesWonAndLost() {
        toWorldMap("idt-1004");
        tapAndWait(R.id.btn_country_1, 0, R.id.btn_island_8);
        tapAndWait(R.id.btn_island_8, 0, R.id.btn_challenge);
        List<View> bosses = views(R.id.btn_challenge);
        assertEquals(3, bosses.size());
        assertTrue(!bosses.get(0).isEnabled() && !bosses.get(1).isEnabled() && bosses.get(2).isEnabled());
        tapAndWait(R.id.btn_challenge, 2, R.id.btn_confirm);
        play.tap(R.id.btn_confirm);
        GameActivity game = inGame();
        assertEquals(View.VISIBLE, game.findViewById(R.id.hp_bar_enemy).getVisibility());
        answerAll(game);
        waitFor("the score page", () -> play.top() instanceof ActivityMain && button(R.id.dialog_btn_1));
        play.tap(R.id.dialog_btn_1);
        tapAndWait(R.id.btn_next, 0, R.id.btn_challenge);
        assertTrue("the next boss is open", views(R.id.btn_challenge).get(1).isEnabled());

        tapAndWait(R.id.btn_challenge, 1, R.id.btn_confirm);
        play.tap(R.id.btn_confirm);
        GameActivity lost = inGame();
        while (play.top() == lost && Play.dialog() == null) {
            int q = global.questionIndex;
            play.drag(global.getCurrentKeyboard().length() - 1, 1);
            waitFor("the time-out", () -> play.top() != lost || Play.dialog() != null || global.questionIndex != q && global.isPlayable);
        }
        assertTrue(((android.widget.ProgressBar) lost.findViewById(R.id.hp_bar_you)).getProgress() < 100);
        play.tap(R.id.dialog_btn_1);    // try again: a boss is played again from the team page
        waitFor("the team page", () -> play.top() instanceof ActivityMain && shown(R.id.btn_confirm));
        assertTrue(play.top(ActivityMain.class).getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof TeamFragment);
    }

    /** The island list answers after the system has ended the screen (the player was away): nothing follows. */
    @Test
    public void islandListAfterTheScreenIsGoneIsDropped() {
        toWorldMap("idt-1002");
        play.top().findViewById(R.id.btn_country_1).performClick();
        play.reclaim();
        assertNotNull(global.islandList);
    }

    /** Pausing and resuming (Back, Home) adds no time bonus again, repeats no time-out and sends no result again. */
    @Test
    public void pauseAndResumeKeepTheTimerAndTheResult() {
        toWorldMap("idt-1004");     // cards 4 (5 more seconds), 6 and 7
        tapAndWait(R.id.btn_country_1, 0, R.id.btn_island_8);
        tapAndWait(R.id.btn_island_8, 0, R.id.btn_challenge);
        tapAndWait(R.id.btn_challenge, 2, R.id.btn_confirm);
        play.tap(R.id.btn_slot, 0);
        play.tap(R.id.btn_confirm);
        GameActivity game = inGame();
        GameTopFragment top = (GameTopFragment) game.getSupportFragmentManager().findFragmentById(R.id.frame_top);
        play.tap(R.id.btn_item_1);
        assertEquals("the boss's 10 s and the card's 5", 15000, top.getRemainingTime());
        play.back();
        play.tap(R.id.dialog_btn_2);
        assertEquals(15000, top.getRemainingTime());

        android.widget.ProgressBar you = game.findViewById(R.id.hp_bar_you);
        play.drag(global.getCurrentKeyboard().length() - 1, 1);     // refused, but the clock runs
        play.pass(15100);
        int hp = you.getProgress();
        assertTrue("the time-out hurts", hp < you.getMax());
        play.back();
        play.tap(R.id.dialog_btn_2);
        waitFor("question 2", () -> global.questionIndex == 1 && global.isPlayable);
        assertEquals("once", hp, you.getProgress());

        while (play.top() == game && Play.dialog() == null) {     // lost by time-outs
            int q = global.questionIndex;
            play.drag(global.getCurrentKeyboard().length() - 1, 1);
            waitFor("the time-out", () -> Play.dialog() != null || global.questionIndex != q && global.isPlayable);
        }
        play.home();
        play.pass(2000);
        assertEquals("one fail dialog", 1, Play.shownDialogs());
    }

    /** Where a pass and a fail leave the player, at each layer of island 1 and the castle. */
    @Test
    public void jumpOutLayerForPassAndFail() {
        toWorldMap("idt-1004");
        android.app.Activity main = play.top();
        global.countryIndex = 0;
        global.islandIndex = 0;
        load(() -> global.loadIslandList(null, main, true), () -> global.islandList);
        load(() -> global.loadEthnicList(null, main, true), () -> global.ethnicList);
        global.ethnicIndex = 2;     // 山林族: checkpoints 0..2
        load(() -> global.loadCheckpointList(null, main, true), () -> global.checkpointList);
        global.checkpointIndex = 0;
        load(() -> global.loadLevelList(null, main, true), () -> global.levelList);
        int[][] cases = {{1, 5, 5}, {0, 4, 5}};     // level, pass, fail
        for (int[] c : cases) {
            global.levelIndex = c[0];
            assertEquals(c[1], global.getJumpOutLayer(true));
            assertEquals(c[2], global.getJumpOutLayer(false));
        }
        global.checkpointIndex = 2;
        assertEquals("the ethnic's last checkpoint: the ethnic list", 3, global.getJumpOutLayer(true));

        global.ethnicIndex = 0;     // the guardian: bosses, index 0 the last
        load(() -> global.loadCheckpointList(null, main, true), () -> global.checkpointList);
        global.checkpointIndex = 1;
        assertEquals(4, global.getJumpOutLayer(true));
        assertEquals(4, global.getJumpOutLayer(false));
        global.checkpointIndex = 0;
        assertEquals("the island's last: the country", 2, global.getJumpOutLayer(true));

        global.islandIndex = 7;     // the castle: its ethnics are the bosses
        load(() -> global.loadEthnicList(null, main, true), () -> global.ethnicList);
        global.ethnicIndex = 1;
        assertEquals(3, global.getJumpOutLayer(true));
        assertEquals(3, global.getJumpOutLayer(false));
        global.ethnicIndex = 0;
        assertEquals("the country's last: the world", 1, global.getJumpOutLayer(true));
    }

    private void load(Runnable call, java.util.function.Supplier<JSONArray> list) {
        JSONArray before = list.get();
        call.run();
        waitFor("the list", () -> list.get() != null && list.get() != before);
    }
    // endregion
}
