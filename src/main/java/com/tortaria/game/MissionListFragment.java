/*
 * Sheet that shows MissionListInnerFragment under the daily mission title image. Its right button
 * opens the word setting dialog through DialogFactory. It never handles back presses itself.
 */
package com.tortaria.game;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.SheetFragment;

import org.jetbrains.annotations.NotNull;

public class MissionListFragment extends SheetFragment {

    public static @NotNull MissionListFragment newInstance() {
        return new MissionListFragment();
    }

    @Override
    protected Fragment getInitialContent() {
        return MissionListInnerFragment.newInstance();
    }

    @Override
    public void rightBtnCustomAction() {
        DialogFactory.showWordSettingDialog(getActivity());

    }

    @Override
    public int getLeftBtnMode() {
        return 1;
    }

    @Override
    public int getRightBtnMode() {
        return 2;
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_daily_mission;
    }

    /**
     * Returns false on every press, unlike ProfileFragment's new-account case, so this sheet takes
     * no back action of its own.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
