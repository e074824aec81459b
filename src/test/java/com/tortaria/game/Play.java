package com.tortaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the game as a player would, for the tests and the start: runs the launcher activity and
 * the ones it starts, does what Android would (permission answers, a video's end, results), and
 * waits for the stand-in server's answers.
 */
public final class Play {
    public static final int PORT = 18080;

    private Play() { }

    public static StandInServer startServer() {
        return StandInServer.start(PORT);
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            SystemClock.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity as the launcher does. */
    public static ActivityLogin launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityLogin.class);
        return Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
    }

    /** Answers the storage permission request as the player does. */
    public static void answerPermission(ActivityLogin login, boolean grant) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The system's permission screen answers here, so its start is taken off the list.
        while (shadowOf(login).getNextStartedActivityForResult() != null) { }
        while (shadowOf(login).getNextStartedActivity() != null) { }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        login.onRequestPermissionsResult(1, permissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** Plays the video the activity started to its end and hands the result back. */
    public static void watchVideo(Activity sender) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(sender).getNextStartedActivityForResult();
        if (started == null || !ActivityVideo.class.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("no video was started");
        }
        ActivityVideo video = Robolectric.buildActivity(ActivityVideo.class, started.intent).setup().get();
        VideoView view = find(video.getWindow().getDecorView(), VideoView.class);
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        idle();
        shadowOf(sender).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        idle();
    }

    /** Starts the activity that the sender started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity sender, Class<T> type) {
        Intent intent = shadowOf(sender).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the launcher to the main screen: grants the permission, watches the intro if shown. */
    public static ActivityMain startToMain() {
        ActivityLogin login = launch();
        answerPermission(login, true);
        if (!Global.getInstance(login).isPlayerRegistered()) {
            watchVideo(login);
        }
        until("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, ActivityMain.class);
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a player can see under the view, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
