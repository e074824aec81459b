/*
 * Sheet container for the announcement board: supplies its title image, left and right button
 * modes 1 and 0, and AnnouncementInnerFragment as the initial content. It returns false from
 * onBackPressed, so this sheet never consumes the back press itself.
 */
package com.tortaria.game;

import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

import org.jetbrains.annotations.NotNull;

public class AnnouncementFragment extends SheetFragment{
    @NotNull
    public static AnnouncementFragment newInstance() {
        return new AnnouncementFragment();
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_announce_board;
    }

    @Override
    public int getLeftBtnMode() {
        return 1;
    }

    @Override
    public int getRightBtnMode() {
        return 0;
    }

    @Override
    protected Fragment getInitialContent() {
        return AnnouncementInnerFragment.newInstance();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
