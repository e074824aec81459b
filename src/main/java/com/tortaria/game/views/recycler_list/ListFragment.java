package com.tortaria.game.views.recycler_list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;
import com.tortaria.game.fragments.ArgumentFragment;

/**
 * List screen backed by a RecyclerView with a vertical LinearLayoutManager.
 *
 * Each row shows a picture, an optional icon, a title, a detail text and a
 * button column with up to two buttons; an optional header row comes first.
 */
public abstract class ListFragment extends ArgumentFragment
    implements
        ListDataSource
{
    protected ListAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once in onCreate, so each view recreated in onCreateView reuses the same adapter
        // and data source.
        adapter = new ListAdapter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        view.setAdapter(adapter);
        // Rows are laid out as a vertical list.
        view.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return view;
    }
}
