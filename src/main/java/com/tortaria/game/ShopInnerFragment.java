/*
 * Hosts two shop tabs, draw card and buy diamonds, in one content frame. The starting tab comes
 * from the outer fragment's initial page. Each tab button swaps in the matching child through
 * embedChild, and updateChildDependentUI switches the tab images to mark the active child. When a
 * draw-card child reports that the player lacks diamonds, the diamond tab is shown instead.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.ContainerFragment;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ShopInnerFragment extends ContainerFragment implements View.OnClickListener, DrawCardFragment.DrawCardListener {
    private ImageButton btnDrawCard;
    private ImageButton btnBuyDiamond;

    /**
     * Set by ShopFragment when this fragment attaches and cleared in onDetach; while it is null,
     * getInitialChild picks the draw-card tab.
     */
    OuterFragment outerFragment;

    @NotNull
    @Contract(" -> new")
    public static ShopInnerFragment newInstance() {
        return new ShopInnerFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_inner, container, false);
        btnDrawCard = view.findViewById(R.id.btn_draw_card);
        btnBuyDiamond = view.findViewById(R.id.btn_buy_diamond);
        btnDrawCard.setOnClickListener(this);
        btnBuyDiamond.setOnClickListener(this);
        return view;
    }

    @Override
    protected Fragment getInitialChild() {
        // Example: initial page 1 (PAGE_BUY_DIAMOND) opens the diamond page, while page 0 or a
        // missing outer fragment opens draw card.
        if(outerFragment != null && outerFragment.getInitialPage() != ShopFragment.PAGE_DRAW_CARD){
            return ShopDiamondFragment.newInstance();
        }
        return DrawCardFragment.newInstance(DrawCardFragment.MODE_COST_DIAMOND);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every DrawCardFragment attached here, whether it is the first child or one swapped in
        // later, gets this fragment as its listener so that drawCardNoDiamond can reach it.
        if(fragment instanceof DrawCardFragment){
            ((DrawCardFragment) fragment).listener = this;
        }
    }

    @Override
    protected void updateChildDependentUI(@NonNull Fragment child) {
        // Skipped while the buttons have not been found yet, that is, before onCreateView.
        if(btnDrawCard == null){
            return;
        }
        // Any child other than a DrawCardFragment counts as the diamond tab.
        boolean isDraw = child instanceof DrawCardFragment;
        btnDrawCard.setImageResource(isDraw ? R.drawable.btn_getcard_actived : R.drawable.btn_getcard_normal);
        btnBuyDiamond.setImageResource(isDraw ? R.drawable.btn_byudiamond_normal : R.drawable.btn_byudiamond_actived);
    }

    @Override
    protected int getContentFrame() {
        return R.id.shop_content_frame;
    }

    private void goToDrawCard(){
        // Each tap builds a new child, even when the same tab is already showing.
        embedChild(DrawCardFragment.newInstance(DrawCardFragment.MODE_COST_DIAMOND));
    }

    private void goToBuyDiamond(){
        embedChild(ShopDiamondFragment.newInstance());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        outerFragment = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_draw_card:
                goToDrawCard();
                break;
            case R.id.btn_buy_diamond:
                goToBuyDiamond();
                break;
        }
    }

    @Override
    public void drawCardNoDiamond() {
        // Moves the player to the diamond tab when the draw-card child reports that there are not
        // enough diamonds.
        goToBuyDiamond();
    }

    public interface OuterFragment {
        int getInitialPage();
    }
}
