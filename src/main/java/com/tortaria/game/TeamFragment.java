/*
 * Sheet page for choosing a team, with TeamInnerFragment as its content. Creating it clears the
 * shared abilities selection in Global, so each new page starts with an empty team. Pressing back
 * is reported to the hosting activity through TeamFragmentListener.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

import org.jetbrains.annotations.NotNull;

public class TeamFragment extends SheetFragment {
    public TeamFragmentListener listener;

    @NotNull
    public static TeamFragment newInstance(){
        return new TeamFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getContext() == null){
            return;
        }
        // Empties the selection that TeamInnerFragment reads and edits, so the slots start blank.
        Global.getInstance(getContext()).abilities.clear();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // The host activity must implement TeamFragmentListener; attaching to any other context
        // throws a RuntimeException right away.
        if (context instanceof TeamFragmentListener) {
            this.listener = (TeamFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TeamFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected Fragment getInitialContent() {
        return TeamInnerFragment.newInstance();
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_backpack;
    }

    @Override
    public int getLeftBtnMode() {
        return 1;
    }

    @Override
    public int getRightBtnMode() {
        return 0;
    }

    @Override
    public boolean onBackPressed() {
        if (listener != null) {
            listener.backFromTeamPage();
        }
        // Back always counts as handled, even after onDetach has cleared the listener and nothing
        // is notified.
        return true;
    }

    public interface TeamFragmentListener {
        void backFromTeamPage();
    }
}
