package com.tortaria.game.views.recycler_table;

/**
 * Content of the rows shown by TableAdapter: a tag field and a content field per row.
 */
public interface TableDataSource {
    int getRowCount();

    String getTagText(int row);

    String getContentText(int row);

    int getTagBgColor(int row);

    int getTagTextColor(int row);

    int getContentBgColor(int row);

    int getContentTextColor(int row);

    void onRowClick(int row);
}
