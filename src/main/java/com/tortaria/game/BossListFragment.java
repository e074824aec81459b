/*
 * Shows a list of boss challenge buttons read from the shared Global boss list and routes a tap
 * toward the teammate-selection screen. Each button's tag holds its row position. Inside the
 * castle that position becomes the ethnic index and the checkpoint list must load first, and
 * apiSuccess sends the GO_TO_CHOOSE_TEAMMATE local broadcast when that request returns. Outside
 * the castle the position becomes the checkpoint index and the broadcast is sent at once. The
 * adapter's view type doubles as the layout resource to inflate, so row layouts depend on the boss
 * count.
 */
package com.tortaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class BossListFragment extends Fragment implements View.OnClickListener, ApiReceiver {

    private BossListAdapter adapter;

    @NotNull
    public static BossListFragment newInstance() {
        return new BossListFragment();
    }

    public BossListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so every view made by onCreateView attaches the same
        // adapter.
        adapter = new BossListAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout root is itself the RecyclerView, so the inflated view is cast directly.
        RecyclerView v = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        v.setAdapter(adapter);
        v.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onClick(View v) {
        // Global lookup needs a Context, so a detached fragment ignores the tap.
        if (getContext() == null) {
            return;
        }
        Global global = Global.getInstance(getContext());
        if (global.isInCastle()) {
            global.ethnicIndex = (int)v.getTag();
            // A new ethnic selection starts at its first checkpoint, and the load's result comes
            // back to apiSuccess with this fragment as receiver.
            global.checkpointIndex = 0;
            global.loadCheckpointList(this, getActivity(), true );
        } else {
            global.checkpointIndex = (int)v.getTag();
            goToChooseTeammate();
        }
    }

    private void goToChooseTeammate() {
        if (getContext() == null) {
            return;
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.tortaria.game.GO_TO_CHOOSE_TEAMMATE"));
    }

    @Override
    public void apiSuccess(String apiName, JSONObject result) {
        if (getContext() == null) {
            return;
        }

        // Only the checkpoint-list reply leads on to teammate selection; replies for other API
        // names are ignored.
        if (apiName.equals(getString(R.string.api_get_checkpoint_list))) {
            goToChooseTeammate();
        }
    }

    @Override
    public void apiFailed(String apiName, @Nullable JSONObject error) {
        // The error object may be null and is passed through as is.
        DialogFactory.showErrorDialogJSON(getActivity(), error, null);
    }

    private class BossListAdapter extends RecyclerView.Adapter<BossListItemHolder> {

        @NonNull
        @Override
        public BossListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is a layout resource id chosen by getItemViewType, and it is inflated
            // directly.
            return new BossListItemHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BossListItemHolder holder, int position) {
            if (getContext() == null) {
                return;
            }
            Global global = Global.getInstance(getContext());
            JSONArray bossList = global.getBossList();
            // With no boss data loaded yet, the holder is left as it was.
            if (bossList == null) {
                return;
            }

            holder.btnChallenge.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), bossList.optJSONObject(position).optString("btn_pic")));
            // A button is clickable when the entry's "enabled" is 1 or free entry is on. A
            // "passed" value of 1 shows the passed mark; otherwise the mark is invisible but keeps
            // its space.
            holder.btnChallenge.setEnabled(bossList.optJSONObject(position).optInt("enabled")==1 || global.isFreeEnter());
            holder.ivPassed.setVisibility(bossList.optJSONObject(position).optInt("passed") == 1 ? View.VISIBLE : View.INVISIBLE);

            // onClick reads this position back as either the ethnic index or the checkpoint index.
            holder.btnChallenge.setTag(position);
            holder.btnChallenge.setOnClickListener(BossListFragment.this);

            // Only the top row shows the boss portrait, and it comes from the current island's
            // "host_pic" rather than from the boss entry.
            if (position == 0) {
                holder.ivBoss.setImageDrawable(AppResource.getDrawableFromAssets(getContext(),global.getCurrentIsland().optString("host_pic")));
            }
        }

        @Override
        public int getItemCount() {
            if (getContext() == null) {
                return 0;
            }
            // The row count follows the Global boss list and is zero when the fragment is detached
            // or the list is not loaded.
            JSONArray bossList = Global.getInstance(getContext()).getBossList();
            if (bossList == null) {
                return 0;
            }
            return bossList.length();
        }

        @Override
        public int getItemViewType(int position) {
            if (getContext() == null) {
                return 0;
            }
            Global global = Global.getInstance(getContext());
            JSONArray bossList = global.getBossList();
            if (bossList == null) {
                return 0;
            }
            int count = bossList.length();
            // Example with 7 bosses: position 0 gives boss_list_7_10_top and positions 1 to 6 give
            // boss_list_7_item. With 3 bosses the top row is boss_list_3_5_top. Only counts of 3,
            // 5, 7 and 10 have item layouts; any other count returns 0.
            if (position == 0) {
                if (count <= 5) {
                    return R.layout.boss_list_3_5_top;
                } else {
                    return R.layout.boss_list_7_10_top;
                }

            } else {
                switch (count) {
                    case 3:
                        return R.layout.boss_list_3_item;
                    case 5:
                        return R.layout.boss_list_5_item;
                    case 7:
                        return R.layout.boss_list_7_item;
                    case 10:
                        return R.layout.boss_list_10_item;
                    default:
                        return 0;
                }
            }
        }
    }

    /**
     * Caches the challenge button, boss image and passed mark, found by id in whichever layout was
     * inflated for the row.
     */
    private class BossListItemHolder extends RecyclerView.ViewHolder {

        private ImageButton btnChallenge;
        private ImageView ivBoss, ivPassed;


        private BossListItemHolder(@NonNull View itemView) {
            super(itemView);
            btnChallenge = itemView.findViewById(R.id.btn_challenge);
            ivBoss = itemView.findViewById(R.id.iv_boss);
            ivPassed = itemView.findViewById(R.id.iv_passed);
        }
    }
}
