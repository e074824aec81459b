// Stand-in for android-youtube-player 8.x AbstractYouTubePlayerListener (only the callbacks the project overrides).
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public abstract class AbstractYouTubePlayerListener {

    public void onReady() {
    }

    public void onStateChange(PlayerConstants.PlayerState state) {
    }
}
