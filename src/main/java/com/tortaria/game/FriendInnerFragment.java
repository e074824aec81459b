/*
 * Hosts a friend list as its child fragment and adds three buttons around it. One sends HP to the
 * friends selected in that list, and the other two open the add-friend or accept-friend list
 * through an outer host. Each child is wired to this fragment as its selection listener when
 * attached, so the send button follows whether any rows are selected. At view creation a badge
 * request is sent; its reply and the give-HP reply both come back through apiSuccess, where the
 * API name picks the action.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.interfaces.ApiReceiver;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class FriendInnerFragment extends ContainerFragment implements
    View.OnClickListener, ApiReceiver, FriendListFragment.SelectionChangeListener {

  /**
   * Set only in onCreateView, so the selection callbacks below check it for null before using it.
   */
  @Nullable
  private ImageButton btnSendHp;
  /**
   * Badge shown for pending friend requests; tvInviteCount holds its number text.
   */
  private View inviteCountView;
  private TextView tvInviteCount;

  /**
   * Set from outside this class and cleared in onDetach; the add and accept buttons do nothing
   * while it is null.
   */
  @Nullable
  OuterFragment outerFragment;

  /**
   * Implemented by a host that switches to the list of the given FriendListFragment mode.
   */
  public interface OuterFragment {
    void goToSpecificList(int mode);
  }

  @Contract(" -> new")
  @NotNull
  public static FriendInnerFragment newInstance() {
    return new FriendInnerFragment();
  }

  /**
   * Falls back to MODE_SEND_HP when there is no current child or it is not a
   * FriendListFragment.
   */
  int getMode() {
    Fragment fragment = getCurrentChild();
    return (fragment instanceof FriendListFragment) ? ((FriendListFragment) fragment).getMode() : FriendListFragment.MODE_SEND_HP;
  }

  @Override
  protected int getContentFrame() {
    return R.id.friend_list_frame;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_friend_inner, container, false);
    btnSendHp = view.findViewById(R.id.btn_send_hp);
    btnSendHp.setOnClickListener(this);
    inviteCountView = view.findViewById(R.id.accept_badge);
    tvInviteCount = view.findViewById(R.id.tv_badge_accept);
    ImageButton btnAddFriend = view.findViewById(R.id.btn_add_friend);
    ImageButton btnAcceptFriend = view.findViewById(R.id.btn_accept_friend);
    btnAddFriend.setOnClickListener(this);
    btnAcceptFriend.setOnClickListener(this);

    // The count arrives later through apiSuccess, which passes it to updateInviteCount.
    loadInviteCount();
    return view;
  }

  private void loadInviteCount() {
    if (getContext() == null) {
      return;
    }
    Global.getInstance(getContext()).callGetAcceptFriendRequestBadgeAPI(this, getActivity(), false, false);

  }

  /**
   * Null, empty or "0" hides the badge, and INVISIBLE keeps its layout space; any other text such
   * as "12" shows the badge with that text.
   */
  private void updateInviteCount(String count) {
    if (count == null || count.isEmpty() || count.equals("0")) {
      inviteCountView.setVisibility(View.INVISIBLE);
    } else {
      inviteCountView.setVisibility(View.VISIBLE);
      tvInviteCount.setText(count);
    }
  }

  /**
   * Makes this fragment the selection listener of each attached child, so the child's selection
   * reports enable or disable the send button.
   */
  @Override
  public void onAttachFragment(Fragment childFragment) {
    super.onAttachFragment(childFragment);
    ((FriendListFragment) childFragment).listener = this;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the host reference so the add and accept buttons stop delegating after detach.
    outerFragment = null;
  }

  /**
   * The container's first child is a friend list in send-HP mode.
   */
  @Override
  protected Fragment getInitialChild() {
    return FriendListFragment.newInstance(FriendListFragment.MODE_SEND_HP);
  }

  /**
   * Asks the current child to fetch its list again; nothing happens when there is no child.
   */
  private void reloadFriendList() {
    Fragment fragment = getCurrentChild();
    if (fragment == null) {
      return;
    }
    ((FriendListFragment) fragment).reloadFriendList();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_send_hp: {
        if (getContext() == null || getCurrentChild() == null) {
          return;
        }
        FriendListFragment fragment = (FriendListFragment) getCurrentChild();
        // Selected rows are turned into player sn strings; an empty selection sends no request.
        String[] friendSn = fragment.getSelectedFriendSn();
        if (friendSn.length == 0) {
          return;
        }
        // The reply comes back to apiSuccess under api_give_player_hp.
        Global.getInstance(getContext())
            .callGivePlayerHpApi(friendSn, this, getActivity(), true);
      } break;
      // The add and accept buttons switch lists through the host, passing the matching
      // FriendListFragment mode.
      case R.id.btn_add_friend: {
        if (outerFragment == null) {
          return;
        }
        outerFragment.goToSpecificList(FriendListFragment.MODE_ADD_FRIEND);
      } break;
      case R.id.btn_accept_friend: {
        if (outerFragment == null) {
          return;
        }
        outerFragment.goToSpecificList(FriendListFragment.MODE_ACCEPT_FRIEND);
      }
    }
  }

  @Override
  public void apiSuccess(String api, JSONObject json) {
    if (getContext() == null) {
      return;
    }
    // Replies are told apart by comparing the API name with string resources; after an HP gift,
    // the message dialog's runnable reloads the child list.
    if (api.equals(getString(R.string.api_give_player_hp))) {
      DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.send_hp_success),
          new Runnable() {
            @Override
            public void run() {
              reloadFriendList();
            }
          });
    } else if (api.equals(getString(R.string.api_get_accept_friend_request_badge))) {
      // The count is read as a string from the "info" field; optString gives "" when it is
      // missing, which hides the badge.
      updateInviteCount(json.optString("info"));
    }
  }

  @Override
  public void apiFailed(String api, @Nullable JSONObject json) {
    // Both requests share one error dialog built from the reply JSON, which may be null.
    DialogFactory.showErrorDialogJSON(getActivity(), json, null);
  }

  @Override
  public void onNoSelection() {
    if (btnSendHp != null)
      btnSendHp.setEnabled(false);
  }

  @Override
  public void onHasSelection() {
    if (btnSendHp != null)
      btnSendHp.setEnabled(true);
  }
}
