/*
 * Shows the player's name, progress, ID and avatar from Global.playerInfo, with buttons to rename,
 * change the avatar, bind Facebook or WeChat, or enter the world map. refreshViews fills the views
 * in onCreateView, on each onResume, and on the PLAYER_INFO_CHANGED local broadcast while resumed.
 * Mode and listener come from the parent through outerFragment, which
 * ProfileFragment.onAttachFragment sets when this child attaches, before its views exist. Binding
 * requests go out as local broadcasts. Renaming goes through an input dialog and
 * Global.updatePlayerName, and failures show an error dialog.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class ProfileInnerFragment extends Fragment implements View.OnClickListener,
        DialogFactory.InputDialogCallback, ApiReceiver {

    /**
     * Contract the parent must meet; getProfileEventListener may return null.
     */
    public interface OuterFragment {
        int getMode();
        @Nullable
        ProfileFragment.ProfileEventListener getProfileEventListener();
    }

    /**
     * Package-private so ProfileFragment can assign it. It is null before attach and after
     * onDetach; refreshViews then treats the screen as view mode, and listener callbacks are
     * skipped.
     */
    OuterFragment outerFragment;

    private ImageView ivCharacter;
    private TextView tvName;
    private TextView tvProgress;
    private TextView tvId;
    private View idBlock;

    private ImageButton btnChangeName;
    private ImageButton btnChangeAvatar;
    private ImageButton btnFacebook;
    private ImageButton btnWechat;
    private ImageButton btnEnterWorldMap;

    /**
     * Returns null either when there is no parent or when the parent has no listener, so every
     * caller checks for null.
     */
    private @Nullable ProfileFragment.ProfileEventListener getProfileEventListener() {
        if (outerFragment == null) {
            return null;
        }
        return outerFragment.getProfileEventListener();
    }

    public static @NotNull ProfileInnerFragment newInstance() {
        return new ProfileInnerFragment();
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_inner, container, false);

        ivCharacter = view.findViewById(R.id.iv_character);
        tvName = view.findViewById(R.id.tv_title);
        tvProgress = view.findViewById(R.id.tv_progress);
        tvId = view.findViewById(R.id.tv_id);

        idBlock = view.findViewById(R.id.id_block);

        btnChangeName = view.findViewById(R.id.btn_change_name);
        btnChangeAvatar = view.findViewById(R.id.btn_change_avatar);
        btnFacebook = view.findViewById(R.id.btn_facebook);
        btnWechat = view.findViewById(R.id.btn_wechat);
        btnEnterWorldMap = view.findViewById(R.id.btn_enter_world_map);

        // All five buttons share this fragment as listener; onClick tells them apart by view id.
        btnChangeName.setOnClickListener(this);
        btnChangeAvatar.setOnClickListener(this);
        btnEnterWorldMap.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
        btnWechat.setOnClickListener(this);

        // Filled here and on every resume. Changes while resumed arrive through the
        // PLAYER_INFO_CHANGED broadcast.
        refreshViews();

        return view;
    }

    private void refreshViews() {
        // A missing parent counts as view-profile mode, so the basic buttons show and the world
        // map button is hidden.
        boolean isNewAccount = (outerFragment != null) &&
                (outerFragment.getMode() == ProfileFragment.MODE_NEW_ACCOUNT);
        // INVISIBLE rather than GONE keeps each hidden button's layout space, so the other views
        // do not shift between modes.
        int basicMenuVisibility = isNewAccount ? View.INVISIBLE : View.VISIBLE;
        int newAccountMenuVisibility = isNewAccount ? View.VISIBLE : View.INVISIBLE;

        boolean isFbBound = false;
        boolean isWechatBound = false;

        Context context = getContext();
        if (context != null) {
            Global global = Global.getInstance(context);
            isFbBound = global.isFbBound();
            isWechatBound = global.isWechatBound();
        }

        btnChangeName.setVisibility(basicMenuVisibility);
        btnChangeAvatar.setVisibility(basicMenuVisibility);
        btnFacebook.setVisibility(basicMenuVisibility);
        btnWechat.setVisibility(basicMenuVisibility);

        // A bound account's button stays visible but disabled. Without a context both count as
        // unbound and stay enabled.
        btnFacebook.setEnabled(!isFbBound);
        btnWechat.setEnabled(!isWechatBound);

        btnEnterWorldMap.setVisibility(newAccountMenuVisibility);

        // Button states are set even without a context. Text and avatar need both a context and
        // playerInfo, and keep their previous contents if either is missing.
        if (context == null) {
            return;
        }

        Global global = Global.getInstance(context);

        JSONObject playerInfo = global.playerInfo;
        if (playerInfo == null) {
            return;
        }

        tvName.setText(playerInfo.optString("name"));

        // The label string is prefixed to the raw schedule value. A missing key adds nothing,
        // since optString then returns an empty string.
        String progress = getString(R.string.label_progress) + playerInfo.optString("schedule");
        tvProgress.setText(progress);

        String id = getString(R.string.label_id) + playerInfo.optString("uid");
        tvId.setText(id);

        // optInt yields 0 when the key is missing or not numeric, and that id goes to
        // AppResource.getCharacterPic.
        int avatar = playerInfo.optInt("avatar");
        ivCharacter.setImageDrawable(AppResource.getCharacterPic(context, avatar));
    }

    /**
     * Called by ProfileFragment around its share snapshot. It needs onCreateView to have run,
     * since idBlock is assigned there.
     */
    void setIdHidden(boolean hidden) {
        idBlock.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and unregistered here, so player info refreshes
        // happen only while resumed; onResume catches up on what changed in between.
        if (infoChangeReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(infoChangeReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            // A fresh receiver is made on each resume. The field keeps the current one so onPause
            // can unregister exactly that instance.
            infoChangeReceiver = new PlayerInfoChangeReceiver();
            IntentFilter intentFilter = new IntentFilter("com.tortaria.game.PLAYER_INFO_CHANGED");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(infoChangeReceiver, intentFilter);
            // Changes made while paused were not heard.
            refreshViews();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the parent reference, so later refreshes and clicks behave as view mode with no
        // listener.
        outerFragment = null;
    }

    @Override
    public void onClick(View view) {

        Context context;
        switch (view.getId()) {
            case R.id.btn_change_name:
                showSetNameDialog();
                break;
            case R.id.btn_change_avatar:
                if (getProfileEventListener() != null) {
                    getProfileEventListener().changeAvatarClicked();
                }
                break;
            case R.id.btn_facebook:
                context = getContext();
                if (context != null) {
                    // This fragment only asks for the login; the button's disabled state changes
                    // when refreshViews next runs with the new bound flag.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tortaria.game.REQUEST_FB_LOGIN"));
                }
                break;
            case R.id.btn_wechat:
                context = getContext();
                if (context != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tortaria.game.REQUEST_WECHAT_LOGIN"));
                }
                break;
            case R.id.btn_enter_world_map:
                if (getProfileEventListener() != null) {
                    getProfileEventListener().enterWorldMapClicked();
                }
        }
    }

    /**
     * Non-static inner class so onReceive can call the enclosing fragment's refreshViews; it
     * ignores the intent's contents.
     */
    private class PlayerInfoChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshViews();
        }
    }

    /**
     * Null until the first onResume, which is why onPause checks it before unregistering.
     */
    private PlayerInfoChangeReceiver infoChangeReceiver;

    private void showSetNameDialog() {
        // Passes this fragment as the callback, so the entered text reaches onInputFinish and a
        // dismissal reaches the empty onCancel.
        DialogFactory.showInputDialog(getActivity(),
                getString(R.string.player_nickname),
                null, null, true, this);
    }

    @Override
    public void onInputFinish(String input) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Global global = Global.getInstance(context);
        // Success needs no handling in apiSuccess; the new name appears once refreshViews runs
        // again. Failure reaches apiFailed.
        global.updatePlayerName(input, this, getActivity(), true);

    }

    @Override
    public void onCancel() {

    }

    /**
     * This function is called when an API is called successfully.
     *
     * @param api the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format.
     */
    @Override
    public void apiSuccess(String api, JSONObject response) {

    }

    /**
     * This function is called when an API is called with errors.
     *
     * @param api the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format; may be null.
     */
    @Override
    public void apiFailed(String api, @Nullable JSONObject response) {
        // Shows the server's error JSON, or whatever the dialog does with null when there is no
        // response.
        DialogFactory.showErrorDialogJSON(getActivity(), response, null);
    }
}
