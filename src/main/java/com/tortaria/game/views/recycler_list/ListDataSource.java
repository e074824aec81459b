package com.tortaria.game.views.recycler_list;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Content of the rows shown by ListAdapter. Positions are data rows, the header excluded.
 */
public interface ListDataSource {
    int getRowCount();

    boolean hasHeader();

    RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent);

    void onBindHeader(RecyclerView.ViewHolder holder);

    int getBgColor(int position);

    Drawable getPic(int position);

    String getTitle(int position);

    String getDetail(int position);

    boolean showFbIcon(int position);

    /**
     * @return 1 or 2 shows that many buttons; any other count hides the button column.
     */
    int buttonCount(int position);

    /**
     * @param button View id of the button, R.id.list_btn_1 or R.id.list_btn_2.
     * @return Drawable id of the button image.
     */
    int btnImage(int position, int button);

    /**
     * @param button View id of the clicked button.
     */
    void onButtonClick(int position, int button);

    void onRowClick(int position);
}
