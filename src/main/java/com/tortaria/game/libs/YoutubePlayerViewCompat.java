/*
 * Subclass of the library's YouTubePlayerView that adds the LifecycleObserver interface so it can
 * be registered with a Lifecycle. Its three constructors pass straight to the matching superclass
 * constructors for code and XML inflation.
 */
package com.tortaria.game.libs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;

public class YoutubePlayerViewCompat extends YouTubePlayerView
        implements
        LifecycleObserver {

    public YoutubePlayerViewCompat(Context context) {
        super(context);
    }

    public YoutubePlayerViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubePlayerViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
