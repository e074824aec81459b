// Stand-in for android-youtube-player 8.x PlayerConstants (only the player state the project reads).
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {

    public enum PlayerState {
        ENDED
    }
}
