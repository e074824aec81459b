/*
 * View holder that looks up the parts of an inflated list_row once, so ListAdapter can set them on
 * every rebind without searching the view tree again.
 */
package com.tortaria.game.views.recycler_list;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;

class ListRowHolder extends RecyclerView.ViewHolder {
    View bgView;
    ImageView ivPic;
    ImageView ivFbIcon;
    TextView tvTitle;
    TextView tvDetail;
    View btnColumn;
    ImageButton btn1;
    ImageButton btn2;

    /**
     * The layout must contain each of these ids, because ListAdapter uses every field without null
     * checks.
     */
    ListRowHolder(@NonNull View itemView) {
        super(itemView);
        bgView = itemView.findViewById(R.id.bg_view);
        ivPic = itemView.findViewById(R.id.iv_pic);
        ivFbIcon = itemView.findViewById(R.id.iv_fb_icon);
        tvTitle = itemView.findViewById(R.id.tv_title);
        tvDetail = itemView.findViewById(R.id.tv_detail);
        btnColumn = itemView.findViewById(R.id.button_column);
        btn1 = itemView.findViewById(R.id.list_btn_1);
        btn2 = itemView.findViewById(R.id.list_btn_2);
    }
}
