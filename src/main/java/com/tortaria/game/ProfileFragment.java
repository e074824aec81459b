/*
 * Hosts ProfileInnerFragment in a sheet and gives it the mode and the host's ProfileEventListener
 * through the OuterFragment interface. newInstance stores the mode in the arguments, and
 * loadArguments copies it into the mode field. onAttach requires the host context to implement
 * ProfileEventListener, and onAttachFragment hands this fragment to the inner child. In
 * new-account mode both header buttons get mode 0 and a back press goes to the world map.
 * Otherwise the right button shares a snapshot of the view with the ID block hidden.
 */
package com.tortaria.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;
import com.tortaria.game.libs.ViewSnapshot;

public class ProfileFragment extends SheetFragment implements ProfileInnerFragment.OuterFragment {

    static final int MODE_VIEW_PROFILE = 0;
    static final int MODE_NEW_ACCOUNT = 1;

    private static final String ARG_MODE = "mode";

    public int mode;

    public interface ProfileEventListener {
        void enterWorldMapClicked();
        void changeAvatarClicked();
    }

    public ProfileEventListener listener;

    /**
     * The mode is expected to be MODE_VIEW_PROFILE or MODE_NEW_ACCOUNT. Any other value gets
     * button mode 0 like a new account, because it is not MODE_VIEW_PROFILE. Its back press
     * returns false like view mode, because it is not MODE_NEW_ACCOUNT.
     */
    public static ProfileFragment newInstance(int mode) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        // With no arguments, mode keeps its default of 0, which is MODE_VIEW_PROFILE.
        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE);
        }
    }

    @Override
    protected Fragment getInitialContent() {
        return ProfileInnerFragment.newInstance();
    }

    /**
     * Define variables outer frame and inner frame shares.
     * @param childFragment A new instantiation of the inner fragment.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Sets the back reference that the inner fragment's refreshViews and listener lookup read.
        // ProfileInnerFragment clears it again in its own onDetach.
        if (childFragment instanceof ProfileInnerFragment) {
            ((ProfileInnerFragment) childFragment).outerFragment = this;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileEventListener) {
            listener = (ProfileEventListener) context;
        } else {
            // A host without the interface fails at attach time instead of later with a null
            // listener.
            throw new RuntimeException(context.toString()
                    + " must implement ProfileEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, getProfileEventListener returns null, and the inner fragment's null checks
        // skip the avatar and world map callbacks.
        listener = null;
    }

    @Override
    public int getLeftBtnMode() {
        return mode == MODE_VIEW_PROFILE ? 1 : 0;
    }

    @Override
    public int getRightBtnMode() {
        return mode == MODE_VIEW_PROFILE ? 2 : 0;
    }

    @Override
    public int getRightBtnImg() {
        return R.drawable.btn_share;
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_personal_info;
    }

    @Override
    public void rightBtnCustomAction() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Only a ProfileInnerFragment child can hide its ID. With any other current child the
        // button does nothing.
        Fragment content = getCurrentChild();
        if (content instanceof ProfileInnerFragment) {
            ProfileInnerFragment profileInnerFragment = (ProfileInnerFragment) content;
            // The ID block is hidden only for the span of the snapshot and the share call, then
            // made visible again.
            profileInnerFragment.setIdHidden(true);
            Bitmap snapshot = ViewSnapshot.getSnapshot(getView());
            Global global = Global.getInstance(context);
            global.shareImage(getActivity(), snapshot, getString(R.string.share_profile));
            profileInnerFragment.setIdHidden(false);
        }
    }

    @Override
    public boolean onBackPressed() {

        // Only new-account mode consumes the press, sending the player to the world map. It
        // returns true even when the listener is null.
        if (mode != MODE_NEW_ACCOUNT) {
            return false;
        }

        if (listener != null) {
            listener.enterWorldMapClicked();
        }
        return true;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public ProfileEventListener getProfileEventListener() {
        return listener;
    }
}
