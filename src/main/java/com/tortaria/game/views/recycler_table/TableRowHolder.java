/*
 * View holder that finds a table row's two cell containers and their text views once, so
 * TableAdapter can color and fill them on each bind.
 */
package com.tortaria.game.views.recycler_table;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;

class TableRowHolder extends RecyclerView.ViewHolder {
    ConstraintLayout tagField;
    ConstraintLayout contentField;
    TextView tvTag;
    TextView tvContent;
    /**
     * The constructor takes a TableRow, so TableAdapter casts the inflated view before building
     * the holder.
     */
    TableRowHolder(@NonNull TableRow itemView) {
        super(itemView);
        tagField = itemView.findViewById(R.id.iv_pic);
        contentField = itemView.findViewById(R.id.content_field);
        tvTag = itemView.findViewById(R.id.tv_table_tag);
        tvContent = itemView.findViewById(R.id.tv_table_content);
    }
}
