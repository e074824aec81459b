package com.tortaria.game;

import android.graphics.Bitmap;
import android.view.View;

import com.tortaria.game.libs.ViewSnapshot;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): runs the launcher activity with the stand-in server as a player would, up
 * to the main screen, prints what can be seen and saves screenshots under target/screens/. It
 * asserts nothing and the normal test run leaves it out.
 * -Dstart.idToken=idt-1001 starts as a registered player of the server's data; -Dstart.play plays
 * on from the main screen, as ';'-separated steps: tap:ID[@N] (the N-th shown view with that id),
 * type:ID=TEXT, back, home (leave for another app and come back), wait:MS (the game's time
 * passes), shot:NAME (print and save the screen); in a checkpoint game drag:K>S (keyboard key K
 * onto KK slot S) and answer (the question on screen, answered right).
 */
public class StartGame extends GameTest {

    @Test
    public void start() throws IOException {
        String idToken = System.getProperty("start.idToken", "");
        if (!idToken.isEmpty()) {
            registeredAs(idToken);
        }
        Play play = Play.startToMain();
        play.until("the server's answers", () -> !Global.getInstance(play.top()).isPlayerRegistered()
                || Global.getInstance(play.top()).playerInfo != null);
        show(play, "main");
        int shown = 0;
        for (String step : System.getProperty("start.play", "").split(";")) {
            String[] s = step.trim().split(":", 2);
            switch (s[0]) {
                case "tap":
                    String[] at = s[1].split("@");
                    play.tap(id(at[0]), at.length > 1 ? Integer.parseInt(at[1]) : 0);
                    break;
                case "type":
                    play.type(id(s[1].substring(0, s[1].indexOf('='))), s[1].substring(s[1].indexOf('=') + 1));
                    break;
                case "back":
                    play.back();
                    break;
                case "home":
                    play.home();
                    break;
                case "drag":
                    play.drag(Integer.parseInt(s[1].split(">")[0]), Integer.parseInt(s[1].split(">")[1]));
                    break;
                case "answer":
                    play.answer();
                    break;
                case "wait":
                    play.pass(Long.parseLong(s[1]));
                    break;
                case "shot":
                    show(play, s[1]);
                    break;
                default:
                    break;
            }
            System.out.println("-- " + step.trim() + " -> " + (play.top() == null ? "(the game closed)" : play.top().getClass().getSimpleName())
                    + (Play.dialog() != null ? " + dialog (" + Play.shownDialogs() + " open)" : ""));
            for (; shown < play.started.size(); shown++) {
                System.out.println("-- other app: " + play.started.get(shown) + " " + play.started.get(shown).getExtras());
            }
        }
    }

    private static int id(String name) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", "com.tortaria.game");
    }

    /** Prints the visible text of the top activity and of a dialog on it, and saves both as PNG. */
    static void show(Play play, String name) throws IOException {
        Play.idle();
        View screen = play.top().getWindow().getDecorView();
        System.out.println("== " + play.top().getClass().getSimpleName() + ": " + Play.visibleTexts(screen));
        save(screen, name);
        if (Play.dialog() != null) {
            View view = Play.dialog().getWindow().getDecorView();
            System.out.println("== dialog: " + Play.visibleTexts(view));
            save(view, name + "-dialog");
        }
    }

    private static void save(View view, String name) throws IOException {
        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getAbsolutePath());
    }
}
