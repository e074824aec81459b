/*
 * Shows Global's ethnicList as a vertical RecyclerView of buttons, one per array entry, each with
 * a passed marker and a bonus banner. Tapping a button stores its position in Global.ethnicIndex
 * and asks Global to load the checkpoint list. Once that load succeeds, apiSuccess tells the
 * listener to move on. The adapter reads the list from Global on every bind and count, and keeps
 * no copy of its own.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class EthnicListFragment extends Fragment implements View.OnClickListener, ApiReceiver {

    private EthnicAdapter adapter;
    /**
     * Set by the host and cleared in onDetach.
     */
    public EthnicListListener listener;

    public EthnicListFragment() {
        // Required empty public constructor
    }

    @NotNull
    @Contract(" -> new")
    public static EthnicListFragment newInstance() {
        return new EthnicListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once here and reused by every onCreateView.
        adapter = new EthnicAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onClick(View view) {
        if (getContext() == null) return;

        // The tag holds the adapter position set in onBindViewHolder, which this int cast depends
        // on. The index is stored before the load request is made.
        Global.getInstance(getContext()).ethnicIndex = (int) view.getTag();
        Global.getInstance(getContext()).loadCheckpointList(this, getActivity(), true);
    }

    @Override
    public void apiSuccess(String api, JSONObject response) {
        if (getContext() == null) return;

        // Only the checkpoint-list reply triggers navigation.
        if (api.equals(getString(R.string.api_get_checkpoint_list))) {
            if (listener != null) listener.goToEthnicFromEthnicList();
        }
    }

    @Override
    public void apiFailed(String api, @Nullable JSONObject err) {
        DialogFactory.showErrorDialogJSON(getActivity(), err, null);
    }

    public interface EthnicListListener {

        void goToEthnicFromEthnicList();

    }

    private class EthnicAdapter extends RecyclerView.Adapter<EthnicBlockHolder> {

        @NonNull
        @Override
        public EthnicBlockHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EthnicBlockHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ethnic_block, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EthnicBlockHolder holder, int position) {
            // Without a context or a loaded list, binding returns and the row keeps whatever it
            // showed before.
            if (getContext() == null || Global.getInstance(getContext()).ethnicList == null) return;

            JSONObject ethnic = Global.getInstance(getContext()).ethnicList.optJSONObject(position);

            holder.btnEthnic.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), ethnic.optString("island_pic")));

            holder.ivPass.setVisibility(ethnic.optInt("passed") == 1 ? View.VISIBLE : View.INVISIBLE);

            holder.eventView.setVisibility(View.VISIBLE); //set view to visible before any conditional statement
            // Only "HalfHP" shows the banner; any other bonus_type, including an empty one, hides
            // it.
            switch (ethnic.optString("bonus_type")) {
                case "HalfHP":
                    holder.tvBonus.setText(R.string.half_hp);
                    break;
                default:
                    holder.eventView.setVisibility(View.INVISIBLE); //hide the view if no bonus applies
                    break;
            }

            // Remaining seconds are rounded to the nearest hour: 5400 s gives 1.5, which rounds to
            // 2 hours, and a missing value gives 0. The time text is set even when the banner is
            // hidden.
            holder.tvTime.setText("剩下：" + Math.round(ethnic.optInt("bonus_remain_second") / 3600f) + " 小時");

            // onClick reads this position back from the tag.
            holder.btnEthnic.setTag(position);
            holder.btnEthnic.setOnClickListener(EthnicListFragment.this);
        }

        @Override
        public int getItemCount() {
            if (getContext() == null) return 0;

            JSONArray ethnics = Global.getInstance(getContext()).ethnicList;
            // The count is zero when no list is loaded.
            return ethnics == null ? 0 : ethnics.length();
        }
    }

    private class EthnicBlockHolder extends RecyclerView.ViewHolder {

        private ImageButton btnEthnic;
        private ImageView ivPass;
        private View eventView;
        private TextView tvBonus, tvTime;

        private EthnicBlockHolder(@NonNull View itemView) {
            super(itemView);

            btnEthnic = itemView.findViewById(R.id.btn_ethnic_block);
            ivPass = itemView.findViewById(R.id.iv_pass);
            eventView = itemView.findViewById(R.id.event_view);
            tvBonus = itemView.findViewById(R.id.tv_bonus);
            tvTime = itemView.findViewById(R.id.tv_time);
        }

    }

}
