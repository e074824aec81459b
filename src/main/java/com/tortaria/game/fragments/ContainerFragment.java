/*
 * Hosts one child fragment at a time in a frame whose id subclasses supply. On first creation it
 * embeds the initial child. If children already exist, as after recreation, it only refreshes
 * child-dependent UI, and each later child attach triggers that refresh too.
 */
package com.tortaria.game.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

public class ContainerFragment extends ArgumentFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty child manager means a fresh start; restored children must not be replaced by a
        // new initial child.
        if (getChildFragmentManager().getFragments().isEmpty()) {
            embedInitialChild();
        }
        else {
            _updateChildDependentUI(null);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        _updateChildDependentUI(fragment);
    }

    @Nullable
    protected Fragment getCurrentChild() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments.isEmpty()) {
            return null;
        }

        return fragments.get(fragments.size()-1);
    }

    protected final void embedChild(@Nullable Fragment fragment) {
        if (fragment == null) {
            return;
        }

        // replace removes whatever already sits in the frame; allowing state loss lets this run
        // even after state is saved, though the change may then not be restored.
        getChildFragmentManager()
                .beginTransaction()
                .replace(getContentFrame(), fragment)
                .commitAllowingStateLoss();
    }

    @Nullable
    protected Fragment getInitialChild() {
        return null;
    }

    protected final void embedInitialChild() {
        embedChild(getInitialChild());
    }

    private void _updateChildDependentUI(@Nullable Fragment fragment) {
        if (fragment == null) {
            fragment = getCurrentChild();
        }

        if (fragment == null) {
            return;
        }

        updateChildDependentUI(fragment);
    }

    protected void updateChildDependentUI(@NonNull Fragment fragment) {

    }

    protected int getContentFrame() {
        return 0;
    }
}
