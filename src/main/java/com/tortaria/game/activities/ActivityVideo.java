/*
 * Shows one video in a fragment picked by an intent flag and returns RESULT_OK when playback ends
 * or RESULT_CANCELED when the user skips. A per-path boolean in the game's local storage records
 * that a video finished. It is written when playback ends and read at creation to decide whether
 * the skip button is shown.
 */
package com.tortaria.game.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.tortaria.game.Global;
import com.tortaria.game.R;
import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.fragments.VideoFragment;
import com.tortaria.game.fragments.YoutubeFragment;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Plays a video, either local or from YouTube.
 */
public class ActivityVideo extends AppCompatActivity implements VideoFragment.VideoFragmentListener, YoutubeFragment.YoutubeFragmentListener {
    /**
     * PARAM_PATH names the video to load and, through videoWatchedKey, its stored watched flag.
     */
    public static final String PARAM_PATH = "path";
    public static final String PARAM_MUST_SEE_ONCE = "must_see_once";
    public static final String PARAM_IS_YOUTUBE = "is_youtube";

    /**
     * Kept after onCreate so the watched flag can be read and written under the same key later.
     */
    private String path;
    private boolean mustSeeOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        path = getIntent().getStringExtra(PARAM_PATH);
        mustSeeOnce = getIntent().getBooleanExtra(PARAM_MUST_SEE_ONCE, false);
        boolean isYoutube = getIntent().getBooleanExtra(PARAM_IS_YOUTUBE, false);

        ImageButton btnSkip = findViewById(R.id.btn_skip);

        // If this is a must-see-once video, the user hasn't watched it yet,
        // and animation skipping isn't enabled, then we must hide the skip button!
        if (mustSeeOnce && !isVideoWatched() && !Global.getInstance(this).canSkipAnim())
            btnSkip.setVisibility(View.INVISIBLE);
        else
            btnSkip.setVisibility(View.VISIBLE);

        // The fragment gets only the path and reports the end of playback through the listener
        // interfaces this activity implements.
        ArgumentFragment videoFrag = (isYoutube ? YoutubeFragment.newInstance(path) : VideoFragment.newInstance(path));

        // commitAllowingStateLoss lets the transaction run even after state was saved, at the cost
        // of it possibly not being restored.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.video_frame, videoFrag)
            .commitAllowingStateLoss();
    }

    /**
     * Skipping does not set the watched flag, so an unwatched must-see-once video stays
     * unskippable on the next launch unless animation skipping is on.
     */
    public void skipClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns false when no flag has been stored for this path.
     */
    private boolean isVideoWatched() {
        return Global.getInstance(this).getLocalStorage().getBoolean(videoWatchedKey(path), false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void setVideoWatched() {
        SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
        editor.putBoolean(videoWatchedKey(path), true);
        editor.apply();
    }

    @Override
    public void onVideoFinished() {
        // Marked before finishing so later launches of the same path show the skip button.
        setVideoWatched();

        setResult(RESULT_OK);
        finish();
    }

    @Contract(pure = true)
    @NotNull
    private static String videoWatchedKey(String path) {
        // For example, "intro" gives "intro_watched", and a missing path extra gives
        // "null_watched".
        return path + "_watched";
    }

    @Override
    public void onBackPressed() {
        // While mustSeeOnce is set, back is ignored even if the video was watched before, so only
        // skip or the end of playback closes the activity.
        if (!mustSeeOnce)
            super.onBackPressed();
    }


}
