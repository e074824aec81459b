/*
 * Grid of bag cards drawn from Global.bagList. onCreate builds the adapter and requests either the
 * initial cards or the player's bag, and apiSuccess only refreshes the adapter. A slot shows its
 * pressed picture when its card is the current avatar or, in ability mode, when its position is
 * among Global's abilities. Local broadcasts for player-info and ability changes re-bind the grid;
 * they are registered only between onResume and onPause. Taps reach the parent through
 * InnerBagListener, using the position stored in the view tag, and long press, when enabled, shows
 * the card's big picture in a dialog.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.buttons.CardButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class BagInnerFragment extends ArgumentFragment implements View.OnClickListener, CardButton.ShowCardListener, ApiReceiver {
    static final int HIGHLIGHT_MODE_NONE = 0;
    static final int HIGHLIGHT_MODE_AVATAR = 1;
    static final int HIGHLIGHT_MODE_ABILITY = 2;

    private static final String ARG_LONG_PRESS_ENABLED = "long_press_enabled";
    private static final String ARG_HIGHLIGHT_MODE = "highlight_mode";
    private static final String ARG_IS_INITIAL_CARDS = "is_initial_cards";

    private boolean longPressEnabled;    //long press shows the full card picture
    private int highlightMode = HIGHLIGHT_MODE_NONE;
    private boolean isInitialCards;

    /**
     * Created in onCreate, before any view exists, so a reply that arrives early can still notify
     * it.
     */
    private BagAdapter adapter;
    /**
     * Set by the parent in its onAttachFragment and cleared in onDetach; taps and failures are
     * dropped while it is null.
     */
    public InnerBagListener listener;
    private PlayerInfoChangeReceiver infoChangeReceiver;
    private AbilityChangeReceiver abilityChangeReceiver;

    public static BagInnerFragment newInstance(boolean longPressEnabled, int highlightMode, boolean isInitialCards) {
        BagInnerFragment fragment = new BagInnerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LONG_PRESS_ENABLED, longPressEnabled);
        args.putInt(ARG_HIGHLIGHT_MODE, highlightMode);
        args.putBoolean(ARG_IS_INITIAL_CARDS, isInitialCards);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if (getArguments() != null) {
            longPressEnabled = getArguments().getBoolean(ARG_LONG_PRESS_ENABLED);
            highlightMode = getArguments().getInt(ARG_HIGHLIGHT_MODE);
            isInitialCards = getArguments().getBoolean(ARG_IS_INITIAL_CARDS);
        }
    }

    private void reloadBagList(){
        if(getContext() == null)return;
        // Both requests report to apiSuccess; the grid reads Global.bagList in either case.
        if(isInitialCards){
            Global.getInstance(getContext()).loadInitialCards(this, getActivity(), true);
        }else{
            Global.getInstance(getContext()).loadBagList(this, getActivity(), true);
        }
    }

    private void refreshHighlight(){
        // Called from the broadcast receivers; rebinding every slot recomputes which pictures are
        // pressed.
        if(adapter == null)return;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BagAdapter();
        reloadBagList();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        recyclerView.setAdapter(adapter);
        // The column count comes from an integer resource, so it can differ per device
        // configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.bag_column)));
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers exist only while resumed, so changes broadcast while paused do not reach this
        // grid.
        if(getContext() == null)return;
        if(infoChangeReceiver != null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(infoChangeReceiver);
            infoChangeReceiver = null;
        }
        if(abilityChangeReceiver != null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(abilityChangeReceiver);
            abilityChangeReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() == null)return;
        infoChangeReceiver = new PlayerInfoChangeReceiver();
        // The action strings must match exactly what the senders broadcast.
        IntentFilter playerInfoFilter = new IntentFilter("com.tortaria.game.PLAYER_INFO_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(infoChangeReceiver, playerInfoFilter);

        abilityChangeReceiver = new AbilityChangeReceiver();
        IntentFilter abilityFilter = new IntentFilter("com.tortaria.game.ABILITY_CARDS_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(abilityChangeReceiver, abilityFilter);
    }

    @Override
    public void onClick(View v) {
        // The tag holds the adapter position set during binding.
        if(listener != null)listener.onCardClick((Integer) v.getTag());
    }

    @Override
    public void needShowCard(String cardPath) {
        if(getContext() == null)return;
        // cardPath is the card's "big_pic", stored on the button during binding.
        DialogFactory.showFullImageDialog(getActivity(), AppResource.getDrawableFromAssets(getContext(), cardPath));
    }

    private class PlayerInfoChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHighlight();
        }
    }

    private class AbilityChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHighlight();
        }
    }

    @Override
    public void apiSuccess(String tag, JSONObject data) {
        // Every success refreshes the grid, whatever its tag.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void apiFailed(String tag, @Nullable JSONObject error) {
        // The retry action is built only if a listener is present at failure time; without one,
        // the dialog has no action.
        Runnable retry = null;
        if(listener != null){
            retry = new Runnable() {
                @Override
                public void run() {
                    // Cleared in onDetach: a retry after the sheet has gone does nothing.
                    if(listener != null)
                        listener.onLoadingFailed();
                }
            };
        }
        DialogFactory.showErrorDialogJSON(getActivity(), error, retry);
    }

    public interface InnerBagListener {
        void onCardClick(int index);
        void onLoadingFailed();
    }

    private class BagAdapter extends RecyclerView.Adapter<BagViewHolder> {

        @Override
        public @NonNull
        BagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bag_slot, parent, false);
            return new BagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BagViewHolder viewHolder, int position) {
            // Binding is skipped when the fragment is detached or the list has not arrived yet.
            if(getContext() == null)return;
            JSONArray bagList = Global.getInstance(getContext()).bagList;
            if(bagList == null)return;

            JSONObject card = bagList.optJSONObject(position);
            String cardSN = card.optString("card_sn");
            boolean pressed = false;

            switch (highlightMode){
                case HIGHLIGHT_MODE_ABILITY:
                    pressed = Global.getInstance(getContext()).abilities.contains(position);   //abilities are looked up by bag position
                    break;
                case HIGHLIGHT_MODE_AVATAR:
                    JSONObject playerInfo = Global.getInstance(getContext()).playerInfo;
                    if(playerInfo != null){
                        // In avatar mode a card is pressed when its "card_sn" equals the player's
                        // "avatar"; without player info nothing is pressed.
                        pressed = playerInfo.optString("avatar").equals(cardSN);
                    }
                    break;
            }

            // For example, the current avatar card in avatar mode uses "pic_pressed" and every
            // other card uses "pic". In HIGHLIGHT_MODE_NONE every card uses "pic".
            String picPath = card.optString(pressed ? "pic_pressed" : "pic");
            Drawable drawable = AppResource.getDrawableFromAssets(getContext(), picPath);
            viewHolder.btnSlot.setImageDrawable(drawable);

            viewHolder.btnSlot.cardPic = card.optString("big_pic");
            viewHolder.btnSlot.setTag(position);
            // Set on every bind because view holders are recycled; without the reset, a holder
            // once bound with long press enabled would keep it.
            if (longPressEnabled) {
                viewHolder.btnSlot.showCardListener = BagInnerFragment.this;
            } else {
                viewHolder.btnSlot.showCardListener = null;
            }
        }

        @Override
        public int getItemCount() {
            // Zero items while detached or before the list exists, which matches the guards in
            // onBindViewHolder.
            if(getContext() == null)return 0;
            JSONArray bagList = Global.getInstance(getContext()).bagList;
            return bagList == null ? 0 : bagList.length();
        }
    }

    private class BagViewHolder extends RecyclerView.ViewHolder {
        private CardButton btnSlot;

        private BagViewHolder(@NonNull View itemView) {
            super(itemView);
            btnSlot = itemView.findViewById(R.id.btn_slot);
            // All slots share the fragment's onClick, which tells them apart by the position tag.
            btnSlot.setOnClickListener(BagInnerFragment.this);
        }
    }
}
