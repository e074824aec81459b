/*
 * Shows the player's diamond count above a nested container whose child is the diamond shop list,
 * and keeps that count current while the fragment is resumed. onCreateView fills the label from
 * Global's playerInfo. A one-shot layout listener then sizes the label's text from the diamond
 * image's height. A local broadcast receiver, registered in onResume and dropped in onPause,
 * refreshes the label whenever a diamond-changed broadcast arrives.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.libs.AppResource;

public class ShopDiamondFragment extends ContainerFragment implements View.OnLayoutChangeListener {
    private ImageView ivDiamond;
    private TextView tvDiamond;

    @NonNull
    public static ShopDiamondFragment newInstance() {
        return new ShopDiamondFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_diamond, container, false);
        ivDiamond = view.findViewById(R.id.iv_diamond);
        tvDiamond = view.findViewById(R.id.tv_diamond);
        view.addOnLayoutChangeListener(this);
        updateDiamondCount();
        return view;
    }

    /**
     * Builds the label from the "diamond" field of the shared playerInfo JSON, placed between a
     * fixed prefix and suffix; optString gives an empty string if the field is absent, so the
     * label still shows the fixed text. It returns early when detached, because Global needs a
     * context.
     */
    private void updateDiamondCount() {
        if(getContext() == null){
            return;
        }
        String text = "x " + Global.getInstance(getContext()).playerInfo.optString("diamond") + " \u9846";
        tvDiamond.setText(text);
    }

    @Override
    protected int getContentFrame() {
        return R.id.shop_list_frame;
    }

    @Override
    protected Fragment getInitialChild() {
        return ShopListFragment.newInstance();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(getContext() == null){
            return;
        }
        // The listener is removed on its first call, so the text size is computed once, from the
        // first laid-out image height; for example, a resource factor of 0.4 and an image 100 px
        // high give 40 px text.
        v.removeOnLayoutChangeListener(this);

        // Set diamond image text font size to relative to the image size
        tvDiamond.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppResource.getFloatFromRes(getContext(), R.dimen.shop_diamond_count_text_size) * ivDiamond.getHeight());
        // Posted so the label is laid out again after the current layout pass ends, picking up the
        // new text size.
        v.post(()->{
            tvDiamond.requestLayout();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getContext() == null){
            return;
        }

        // The null check covers an onPause with no matching registration, such as when onResume
        // returned early without a context.
        if(diamondChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(diamondChangeReceiver);
            diamondChangeReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() == null){
            return;
        }

        // A new receiver is made on each resume and paired with the unregister in onPause, so
        // count updates only arrive while the fragment is resumed.
        diamondChangeReceiver = new DiamondChangeReceiver();
        IntentFilter filter = new IntentFilter("com.tortaria.game.DIAMOND_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(diamondChangeReceiver, filter);
    }

    /**
     * Non-null only between onResume and onPause.
     */
    private DiamondChangeReceiver diamondChangeReceiver;
    private class DiamondChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDiamondCount();
        }
    }
}
