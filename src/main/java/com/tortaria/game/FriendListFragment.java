/*
 * Shows one of four friend lists picked by the mode argument; the mode decides which server list
 * is fetched, how rows are drawn, and what taps and row buttons do. reloadFriendList calls the
 * matching Global API with this fragment as receiver. apiSuccess then stores the reply's "info"
 * array in friendList, clears the selection and refreshes the adapter, and the ListFragment row
 * methods read from that array by position. In send-HP mode, taps toggle row positions in
 * selectedRows, each change is reported to the listener, and getSelectedFriendSn turns the
 * positions into player sns for the parent. Row buttons and the header open yes/no dialogs or send
 * requests whose success replies reload the list.
 */
package com.tortaria.game;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.recycler_list.ListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListFragment extends ListFragment implements ApiReceiver {
  /**
   * FriendInnerFragment.getMode falls back to 0, so MODE_SEND_HP must stay 0.
   */
  static final int MODE_SEND_HP = 0;
  static final int MODE_RECEIVE_HP = 1;
  static final int MODE_ADD_FRIEND = 2;
  static final int MODE_ACCEPT_FRIEND = 3;
  /**
   * Bundle key under which newInstance stores the mode.
   */
  private static final String ARG_MODE = "mode";

  /**
   * Told only whether any row is selected; FriendInnerFragment uses it to enable or disable its
   * send button.
   */
  public interface SelectionChangeListener {
    void onNoSelection();
    void onHasSelection();
  }
  /**
   * Set from the arguments in loadArguments; it stays 0, MODE_SEND_HP, when there are none.
   */
  private int mode;
  /**
   * Set by the parent fragment when this one is attached, cleared in onDetach.
   */
  public SelectionChangeListener listener;

  /**
   * Rows of the last loaded list, null until the first reply; the row methods below index into it
   * by adapter position.
   */
  private JSONArray friendList;
  /**
   * Holds positions in friendList, not player sns, so it is cleared whenever a new list arrives.
   */
  private ArrayList<Integer> selectedRows = new ArrayList<>();

  /**
   * The mode travels in the arguments Bundle, which the framework keeps when it re-creates the
   * fragment.
   */
  public static FriendListFragment newInstance(int mode) {
    Bundle args = new Bundle();
    args.putInt(ARG_MODE, mode);
    FriendListFragment fragment = new FriendListFragment();
    fragment.setArguments(args);
    return fragment;
  }

  int getMode() { return mode; }

  /**
   * Reports only empty versus non-empty; with no listener it does nothing.
   */
  private void notifySelectionChanged() {
    if (listener == null) {
      return;
    }
    if (selectedRows.isEmpty()) {
      listener.onNoSelection();
    } else {
      listener.onHasSelection();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reports the empty selection first so the parent's button starts disabled, then requests the
    // list.
    notifySelectionChanged();
    reloadFriendList();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void loadArguments() {
    super.loadArguments();
    if (getArguments() != null) {
      mode = getArguments().getInt(ARG_MODE);
    }
  }

  /**
   * Keeps selection order: positions [2, 0] give the "to_player_sn" of row 2, then of row 0; no
   * selection gives an empty array.
   */
  String[] getSelectedFriendSn() {
    String[] selected = new String[selectedRows.size()];
    for (int i = 0; i < selectedRows.size(); ++i) {
      selected[i] = friendList.optJSONObject(selectedRows.get(i)).optString("to_player_sn");
    }
    return selected;
  }

  void reloadFriendList() {
    if (getContext() == null) {
      return;
    }

    // Each mode maps to one list API whose reply comes back to apiSuccess; any other mode value
    // sends nothing.
    switch (mode) {
      case MODE_SEND_HP:
        Global.getInstance(getContext()).loadFriendList(this, getActivity(), true);
        break;
      case MODE_RECEIVE_HP:
        Global.getInstance(getContext()).callGetFriendHpListAPI(this, getActivity(), true);
        break;
      case MODE_ADD_FRIEND:
        Global.getInstance(getContext()).callGetSendFriendRequestListAPI(this, getActivity(), true);
        break;
      case MODE_ACCEPT_FRIEND:
        Global.getInstance(getContext()).callGetAcceptFriendRequestListAPI(this, getActivity(), true);
        break;
    }
  }

  /**
   * Toggles a row in send-HP mode. Removal needs no checks, while adding needs a context, a loaded
   * list and a row whose "enabled" is 1.
   */
  private void changeSelection(int position) {
    if (selectedRows.contains(position)) {
      // Integer.valueOf makes remove match by value; remove(int) would instead drop the entry at
      // that index.
      selectedRows.remove(Integer.valueOf(position));
    } else {
      if (getContext() == null) {
        return;
      }
      if (friendList == null) {
        return;
      }

      JSONObject row = friendList.optJSONObject(position);
      if (row.optInt("enabled") != 1) {
        return;
      }

      // Counts the rows in the whole list that are not enabled.
      int disabledNum = 0;
      for (int i = 0; i < friendList.length(); ++i) {
        row = friendList.optJSONObject(i);
        if (row.optInt("enabled") != 1) {
          ++disabledNum;
        }
      }

      // Disabled rows plus selected rows may not reach 3. With 1 disabled row, the first two picks
      // see 1+0 and 1+1 and are added, while a third sees 1+2=3 and is ignored.
      if (disabledNum + selectedRows.size() >= 3) {
        return;
      }
      selectedRows.add(position);
    }

    // Only an actual change reaches here; the row is redrawn so getBgColor shows its new colour.
    notifySelectionChanged();
    adapter.notifyItemChanged(position);
  }

  /**
   * Claims a gift by the row's "sn" field; the success reply shows a message and then reloads the
   * list.
   */
  private void receiveGift(int position) {
    if (getContext() == null) {
      return;
    }
    Global.getInstance(getContext()).receiveFriendHp(friendList.optJSONObject(position).optString("sn"),
        this, getActivity(), true);
  }

  /**
   * The question is built from string resources around the quoted name. The sn is read before the
   * dialog opens, so confirming acts on that player even if the list changes meanwhile.
   */
  private void showDeleteFriendRequestDialog(int position) {
    JSONObject row = friendList.optJSONObject(position);
    String question =
        getString(R.string.cancel_or_not)
            + getString(R.string.quotation_mark_left) + row.optString("name") + getString(R.string.quotation_mark_right)
            + getString(R.string.friend_request_sent) + getString(R.string.question_mark);
    String friendSn = row.optString("to_player_sn");

    DialogFactory.showYesNoDialog(getActivity(), null, question, new Runnable() {
      @Override
      public void run() {
        deleteFriendRequest(friendSn);
      }
    }, null);
  }

  private void showAcceptFriendDialog(int position) {
    JSONObject row = friendList.optJSONObject(position);
    String question = getString(R.string.accept_or_not)
        + getString(R.string.quotation_mark_left) + row.optString("name") + getString(R.string.quotation_mark_right)
        + getString(R.string.become_friend) + getString(R.string.question_mark);
    // Incoming requests identify the player by "from_player_sn", while friends and sent requests
    // use "to_player_sn".
    String friendSn = row.optString("from_player_sn");

    DialogFactory.showYesNoDialog(getActivity(), null, question, new Runnable() {
      @Override
      public void run() {
        acceptFriend(friendSn);
      }
    }, null);
  }

  private void showRejectFriendDialog(int position) {
    JSONObject row = friendList.optJSONObject(position);

    String question = getString(R.string.skip_or_not)
        + getString(R.string.quotation_mark_left) + row.optString("name") + getString(R.string.quotation_mark_right)
        + getString(R.string.friend_request) + getString(R.string.question_mark);
    String friendSn = row.optString("from_player_sn");
    DialogFactory.showYesNoDialog(getActivity(), null, question, new Runnable() {
      @Override
      public void run() {
        rejectFriend(friendSn);
      }
    }, null);
  }

  private void showDeleteFriendDialog(int position) {
    JSONObject row = friendList.optJSONObject(position);
    String question = getString(R.string.delete_or_not)
        + getString(R.string.quotation_mark_left) + row.optString("name") + getString(R.string.quotation_mark_right)
        + getString(R.string.this_friend) + getString(R.string.question_mark);
    String friendSn = row.optString("to_player_sn");

    DialogFactory.showYesNoDialog(getActivity(), null, question, new Runnable() {
      @Override
      public void run() {
        deleteFriend(friendSn);
      }
    }, null);
  }

  /**
   * Each request helper below is skipped without a context; its reply goes to apiSuccess, which
   * reloads the list.
   */
  private void acceptFriend(String friendSn) {
    if (getContext() == null) {
      return;
    }
    Global.getInstance(getContext()).callAcceptFriendRequestAPI(friendSn, this, getActivity(), true);
  }

  private void rejectFriend(String friendSn) {
    if (getContext() == null) {
      return;
    }
    Global.getInstance(getContext()).callSkipFriendRequestAPI(friendSn, this, getActivity(), true);
  }

  private void deleteFriendRequest(String friendSn) {
    if (getContext() == null) {
      return;
    }
    Global.getInstance(getContext()).callDeleteFriendRequestAPI(friendSn, this, getActivity(), true);
  }

  private void deleteFriend(String friendSn) {
    if (getContext() == null) {
      return;
    }
    Global.getInstance(getContext()).callDeleteFriendAPI(friendSn, this, getActivity(), true);
  }

  private void addFriendById(String id) {
    if (getContext() == null) {
      return;
    }
    Global.getInstance(getContext()).callSendFriendRequestAPI(id, this, getActivity(), true);
  }

  @Override
  public void apiSuccess(String api, JSONObject json) {
    if (getContext() == null) {
      return;
    }

    // The four list APIs share one handler. The new array replaces friendList, and the old
    // selection positions are dropped because they would point at different rows.
    if (api.equals(getString(R.string.api_get_friend_list))
    || api.equals(getString(R.string.api_get_friend_hp_list))
    || api.equals(getString(R.string.api_get_accept_friend_request_list))
    || api.equals(getString(R.string.api_get_send_friend_request_list))) {
      friendList = json.optJSONArray("info");
      selectedRows.clear();
      notifySelectionChanged();
      adapter.notifyDataSetChanged();
    } else if (api.equals(getString(R.string.api_get_player_hp))) {
      DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.receive_friend_gift),
          new Runnable() {
            @Override
            public void run() {
              reloadFriendList();
            }
          });
    } else if (api.equals(getString(R.string.api_accept_friend_request))) {
      DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.accept_friend_success),
          new Runnable() {
            @Override
            public void run() {
              reloadFriendList();
            }
          });
    } else if (api.equals(getString(R.string.api_send_friend_request))) {
      DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.sent_friend_request),
          new Runnable() {
            @Override
            public void run() {
              reloadFriendList();
            }
          });
    } else {
      // Replies not matched above reload the list without showing a message.
      reloadFriendList();
    }
  }

  @Override
  public void apiFailed(String api, @Nullable JSONObject json) {
    // Shows the error from the reply JSON, which may be null; the list and selection stay as they
    // were.
    DialogFactory.showErrorDialogJSON(getActivity(), json, null);
  }

  // RecyclerView Adapter
  @Override
  public int getRowCount() {
    // Zero rows until the first list arrives.
    return friendList == null ? 0 : friendList.length();
  }

  @Override
  public int getBgColor(int position) {
    JSONObject row = friendList.optJSONObject(position);
    // Only send-HP mode colours rows by state. A row whose "enabled" is not 1 gets the disabled
    // colour, an enabled row at a selected position gets the selected colour, and the rest get the
    // normal one. Other modes always use the normal colour.
    return getResources().getColor(mode == MODE_SEND_HP
        ? (row.optInt("enabled") != 1
        ? R.color.list_row_bg_disabled
        : (selectedRows.contains(position)
        ? R.color.list_row_bg_selected
        : R.color.list_row_bg_normal))
        : R.color.list_row_bg_normal);
  }

  @Override
  public Drawable getPic(int position) {
    if (getContext() == null) {
      return null;
    }
    // The "pic" field names an asset image loaded through AppResource.
    return AppResource.getDrawableFromAssets(getContext(), friendList.optJSONObject(position).optString("pic"));
  }

  @Override
  public String getTitle(int position) {
    return friendList.optJSONObject(position).optString("name");
  }

  @Nullable
  @Override
  public String getDetail(int position) {
    // Send-HP rows show their own "schedule" text; the other modes show a fixed string per mode.
    switch (mode) {
      case MODE_SEND_HP: {
        return friendList.optJSONObject(position).optString("schedule");
      }
      case MODE_RECEIVE_HP: {
        return getString(R.string.receive_friend_gift);
      }
      case MODE_ADD_FRIEND: {
        return getString(R.string.wait_for_accept);
      }
      case MODE_ACCEPT_FRIEND: {
        return getString(R.string.want_friend);
      }
      default: return null;
    }
  }

  @Override
  public void onRowClick(int position) {
    // Add-friend rows ignore taps; in accept mode a tap opens the same accept dialog as the first
    // button.
    switch (mode) {
      case MODE_SEND_HP:
        changeSelection(position);
        break;
      case MODE_RECEIVE_HP:
        receiveGift(position);
        break;
      case MODE_ADD_FRIEND:
        break;
      case MODE_ACCEPT_FRIEND:
        showAcceptFriendDialog(position);
        break;
    }
  }

  @Override
  public int buttonCount(int position) {
    // Receive-HP rows have no buttons, and accept rows get two, accept and reject.
    switch (mode) {
      case MODE_SEND_HP:
      case MODE_ADD_FRIEND: return 1;
      case MODE_ACCEPT_FRIEND: return 2;
      default: return 0;
    }
  }

  @Override
  public void onButtonClick(int position, int button) {
    switch (mode) {
      case MODE_SEND_HP: {
        showDeleteFriendDialog(position);
      } break;
      case MODE_ADD_FRIEND: {
        showDeleteFriendRequestDialog(position);
      } break;
      case MODE_ACCEPT_FRIEND: {
        // The button argument is a view id: list_btn_1 accepts, and any other id rejects.
        if (button == R.id.list_btn_1) {
          showAcceptFriendDialog(position);
        } else {
          showRejectFriendDialog(position);
        }
      }
    }

  }

  @Override
  public int btnImage(int position, int index) {
    switch (mode) {
      case MODE_SEND_HP:
      case MODE_ADD_FRIEND: return R.drawable.btn_exit;
      case MODE_ACCEPT_FRIEND: {
        // Also keyed by view id: list_btn_1 gets the check image and the other button the exit
        // image.
        return index == R.id.list_btn_1 ? R.drawable.btn_check_actived : R.drawable.btn_exit;
      }
      default: return 0;
    }
  }

  @Override
  public boolean hasHeader() {
    // Only the add-friend list shows the header row for typing a friend id.
    return mode == MODE_ADD_FRIEND;
  }

  @Override
  public boolean showFbIcon(int position) {
    // Only send-HP rows can show the icon, and only when "origin" is exactly "facebook".
    if (mode == MODE_SEND_HP) {
      JSONObject row = friendList.optJSONObject(position);
      return row.optString("origin").equals("facebook");
    }
    return false;
  }

  @Override
  public RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.enter_id_row, parent, false);
    return new EnterIdHolder(view);
  }

  @Override
  public void onBindHeader(RecyclerView.ViewHolder holder) {
    EnterIdHolder enterIdHolder = (EnterIdHolder) holder;
    enterIdHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The typed text is sent as entered; an empty field shows a prompt instead of a request.
        String id = enterIdHolder.etId.getText().toString();
        if (id.isEmpty()) {
          DialogFactory.showMessageDialog(getActivity(), null,
              getString(R.string.enter_friend_id), null);
          return;
        }
        addFriendById(id);
      }
    });
  }
}
