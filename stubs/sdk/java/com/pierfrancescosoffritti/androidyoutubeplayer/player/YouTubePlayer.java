// Stand-in for android-youtube-player 8.x YouTubePlayer: it is ready as soon as a listener is added and plays
// nothing, so a loaded video never changes state.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class YouTubePlayer {

    YouTubePlayer() {
    }

    public void addListener(AbstractYouTubePlayerListener listener) {
        listener.onReady();
    }

    public void loadVideo(String videoId, float startSeconds) {
    }
}
