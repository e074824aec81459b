/*
 * Fetches the pass list for the checkpoint and level currently held by Global and shows each entry
 * as a grid cell with avatar, name, stars and score. The request is sent in onCreate. apiSuccess
 * stores the reply's "info" array in friendScores and refreshes the inner adapter, which reads its
 * rows from that array by position.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendScoreFragment extends Fragment implements ApiReceiver {
  /**
   * Star views in display order, so index i is star number i+1.
   */
  private static final int[] STAR_ID = { R.id.iv_star_1, R.id.iv_star_2, R.id.iv_star_3 };
  /**
   * Null until the reply arrives; the adapter reports zero items until then.
   */
  @Nullable
  private JSONArray friendScores;
  private FriendScoreAdapter adapter;

  @NotNull
  public static FriendScoreFragment newInstance() {
    return new FriendScoreFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is created before the context check so onCreateView always has one to attach.
    adapter = new FriendScoreAdapter();
    if (getContext() == null) {
      return;
    }
    Global global = Global.getInstance(getContext());
    global.callGetCheckpointPassListAPI(global.getCheckpointSn(), global.getLevelSn(), this, getActivity(), true);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
    // Three cells per row, with vertical scrolling turned off for the grid itself.
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3) {
      @Override
      public boolean canScrollVertically() {
        return false;
      }
    });
    recyclerView.setAdapter(adapter);
    return recyclerView;
  }

  @Override
  public void apiSuccess(String api, JSONObject json) {
    if (getContext() == null) {
      return;
    }

    // Only the pass-list reply is handled; other API names are ignored.
    if (api.equals(getString(R.string.api_get_checkpoint_pass_list))) {
      friendScores = json.optJSONArray("info");
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void apiFailed(String api, @Nullable JSONObject json) {
    // Error dialog built from the reply JSON, which may be null.
    DialogFactory.showErrorDialogJSON(getActivity(), json, null);
  }

  private class FriendScoreHolder extends RecyclerView.ViewHolder {
    private ImageView ivAvatar;
    private TextView tvName;
    private ImageView[] ivStars;
    private TextView tvScore;

    private FriendScoreHolder(@NonNull View itemView) {
      super(itemView);

      ivAvatar = itemView.findViewById(R.id.iv_avatar);
      tvName = itemView.findViewById(R.id.tv_name);

      // Star views are looked up once per holder, in STAR_ID order.
      ivStars = new ImageView[STAR_ID.length];
      for (int i = 0; i < STAR_ID.length; ++i) {
        ivStars[i] = itemView.findViewById(STAR_ID[i]);
      }

      tvScore = itemView.findViewById(R.id.tv_score);
    }
  }

  private class FriendScoreAdapter extends RecyclerView.Adapter<FriendScoreHolder> {

    @NonNull
    @Override
    public FriendScoreHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Each cell is inflated from friend_score_cell.
      return new FriendScoreHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.friend_score_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FriendScoreHolder holder, int position) {
      if (getContext() == null) {
        return;
      }
      JSONObject row = friendScores.optJSONObject(position);

      holder.ivAvatar.setImageDrawable(AppResource.getDrawableFromAssets(getContext(),
          row.optString("pic")));
      holder.tvName.setText(row.optString("name"));

      // Shows the first star views and hides the rest, since recycled holders keep their old
      // visibility: star 2 shows stars 1 and 2 and hides 3, and star 0 hides all three.
      int star = row.optInt("star");
      int i = 0;
      for (; i < star; ++i) {
        holder.ivStars[i].setVisibility(View.VISIBLE);
      }
      for (; i < holder.ivStars.length; ++i) {
        holder.ivStars[i].setVisibility(View.GONE);
      }

      int score = row.optInt("score");
      // Formats with the default locale's grouping, so 12345 shows as "12,345" in an English
      // locale.
      String localizedScore = NumberFormat.getNumberInstance().format(score);
      holder.tvScore.setText(localizedScore);
    }

    @Override
    public int getItemCount() {
      // Zero until the pass list has loaded.
      return friendScores == null ? 0 : friendScores.length();
    }
  }
}
