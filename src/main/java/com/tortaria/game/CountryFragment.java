/*
 * Shows one country's island map, picked by Global.countryIndex, with a button for each island and
 * cover images over locked islands. Tapping an island stores its index in Global and requests the
 * ethnic list; pressing back requests the country list. apiSuccess turns the country-list reply
 * into a move to the world map and the ethnic-list reply into a move to the island. Both moves go
 * through the host activity, which must implement CountryEventListener.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.FirstLevelFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class CountryFragment extends FirstLevelFragment implements ApiReceiver, View.OnClickListener {

    public interface CountryEventListener {
        void goToWorldMapFromCountry();
        void goToIslandFromCountry();
    }

    private CountryEventListener listener;
    /**
     * Indexed by countryIndex, so valid indices are 0 to 2.
     */
    private static final int[] LAYOUT_ID = {R.layout.country_1,R.layout.country_2,R.layout.country_3};
    /**
     * Extra covers for each country, added to the one cover per island after the first; only
     * country 0 has an extra one.
     */
    private static final int[] ADDITIONAL_COVERS = {1,0,0};
    /**
     * Button ids are taken in order by island index, so a country can show at most 8 islands.
     */
    private static final int[] BTN_ID = {
            R.id.btn_island_1,R.id.btn_island_2,R.id.btn_island_3,R.id.btn_island_4,R.id.btn_island_5,R.id.btn_island_6,R.id.btn_island_7,R.id.btn_island_8};

    /**
     * Cover i belongs to island i+1, and the first island never has a cover. The last entry is the
     * second cover used only by country 0.
     */
    private static final int[] COVER_ID = {
            R.id.btn_island_2_cover,
            R.id.btn_island_3_cover,
            R.id.btn_island_4_cover,
            R.id.btn_island_5_cover,
            R.id.btn_island_6_cover,
            R.id.btn_island_7_cover,
            R.id.btn_island_8_cover,
            R.id.btn_island_8_cover_2,
    };

    private ImageButton[] btns;
    private ImageView[] covers;

    @NotNull
    public static CountryFragment newInstance() {
        return new CountryFragment();
    }

    public CountryFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getContext() == null) {
            return null;
        }

        Global global = Global.getInstance(getContext());
        JSONArray islandList = global.islandList;

        // With no country chosen, the fragment goes back by reloading the country list and creates
        // no view.
        if (global.countryIndex == -1) {
            onBackPressed();
            return null;
        }

        View v = inflater.inflate(LAYOUT_ID[global.countryIndex], container, false);

        if (islandList == null) {
            return v;
        }

        btns = new ImageButton[islandList.length()];

        for (int i=0;i<islandList.length();i++) {
            btns[i] = v.findViewById(BTN_ID[i]);
            btns[i].setTag(i);
            btns[i].setOnClickListener(this);
        }

        // Example: country 0 with 8 islands makes 8 - 1 + 1 = 8 covers, and country 1 with 5
        // islands makes 4 covers.
        covers = new ImageView[islandList.length()-1+ADDITIONAL_COVERS[global.countryIndex]];
        for (int i=0;i<covers.length;i++) {
            covers[i] = v.findViewById(COVER_ID[i]);
        }
        refreshView();
        return v;
    }

    private void refreshView() {
        if (btns == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        if (Global.getInstance(getContext()).islandList == null) {
            return;
        }

        JSONArray islandList = Global.getInstance(getContext()).islandList;

        for (int i=0;i<btns.length;i++) {
            JSONObject island = islandList.optJSONObject(i);

            // An island is enabled when its "enabled" is 1 or free entry is on.
            boolean enabled = island.optInt("enabled")==1 || Global.getInstance(getContext()).isFreeEnter();

            btns[i].setImageDrawable(AppResource.getDrawableFromAssets(getContext(), island.optString("island_pic")));

            btns[i].setEnabled(enabled);

            if (i > 0) {
                // A locked island's cover is visible, and an unlocked island's cover is hidden.
                covers[i-1].setVisibility(enabled?View.INVISIBLE:View.VISIBLE);

                // the first country has a second cover on its last island
                if ((i == btns.length-1) && (Global.getInstance(getContext()).countryIndex == 0)) {
                    // For 8 islands in country 0, i = 7 toggles both covers[6] and covers[7], the
                    // two covers of the last island.
                    covers[i].setVisibility(enabled ?View.INVISIBLE:View.VISIBLE);
                }
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host requirement is checked at attach time, and a host that lacks it causes a
        // RuntimeException.
        if (context instanceof CountryEventListener) {
            listener = (CountryEventListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CountryEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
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
        if (getContext() == null) {
            return true;
        }

        // Back is always consumed, and navigation waits for the country-list reply in apiSuccess.
        Global.getInstance(getContext()).loadCountryList(this, getActivity(), true);
        return true;
    }

    @Override
    public void apiSuccess(String apiName, JSONObject result) {
        if (getContext() == null) {
            return;
        }

        if (apiName.equals(getString(R.string.api_get_country_list))) {
            if (listener != null) {
                listener.goToWorldMapFromCountry();
            }
        }
        else if (apiName.equals(getString(R.string.api_get_ethnic_list))) {
            if (listener != null) {
                listener.goToIslandFromCountry();
            }
        }

    }

    @Override
    public void apiFailed(String apiName, @Nullable JSONObject error) {
        DialogFactory.showErrorDialogJSON(getActivity(), error, null);
    }

    @Override
    public void onClick(View v) {
        if (getContext() == null) {
            return;
        }
        // The tag set in onCreateView is the island's index in the island list.
        Global.getInstance(getContext()).islandIndex = (int)v.getTag();
        Global.getInstance(getContext()).loadEthnicList(this, getActivity(), true);

    }
}
