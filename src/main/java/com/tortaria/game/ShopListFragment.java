/*
 * Lists the diamond packs for sale as rows of a ListFragment. On creation it asks Global for the
 * store diamond list, keeps the reply's "info" array and refreshes the adapter. Each row reads its
 * picture, quantity and price from the matching array entry. A tap buys that entry's product id
 * through one of two Global purchase paths, chosen by isChinaVersion. There is no header, and rows
 * have no buttons.
 */
package com.tortaria.game;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.recycler_list.ListFragment;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListFragment extends ListFragment implements ApiReceiver {
    /**
     * Null until the list API answers; getRowCount reports 0 until then, so the list starts empty.
     */
    private JSONArray storeDiamondList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadStoreDiamondList();
    }

    private void loadStoreDiamondList() {
        if(getContext() == null){
            return;
        }
        // The reply comes back to this fragment through apiSuccess or apiFailed.
        Global.getInstance(getContext()).callGetStoreDiamondListAPI(this, getActivity(), true);
    }

    @NotNull
    @Contract(" -> new")
    public static ShopListFragment newInstance() {
        return new ShopListFragment();
    }

    @Override
    public void apiSuccess(String api, JSONObject data) {
        if(getContext() == null){
            return;
        }
        // Only the store diamond list reply is handled; success replies for any other api are
        // ignored.
        if (api.equals(getString(R.string.api_get_store_diamond_list))) {
            Log.d(getString(R.string.debug_tag), "Diamond list loaded");
            // optJSONArray gives null when "info" is missing or is not an array, which leaves the
            // list empty.
            storeDiamondList = data.optJSONArray("info");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void apiFailed(String api, @Nullable JSONObject data) {
        // A failure from any api is shown as an error dialog built from the reply data, which may
        // be null.
        DialogFactory.showErrorDialogJSON(getActivity(), data, null);
    }

    @Override
    public int getRowCount() {
        if(storeDiamondList == null){
            return 0;
        }
        return storeDiamondList.length();
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder holder) {

    }

    @Override
    public int getBgColor(int position) {
        return getResources().getColor(R.color.list_row_bg_normal);
    }

    @Override
    public Drawable getPic(int position) {
        if(getContext() == null){
            return null;
        }
        // The entry's "pic" field names a file in the app assets.
        return AppResource.getDrawableFromAssets(getContext(), storeDiamondList.optJSONObject(position).optString("pic"));
    }

    @Override
    public String getTitle(int position) {
        // The title wraps the entry's "qty" value in fixed text; for example, qty 100 gives the
        // prefix, then " 100 ", then the suffix.
        return "\u8CFC\u8CB7" + " " + storeDiamondList.optJSONObject(position).optString("qty") + " "
                + "\u9846\u5BF6\u77F3";
    }

    @Override
    public boolean showFbIcon(int position) {
        return false;
    }

    @Override
    public String getDetail(int position) {
        // The China version shows price_cn after one currency sign, and all other cases show price
        // after a dollar sign; without a context, the price always falls back to the dollar form.
        if(getContext() != null && Global.getInstance(getContext()).isChinaVersion()){
            return "\u50F9\u683C\uFF1A\u00A5" + storeDiamondList.optJSONObject(position).optString("price_cn");
        } else {
            return "\u50F9\u683C\uFF1A$" + storeDiamondList.optJSONObject(position).optString("price");
        }
    }

    @Override
    public int buttonCount(int position) {
        return 0;
    }

    @Override
    public int btnImage(int position, int button) {
        return 0;
    }

    @Override
    public void onButtonClick(int position, int button) {

    }

    @Override
    public void onRowClick(int position) {
        if(getContext() == null){
            return;
        }
        Global global = Global.getInstance(getContext());

        // Both purchase paths use the tapped entry's product_id_android.
        if (global.isChinaVersion()) {
            global.startWechatOrder(storeDiamondList.optJSONObject(position).optString("product_id_android"), null, this, getActivity(), true, true);
        } else {
            global.buyDiamondIab(storeDiamondList.optJSONObject(position).optString("product_id_android"), getActivity());
        }
    }
}
