/*
 * Base fragment that runs the overridable loadArguments hook from both onAttach and onCreate, so
 * subclasses can copy argument values into fields.
 */
package com.tortaria.game.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ArgumentFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Runs before onCreate, so the hook fires twice; overrides must tolerate repeats.
        loadArguments();
    }

    /**
     * Load the arguments passed to this fragment. Subclasses override this.
     */
    public void loadArguments() {

    }
}
