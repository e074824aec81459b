/*
 * A sheet that hosts the friend pages: an inner page from which goToSpecificList opens a
 * FriendListFragment in a given mode. The title image follows whichever child is current. While
 * resumed, the sheet listens for the local FRIEND_LIST_UPDATED broadcast and returns to the inner
 * page on each one. Back from a list returns to the inner page; back from the inner page goes to
 * the HP screen through the activity only when the sheet was opened with fromHp.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.fragments.SheetFragment;

import org.jetbrains.annotations.Nullable;

public class FriendFragment extends SheetFragment implements FriendInnerFragment.OuterFragment {

    private static final String ARG_FROM_HP = "from_hp";
    /**
     * The hosting activity, taken in onAttach.
     */
    private FriendEventListener listener;
    private FriendListChangeReceiver friendListChangeReceiver;
    private boolean fromHp;

    public static FriendFragment newInstance(boolean fromHp) {
        FriendFragment fragment = new FriendFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_FROM_HP, fromHp);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getContext() == null) return;

        if (friendListChangeReceiver != null) {
            // Registered in onResume and unregistered here, so broadcasts are acted on only while
            // resumed; nulling the field prevents a second unregister.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(friendListChangeReceiver);
            friendListChangeReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() == null) return;

        friendListChangeReceiver = new FriendListChangeReceiver();
        IntentFilter intentFilter = new IntentFilter("com.tortaria.game.FRIEND_LIST_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(friendListChangeReceiver, intentFilter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof FriendEventListener) {
            listener = (FriendEventListener) context;
        } else {
            // Attaching to a context that does not implement FriendEventListener fails at once.
            throw new RuntimeException(context.toString() + " must implement FriendEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();

        if (getArguments() != null) {
            fromHp = getArguments().getBoolean(ARG_FROM_HP);
        }
    }

    @Override
    protected int getTitleImage() {
        // Uses the same child-based choice that updateChildDependentUI applies when the child
        // changes.
        return getTitleImage(getCurrentChild());
    }

    /**
     * List mode MODE_ADD_FRIEND is the add-friend list and MODE_ACCEPT_FRIEND is the request list.
     * Every other case uses the default friend title.
     */
    private int getTitleImage(@Nullable Fragment fragment) {
        if (fragment == null) return R.drawable.text_friend;

        if (fragment instanceof FriendInnerFragment) {
            return R.drawable.text_friend;
        }

        if (fragment instanceof FriendListFragment) {
            switch (((FriendListFragment) fragment).getMode()) {
                default:
                    return R.drawable.text_friend;
                case FriendListFragment.MODE_ADD_FRIEND:
                    return R.drawable.text_add_friend;
                case FriendListFragment.MODE_ACCEPT_FRIEND: // friend request list
                    return R.drawable.text_accept_friend;
            }
        }

        return R.drawable.text_friend;
    }

    @Override
    protected void updateChildDependentUI(@NonNull Fragment child) {
        super.updateChildDependentUI(child);

        ivTitle.setImageResource(getTitleImage(child));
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
        return FriendInnerFragment.newInstance();
    }

    @Override
    public boolean onBackPressed() {
        if (getCurrentChild() instanceof FriendListFragment) {
            // From any list mode, back returns to the inner page.
            embedInitialChild();
            return true;
        } else { //FriendInnerFragment
            if (fromHp && listener != null) {
                listener.backToHpFromFriend();
                return true;
            } else {
                // Returning false lets the caller handle the back press.
                return false;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment child) {
        super.onAttachFragment(child);

        // The inner page gets this fragment as its outer fragment on attach, so goToSpecificList
        // works from it, including after embedInitialChild.
        if (child instanceof FriendInnerFragment) {
            ((FriendInnerFragment) child).outerFragment = this;
        }
    }

    @Override
    public void goToSpecificList(int mode) {
        embedChild(FriendListFragment.newInstance(mode));
    }

    public interface FriendEventListener {

        void backToHpFromFriend();

    }

    private class FriendListChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each update replaces whatever page is showing with a new inner page.
            FriendFragment.this.embedInitialChild();
        }

    }

}
