/*
 * Base activity that hosts fragments in a frame named by the subclass and takes background music
 * settings from the current fragment. On first creation it embeds the subclass's initial fragment.
 * When the fragment manager has already restored fragments, it only refreshes the subclass UI.
 * Each fragment attach refreshes the UI for that fragment and calls startBgm, so getBgmMode and
 * getBgmResId are read against the newest fragment.
 */
package com.tortaria.game.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.R;
import com.tortaria.game.fragments.BgmFragment;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class ContainerActivity extends BgmActivity {
    /**
     * Fragment container activity.
     * Will show Fragment in the 'frameId'.
     * When activity started, show the initial Fragment.
     *
     * @param savedInstanceState Saved activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // A non-empty list means fragments came back from saved state, so embedding the initial
        // one again is skipped.
        if (getSupportFragmentManager().getFragments().isEmpty()) {
            embedInitialContent();
        } else {
            _updateContentBasedUI(null);
        }
    }

    @Override
    protected int getBgmMode() {
        // With no fragment, or a fragment that is not a BgmFragment, the mode falls back to 1 and
        // the track falls back to main_bgm.
        if (getCurrentFragment() instanceof BgmFragment)
            return ((BgmFragment) getCurrentFragment()).getBgmMode();
        else
            return 1;
    }

    @Override
    protected int getBgmResId() {
        if (getCurrentFragment() instanceof BgmFragment)
            return ((BgmFragment) getCurrentFragment()).getBgmResId();
        else
            return R.raw.main_bgm;
    }

    protected abstract int getLayoutId();
    protected abstract int getFrameId();

    /**
     * Null means use the current fragment, so subclasses never receive null; with no fragment at
     * all nothing happens.
     */
    private void _updateContentBasedUI(@Nullable Fragment fragment) {
        if (fragment == null)
            fragment = getCurrentFragment();

        if (fragment == null)
            return;

        updateContentBasedUI(fragment);
    }

    protected abstract void updateContentBasedUI(@NonNull Fragment fragment);
    protected abstract Fragment getInitialFragment();

    protected final void embedFragment(Fragment fragment) {
        // replace removes the fragments already in the frame before adding the new one.
        getSupportFragmentManager().beginTransaction()
                .replace(getFrameId(), fragment)
                .commitAllowingStateLoss();
    }

    protected final void embedInitialContent() { embedFragment(getInitialFragment()); }

    /**
     * Get current showing fragment.
     * @return Current fragment.
     */
    protected @Nullable final Fragment getCurrentFragment() {
        // The last entry of the manager's list counts as current; the list covers every fragment
        // the manager holds, not only those in the frame.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list.isEmpty())
            return null;
        else
            return list.get(list.size() - 1);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Passes the attaching fragment directly rather than looking it up through
        // getCurrentFragment.
        _updateContentBasedUI(fragment);

        startBgm();
    }
}
