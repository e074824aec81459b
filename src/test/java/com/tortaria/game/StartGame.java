package com.tortaria.game;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): runs the launcher activity with the stand-in server as a player would, up
 * to the main screen, prints what can be seen there and saves screenshots under target/. A
 * registered player of the server's data can be given with -Dstart.idToken=idt-1001. It asserts
 * nothing and the normal test run leaves it out.
 */
public class StartGame extends GameTest {

    @Test
    public void start() throws IOException {
        String idToken = System.getProperty("start.idToken", "");
        if (!idToken.isEmpty()) {
            registeredAs(idToken);
        }
        ActivityMain main = Play.startToMain();
        Play.until("the server's answers", () -> !Global.getInstance(main).isPlayerRegistered()
                || Global.getInstance(main).playerInfo != null);
        show("main", main);
    }

    /** Prints the visible text of the activity and of a dialog on it, and saves both as PNG. */
    static void show(String name, Activity activity) throws IOException {
        Play.idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + Play.visibleTexts(screen));
        save(screen, name);
        Dialog dialog = Play.latestDialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            System.out.println("== dialog: " + Play.visibleTexts(view));
            save(view, name + "-dialog");
        }
    }

    private static void save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getAbsolutePath());
    }
}
