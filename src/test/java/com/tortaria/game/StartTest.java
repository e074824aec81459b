package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.fragments.FirstLevelFragment;

import org.junit.Test;

/** J1: the start, for a new and for a registered player. */
public class StartTest extends GameTest {

    @Test
    public void newPlayerIsAskedAgainAfterDenialThenSeesIntroAndFirstPlayDialog() {
        ActivityLogin login = Play.launch();
        Object firstRequest = shadowOf(login).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        Play.answerPermission(login, false);
        Dialog hint = Play.latestDialog();
        assertNotNull("a denial explains", hint);
        assertTrue(Play.visibleTexts(hint.getWindow().getDecorView()).contains(login.getString(R.string.permission_hint)));
        hint.findViewById(R.id.dialog_btn_1).performClick();
        Play.idle();
        assertNotSame("asked again", firstRequest, shadowOf(login).getLastRequestedPermission());

        Play.answerPermission(login, true);
        assertEquals(ActivityVideo.class.getName(), shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        Play.watchVideo(login);
        ActivityMain main = Play.follow(login, ActivityMain.class);
        Play.idle();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof WorldMapFragment);
        Dialog firstPlay = Play.latestDialog();
        assertNotNull("the first-play dialog", firstPlay);
        assertNotNull(firstPlay.findViewById(R.id.dialog_btn_3));
    }

    @Test
    public void registeredPlayerSeesTheDiamondsAndHpTheServerHolds() {
        registeredAs("idt-1001");
        ActivityMain main = Play.startToMain();
        Play.until("player info", () -> Global.getInstance(main).playerInfo != null);

        assertEquals(server.playerInfo("idt-1001").optString("diamond"), ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
        assertEquals(server.playerInfo("idt-1001").optString("HP"), ((TextView) main.findViewById(R.id.tv_hp)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof FirstLevelFragment);
    }
}
