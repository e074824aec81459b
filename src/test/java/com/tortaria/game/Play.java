package com.tortaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the game as a player would, for the tests and the start. It keeps the activity stack as
 * Android would: starts what the game starts (results included), lets videos end, answers the
 * permission screen, and waits for the stand-in server's answers.
 */
public final class Play {
    public static final int PORT = 18080;

    private static final class Entry {
        final Activity activity;
        final org.robolectric.android.controller.ActivityController<?> controller;
        final int requestCode;
        boolean covered;
        Entry(org.robolectric.android.controller.ActivityController<?> controller, int requestCode) {
            this.activity = (Activity) controller.get();
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();

    /** A player with nothing started yet; launch() starts the game. */
    public Play() { }

    public static StandInServer startServer() {
        return StandInServer.start(PORT);
    }

    /** Starts the launcher activity as the launcher does. */
    public static Play launch() {
        Play play = new Play();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityLogin.class);
        play.stack.push(new Entry(Robolectric.buildActivity(ActivityLogin.class, intent).setup(), -1));
        idle();
        return play;
    }

    /** From the launcher to the main screen: grants the permission; the intro video plays out. */
    public static Play startToMain() {
        Play play = launch();
        play.answerPermission(true);
        play.until("the main screen", () -> play.top() instanceof ActivityMain);
        return play;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        if (!type.isInstance(top())) {
            throw new AssertionError("on " + top() + ", expected " + type.getSimpleName());
        }
        return (T) top();
    }

    /** Answers the storage permission request as the player does on the system's screen. */
    public void answerPermission(boolean grant) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        top(ActivityLogin.class).onRequestPermissionsResult(1, permissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
    }

    /**
     * The player leaves for another app (Home) and comes back later: the top screen pauses and
     * stops, what was under way (server answers, downloads) goes on meanwhile, then it starts and
     * resumes again.
     */
    public void home() {
        Entry top = stack.peek();
        top.controller.pause().stop();
        settle();
        top.controller.restart().resume();
        settle();
    }

    /** While the player is away (Home), the system ends the top screen to free memory. */
    public void reclaim() {
        stack.pop().controller.pause().stop().destroy();
        settle();
    }

    /** Runs the main looper and the activity stack until the condition holds. */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on " + top());
            }
        }
    }

    /** Lets the server answer what is pending: runs until nothing has happened for a short while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 250) {
            boolean busy = followActivities();  // screens opened or closed by the last step come first
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            idle();
            busy |= finishDownloads();
            busy |= followActivities();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                sleep(5);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts what the game started and closes what it finished, handing results back. */
    private boolean followActivities() {
        ShadowActivity.IntentForResult started = top() != null ? shadowOf(top()).getNextStartedActivityForResult() : null;
        if (started != null) {
            shadowOf(top()).getNextStartedActivity();
            startActivity(started.intent, started.requestCode);
            return true;
        }
        if (top() != null && top().isFinishing()) {
            // As Android: the finished one pauses, the one below gets the result and resumes, then the finished one goes.
            Entry done = stack.pop();
            done.controller.pause();
            if (top() != null && done.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(done.activity);
                shadowOf(top()).receiveResult(done.activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            }
            if (top() != null && stack.peek().covered) {
                stack.peek().covered = false;
                stack.peek().controller.resume();
            }
            done.controller.stop().destroy();
            return true;
        }
        return false;
    }

    private final java.util.Set<Long> downloaded = new java.util.HashSet<>();

    /** Does what the system's download service does: fetches each file, then says it is done. */
    private boolean finishDownloads() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowDownloadManager manager =
                shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        boolean any = false;
        for (long id = 0; id < manager.getRequestCount(); id++) {   // Robolectric numbers downloads from 0
            android.app.DownloadManager.Request request = manager.getRequest(id);
            if (request == null || !downloaded.add(id)) {
                continue;
            }
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            try (java.io.InputStream in = new java.net.URL(shadow.getUri().toString()).openStream()) {
                java.nio.file.Path file = java.nio.file.Paths.get(shadow.getDestination().getPath());
                java.nio.file.Files.createDirectories(file.getParent());
                java.nio.file.Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                shadow.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
            } catch (java.io.IOException e) {
                shadow.setStatus(android.app.DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
            any = true;
        }
        return any;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startActivity(Intent intent, int requestCode) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) || "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
                || name == null || !name.startsWith("com.tortaria.game")) {
            started.add(intent);   // another app's screen: kept for the caller to look at
            return;
        }
        try {
            Class type = Class.forName(name);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && top() != null) {
                stack.peek().controller.pause();
                while (!stack.isEmpty()) {
                    stack.pop().controller.stop().destroy();
                }
            }
            Entry below = stack.peek();
            org.robolectric.android.controller.ActivityController<?> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = (Activity) controller.get();
            stack.push(new Entry(controller, requestCode));
            if (below != null && !activity.isFinishing()) {
                // Covered, it no longer hears what a resumed screen hears (one that closes at once covers nothing).
                below.covered = true;
                below.controller.pause();
            }
            if (activity instanceof ActivityVideo) {
                videos.add(intent.getStringExtra("path"));
                // The video plays to its end.
                VideoView view = find(activity.getWindow().getDecorView(), VideoView.class);
                shadowOf(view).getOnCompletionListener().onCompletion(null);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The videos the game played, in order. */
    public final List<String> videos = new ArrayList<>();

    /** Screens of other apps that the game opened (share chooser, permission screen). */
    public final List<Intent> started = new ArrayList<>();

    /** Lets this much of the game's own time pass (animations, timers, delayed steps). */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window the player sees on top: the latest open dialog, else the top activity. */
    public View screen() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();    // a dialog under a closed later one still shows
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (isOpen(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Showing, on a screen that is not closing. */
    private static boolean isOpen(Dialog dialog) {
        Activity owner = dialog.getOwnerActivity();
        return dialog.isShowing() && (owner == null || !owner.isFinishing());
    }

    /** How many dialogs are open on screens that are not closing. */
    public static long shownDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(Play::isOpen).count();
    }

    /** Taps the view with this id on the top window and lets the game answer. */
    public void tap(int id) {
        tap(id, 0);
    }

    /** Taps the n-th shown view with this id (rows of a list share their ids). */
    public void tap(int id, int n) {
        List<View> views = views(screen(), id);
        if (views.size() <= n) {
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + "@" + n + " on " + top());
        }
        View view = views.get(n);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();   // a touch goes on to the clickable view around it (a table row)
        }
        view.performClick();
        settle();
    }

    /** The shown views with this id under root, in layout order. */
    public static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * Drags a view onto another of the top activity as the system does: the finger goes down on
     * it, then every view hears DRAG_STARTED, the one under the finger DROP, and all DRAG_ENDED.
     */
    public void drag(View from, View onto) {
        long now = android.os.SystemClock.uptimeMillis();
        from.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        View root = top().getWindow().getDecorView();
        int[] at = new int[2];
        onto.getLocationInWindow(at);
        root.dispatchDragEvent(dragEvent(android.view.DragEvent.ACTION_DRAG_STARTED, 0, 0, from, false));
        boolean dropped = root.dispatchDragEvent(dragEvent(android.view.DragEvent.ACTION_DROP,
                at[0] + onto.getWidth() / 2f, at[1] + onto.getHeight() / 2f, from, false));
        root.dispatchDragEvent(dragEvent(android.view.DragEvent.ACTION_DRAG_ENDED, 0, 0, from, dropped));
        settle();
    }

    /** In the checkpoint game on top: drags key i of the keyboard onto KK slot j. */
    public void drag(int key, int slot) {
        drag(key(key), top().findViewById(R.id.frame_kk).findViewWithTag(slot));
    }

    public View key(int i) {
        return top().findViewById(R.id.frame_keyboard).findViewWithTag(i + Global.getInstance(top()).questionIndex * 100);
    }

    /** Answers the question on screen as a player who knows the word: each slot gets a key that fits. */
    public void answer() {
        Global global = Global.getInstance(top());
        org.json.JSONArray kk = global.getCurrentKk();
        org.json.JSONArray keys = global.getCurrentKeyboard();
        int rows = 1;
        for (int c = 0; c < kk.length(); c++) {
            rows = !kk.optJSONObject(c).optString("kk_img").isEmpty() && !kk.optJSONObject(c).optString("tone_img").isEmpty() ? 2 : rows;
        }
        java.util.Set<Integer> used = new java.util.HashSet<>();
        for (int c = 0; c < kk.length(); c++) {
            for (int r = 0; r < rows; r++) {
                boolean tone = rows == 2 && r == 0;
                String value = kk.optJSONObject(c).optString(tone ? "tone" : "kk");
                if (kk.optJSONObject(c).optString(tone ? "tone_img" : "kk_img").isEmpty()) {
                    continue;
                }
                for (int k = 0; k < keys.length(); k++) {
                    if (!used.contains(k) && keys.optJSONObject(k).optString("type").equals("tone") == tone
                            && keys.optJSONObject(k).optString("value").equals(value)) {
                        used.add(k);
                        if (key(k).isShown()) {   // a key a hint took is gone: its slot is done
                            drag(k, c * rows + r);
                        }
                        break;
                    }
                }
            }
        }
    }

    private static android.view.DragEvent dragEvent(int action, float x, float y, View state, boolean result) {
        return org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(state).setResult(result).build();
    }

    public void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
        idle();
    }

    public void back() {
        top().onBackPressed();
        settle();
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
