package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.tortaria.game.fragments.FirstLevelFragment;

import org.junit.Test;

/** The start, for a new and for a registered player. */
public class StartTest extends GameTest {

    @Test
    public void newPlayerIsAskedAgainAfterDenialThenSeesIntroAndFirstPlayDialog() {
        Play play = Play.launch();
        ActivityLogin login = play.top(ActivityLogin.class);
        // Held for identity: the assertNotSame after the tap passes only if a new request object
        // was recorded.
        Object firstRequest = shadowOf(login).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        play.answerPermission(false);
        Dialog hint = Play.dialog();
        assertNotNull("a denial explains", hint);
        assertTrue(Play.visibleTexts(hint.getWindow().getDecorView()).contains(login.getString(R.string.permission_hint)));
        play.tap(R.id.dialog_btn_1);
        assertNotSame("asked again", firstRequest, shadowOf(login).getLastRequestedPermission());

        play.answerPermission(true);
        ActivityMain main = play.top(ActivityMain.class);
        // Any local-storage key ending in "_watched" counts, so the exact key is not pinned here.
        assertTrue("the intro was seen", Global.getInstance(main).getLocalStorage().getAll().keySet().stream().anyMatch(k -> k.endsWith("_watched")));

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof WorldMapFragment);
        Dialog firstPlay = Play.dialog();
        assertNotNull("the first-play dialog", firstPlay);
        assertNotNull(firstPlay.findViewById(R.id.dialog_btn_3));
    }

    @Test
    public void registeredPlayerSeesTheDiamondsAndHpTheServerHolds() {
        registeredAs("idt-1001");
        Play play = Play.startToMain();
        ActivityMain main = play.top(ActivityMain.class);
        // The text views are read only after playerInfo is set, since the server's answer comes
        // after the main screen.
        play.until("player info", () -> Global.getInstance(main).playerInfo != null);

        // optString turns a numeric value into its text, for example 250 gives "250", so the
        // server value and the shown text compare as strings.
        assertEquals(server.playerInfo("idt-1001").optString("diamond"), ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
        assertEquals(server.playerInfo("idt-1001").optString("HP"), ((TextView) main.findViewById(R.id.tv_hp)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof FirstLevelFragment);
    }
}
