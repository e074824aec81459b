/*
 * Fills a SheetFragment with a title image, button mode 0 on both sides, and a free-card
 * DrawCardFragment as content. Back presses are always consumed and answered with a message
 * dialog, so the sheet cannot be dismissed with back.
 */
package com.tortaria.game;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.SheetFragment;

import org.jetbrains.annotations.NotNull;

public class LoginRewardFragment extends SheetFragment {
    @NotNull
    public static LoginRewardFragment newInstance() {
        return new LoginRewardFragment();
    }

    // override: SheetFragment
    @Override
    protected int getTitleImage() {
        return R.drawable.text_login_reward;
    }

    @Override
    public int getLeftBtnMode() {
        return 0;
    }

    @Override
    public int getRightBtnMode() {
        return 0;
    }

    @Override
    protected Fragment getInitialContent() {
        // The sheet's only content is a DrawCardFragment built with MODE_FREE_CARD.
        return DrawCardFragment.newInstance(DrawCardFragment.MODE_FREE_CARD);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true keeps the sheet on screen while the message is shown.
        DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.receiving_login_reward), null);
        return true;
    }
}
