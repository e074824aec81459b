/*
 * Shows the world map with three country buttons, each paired with an overlay button, and six
 * animated clouds. onCreateView binds the views and sets their enabled state and images from the
 * global country list; onResume restarts the animations. Tapping a country stores its index in
 * Global and requests that country's island list with this fragment as receiver. Success tells the
 * host activity to open the country screen, and failure shows an error dialog.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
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

public class WorldMapFragment extends FirstLevelFragment implements View.OnClickListener, ApiReceiver {
    /**
     * Implemented by the host activity; onAttach throws for any host that does not implement it.
     */
    public interface OnChooseCountryListener {
        void goToCountryFromWorldMap();
    }
    private OnChooseCountryListener listener;

    /**
     * Parallel arrays indexed by country position 0 to 2; refreshViews and onClick rely on the
     * same order.
     */
    private ImageButton[] countryBtns;
    private ImageButton[] countryExtends;
    private ImageView[] clouds;

    /**
     * Each row is a country index; column 0 is the disabled overlay image and column 1 the enabled
     * one. Country 0 uses the same image for both.
     */
    private static final int[][] EXTEND_IMAGES =  {
        {R.drawable.wm_btn1_bg,   R.drawable.wm_btn1_bg},
        {R.drawable.wm_btn2_mask1,R.drawable.wm_btn2_mask2},
        {R.drawable.wm_btn3_mask1,R.drawable.wm_btn3_mask2}
    };
    /**
     * Matched by index to clouds, so both arrays must stay six long and in the same order.
     */
    private static final int[] cloudAnims = {
            R.anim.cloud_1,  R.anim.cloud_2,  R.anim.cloud_3,
            R.anim.cloud_4,  R.anim.cloud_5,  R.anim.cloud_6
    };

    @NotNull
    public static WorldMapFragment newInstance() { return new WorldMapFragment(); }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.fragment_world_map, container, false);
        countryBtns = new ImageButton[3];
        countryExtends = new ImageButton[3];
        countryBtns[0]    = v.findViewById(R.id.btn_country_1);
        countryExtends[0] = v.findViewById(R.id.btn_country_1_extend);
        countryBtns[1]    = v.findViewById(R.id.btn_country_2);
        countryExtends[1] = v.findViewById(R.id.btn_country_2_extend);
        countryBtns[2]    = v.findViewById(R.id.btn_country_3);
        countryExtends[2] = v.findViewById(R.id.btn_country_3_extend);

        clouds = new ImageView[6];
        clouds[0] = v.findViewById(R.id.cloud_1);
        clouds[1] = v.findViewById(R.id.cloud_2);
        clouds[2] = v.findViewById(R.id.cloud_3);
        clouds[3] = v.findViewById(R.id.cloud_4);
        clouds[4] = v.findViewById(R.id.cloud_5);
        clouds[5] = v.findViewById(R.id.cloud_6);

        // Both the button and its overlay report to onClick, which maps either id to the same
        // country.
        for (ImageButton country : countryBtns)
            country.setOnClickListener(this);
        for (ImageButton country : countryExtends)
            country.setOnClickListener(this);

        refreshViews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        startAnimation();
    }

    private void startAnimation(){
        if (getContext() == null)
            return;

        // Only the second and third country buttons animate. This runs from onResume, so the
        // animations restart each time the fragment comes back to the foreground.
        countryBtns[1].startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.btn_country_2));
        countryBtns[2].startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.btn_country_3));

        for(int i=0; i<clouds.length; i++)
            clouds[i].startAnimation(AnimationUtils.loadAnimation(getContext(), cloudAnims[i]));
    }

    private void refreshViews() {
        if (getContext() == null)
            return;

        JSONArray countryList = Global.getInstance(getContext()).countryList;
        if(countryList == null)
            return;
        // Each entry indexes the three-element view arrays, so the country list must hold at most
        // three entries.
        for(int i=0; i<countryList.length(); i++){
            int enable = countryList.optJSONObject(i).optInt("enabled");
            // Free-enter mode enables every country; otherwise only entries whose enabled is
            // exactly 1 are enabled, so 2 or a missing value yields 0. The resulting 0 or 1 also
            // picks the overlay image column.
            if(enable!=1 && !Global.getInstance(getContext()).isFreeEnter())
                enable = 0;
            else
                enable = 1;
            countryBtns[i].setEnabled(enable != 0);
            countryExtends[i].setEnabled(enable != 0);
            countryBtns[i].setImageDrawable(AppResource.getDrawableFromAssets(getContext(), countryList.optJSONObject(i).optString("btn_pic")));
            countryExtends[i].setImageResource(EXTEND_IMAGES[i][enable]);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChooseCountryListener)
            listener = (OnChooseCountryListener)context;
        else
            throw new RuntimeException(context.toString() + " must implement OnChooseCountryListener");
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if(getContext() == null)
            return;
        switch (v.getId()) {
            case R.id.btn_country_1:
            case R.id.btn_country_1_extend:
                Global.getInstance(getContext()).countryIndex = 0;
                break;
            case R.id.btn_country_2:
            case R.id.btn_country_2_extend:
                Global.getInstance(getContext()).countryIndex = 1;
                break;
            case R.id.btn_country_3:
            case R.id.btn_country_3_extend:
                Global.getInstance(getContext()).countryIndex = 2;
                break;
        }
        // The index is stored before loading because the island list is fetched for the country
        // chosen here. Any other view id leaves the previous index in place and still triggers the
        // load.
        Global.getInstance(getContext()).loadIslandList(this, getActivity(), true);
    }

    @Override
    public void apiSuccess(String apiName, JSONObject object) {
        if(getContext() == null)
            return;
        // Only the island-list response triggers navigation; other API names are ignored, as is a
        // reply that arrives after onDetach has cleared the listener.
        if(apiName.equals(getString(R.string.api_get_island_list)))
            if(listener!=null)
                listener.goToCountryFromWorldMap();
    }
    @Override
    public void apiFailed(String apiName, @Nullable JSONObject object) {
        // Builds the error dialog from the response object, which may be null.
        DialogFactory.showErrorDialogJSON(getActivity(), object, null);
    }
    @Override
    public int getLeftBtnMode() { return 0; }
    @Override
    public int getRightBtnMode() { return 0; }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
