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

/** J7 (world map to the team page) and J8 (a checkpoint game), then the rules they rest on. */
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
        List<View> out = new java.util.ArrayList<>();
        collect(play.top().getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.isShown() && v.getId() == id) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    private String progress() {
        return ((TextView) play.top().findViewById(R.id.tv_progress)).getText().toString();
    }

    /** Answers every question left, as a player who knows the words, until the game ends. */
    private void answerAll(GameActivity game) {
        while (play.top() == game && Play.dialog() == null) {
            int q = global.questionIndex;
            play.answer();
            waitFor("the next question or the end", () -> play.top() != game || Play.dialog() != null
                    || global.questionIndex != q && global.isPlayable);
        }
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

    // region J7 and J8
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

    // endregion

    // region The rules
    /** Level 3: no timer and no cards, mid sounds, an ending dialog; then diamonds skip 2 and 1, and level 0's candle is bought with HP. */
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
    /** The castle: its boss list, a boss won (score page, back to the list with the next boss open), a boss lost and played again. */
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
