/*
 * Shows the checkpoints of the current ethnic group in a three-column grid, with an optional
 * full-width hint cell first when Global has a hint video. The first time an ethnic group is
 * opened, onCreate marks it as entered and plays the hint video; tapping the hint cell plays it
 * again. Tapping a checkpoint stores its index in Global and requests its level list, and when
 * that request succeeds apiSuccess tells the listener to go to the level list. While the hint cell
 * is present the adapter shifts positions down by one, so the hint's tag is -1 and checkpoint tags
 * match list indices.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckpointListFragment extends Fragment implements View.OnClickListener, ApiReceiver {

    /**
     * Set from outside this class and cleared in onDetach; apiSuccess checks it for null before
     * calling it.
     */
    public CheckpointListListener listener;

    private CheckpointAdapter adapter;

    public interface CheckpointListListener {
        void goToLevelListFromEthnic();
    }

    @NotNull
    public static CheckpointListFragment newInstance() {
        return new CheckpointListFragment();
    }

    public CheckpointListFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CheckpointAdapter();


        if (getContext() == null) {
            return;
        }
        Global global = Global.getInstance(getContext());
        String ethnicSn = global.getEthnicSn();
        if (ethnicSn == null) {
            return;
        }
        // The entered flag is set before the video starts, so later creations of this fragment for
        // the same serial skip the video while the flag stays set.
        if (!global.isEthnicEntered(ethnicSn)) {
            global.setEthnicEntered(ethnicSn, true);
            showHintVideo();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkpoint_list,container, false);

        RecyclerView rv = v.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        rv.setAdapter(adapter);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

    }

    private void showHintVideo() {
        if (getContext() == null || getActivity() == null) {
            return;
        }

        Global global = Global.getInstance(getContext());
        String hintVideo = global.getHintVideo();
        // An empty hint string means there is no video, so nothing is shown.
        if (hintVideo.isEmpty()) {
            return;
        }
        global.showVideo(getActivity(), hintVideo, false, false);
    }

    @Override
    public void onClick(View v) {
        // A tag of -1 marks the hint cell; any other value is a checkpoint index.
        int position = (int)v.getTag();
        if (position == -1) {
            showHintVideo();
        } else {
            if (getContext() == null) {
                return;
            }
            Global.getInstance(getContext()).checkpointIndex = position;
            Global.getInstance(getContext()).loadLevelList(this, getActivity(), true);
        }
    }

    @Override
    public void apiSuccess(String apiName, JSONObject result) {
        if (getContext() == null) {
            return;
        }

        // Only the level-list reply navigates; replies for other API names are ignored.
        if (apiName.equals(getString(R.string.api_get_checkpoint_level_list))) {
            if (listener != null) {
                listener.goToLevelListFromEthnic();
            }
        }
    }

    @Override
    public void apiFailed(String apiName, @Nullable JSONObject error) {
        DialogFactory.showErrorDialogJSON(getActivity(), error, null);
    }

    private class CheckpointAdapter extends RecyclerView.Adapter<CheckpointHolder> {

        @NonNull
        @Override
        public CheckpointHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is the layout id chosen by getItemViewType, inflated directly.
            return new CheckpointHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CheckpointHolder holder, int position) {
            if (getContext() == null) {
                return;
            }


            // the hint cell takes the first row, so checkpoints start one row later
            if (!Global.getInstance(getContext()).getHintVideo().isEmpty()) {
                position--;
            }
            // Example with a hint video and 6 checkpoints: adapter position 0 becomes -1 (the hint
            // cell) and adapter position 3 becomes checkpoint 2.
            holder.button.setTag(position);
            holder.button.setOnClickListener(CheckpointListFragment.this);

            if (position == -1) {
                // The hint cell spans all three columns, so it fills its row alone.
                StaggeredGridLayoutManager.LayoutParams lparams = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
                lparams.setFullSpan(true);
            } else {
                JSONArray checkpointList = Global.getInstance(getContext()).checkpointList;
                if (checkpointList == null) {
                    return;
                }

                holder.button.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), checkpointList.optJSONObject(position).optString("btn_pic")));
                // A checkpoint is clickable when its "enabled" is 1 or free entry is on, and its
                // passed mark shows only when "passed" is 1.
                holder.button.setEnabled(checkpointList.optJSONObject(position).optInt("enabled")==1 || Global.getInstance(getContext()).isFreeEnter());
                holder.ivPass.setVisibility(checkpointList.optJSONObject(position).optInt("passed")==1? View.VISIBLE: View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            if (getContext() == null) {
                return 0;
            }
            // The count is the hint cell, if there is one, plus every checkpoint; a hint plus 6
            // checkpoints gives 7.
            int count = 0;
            Global global = Global.getInstance(getContext());
            if (!global.getHintVideo().isEmpty()) {
                count++;
            }
            if (global.checkpointList != null) {
                count += global.checkpointList.length();
            }
            return count;

        }

        @Override
        public int getItemViewType(int position) {
            String hintVideo = Global.getInstance(getContext()).getHintVideo();
            // Layout ids serve as view types, so the hint cell and checkpoint cells never share
            // recycled holders.
            if (position == 0 && !hintVideo.isEmpty()) {
                return R.layout.ethnic_hint_cell;
            } else {
                return R.layout.checkpoint_cell;
            }
        }
    }

    private class CheckpointHolder extends RecyclerView.ViewHolder {
        public ImageButton button;
        public ImageView ivPass;

        private CheckpointHolder(@NonNull View itemView) {
            super(itemView);
            this.button = itemView.findViewById(R.id.button);
            this.ivPass = itemView.findViewById(R.id.iv_passed);
        }
    }
}
