/*
 * Adapter that turns a ListDataSource into RecyclerView rows, with an optional header at adapter
 * position 0. When the header exists, positions are shifted by one so the data source sees row
 * indexes starting at 0. Each row's background and two buttons carry their row index as a tag. The
 * adapter itself handles their clicks: background taps go to onRowClick with a click sound, and
 * button taps go to onButtonClick with the button id.
 */
package com.tortaria.game.views.recycler_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.Global;
import com.tortaria.game.R;

public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements
        View.OnClickListener
{
    private static final int VIEW_TYPE_NORMAL_ROW = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private ListDataSource dataSource;

    ListAdapter(ListDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return dataSource.onCreateHeaderHolder(parent);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);
        return new ListRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (dataSource.hasHeader() && position == 0) {
            dataSource.onBindHeader(holder);
            return;
        }

        // For example, with a header, adapter position 3 maps to data row 2; without one it maps
        // to row 3.
        int idx = dataSource.hasHeader() ? (position - 1) : position;
        ListRowHolder realHolder = (ListRowHolder) holder;
        realHolder.bgView.setBackgroundColor(dataSource.getBgColor(idx));
        // Tags let the shared onClick recover the row without a reference per holder. They are
        // rewritten on each bind because holders are recycled between positions.
        realHolder.bgView.setTag(idx);
        realHolder.btn1.setTag(idx);
        realHolder.btn2.setTag(idx);

        realHolder.bgView.setOnClickListener(this);
        realHolder.btn1.setOnClickListener(this);
        realHolder.btn2.setOnClickListener(this);

        realHolder.ivPic.setImageDrawable(dataSource.getPic(idx));
        realHolder.ivFbIcon.setVisibility(dataSource.showFbIcon(idx) ? View.VISIBLE : View.INVISIBLE);
        realHolder.tvTitle.setText(dataSource.getTitle(idx));
        realHolder.tvDetail.setText(dataSource.getDetail(idx));

        // Counts other than 1 or 2, including 0, hide the whole button column, and with 1 only the
        // first button shows. Each image comes from btnImage, keyed by the button's view id.
        switch (dataSource.buttonCount(idx)) {
            default: {
                realHolder.btnColumn.setVisibility(View.GONE);
                break;
            }

            case 1: {
                realHolder.btnColumn.setVisibility(View.VISIBLE);
                realHolder.btn1.setVisibility(View.VISIBLE);
                realHolder.btn2.setVisibility(View.GONE);
                realHolder.btn1.setImageResource(dataSource.btnImage(idx, R.id.list_btn_1));
                break;
            }

            case 2: {
                realHolder.btnColumn.setVisibility(View.VISIBLE);
                realHolder.btn1.setVisibility(View.VISIBLE);
                realHolder.btn2.setVisibility(View.VISIBLE);

                realHolder.btn1.setImageResource(dataSource.btnImage(idx, R.id.list_btn_1));
                realHolder.btn2.setImageResource(dataSource.btnImage(idx, R.id.list_btn_2));
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (dataSource.hasHeader() && position == 0) {
            return VIEW_TYPE_HEADER;
        }

        return VIEW_TYPE_NORMAL_ROW;
    }

    @Override
    public int getItemCount() {
        // For example, 5 data rows plus a header give 6 items.
        return dataSource.getRowCount() + (dataSource.hasHeader() ? 1 : 0);
    }

    @Override
    public void onClick(View v) {
        // Views with other ids are ignored. Only background taps play a sound here; button taps go
        // straight to onButtonClick.
        switch (v.getId()) {
            case R.id.bg_view: {
                Global.getInstance(v.getContext()).playSound(R.raw.btn_click);
                int row = (int) v.getTag();
                dataSource.onRowClick(row);
                break;
            }

            case R.id.list_btn_1:
            case R.id.list_btn_2: {
                int row = (int) v.getTag();
                dataSource.onButtonClick(row, v.getId());
                break;
            }
        }
    }
}
