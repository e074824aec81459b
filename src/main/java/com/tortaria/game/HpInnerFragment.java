/*
 * Shows the energy panel inside HpFragment: the next-full-HP time, a recovery countdown, a friend
 * list in gift-receive mode, and buttons to invite friends or recover HP. Both texts are read from
 * Global and redrawn when local broadcasts arrive. The two receivers are registered in onResume
 * and removed in onPause, so updates arrive only while the fragment is resumed. Invite goes to the
 * host through outerFragment, and recover broadcasts HP_NOT_ENOUGH.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.fragments.ContainerFragment;

import org.jetbrains.annotations.NotNull;

public class HpInnerFragment extends ContainerFragment implements View.OnClickListener, View.OnLayoutChangeListener {

    public interface OuterFragment {
        HpFragment.HpEventListener getEventListener();
    }

    private TextView tvHp;
    private TextView tvTime;
    private TextView tvRecoveryTime;

    private NextHpReceiver nextHpReceiver;
    private HpTimerReceiver hpTimerReceiver;

    /**
     * Set by HpFragment.onAttachFragment and cleared in onDetach, so callers check it for null.
     */
    OuterFragment outerFragment;

    /**
     * Redraws the next-full-HP text on each MAX_HP_CHANGED broadcast.
     */
    private class NextHpReceiver extends BroadcastReceiver {

        NextHpReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMaxHp();
        }
    }

    /**
     * Redraws the countdown text on each HP_TIMER_COUNT_DOWN broadcast.
     */
    private class HpTimerReceiver extends BroadcastReceiver {

        HpTimerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHpTimer();
        }
    }

    @NotNull
    public static HpInnerFragment newInstance() {
        return new HpInnerFragment();
    }

    /**
     * Copies the recovery-time label's pixel size to the two value texts. The size is only settled
     * after layout, so this runs from onLayoutChange.
     */
    private void updateTextSize() {
        float textSizePx = tvRecoveryTime.getTextSize();
        tvHp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    @Override
    protected Fragment getInitialChild() {
        return FriendListFragment.newInstance(FriendListFragment.MODE_RECEIVE_HP);
    }

    @Override
    protected int getContentFrame() {
        return R.id.gift_frame;
    }

    /**
     * While Global has no value yet, the loading text is shown.
     */
    private void refreshMaxHp() {
        if (getContext() == null) {
            return;
        }
        String maxHpTime = Global.getInstance(getContext()).nextHp;
        tvHp.setText(maxHpTime == null ? getString(R.string.loading) : maxHpTime);
    }

    private void refreshHpTimer() {
        if (getContext() == null) {
            return;
        }
        String hpTimerString = Global.getInstance(getContext()).hpUpdateTime;
        tvTime.setText(hpTimerString == null ? getString(R.string.loading) : hpTimerString);
    }

    /**
     * Each field is nulled after unregistering, so a later pause does not unregister the same
     * receiver twice.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getContext() == null) {
            return;
        }
        //unregistered in onPause()
        if (nextHpReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(nextHpReceiver);
            nextHpReceiver = null;
        }
        if (hpTimerReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(hpTimerReceiver);
            hpTimerReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) {
            return;
        }
        // Fresh receivers are created on every resume because onPause dropped the previous ones.
        nextHpReceiver = new NextHpReceiver();
        IntentFilter nextHpFilter = new IntentFilter("com.tortaria.game.MAX_HP_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(nextHpReceiver, nextHpFilter);

        hpTimerReceiver = new HpTimerReceiver();
        IntentFilter hpTimerFilter = new IntentFilter("com.tortaria.game.HP_TIMER_COUNT_DOWN");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(hpTimerReceiver, hpTimerFilter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hp_inner, container, false);
        tvRecoveryTime = view.findViewById(R.id.tv_hp_recovery_time);
        tvHp = view.findViewById(R.id.tv_hp);
        tvTime = view.findViewById(R.id.tv_time);
        view.addOnLayoutChangeListener(this);

        ImageButton btnInviteFriend = view.findViewById(R.id.btn_invite_friend);
        ImageButton btnRecoverHp = view.findViewById(R.id.btn_recover_hp);
        btnInviteFriend.setOnClickListener(this);
        btnRecoverHp.setOnClickListener(this);

        // Fills both texts right away instead of waiting for the first broadcast.
        refreshHpTimer();
        refreshMaxHp();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        outerFragment = null;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_invite_friend) {
            if (outerFragment != null && outerFragment.getEventListener() != null) {
                outerFragment.getEventListener().goToFriendFromHp();
            }
        }
        else if (vId == R.id.btn_recover_hp) {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.tortaria.game.HP_NOT_ENOUGH"));
            }
        }
    }

    /**
     * Runs once, because the listener removes itself. The layout request is posted rather than
     * made directly so that it runs after the current layout pass and picks up the new text sizes.
     */
    @Override
    public void onLayoutChange(View v, int oldLeft, int oldTop, int oldRight, int oldBottom, int left, int top, int right, int bottom) {
        v.removeOnLayoutChangeListener(this);
        updateTextSize();
        v.post(new Runnable() {
            @Override
            public void run() {
                v.requestLayout();
            }
        });
    }
}
