/*
 * Lets the player pick up to four ability cards from the bag and then start a game. The picks live
 * in Global's shared abilities list as positions in bagList. Tapping a bag card adds or removes
 * it, tapping a team slot removes that slot, and every change goes out as a local broadcast. A
 * receiver active between onResume and onPause redraws the four slot buttons from that list and
 * the bag JSON. The confirm button broadcasts a start-game request.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.buttons.CardButton;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class TeamInnerFragment extends ContainerFragment implements BagInnerFragment.InnerBagListener, View.OnClickListener, CardButton.ShowCardListener {
    /**
     * Sent after every change to the abilities list; this fragment listens for it itself, so the
     * slots are redrawn through its receiver rather than directly.
     */
    static final String ACTION_ABILITY_CARDS_CHANGED = "com.tortaria.game.ABILITY_CARDS_CHANGED";

    private CardButton[] btnTeamMembers;

    @NotNull
    public static TeamInnerFragment newInstance() {
        return new TeamInnerFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_inner, container, false);

        // Four slots, which is also the selection cap that selectCard enforces.
        btnTeamMembers = new CardButton[4];
        btnTeamMembers[0] = view.findViewById(R.id.btn_team_1);
        btnTeamMembers[1] = view.findViewById(R.id.btn_team_2);
        btnTeamMembers[2] = view.findViewById(R.id.btn_team_3);
        btnTeamMembers[3] = view.findViewById(R.id.btn_team_4);

        for (int i = 0; i < btnTeamMembers.length; i++) {
            btnTeamMembers[i].setOnClickListener(this);
            btnTeamMembers[i].showCardListener = this;
            // The tag holds the slot index that onClick passes to deselectCard.
            btnTeamMembers[i].setTag(i);
        }

        ImageButton btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        // Draws the slots once here, because the receiver is only registered from onResume.
        updateTeamMemberBtns();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getContext() == null){
            return;
        }

        if(abilityChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(abilityChangeReceiver);
            abilityChangeReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() == null){
            return;
        }

        abilityChangeReceiver = new AbilityChangeReceiver();
        IntentFilter filter = new IntentFilter(ACTION_ABILITY_CARDS_CHANGED);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(abilityChangeReceiver, filter);
    }

    private AbilityChangeReceiver abilityChangeReceiver;
    private class AbilityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTeamMemberBtns();
        }
    }

    private void updateTeamMemberBtns() {
        if(getContext() == null){
            return;
        }
        ArrayList<Integer> abilitiesArray = Global.getInstance(getContext()).abilities;
        JSONArray bagList = Global.getInstance(getContext()).bagList;
        // Slots from abilities.size() to the end are disabled and shown empty; for example, with
        // two picks, slots 2 and 3 get the empty head image.
        int numEmptyCells = btnTeamMembers.length - abilitiesArray.size();
        for (int i = btnTeamMembers.length - numEmptyCells; i < btnTeamMembers.length; i++) {
            Log.d(getString(R.string.debug_tag), "Disable button " + i);
            btnTeamMembers[i].setEnabled(false);
            btnTeamMembers[i].setImageResource(R.drawable.head_empty);
        }
        // Without a loaded bag, only the empty slots are drawn.
        if (bagList == null) {
            return;
        }
        for (int i = 0; i < abilitiesArray.size(); i++) {
            // Each pick is used as a position in bagList; that entry's "pic" becomes the slot
            // image, and its "big_pic" is kept on the button as cardPic.
            JSONObject currAbility = bagList.optJSONObject(abilitiesArray.get(i));
            btnTeamMembers[i].setEnabled(true);
            btnTeamMembers[i].setImageDrawable(AppResource.getDrawableFromAssets(getContext(), currAbility.optString("pic")));
            btnTeamMembers[i].cardPic = bagList.optJSONObject(abilitiesArray.get(i)).optString("big_pic");
        }
    }

    @Override
    protected Fragment getInitialChild() {
        return BagInnerFragment.newInstance(true, BagInnerFragment.HIGHLIGHT_MODE_ABILITY, false);
    }

    @Override
    protected int getContentFrame() {
        return R.id.frame_bag;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        ((BagInnerFragment) fragment).listener = this;
    }

    @Override
    public void onCardClick(int cardId) {
        if(getContext() == null){
            return;
        }
        // Example: with abilities [3, 7], tapping card 7 finds index 1 and clears slot 1, while
        // tapping card 5 finds -1 and adds it, if fewer than four are chosen.
        int cardIndex = Global.getInstance(getContext()).abilities.indexOf(cardId);
        if (cardIndex >= 0) {
            deselectCard(cardIndex);
        } else {
            selectCard(cardId);
        }
    }

    @Override
    public void onLoadingFailed() {

    }

    @Override
    public void onClick(View view) {
        // Any other click comes from a slot button, whose tag is its slot index.
        if (view.getId() == R.id.btn_confirm) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.tortaria.game.START_GAME"));
        } else {
            int cardIndex = (Integer) view.getTag();
            deselectCard(cardIndex);
        }
    }

    private void selectCard(int cardId) {
        if(getContext() == null){
            return;
        }
        // A new pick is ignored once all four slots are filled.
        if (Global.getInstance(getContext()).abilities.size() == btnTeamMembers.length) {
            return;
        }
        Global.getInstance(getContext()).abilities.add(cardId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_ABILITY_CARDS_CHANGED));
    }

    private void deselectCard(int cardIndex) {
        if(getContext() == null){
            return;
        }
        // ArrayList.remove(int) removes by position, not by value, and shifts later picks down one
        // slot; for example, removing slot 0 of [3, 7] leaves [7].
        Global.getInstance(getContext()).abilities.remove(cardIndex);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_ABILITY_CARDS_CHANGED));
    }

    @Override
    public void needShowCard(String filePath) {
        if(getContext() == null){
            return;
        }
        // Called through ShowCardListener; it loads the given asset path and shows it in a
        // full-image dialog.
        DialogFactory.showFullImageDialog(getActivity(), AppResource.getDrawableFromAssets(getContext(), filePath));
    }
}
