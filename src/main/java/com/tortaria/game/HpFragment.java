/*
 * A sheet that shows the energy screen. It supplies HpInnerFragment as content and the energy
 * title image, and it requires its host context to implement HpEventListener. When the child
 * attaches, it hands that listener on through OuterFragment.
 */
package com.tortaria.game;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

import org.jetbrains.annotations.NotNull;

public class HpFragment extends SheetFragment  implements HpInnerFragment.OuterFragment {

    public interface HpEventListener {
        void goToFriendFromHp();
    }

    private HpEventListener listener;

    @NotNull
    public static HpFragment newInstance() {
        return new HpFragment();
    }

    @Override
    protected Fragment getInitialContent () {
        return HpInnerFragment.newInstance();
    }

    /**
     * Throwing here guarantees that getEventListener returns the host while the sheet is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HpEventListener) {
            listener = (HpEventListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement HpEventListener");
        }
    }

    /**
     * Every attached child is cast to HpInnerFragment. The back-reference lets its invite button
     * reach the host listener.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        ((HpInnerFragment)childFragment).outerFragment = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_energy;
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
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public HpEventListener getEventListener() {
        return listener;
    }
}
