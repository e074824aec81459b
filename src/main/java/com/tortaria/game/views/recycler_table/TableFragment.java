/*
 * Abstract fragment that serves as the TableDataSource for its own TableAdapter and shows it in a
 * vertical RecyclerView with dividers between rows. The adapter is created in onCreate, so the
 * protected adapter field is set before onCreateView attaches it to the view.
 */
package com.tortaria.game.views.recycler_table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;
import com.tortaria.game.fragments.ArgumentFragment;

public abstract class TableFragment extends ArgumentFragment
    implements
        TableDataSource
{
    protected TableAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new TableAdapter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the root of fragment_recycler_view to be a RecyclerView.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        view.setAdapter(adapter);
        view.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        view.addItemDecoration(new DividerItemDecoration(inflater.getContext(), LinearLayoutManager.VERTICAL));
        return view;
    }
}
