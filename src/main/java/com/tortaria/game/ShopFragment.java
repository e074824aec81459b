/*
 * Top-level shop sheet. It reads from its arguments which shop page to open first. When its
 * ShopInnerFragment child attaches, it hands that child a back-reference, so the child can ask for
 * that initial page through the OuterFragment interface.
 */
package com.tortaria.game;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

public class ShopFragment extends SheetFragment implements ShopInnerFragment.OuterFragment {
    /**
     * Page ids passed to newInstance; ShopInnerFragment opens the diamond page for any value other
     * than PAGE_DRAW_CARD.
     */
    static final int PAGE_DRAW_CARD = 0;
    static final int PAGE_BUY_DIAMOND = 1;

    private static final String ARG_INITIAL_PAGE = "initial_page";
    private int initialPage;

    public static ShopFragment newInstance(int initialPage) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INITIAL_PAGE, initialPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if (getArguments() != null) {
            // When there are no arguments, or no stored key, initialPage stays 0, which is
            // PAGE_DRAW_CARD.
            initialPage = getArguments().getInt(ARG_INITIAL_PAGE);
        }
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_shop;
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
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every ShopInnerFragment child gets this fragment as its outer fragment when it attaches;
        // ShopInnerFragment clears the reference again in its own onDetach.
        if(fragment instanceof ShopInnerFragment){
            ((ShopInnerFragment) fragment).outerFragment = this;
        }
    }

    @Override
    protected Fragment getInitialContent() {
        return ShopInnerFragment.newInstance();
    }

    @Override
    public int getInitialPage() {
        return initialPage;
    }
}
