/*
 * Hosts the island screen, showing either an ethnic list or an ethnic page as the child in its
 * content frame, and drives the host Activity's left and right buttons. The init layer and
 * show-score flags read from the arguments pick the starting child. Children call back through the
 * outer-fragment and list-listener interfaces, and the consume methods clear those flags in both
 * the fields and the Bundle so a recreated fragment does not replay them. Leaving the island
 * reloads the island list through Global with this fragment as the API receiver, and only a
 * successful reply tells the host to go back to the country level.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.FirstLevelFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.libs.ViewSnapshot;

import org.json.JSONObject;

public class IslandFragment extends FirstLevelFragment implements ApiReceiver, EthnicFragment.OuterFragment, EthnicListFragment.EthnicListListener {
    /**
     * Bundle keys; resetInitLayer and cancelShowScore overwrite these entries, so the passed
     * values count only until they are consumed.
     */
    private static final String ARG_INIT_LAYER = "init_layer";
    private static final String ARG_SHOW_SCORE = "show_score";

    /**
     * Right button states: RIGHT_BTN_HIDE maps to button mode 0, and the other two map to mode 2
     * with a share or a "more" image.
     */
    private static final int RIGHT_BTN_HIDE = 0;
    static final int RIGHT_BTN_SETTINGS = 1;
    static final int RIGHT_BTN_SHARE = 2;

    // Requirements for initializing EthnicFragment
    private int          initLayer;
    private boolean      showScore;

    /**
     * Starts at 0, which is RIGHT_BTN_HIDE, and is then set by updateChildDependentUI or by a
     * child through shouldChangeRightBtnType.
     */
    private int rightBtnType;

    // must be the host Activity
    private IslandEventListener listener;

    /**
     * Implemented by the host Activity; onAttach throws a RuntimeException when the context does
     * not implement it.
     */
    public interface IslandEventListener {
        void backToCountryFromIsland();
        void requestUpdateLeftRightBtn(IslandFragment islandFragment);
    }

    // make sure to initialize every field in args
    @Override
    public void loadArguments() {
        super.loadArguments();
        // With no arguments both fields keep their defaults, 0 and false.
        if(getArguments() != null) {
            initLayer = getArguments().getInt(ARG_INIT_LAYER);
            showScore = getArguments().getBoolean(ARG_SHOW_SCORE);
        }
    }

    /**
     * Writes the island layer into the arguments as well as the field, so a later loadArguments
     * reads the consumed value and not the original one.
     */
    private void resetInitLayer() {
        if(getArguments() != null) getArguments().putInt(ARG_INIT_LAYER, Global.STAGE_LAYER_ISLAND);
        initLayer = Global.STAGE_LAYER_ISLAND;
    }
    /**
     * Same pattern for the score flag: the field and the Bundle entry both become false.
     */
    private void cancelShowScore() {
        if(getArguments() != null) getArguments().putBoolean(ARG_SHOW_SCORE, false);
        showScore = false;
    }

    @NonNull
    public static IslandFragment newInstance(int initLayer, boolean showScore) {
        IslandFragment fragment = new IslandFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INIT_LAYER, initLayer);
        args.putBoolean(ARG_SHOW_SCORE, showScore);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_island, container, false);
        ImageView ivTitle = root.findViewById(R.id.iv_title);

        Global global = Global.getInstance(inflater.getContext());
        // Without a current island there is nothing to title, so the back path starts reloading
        // the island list and no view is returned.
        if(global.getCurrentIsland() == null) {
            onBackPressed();
            return null;
        }

        // The title comes from the island's "island_text" asset, but the background comes from the
        // current country's "bg_pic".
        ivTitle.setImageDrawable(AppResource.getDrawableFromAssets(inflater.getContext(), global.getCurrentIsland().optString("island_text")));
        root.setBackground(AppResource.getDrawableFromAssets(inflater.getContext(), global.getCurrentCountry().optString("bg_pic")));

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IslandEventListener) {
            listener = (IslandEventListener) context;
        } else throw new RuntimeException(context.toString() + " must implement IslandEventListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that API replies arriving after detach do not reach the Activity; every
        // caller checks it for null.
        listener = null;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Wires each embedded child to this fragment as it attaches, before it can call back: the
        // list gets this as its listener, and the ethnic page gets this as its outer fragment.
        super.onAttachFragment(childFragment);
        // Embedded Children must be able to access its parent for some parent methods
        if(childFragment instanceof EthnicListFragment) {
            ((EthnicListFragment) childFragment).listener = this;
        } else if(childFragment instanceof EthnicFragment) {
            ((EthnicFragment) childFragment).outerFragment = this;
        }
    }

    @Override
    protected Fragment getInitialChild() {
        boolean shouldRedirectEthnicList;

        // A pending score display outranks the layer and always opens the ethnic page.
        if(showScore) {
            return EthnicFragment.newInstance();
        }

        // Example: STAGE_LAYER_CHECKPOINT opens the ethnic page directly, while STAGE_LAYER_ISLAND
        // does so only when Global reports being in the castle; a missing context counts as not in
        // the castle.
        switch(initLayer) {
            case Global.STAGE_LAYER_ISLAND:
                // Layer 3 goes straight to the ethnic page only when in castle
                shouldRedirectEthnicList = getContext() != null && Global.getInstance(getContext()).isInCastle();
                break;
            case Global.STAGE_LAYER_ETHNIC:
            case Global.STAGE_LAYER_CHECKPOINT:
                shouldRedirectEthnicList = true;
                break;
            default:
                shouldRedirectEthnicList = false;
        }

        if(shouldRedirectEthnicList) {
            return EthnicFragment.newInstance();
        } else {
            // Every path to the list resets the init layer to the island layer, so a deeper layer
            // is not reused on the next start.
            resetInitLayer();
            return EthnicListFragment.newInstance();
        }
    }

    @Override
    protected int getContentFrame() {
        return R.id.content_frame;
    }

    @Override
    public int getLeftBtnMode() {
        return 1;
    }

    @Override
    public int getRightBtnImg() {
        if(rightBtnType == RIGHT_BTN_SHARE)
            return R.drawable.btn_share;
        return R.drawable.btn_more;
    }

    @Override
    public int getRightBtnMode() {
        if(rightBtnType == RIGHT_BTN_HIDE)
            return 0;
        return 2;
    }

    @Override
    public void rightBtnCustomAction() {
        // Settings opens the word settings dialog, share acts only when the current child is the
        // ethnic page and the view exists, and RIGHT_BTN_HIDE does nothing.
        switch (rightBtnType) {
            case RIGHT_BTN_SETTINGS:
                DialogFactory.showWordSettingDialog(getActivity());
                break;
            case RIGHT_BTN_SHARE:
                if(getContext() == null) return;

                Fragment currentChild = getCurrentChild();

                if(currentChild instanceof EthnicFragment && getView() != null) {
                    EthnicFragment ethnicFragment = (EthnicFragment) currentChild;
                    // The friend frame is hidden only for the snapshot and then restored, so it is
                    // left out of the shared image.
                    ethnicFragment.setFriendFrameHidden(true);
                    Global.getInstance(getContext()).shareImage(getActivity(), ViewSnapshot.getSnapshot(getView()), getString(R.string.share_score));
                    ethnicFragment.setFriendFrameHidden(false);
                }
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The child gets the first chance to handle the press; otherwise the press is always
        // consumed here, and the return to the country waits for the island list reply.
        if(getCurrentChild() instanceof BackPresseListener) {
            if(((BackPresseListener) getCurrentChild()).onBackPressed()) {
                return true;
            }
        }
        if(getContext() == null) return true;

        Global.getInstance(getContext()).loadIslandList(this, getActivity(), true);
        return true;
    }

    @Override
    public void apiSuccess(String apiName, JSONObject output) {
        if(getContext() == null) return;
        // Only the island list reply triggers the return; replies with other API names are
        // ignored.
        if(apiName.equals(getString(R.string.api_get_island_list))) {
            if(listener != null) {
                listener.backToCountryFromIsland();
            }
        }
    }

    @Override
    public void apiFailed(String apiName, @Nullable JSONObject error) {
        // Every failure shows an error dialog built from the error JSON, which may be null.
        DialogFactory.showErrorDialogJSON(getActivity(), error, null);
    }

    @Override
    protected void updateChildDependentUI(@NonNull Fragment child) {
        super.updateChildDependentUI(child);
        // Example: an ethnic page showing its score gets the share button, one not showing it gets
        // settings, and the list hides the button; the host is then asked to redraw its buttons.
        if(child instanceof EthnicFragment) {
            rightBtnType = ((EthnicFragment) child).isShowingScore() ? RIGHT_BTN_SHARE : RIGHT_BTN_SETTINGS;
        } else {
            rightBtnType = RIGHT_BTN_HIDE;
        }
        if(listener != null) listener.requestUpdateLeftRightBtn(this);
    }

    @Override
    public void backToCountryFromCastle() {
        if(listener != null) listener.backToCountryFromIsland();
    }
    @Override
    public void backToIslandFromEthnic() {
        embedChild(EthnicListFragment.newInstance());
    }

    @Override
    public int getInitLayer() {
        return initLayer;
    }
    @Override
    public boolean isShowScore() {
        return showScore;
    }

    @Override
    public void consumeInitLayer() {
        resetInitLayer();
    }
    @Override
    public void consumeShowScore() {
        cancelShowScore();
    }

    @Override
    public void shouldChangeRightBtnType(int rightBtnType) {
        this.rightBtnType = rightBtnType;
        if(listener != null) listener.requestUpdateLeftRightBtn(this);
    }

    @Override
    public void goToEthnicFromEthnicList() {
        embedChild(EthnicFragment.newInstance());
    }
}
