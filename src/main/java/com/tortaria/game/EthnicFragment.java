/*
 * Hosts the stage screen's child pages (score, boss list, checkpoint list, level list) in a
 * container and reports navigation to an OuterFragment supplied by the host. The title image comes
 * from Global: the current island's host text in castle mode, otherwise the ethnic body's text.
 * The first child is chosen from one-shot flags on OuterFragment, each consumed when read. Back
 * goes to the child first; if the child does not handle it, the island or ethnic list is reloaded
 * through Global, and the matching apiSuccess then tells the outer fragment to leave.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class EthnicFragment extends ContainerFragment implements ApiReceiver, BackPresseListener, CheckpointListFragment.CheckpointListListener, LevelListFragment.LevelListListener {

    /**
     * Must be set by the host before the initial child is chosen, since getInitialChild returns
     * null while it is null; it is cleared in onDetach.
     */
    OuterFragment outerFragment;

    /**
     * True only while the current child is a ScoreFragment; setFriendFrameHidden forwards only in
     * that case and otherwise does nothing.
     */
    boolean isShowingScore() {
        return getCurrentChild() instanceof ScoreFragment;
    }

    void setFriendFrameHidden(boolean hidden) {
        Fragment fragment = getCurrentChild();
        if (fragment instanceof ScoreFragment) {
            ((ScoreFragment) fragment).setFriendFrameHidden(hidden);
        }
    }

    public EthnicFragment() {
        // Required empty public constructor
    }

    @NotNull
    public static EthnicFragment newInstance() {
        return new EthnicFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ethnic, container, false);

        ImageView ivTitle = rootView.findViewById(R.id.iv_title);

        Global global = Global.getInstance(inflater.getContext());
        String titleImage;
        if (global.isInCastle()) {
            JSONObject island = global.getCurrentIsland();
            // A missing island or ethnic body gives an empty asset name.
            titleImage = island != null ? island.optString("host_text") : "";
        } else {
            titleImage = global.ethnicBody != null ? global.ethnicBody.optString("ethnic_text") : "";
        }
        ivTitle.setImageDrawable(AppResource.getDrawableFromAssets(inflater.getContext(), titleImage));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        outerFragment = null;
    }

    @Override
    protected Fragment getInitialChild() {
        // Precedence is a pending score flag first, then the boss stage, then the initial layer.
        if (getContext() == null || outerFragment == null) return null;

        if (outerFragment.isShowScore()) {
            outerFragment.consumeShowScore();

            return ScoreFragment.newInstance();
        }

        if (Global.getInstance(getContext()).isInBossStage()) {
            return BossListFragment.newInstance();
        }

        // the checkpoint layer starts at the level list
        boolean isLevelList = outerFragment.getInitLayer() == Global.STAGE_LAYER_CHECKPOINT;
        // The layer is read before it is consumed. For example, STAGE_LAYER_CHECKPOINT gives a
        // LevelListFragment, and any other value gives a CheckpointListFragment.
        outerFragment.consumeInitLayer();

        return isLevelList ? LevelListFragment.newInstance() : CheckpointListFragment.newInstance();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // The right button uses RIGHT_BTN_SHARE for the score page and RIGHT_BTN_SETTINGS otherwise.
        // List children get this fragment as their listener here, on attach.
        if (childFragment instanceof ScoreFragment) {
            if (outerFragment != null) outerFragment.shouldChangeRightBtnType(IslandFragment.RIGHT_BTN_SHARE);
        } else {
            if (outerFragment != null) outerFragment.shouldChangeRightBtnType(IslandFragment.RIGHT_BTN_SETTINGS);

            // Wiring listeners on attach covers children created by both getInitialChild and
            // embedChild.
            if (childFragment instanceof CheckpointListFragment) {
                ((CheckpointListFragment) childFragment).listener = this;
            } else if (childFragment instanceof LevelListFragment) {
                ((LevelListFragment) childFragment).listener = this;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // The child's own back handling wins when it returns true.
        if (getCurrentChild() instanceof BackPresseListener && ((BackPresseListener) getCurrentChild()).onBackPressed()) {
            return true;
        }

        // Without a context the press is still reported as consumed.
        if (getContext() == null) return true;

        Global global = Global.getInstance(getContext());

        // The screen is not left here; navigation waits for the list load to succeed in
        // apiSuccess.
        if (global.isInCastle()) {
            global.loadIslandList(this, getActivity(), true);
        } else {
            global.loadEthnicList(this, getActivity(), true);
        }

        // Always true, so the host never handles back past this fragment.
        return true;
    }

    @Override
    public void apiSuccess(String api, JSONObject response) {
        if (getContext() == null) return;

        // A successful island-list load (castle mode) returns to the country; an ethnic-list load
        // returns to the island.
        if (api.equals(getString(R.string.api_get_island_list))) {
            if (outerFragment != null) outerFragment.backToCountryFromCastle();
        } else if (api.equals(getString(R.string.api_get_ethnic_list))) {
            if (outerFragment != null) outerFragment.backToIslandFromEthnic();
        }
    }

    @Override
    public void apiFailed(String api, @Nullable JSONObject err) {
        DialogFactory.showErrorDialogJSON(getActivity(), err, null);
    }

    @Override
    public void goToLevelListFromEthnic() {
        // Both list callbacks swap the child, and the new child gets its listener in
        // onAttachFragment.
        embedChild(LevelListFragment.newInstance());
    }

    @Override
    public void backToCheckpointList() {
        embedChild(CheckpointListFragment.newInstance());
    }

    public interface OuterFragment {

        void backToCountryFromCastle();
        void backToIslandFromEthnic();

        void shouldChangeRightBtnType(int type);

        int getInitLayer();
        void consumeInitLayer();

        boolean isShowScore();
        void consumeShowScore();

    }

    @Override
    protected int getContentFrame() {
        return R.id.frame_main;
    }

}
