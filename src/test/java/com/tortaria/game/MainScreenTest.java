package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tortaria.game.dialog.DialogFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Main screen, crash report, debug switches. */
public class MainScreenTest extends GameTest {

    /**
     * Turns the music off, reads the version in About and opens the guide, then launches the game
     * a second time: the ring's music button still shows the no-music drawable, so the choice
     * outlived the first start.
     */
    @Test
    public void settingsRingKeepsMusicOffAcrossStartsAndShowsGuideAndVersion() {
        registeredAs("idt-1002");
        Play play = Play.startToMain();
        closeDialogs(play);
        play.tap(R.id.btn_settings);
        // Lets 2000 ms of the game's own time run before the ring's buttons are tapped.
        play.pass(2000);
        play.tap(R.id.btn_music);
        play.tap(R.id.btn_about);
        assertTrue(Play.visibleTexts(play.screen()).contains("版本號：1.3.4-cn"));
        play.tap(R.id.dialog_btn_1);

        play.tap(R.id.btn_guide);
        play.pass(2000);
        assertEquals(View.VISIBLE, play.top().findViewById(R.id.guide_tap).getVisibility());
        play.tap(R.id.guide_tap);
        // INVISIBLE rather than GONE: the bag label keeps its place in the layout while hidden.
        assertEquals(View.INVISIBLE, play.top().findViewById(R.id.label_bag).getVisibility());

        // A second launch in the same test uses the same storage and server, so it stands for the
        // next start of the app.
        Play again = Play.startToMain();
        ImageButton music = again.top().findViewById(R.id.btn_music);
        assertEquals(R.drawable.main_bottom_ring_nomusic, shadowOf(music.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void badgesShowTheServersCountsAndBackAsksBeforeExit() {
        registeredAs("idt-1002");
        Play play = Play.startToMain();
        closeDialogs(play);
        TextView announcements = play.top().findViewById(R.id.tv_badge_announcement);
        assertEquals("two unread announcements in data.json", "2", announcements.getText().toString());
        assertTrue(announcements.isShown());

        // Back on the main screen does not leave at once: it shows the exit hint, whose first
        // button exits.
        play.back();
        assertTrue(Play.visibleTexts(play.screen()).contains(play.top().getString(R.string.exit_app_hint)));
        play.tap(R.id.dialog_btn_1);
        // After exiting, the activity is either already popped off Play's stack (top is null) or
        // still finishing; both count.
        assertTrue(play.top() == null || play.top().isFinishing());
    }

    @Test
    public void buttonsForPlayersAreRefusedWhileRegistering() {
        // With no registeredAs, the start stays in registration; the shop is tapped before
        // registration is done and answers with the register-first text.
        Play play = Play.startToMain();
        play.tap(R.id.dialog_btn_3);
        play.type(R.id.et_input, "Tom");
        play.tap(R.id.dialog_btn_1);
        play.tap(R.id.btn_shop);
        assertTrue(Play.visibleTexts(play.screen()).contains(play.top().getString(R.string.register_first)));
    }

    @Test
    public void crashReportIsSentOnce() {
        // SendLogActivity is built directly from the crash intent, outside Play's stack; the bare
        // Play only supplies until and settle.
        registeredAs("idt-1001");
        Intent crash = new Intent(Global.ACTION_SEND_LOG).putExtra("info", "boom").putExtra("player_sn", "at-1001");
        ActivityController<SendLogActivity> report = Robolectric.buildActivity(SendLogActivity.class, crash).setup();
        Play play = new Play();
        play.until("the report", () -> server.trackLogs().size() == 1);
        assertEquals("Crash", server.trackLogs().get(0).get("type"));
        assertEquals("boom", server.trackLogs().get(0).get("info"));

        // Recreating the report screen must not send the crash again, so the server still holds
        // exactly one log.
        report.recreate();
        play.settle();
        assertEquals(1, server.trackLogs().size());
    }

    @Test
    public void debugDialogStoresItsSwitchesWhenClosed() {
        Play play = Play.launch();
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] done = {false};
        DialogFactory.showDebugModeDialog(play.top(), () -> done[0] = true);
        // Runs the looper so the dialog is shown before its switches are looked up on screen.
        Play.idle();
        ((CheckBox) play.screen().findViewById(R.id.switch_free_enter)).setChecked(true);
        ((CheckBox) play.screen().findViewById(R.id.switch_ex_candle)).setChecked(true);
        play.tap(R.id.dialog_btn_1);

        Global global = Global.getInstance(play.top());
        assertTrue(done[0]);
        assertTrue(global.getLocalStorage().getBoolean(global.getString(R.string.key_free_enter), false));
        assertTrue(global.getLocalStorage().getBoolean(global.getString(R.string.key_ex_candle), false));
        // Read with default true, so false shows the dialog stored the unchecked switch rather
        // than storing nothing.
        assertFalse(global.getLocalStorage().getBoolean(global.getString(R.string.key_skip_anim), true));
        // A release build keeps what the switches unlock shut.
        assertFalse(global.isFreeEnter());
    }

    /** Closes what the start shows on the world map: the first day's login bonus (no card). */
    static void closeDialogs(Play play) {
        // At most three taps, stopping as soon as no dialog is open, so a start with fewer dialogs
        // still passes.
        for (int i = 0; i < 3 && Play.dialog() != null; i++) {
            play.tap(R.id.dialog_btn_1);
        }
        assertTrue(play.top(ActivityMain.class).getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof WorldMapFragment);
    }
}
