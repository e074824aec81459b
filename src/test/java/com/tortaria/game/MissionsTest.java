package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Daily missions, from the mission button to the end dialog, and the rules they rest on. */
public class MissionsTest extends GameTest {

    /**
     * Row 0 is passed with four right answers; the mission badge drops from 2 to 1 and the
     * diamonds rise by 10.
     */
    @Test
    public void playerPassesTheWordMissionAndSeesItPassed() {
        Play play = toMissionList();
        ActivityMain main = play.top(ActivityMain.class);
        assertEquals("2", text(main, R.id.tv_badge_mission));
        List<String> list = Play.visibleTexts(play.screen());
        assertTrue(list.toString(), list.containsAll(List.of("動物", "發音", main.getString(R.string.mission_status_waiting))));
        // Diamonds are read from the server before the mission, so the reward is checked as a
        // difference whatever the server's data holds.
        int diamonds = server.playerInfo("idt-1001").optInt("diamond");

        MissionActivity mission = startMission(play, 0);
        assertEquals("the mission costs HP", "95", server.playerInfo("idt-1001").optString("HP"));
        // The flash pass: the word, its meaning and question 1's light.
        assertEquals("貓", text(mission, R.id.tv_answer));
        // The word is drawn as three letter images, one for each letter of cat.
        assertEquals(3, letters(mission).size());
        assertEquals(R.drawable.daily_passcount_active, light(mission, 0));
        flashThenQuiz(play, mission);

        // Each right answer turns question q's light on.
        for (int q = 0; q < 4; q++) {
            answer(play, mission, true);
            assertEquals(R.drawable.daily_passcount_active, light(mission, q));
        }
        play.home();    // away and back at the end: the result is not sent again
        assertEquals(1, Play.shownDialogs());
        assertEquals(R.drawable.bg_pop_dailymission_result_pass, dialogBackground());
        // Exactly 10 more on the server after the away-and-back, not a second reward.
        assertEquals(diamonds + 10, server.playerInfo("idt-1001").optInt("diamond"));
        play.tap(R.id.dialog_btn_2);   // next
        assertTrue(Play.visibleTexts(play.screen()).contains("獲得 10 顆寶石。"));
        play.tap(R.id.dialog_btn_1);
        assertTrue(play.top() instanceof ActivityMain);
        List<String> after = Play.visibleTexts(play.screen());
        // The status is the text right after the mission's name in layout order, so this reads
        // that row's status.
        assertEquals(main.getString(R.string.mission_status_pass), after.get(after.indexOf("動物") + 1));
        assertEquals("1", text(main, R.id.tv_badge_mission));
        assertEquals(String.valueOf(diamonds + 10), text(main, R.id.tv_diamond));
    }

    @Test
    public void wrongAnswerOrTimeOutFailsTheKkMissionWhichCanBeReplayedOrLeft() {
        Play play = toMissionList();
        MissionActivity mission = startMission(play, 1);
        assertTrue("the KK is shown", mission.findViewById(R.id.frame_kk).isShown());
        flashThenQuiz(play, mission);

        // A wrong answer: the tapped choice is marked wrong, the right one right, the light off.
        int right = answerIndex(mission);
        // Another of the four choices, wrapping at the end: right index 3 gives wrong index 0.
        int wrong = (right + 1) % 4;
        play.tap(CHOICES[wrong]);
        assertEquals(R.drawable.btn_game_qa_wrong, resId(button(mission, wrong).getDrawable()));
        assertEquals(R.drawable.btn_game_qa_correct, resId(button(mission, right).getDrawable()));
        assertEquals(R.drawable.daily_passcount_disable, light(mission, 0));
        // Lets the 1000 ms before the next question run.
        play.pass(1000);

        // Paused, the time does not run out; resumed, it does.
        play.back();
        // Eleven seconds while paused: the second question's time would have run out, yet only one
        // result is recorded.
        play.pass(11000);
        assertEquals("question 2 waits", 1, mission.questionResults().size());
        // Back opened the pause dialog; its second button resumes, and the next 11 s run out
        // question 2's time.
        play.tap(R.id.dialog_btn_2);
        play.pass(11000);
        assertEquals(2, mission.questionResults().size());
        assertFalse("a time-out is wrong", mission.questionResults().get(1));
        // Two right answers finish the four questions, but with two wrong ones the result dialog
        // shows the fail background.
        answer(play, mission, true);
        answer(play, mission, true);
        assertEquals(R.drawable.bg_pop_dailymission_result_fail, dialogBackground());

        play.tap(R.id.dialog_btn_1);   // retry: the flash pass again, no lights of the old quiz
        assertTrue(mission.isFlashing());
        assertTrue(mission.findViewById(R.id.tv_answer).isShown());
        flashThenQuiz(play, mission);
        // After the retry, every light is off again.
        for (int q = 0; q < 4; q++) {
            assertEquals(R.drawable.daily_passcount_disable, light(mission, q));
        }
        play.tap(R.id.btn_settings);   // pause, then exit
        play.tap(R.id.dialog_btn_1);
        ActivityMain main = play.top(ActivityMain.class);
        assertTrue(Play.visibleTexts(play.screen()).contains(main.getString(R.string.mission_status_failed)));
    }

    @Test
    public void wordSettingsAreKeptOnlyOnOkAndChangeTheLetters() throws IOException {
        Play play = toMissionList();
        Global global = Global.getInstance(play.top());
        // Opens the word settings, whose defaults are uppercase off and red vowels on.
        play.tap(R.id.btn_right);
        assertFalse(((CheckBox) play.screen().findViewById(R.id.switch_uppercase)).isChecked());
        assertTrue(((CheckBox) play.screen().findViewById(R.id.switch_red_vowels)).isChecked());
        play.tap(R.id.switch_uppercase);
        play.tap(R.id.switch_red_vowels);
        play.tap(R.id.dialog_btn_2);   // cancel discards
        assertFalse(global.isUppercase());
        assertTrue(global.isRedVowels());

        play.tap(R.id.btn_right);
        assertFalse(((CheckBox) play.screen().findViewById(R.id.switch_uppercase)).isChecked());
        play.tap(R.id.switch_uppercase);
        play.tap(R.id.switch_red_vowels);
        play.tap(R.id.dialog_btn_1);   // OK keeps
        assertTrue(global.isUppercase());
        assertFalse(global.isRedVowels());

        // With uppercase on and red vowels off, cat's first two letters must match the plain
        // alphabet images.
        MissionActivity mission = startMission(play, 0);
        List<ImageView> cat = letters(mission);
        assertTrue(sameImage(mission, cat.get(0), "files/alphabet/alphabet_c.png"));
        assertTrue("no red vowel", sameImage(mission, cat.get(1), "files/alphabet/alphabet_a.png"));
    }

    /**
     * The answer buttons in the order of Global's current options, so an option index picks its
     * button.
     */
    private static final int[] CHOICES = {R.id.btn_choice_1, R.id.btn_choice_2, R.id.btn_choice_3, R.id.btn_choice_4};

    /** From the start to the mission list, through the login reward as a player goes. */
    private Play toMissionList() {
        registeredAs("idt-1001");
        Play play = Play.startToMain();
        // Waits until the server's player info has arrived before tapping the login bonus dialog.
        play.until("player info", () -> Global.getInstance(play.top()).playerInfo != null);
        play.tap(R.id.dialog_btn_1);   // the login bonus
        play.tap(R.id.btn_confirm);    // the reward card turns
        play.tap(R.id.btn_confirm);
        play.tap(R.id.btn_mission);
        // The mission list has loaded once the animals mission's name is visible.
        play.until("the mission list", () -> Play.visibleTexts(play.screen()).contains("動物"));
        return play;
    }

    private static MissionActivity startMission(Play play, int row) {
        // Every row's content_field shares one id, so the row number picks the n-th shown one; tap
        // then climbs to the clickable row around it.
        play.tap(R.id.content_field, row);
        play.tap(R.id.dialog_btn_2);   // OK
        play.until("the mission", () -> play.top() instanceof MissionActivity);
        return play.top(MissionActivity.class);
    }

    /** Skips through the flash pass with Next; away and back at its end, its dialog shows once; then takes OK to the quiz. */
    private static void flashThenQuiz(Play play, MissionActivity mission) {
        // Four Next taps, one for each question's word, each with 250 ms for the change to show.
        for (int q = 0; q < 4; q++) {
            play.tap(R.id.btn_next);
            play.pass(250);
        }
        play.home();
        play.pass(3000);
        assertEquals(1, Play.shownDialogs());
        play.tap(R.id.dialog_btn_2);
        assertFalse(mission.isFlashing());
        assertTrue(mission.findViewById(R.id.btn_choice_1).isShown());
    }

    private static void answer(Play play, MissionActivity mission, boolean right) {
        int index = answerIndex(mission);
        // A wrong answer takes the option after the right one, wrapping from the fourth to the
        // first.
        play.tap(CHOICES[right ? index : (index + 1) % 4]);
        // Lets the 1000 ms step to the next question run, as after the wrong tap in the KK test.
        play.pass(1000);
    }

    private static int answerIndex(MissionActivity mission) {
        Global global = Global.getInstance(mission);
        // The right choice's index among the shown options; it is -1 if the answer is not among
        // them, and CHOICES[-1] then throws for a right answer.
        return global.getCurrentOptions().indexOf(global.getCurrentAnswer());
    }

    private static ImageView button(MissionActivity mission, int i) {
        return mission.findViewById(CHOICES[i]);
    }

    private static int light(MissionActivity mission, int i) {
        int[] ids = {R.id.iv_light_1, R.id.iv_light_2, R.id.iv_light_3, R.id.iv_light_4};
        return resId(((ImageView) mission.findViewById(ids[i])).getDrawable());
    }

    private static int dialogBackground() {
        // The background of the view with id dialog inside the latest open dialog, read as the
        // resource it was made from.
        return resId(Play.dialog().findViewById(R.id.dialog).getBackground());
    }

    private static int resId(Drawable drawable) {
        return ((ShadowDrawable) Shadow.extract(drawable)).getCreatedFromResId();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<ImageView> letters(MissionActivity mission) {
        List<ImageView> found = new java.util.ArrayList<>();
        // Takes the first ConstraintLayout under frame_word, searched depth first and counting
        // frame_word itself, and keeps its children tagged word in child order.
        ConstraintLayout word = Play.find(mission.findViewById(R.id.frame_word), ConstraintLayout.class);
        assertNotNull(word);
        for (int i = 0; i < word.getChildCount(); i++) {
            if ("word".equals(word.getChildAt(i).getTag())) {
                found.add((ImageView) word.getChildAt(i));
            }
        }
        return found;
    }

    private static boolean sameImage(MissionActivity mission, ImageView view, String asset) throws IOException {
        try (InputStream in = mission.getAssets().open(asset)) {
            // Decodes the asset into a drawable; sameAs then needs the same size, config and
            // pixels as the letter shown.
            Drawable expected = Drawable.createFromStream(in, null);
            return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(((BitmapDrawable) expected).getBitmap());
        }
    }
}
