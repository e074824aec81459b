package com.tortaria.game.fragments;

import com.tortaria.game.R;

/**
 * Container fragment that chooses the background music of its ContainerActivity.
 */
public abstract class BgmFragment extends ContainerFragment {

    /**
     * @return Music mode, see BgmActivity.getBgmMode().
     */
    public int getBgmMode() {
        return 1;
    }

    /**
     * @return Raw resource id of the background music.
     */
    public int getBgmResId() {
        return R.raw.main_bgm;
    }
}
