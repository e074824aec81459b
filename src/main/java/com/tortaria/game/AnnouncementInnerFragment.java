/*
 * Table of announcements fed by Global's list request. onCreate asks for the list, apiSuccess
 * stores its "info" array and refreshes the adapter, and the TableFragment callbacks read each
 * row's colours and texts from that array. Tapping a row requests that announcement's details by
 * its "sn". When the details arrive, a message dialog opens, and closing it fetches the list
 * again, including each row's is_read flag.
 */
package com.tortaria.game;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.views.recycler_table.TableFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementInnerFragment extends TableFragment implements ApiReceiver {
    /**
     * Rows from the most recent list reply; it stays null until the first reply arrives.
     */
    private JSONArray announcements;

    @NonNull
    public static AnnouncementInnerFragment newInstance() {
        return new AnnouncementInnerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadAnnouncement();
    }

    private void reloadAnnouncement(){
        // Global needs a context, so a detached fragment sends no request.
        if(getContext() == null)return;
        Global.getInstance(getContext()).callGetAnnouncementListAPI(this, getActivity(), true);
    }

    private void showAnnouncement(String title, String message){
        DialogFactory.showMessageDialog(getActivity(), title, message, new Runnable() {
            @Override
            public void run() {
                reloadAnnouncement();
            }
        });
    }

    @Override
    public int getTagTextColor(int row) {
        // A "game" type gets white text; any other type, including a missing one, gets black.
        return announcements.optJSONObject(row).optString("type").equals("game") ? Color.WHITE : Color.BLACK;
    }

    @Override
    public int getContentTextColor(int row) {
        return Color.BLACK;
    }

    @Override
    public int getContentBgColor(int row) {
        // Only the string "1" counts as read. Any other value, including a missing key, gets the
        // new-announcement background.
        return announcements.optJSONObject(row).optString("is_read").equals("1") ? Color.WHITE : getResources().getColor(R.color.announcement_content_new);
    }

    @Override
    public int getTagBgColor(int row) {
        boolean isGameType = announcements.optJSONObject(row).optString("type").equals("game");
        return getResources().getColor(isGameType ? R.color.announcement_tag_game : R.color.announcement_tag_system);
    }

    @Override
    public void apiSuccess(String tag, JSONObject data) {
        if(getContext() == null)return;
        if(tag.equals(getString(R.string.api_get_announcement_list))){
            // List and detail replies reach the same receiver and are told apart by their tag.
            announcements = data.optJSONArray("info");
            adapter.notifyDataSetChanged();
        }else if(tag.equals(getString(R.string.api_get_announcement_info))){
            JSONObject info = data.optJSONObject("info");
            showAnnouncement(info.optString("title"), info.optString("content"));
        }
    }

    @Override
    public void apiFailed(String tag, @Nullable JSONObject error) {
        // Failures of both requests show an error dialog with no follow-up action.
        DialogFactory.showErrorDialogJSON(getActivity(), error, null);
    }

    @Override
    public int getRowCount() {
        // Reporting zero rows until the first reply keeps the row getters from reading the null
        // array.
        return announcements == null ? 0 : announcements.length();
    }

    @Override
    public String getTagText(int row) {
        return getString(announcements.optJSONObject(row).optString("type").equals("game") ? R.string.announcement_tag_game : R.string.announcement_tag_system);
    }

    @Override
    public String getContentText(int row) {
        return announcements.optJSONObject(row).optString("title");
    }

    @Override
    public void onRowClick(int row) {
        if(getContext() == null)return;
        // The row's "sn" identifies the announcement. The reply comes back to apiSuccess under the
        // detail tag, which opens the message dialog.
        Global.getInstance(getContext()).getAnnouncementInfo(announcements.optJSONObject(row).optString("sn"),
                this, getActivity(), true);
    }
}
