/*
 * Plays a local video, given by path, in a VideoView that is the fragment's root view, and tells
 * the host activity when playback completes. The playback position is saved on pause and restored
 * on resume. The host must implement the listener interface or attaching fails.
 */
package com.tortaria.game.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.tortaria.game.R;

public class VideoFragment extends ArgumentFragment implements MediaPlayer.OnCompletionListener {

    private static final String ARG_VIDEO_PATH = "videoPath";

    private String videoPath;
    /**
     * Milliseconds into the video, kept across pause and resume; starts at zero.
     */
    private int position = 0;

    private VideoFragmentListener listener;

    public static VideoFragment newInstance(String videoPath) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, videoPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if (getArguments() != null) {
            videoPath = getArguments().getString(ARG_VIDEO_PATH);
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    public void onPause() {
        super.onPause();
        if (getView() == null) {
            return;
        }
        // Works because the inflated layout's root is the VideoView itself.
        position = ((VideoView) getView()).getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }

        VideoView videoView = (VideoView) getView();
        videoView.setOnCompletionListener(this);
        // The path is set again on every resume, then seeking to the saved position continues
        // where playback stopped.
        videoView.setVideoPath(videoPath);
        videoView.seekTo(position);
        videoView.start();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the listener interface fails fast with a RuntimeException.
        if (!(context instanceof VideoFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement VideoFragmentListener");
        }
        listener = (VideoFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a completion after detach reaches no stale host.
        listener = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onVideoFinished();
        }
    }

    public interface VideoFragmentListener {
        void onVideoFinished();
    }
}
