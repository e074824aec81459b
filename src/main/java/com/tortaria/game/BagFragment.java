/*
 * Sheet that hosts the card bag in one of three modes read from its arguments. Its child
 * BagInnerFragment reports taps and load failures through InnerBagListener, which onAttachFragment
 * wires to this fragment. Depending on mode, a tap opens a card slideshow, updates the player
 * avatar, or stores the card as the new avatar and adds a player. Outcomes that end the sheet go
 * to the host activity through BagEventListener, which the host must implement or attaching
 * throws. Back returns from the slideshow to the grid, or leaves the avatar and new-account flows.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.SheetFragment;
import com.tortaria.game.interfaces.ApiReceiver;

import java.util.Objects;

import org.json.JSONObject;

public class BagFragment extends SheetFragment implements BagInnerFragment.InnerBagListener, ApiReceiver {
    static final int MODE_VIEW_CARD = 0;      //for bag menu; tap opens card slideshow
    static final int MODE_CHANGE_AVATAR = 1;
    static final int MODE_NEW_ACCOUNT = 2;    //a reg fragment

    private static final String ARG_MODE = "mode";

    /**
     * Used when there are no arguments. Bundle.getInt returns 0 for a missing key, which is also
     * MODE_VIEW_CARD.
     */
    int mode = MODE_VIEW_CARD;
    private BagEventListener listener;

    public static BagFragment newInstance(int mode) {
        BagFragment fragment = new BagFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE);
        }
    }

    @Override
    protected int getTitleImage() {
        // Both selection modes share the choose-character title; only card viewing shows the
        // backpack title.
        return (mode == MODE_CHANGE_AVATAR || mode == MODE_NEW_ACCOUNT) ? R.drawable.text_choosechar : R.drawable.text_backpack;
    }

    @Override
    public int getLeftBtnMode() {
        return 1;
    }

    @Override
    public int getRightBtnMode() {
        return 0;
    }

    private boolean longPressEnabled() {
        // Long press to enlarge a card works only in the selection modes, where a plain tap
        // selects the card instead of showing it.
        return mode != MODE_VIEW_CARD;
    }

    private int highlightMode() {
        // A new account has no avatar to mark, so nothing is highlighted; changing the avatar
        // highlights the current one.
        return mode == MODE_NEW_ACCOUNT ? BagInnerFragment.HIGHLIGHT_MODE_NONE : BagInnerFragment.HIGHLIGHT_MODE_AVATAR;
    }

    @Override
    protected Fragment getInitialContent() {
        // The third argument makes the grid load the initial cards instead of the player's bag
        // when creating an account.
        return BagInnerFragment.newInstance(longPressEnabled(), highlightMode(), mode == MODE_NEW_ACCOUNT);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Child reports reach this fragment only through this wiring.
        if (childFragment instanceof BagInnerFragment) {
            ((BagInnerFragment) childFragment).listener = this;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BagEventListener; any other host fails here at attach
        // time.
        if (context instanceof BagEventListener) {
            listener = (BagEventListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement BagEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onLoadingFailed() {
        if (listener != null) {
            listener.onCancelCreateAccount();
        }
    }

    @Override
    public void onCardClick(int index) {
        if(getContext() == null)return;
        final Global global = Global.getInstance(getContext());
        // The index comes from the grid's view tag, and the grid draws from this same
        // Global.bagList. Index 3 therefore is the fourth card shown.
        String cardSN = global.bagList.optJSONObject(index).optString("card_sn");

        switch (mode){
            case BagFragment.MODE_VIEW_CARD:
                embedChild(CardSlideFragment.newInstance(index));       //slide fragment
                break;
            case BagFragment.MODE_CHANGE_AVATAR:
                // The avatar update's reply reaches apiSuccess, which acts only on the add-player
                // tag, so no navigation follows it here.
                global.updatePlayerAvatar(cardSN, this, getActivity(), true);
                break;
            case BagFragment.MODE_NEW_ACCOUNT:
                // The chosen card is stored in Global before addPlayer is called.
                global.newAvatar = cardSN;                               //avatar selection page
                global.addPlayer(this, getActivity(), true);
                break;
        }
    }

    @Override
    public void apiSuccess(String tag, JSONObject data) {
        if(getContext() == null)return;
        if(tag.equals(getString(R.string.api_add_player))){
            if(listener != null){                                         //player added
                listener.onPlayerAdded();
            }
        }
    }

    @Override
    public void apiFailed(final String tag, @Nullable final JSONObject error) {
        if(getContext() == null)return;
        final Global global = Global.getInstance(Objects.requireNonNull(getContext()));
        Runnable retry = null;
        // Only add-player failures get a dialog action. With "local_internet_error" the action
        // repeats the same request; any other code, or a null error, cancels account creation.
        // Failures under other tags show the dialog without an action.
        if(tag.equals(getString(R.string.api_add_player))){               //reg fail
            retry = new Runnable() {
                @Override
                public void run() {
                    if(error != null && error.optString("code").equals("local_internet_error")){
                        global.addPlayer(BagFragment.this, getActivity(), true);
                    }else{
                        if(listener != null){
                            listener.onCancelCreateAccount();
                        }
                    }
                }
            };
        }
        DialogFactory.showErrorDialogJSON(getActivity(), error, retry);
    }

    @Override
    public boolean onBackPressed() {  //BagInnerFragment / CardSlideFragment
        // The result depends on the child shown: the grid in a selection mode hands off to the
        // host, and the slideshow returns to the grid.
        Fragment child = getCurrentChild();
        if(child instanceof BagInnerFragment && listener != null) {
            if (mode == MODE_CHANGE_AVATAR) {
                listener.onExitChangeAvatar();
                return true;
            } else if (mode == MODE_NEW_ACCOUNT) {
                listener.onCancelCreateAccount();
                return true;
            }
        }else if(child instanceof CardSlideFragment) {
            // A fresh grid replaces the slideshow, and its onCreate requests the list again.
            embedChild(getInitialContent());        //if in slideshow mode; backbtn back to card list
            return true;
        }
        // False leaves the back press to the caller, for example when the grid shows in view-card
        // mode or no host listener is attached.
        return false;
    }

    /**
     * Implemented by the host activity so it can end or continue the avatar and account flows.
     */
    public interface BagEventListener {
        void onExitChangeAvatar();
        void onCancelCreateAccount();
        void onPlayerAdded();
    }
}
