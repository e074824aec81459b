/*
 * Plays a YouTube video, identified by an id from the arguments, in a player view that forms the
 * fragment's root, and tells the host when the video ends. The view is inflated, registered with
 * the fragment's lifecycle and initialized. Once initialized, a listener loads the video when the
 * player is ready and watches for the ended state. As with the local video fragment, the host
 * context must implement the listener interface.
 */
package com.tortaria.game.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.tortaria.game.R;
import com.tortaria.game.libs.YoutubePlayerViewCompat;

import org.jetbrains.annotations.NotNull;

public class YoutubeFragment extends ArgumentFragment {

    private static final String ARG_VIDEO_ID = "video_id";

    private String videoId;

    private YoutubeFragmentListener listener;

    public static YoutubeFragment newInstance(String videoId) {
        YoutubeFragment fragment = new YoutubeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_ID, videoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if (getArguments() != null) {
            videoId = getArguments().getString(ARG_VIDEO_ID);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The layout root must be the compat player view for this cast to succeed.
        YoutubePlayerViewCompat playerView = (YoutubePlayerViewCompat) inflater.inflate(
                R.layout.fragment_youtube,
                container,
                /* attachToRoot= */ false
        );
        // Registering the view lets it receive this fragment's lifecycle events, which is why the
        // compat subclass implements LifecycleObserver.
        getLifecycle().addObserver(playerView);

        // disable web ui elements
        playerView.getPlayerUIController().showUI(false);

        playerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(@NotNull final YouTubePlayer youTubePlayer) {
                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // Starts from second 0 once the player reports ready; videoId was set
                        // earlier by loadArguments.
                        youTubePlayer.loadVideo(videoId, 0);
                    }

                    @Override
                    public void onStateChange(@NotNull PlayerConstants.PlayerState state) {
                        // Only the ENDED state matters; other state changes are ignored.
                        if (state.equals(PlayerConstants.PlayerState.ENDED)) {
                            if (listener != null) {
                                listener.onVideoFinished();
                            }
                        }
                    }
                });
            }
        }, true);

        return playerView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof YoutubeFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement YoutubeFragmentListener");
        }
        // Kept until onDetach, which clears it so that late state changes reach no detached host.
        listener = (YoutubeFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface YoutubeFragmentListener {
        void onVideoFinished();
    }
}
