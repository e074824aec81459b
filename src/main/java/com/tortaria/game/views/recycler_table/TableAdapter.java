/*
 * Adapter that builds one table_row per data row of a TableDataSource and colors and fills its tag
 * and content cells by position. Each row view carries its position as a tag. As the shared click
 * listener, the adapter reads that tag back, plays the click sound and reports onRowClick.
 */
package com.tortaria.game.views.recycler_table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.Global;
import com.tortaria.game.R;

public class TableAdapter extends RecyclerView.Adapter<TableRowHolder>
        implements
        View.OnClickListener
{
    private TableDataSource dataSource;

    TableAdapter(TableDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @NonNull
    @Override
    public TableRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_row, parent, false);
        // The cast requires the root of table_row to be a TableRow.
        return new TableRowHolder((TableRow) view);
    }

    @Override
    public void onBindViewHolder(@NonNull TableRowHolder holder, int position) {
        holder.tagField.setBackgroundColor(dataSource.getTagBgColor(position));
        holder.contentField.setBackgroundColor(dataSource.getContentBgColor(position));

        holder.tvTag.setTextColor(dataSource.getTagTextColor(position));
        holder.tvContent.setTextColor(dataSource.getContentTextColor(position));

        holder.tvTag.setText(dataSource.getTagText(position));
        holder.tvContent.setText(dataSource.getContentText(position));

        // The tag is rewritten on every bind because recycled views move between positions.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return dataSource.getRowCount();
    }

    @Override
    public void onClick(View v) {
        Global.getInstance(v.getContext()).playSound(R.raw.btn_click);

        int row = (int) v.getTag();
        dataSource.onRowClick(row);
    }
}
