// Stand-in for android-youtube-player 8.x com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView:
// an empty view that plays nothing. initialize hands over a stand-in player at once.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YouTubePlayerView extends FrameLayout {

    public interface PlayerUIController {
        void showUI(boolean show);
    }

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayerUIController getPlayerUIController() {
        return show -> { };
    }

    /**
     * Ignores handleNetworkEvents and calls onInitSuccess before returning, where the library
     * waits for its web player to load.
     */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        initListener.onInitSuccess(new YouTubePlayer());
    }
}
