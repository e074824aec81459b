/*
 * Sheet-style screen that inflates a layout with a title image and a content frame. It takes the
 * title drawable and the first content fragment from subclasses, and hands the frame id and
 * content to the inherited child-embedding hooks.
 */
package com.tortaria.game.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.R;

public abstract class SheetFragment extends FirstLevelFragment {

    protected ImageView ivTitle;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sheet, container, false);
        ivTitle = view.findViewById(R.id.iv_title);
        updateTitleImage();

        return view;
    }

    @Override
    protected Fragment getInitialChild() {
        return getInitialContent();
    }

    public void updateTitleImage() {
        // Only valid after onCreateView has assigned ivTitle; subclasses can call it again to
        // switch the title.
        ivTitle.setImageResource(getTitleImage());
    }

    protected abstract Fragment getInitialContent();

    protected abstract int getTitleImage();

    @Override
    protected int getContentFrame() {
        return R.id.content_frame;
    }
}
