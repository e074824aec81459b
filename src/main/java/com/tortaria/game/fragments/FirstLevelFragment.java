package com.tortaria.game.fragments;

import com.tortaria.game.R;
import com.tortaria.game.interfaces.BackPresseListener;

/**
 * Fragment shown directly in ActivityMain. It tells the activity how to show the left and right
 * header buttons: mode 0 hides the button, 1 goes back, 2 runs the custom action.
 */
public abstract class FirstLevelFragment extends BgmFragment implements BackPresseListener {

    public abstract int getLeftBtnMode();

    public abstract int getRightBtnMode();

    /**
     * @return Drawable id of the left header button.
     */
    public int getLeftBtnImg() {
        return R.drawable.btn_back;
    }

    /**
     * @return Drawable id of the right header button.
     */
    public int getRightBtnImg() {
        return R.drawable.btn_more;
    }

    /**
     * Called on a left button click in mode 2.
     */
    public void leftBtnCustomAction() {

    }

    /**
     * Called on a right button click in mode 2.
     */
    public void rightBtnCustomAction() {

    }
}
