package com.tortaria.game.activities;

import com.tortaria.game.Global;
import com.tortaria.game.R;

/**
 * Activity with background music. The music starts on resume and pauses on pause; nothing plays
 * while the player has turned music off (R.string.key_music_off).
 */
public abstract class BgmActivity extends BasicActivity {

    /**
     * @return Raw resource id of the background music.
     */
    protected abstract int getBgmResId();

    /**
     * @return 1 plays getBgmResId() in a loop; any other mode plays nothing.
     */
    protected abstract int getBgmMode();

    @Override
    protected void onResume() {
        super.onResume();
        startBgm();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseBgm();
    }

    /**
     * Play the music of getBgmResId(). The same music already loaded is resumed, not restarted.
     */
    protected void startBgm() {
        Global global = Global.getInstance(this);
        if (global.getLocalStorage().getBoolean(getString(R.string.key_music_off), false) || getBgmMode() != 1) {
            global.pauseBgm();
            return;
        }

        global.playBgm(getBgmResId(), false);
    }

    protected void pauseBgm() {
        Global.getInstance(this).pauseBgm();
    }
}
