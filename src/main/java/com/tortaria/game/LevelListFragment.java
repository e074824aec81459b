/*
 * Shows the level choices for the current checkpoint in a fixed five-row list: a progress row,
 * then one button row per level. Each row is bound from the shared level and checkpoint lists held
 * by Global. A level button either broadcasts an intent to continue or first offers to skip the
 * checkpoint. A skip reloads the level list and refreshes the rows. Back is handled by reloading
 * the checkpoint list and calling the listener only once that request succeeds. Failed requests
 * unfreeze the UI and show either a buy-diamond prompt or an error dialog.
 */
package com.tortaria.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives row button clicks, back presses from the host and API callbacks; all three paths read
 * and write state on the Global singleton.
 */
public class LevelListFragment extends Fragment implements View.OnClickListener, BackPresseListener, ApiReceiver {
    // interface
    public interface LevelListListener {
        /**
         * Called only after the checkpoint list has been reloaded successfully, never straight
         * from the back press.
         */
        void backToCheckpointList();
    }

    // static
    private static final int[] ROW_LAYOUTS = {
            R.layout.level_row_0,
            R.layout.level_row_1,
            R.layout.level_row_2,
            R.layout.level_row_3,
            R.layout.level_row_4
    };
    /**
     * Indexed by position - 2, so rows 2, 3 and 4 take entries 0, 1 and 2 in turn; rows 0 and 1
     * have no animation.
     */
    private static final int[] ANIM_RES = {
            R.drawable.game3_animation_3,
            R.drawable.game3_animation_2,
            R.drawable.game3_animation_1
    };
    /**
     * Indexed the same way as ANIM_RES; an entry from here replaces the animation when its level
     * cannot be clicked.
     */
    private static final int[] DISABLE_RES = {
            R.drawable.game3_antelope_01_disable,
            R.drawable.game3_rabbit_01_disable,
            R.drawable.game3_tortoise_01_disable
    };

    // RecyclerViewHolder
    private class LevelHolder extends RecyclerView.ViewHolder {
        private TextView tvProgress;
        private ImageButton button;
        private View animView;

        private LevelHolder(@NonNull View itemView) {
            super(itemView);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            button = itemView.findViewById(R.id.button);
            animView = itemView.findViewById(R.id.anim_view);
        }
    }

    // RecyclerViewAdapter
    private class LevelAdapter extends RecyclerView.Adapter<LevelHolder> {
        @NonNull
        @Override
        public LevelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is the layout resource id returned by getItemViewType, so it can be
            // inflated directly.
            return new LevelHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LevelHolder holder, int position) {
            // Rows stay unbound while the fragment is detached or before Global holds both lists.
            if(getContext() == null) return;
            Global global = Global.getInstance(getContext());
            JSONArray checkpointList = global.checkpointList;
            JSONArray levelList = global.levelList;
            if(checkpointList == null || levelList == null) return;
            // Row 0 is the progress row, so row n shows level n - 1; for example row 3 shows
            // levelList entry 2.
            int levelIndex = position - 1;
            JSONObject levelInfo = levelList.optJSONObject(levelIndex);
            if(position == 0) { // progress
                // With checkpointIndex 0 and four checkpoints, this reads "任務 1 / 4".
                String progress = "任務 " + (global.checkpointIndex + 1) + " / " + checkpointList.length();
                holder.tvProgress.setText(progress);
            } else {
                int enabled = levelInfo.optInt("enabled");
                // A locked level still becomes clickable when Global reports free entry.
                boolean clickable = enabled == 1 || global.isFreeEnter();
                holder.button.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), levelInfo.optString("btn_pic")));
                holder.button.setEnabled(clickable);
                // onClick reads this tag back to know which level was tapped.
                holder.button.setTag(levelIndex);
                holder.button.setOnClickListener(LevelListFragment.this);
                if(position > 1) {
                    // Row 3 that can be clicked gets ANIM_RES[1] and starts it; the same row when
                    // locked gets the still image DISABLE_RES[1].
                    holder.animView.setBackgroundResource(clickable ? ANIM_RES[position-2] : DISABLE_RES[position-2]);
                    if(clickable) {
                        // The cast holds because each ANIM_RES entry is set as the background just
                        // above and is read back as an AnimationDrawable.
                        AnimationDrawable animation = (AnimationDrawable) holder.animView.getBackground();
                        animation.start();
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each position has its own layout, so the layout id serves as the view type, and no
            // two rows share recycled holders.
            return ROW_LAYOUTS[position];
        }

        @Override
        public int getItemCount() {
            // The row count is fixed by the layout table, not by how many levels levelList holds.
            return ROW_LAYOUTS.length;
        }
    }

    // data
    private LevelAdapter adapter;

    // public data
    public LevelListListener listener;

    // life cycle
    @Contract(" -> new")
    @NotNull
    public static LevelListFragment newInstance() {
        return new LevelListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance and survives view re-creation, so
        // onCreateView only attaches it.
        adapter = new LevelAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView =
                (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host callback so API replies that arrive after detaching cannot reach it.
        listener = null;
    }

    // onClick
    @Override
    public void onClick(View v) {
        if(getContext() == null) return;
        final Context context = getContext();
        // The tag is the level index set in onBindViewHolder.
        final int levelIndex = (int) v.getTag();
        Global global = Global.getInstance(getContext());
        if(global.levelList == null) return;
        JSONObject levelInfo = global.levelList.optJSONObject(levelIndex);
        if(levelInfo == null) return;
        // Levels flagged for skipping ask first; level index 1 gets a different message from the
        // others.
        if(levelInfo.optInt("skip_checkpoint_enabled") == 1) {
            int messageId = levelIndex == 1 ? R.string.skip_high_level : R.string.skip_mid_level;
            DialogFactory.showYesNoDialog(
                    getActivity(),
                    null,
                    getString(messageId),
                    () -> global.skipCheckpointLevel(levelInfo.optString("level_sn"), this, getActivity(), true, false),
                    () -> {
                        // Declining the skip continues exactly as an unflagged level does: level 0
                        // opens teammate choice, any other level starts the game.
                        global.levelIndex = levelIndex;
                        String action = levelIndex == 0 ? "com.tortaria.game.GO_TO_CHOOSE_TEAMMATE" : "com.tortaria.game.START_GAME";
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
                    },
                    R.drawable.btn_skip,
                    R.drawable.btn_dont_skip);
        } else {
            // The chosen level index is stored on Global before the broadcast, so the receiver
            // reads the right level.
            global.levelIndex = levelIndex;
            String action = levelIndex == 0 ? "com.tortaria.game.GO_TO_CHOOSE_TEAMMATE" : "com.tortaria.game.START_GAME";
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    // onBackPressed
    @Override
    public boolean onBackPressed() {
        // Always consumes the back press; navigation happens later in apiSuccess.
        if(getContext() == null) return true;
        Global.getInstance(getContext()).loadCheckpointList(this, getActivity(), true);
        return true;
    }

    // interface: ApiReceiver
    @Override
    public void apiSuccess(String apiName, JSONObject result) {
        if(getContext() == null) return;
        // Replies are told apart by comparing the API name with string resources; names that match
        // none are ignored.
        if(apiName.equals(getString(R.string.api_get_checkpoint_list))) {
            if (listener != null) {
                listener.backToCheckpointList();
            }
        } else if(apiName.equals(getString(R.string.api_skip_checkpoint_level))) {
            // A successful skip reloads the level list, and that reply then refreshes the rows
            // below.
            Global.getInstance(getContext()).loadLevelList(this, getActivity(), true);
        } else if(apiName.equals(getString(R.string.api_get_checkpoint_level_list))) {
            // Rebinds every row from the freshly loaded Global.levelList.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void apiFailed(String apiName, @Nullable JSONObject result) {
        // The UI is unfrozen even when the fragment is detached, which dialogs cannot be.
        if(getContext() != null) {
            Global.getInstance(getContext()).unfreezeUI();
        }
        // Only this error code offers to buy diamonds; any other failure, or a null result, goes
        // to the generic error dialog.
        if(result != null && result.optString("code").equals("Diamond is not enough")) {
            DialogFactory.showYesNoDialog(getActivity(),
                    null,
                    getString(R.string.no_diamond_buy),
                    () -> LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.tortaria.game.GO_TO_BUY_DIAMOND")),
                    null);
        } else {
            DialogFactory.showErrorDialogJSON(getActivity(), result, null);
        }
    }
}
