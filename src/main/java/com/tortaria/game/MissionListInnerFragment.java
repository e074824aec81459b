package com.tortaria.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.JSONGenerator;
import com.tortaria.game.views.recycler_table.TableFragment;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mission table filled from the mission list API; each row's tag text and colors follow the item's
 * "status" field.
 */
public class MissionListInnerFragment extends TableFragment implements ApiReceiver {

    private static final int REQUEST_START_MISSION = 1001;

    private JSONArray missionList;

    public static @NotNull MissionListInnerFragment newInstance() {
        return new MissionListInnerFragment();
    }

    /**
     * Does nothing while detached, because Global needs a context; the list arrives later in
     * apiSuccess.
     */
    private void loadMissions() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Global global = Global.getInstance(context);
        global.callGetMissionListAPI(this, getActivity(), true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per fragment instance here and again after each mission activity returns.
        loadMissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the resultCode is, so the status tags reflect the mission just played.
        if (requestCode == REQUEST_START_MISSION) {
            loadMissions();
        }
    }

    /**
     * This function should return the row count of the table. Row indices below this value are passed to
     * getTagText(), getContentText(), getTagBgColor(), getContentBgColor(), onRowClick()
     *
     * @return row count
     */
    @Override
    public int getRowCount() {
        // Null until the first list response arrives, so the table shows no rows until then.
        if (missionList == null) return 0;
        return missionList.length();
    }

    /**
     * This function should return the text that is shown on the tag.
     *
     * @param row row index
     * @return row tag title
     */
    @Override
    public String getTagText(int row) {
        JSONObject item = missionList.optJSONObject(row);
        String status = item.optString("status");
        // Any status other than "pass" or "fail" shows as waiting, including a missing one, for
        // which optString returns "".
        int resId = R.string.mission_status_waiting;
        switch (status) {
            case "pass":
                resId = R.string.mission_status_pass;
                break;
            case "fail":
                resId = R.string.mission_status_failed;
                break;
        }


        return getString(resId);
    }

    /**
     * This function should return the text that is shown on the row content.
     *
     * @param row row index
     * @return row description
     */
    @Override
    public String getContentText(int row) {
        return missionList.optJSONObject(row).optString("title");
    }

    /**
     * This function should return the background color of row tag.
     *
     * @param row row index
     * @return color
     */
    @ColorInt
    @Override
    public int getTagBgColor(int row) {
        JSONObject item = missionList.optJSONObject(row);
        String status = item.optString("status");
        int resId = R.color.mission_tag_waiting;
        switch (status) {
            case "pass":
                resId = R.color.mission_tag_pass;
                break;
            case "fail":
                resId = R.color.mission_tag_failed;
                break;
        }
        return getResources().getColor(resId);
    }

    /**
     * This function should return the text color of row tag.
     *
     * @param row row index
     * @return color
     */
    @ColorInt
    @Override
    public int getTagTextColor(int row) {
        return Color.WHITE;
    }

    /**
     * This function should return the background color of row content.
     *
     * @param row row index
     * @return color
     */
    @ColorInt
    @Override
    public int getContentBgColor(int row) {
        JSONObject item = missionList.optJSONObject(row);
        String status = item.optString("status");
        // Only the exact status "none" gets the waiting background. "pass", "fail" and any other
        // value stay white, unlike the tag, which treats every unknown status as waiting.
        if (status.equals("none")) {
            return getResources().getColor(R.color.mission_content_waiting);
        } else {
            return Color.WHITE;
        }
    }

    /**
     * This function should return the text color of row content.
     *
     * @param row row index
     * @return color
     */
    @ColorInt
    @Override
    public int getContentTextColor(int row) {
        return Color.BLACK;
    }

    @Override
    public void onRowClick(int row) {
        // Cancel does nothing. OK stores the chosen mission's "sn" in Global and then requests
        // that mission's info.
        DialogFactory.showImageTwoBtnDialog(getActivity(), R.drawable.bg_pop_start_mission,
                R.drawable.btn_cancel, R.drawable.btn_ok,
                () -> {}, () -> {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    Global global = Global.getInstance(context);
                    global.missionSn = missionList.optJSONObject(row).optString("sn");
                    global.loadMissionInfo(this, getActivity(), true);
                });
    }

    /**
     * This function is called when an API is called successfully.
     *
     * @param api      the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format.
     */
    @Override
    public void apiSuccess(String api, JSONObject response) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (api.equals(getString(R.string.api_get_mission_list))) {
            // Disabled entries are dropped before display, so row indices refer to this filtered
            // array, not the raw "info" array.
            missionList = JSONGenerator.eliminateDisabledItem(context, response.optJSONArray("info"));
            adapter.notifyDataSetChanged();
        } else if (api.equals(getString(R.string.api_get_mission_info))) {
            // MissionActivity gets no extras; the chosen mission reaches it only through
            // global.missionSn set in onRowClick.
            Intent intent = new Intent(context, MissionActivity.class);
            // Uses REQUEST_START_MISSION so that onActivityResult reloads the list when the
            // mission closes.
            startActivityForResult(intent, REQUEST_START_MISSION);
        }
    }

    /**
     * This function is called when an API is called with errors.
     *
     * @param api      the API name. These parameters users use to call API.
     * @param response the API response in JSONObject format; may be null.
     */
    @Override
    public void apiFailed(String api, @Nullable JSONObject response) {
        // Failures of both APIs show the same dialog, and response may be null.
        DialogFactory.showErrorDialogJSON(getActivity(), response, null);
    }
}
