/*
 * Shows a compact player strip that mirrors the activity's media session and sends transport
 * commands back to it. A MediaControllerCompat.Callback fills the title and ressort texts from
 * metadata. It also drives the progress bar, the play/pause toggle and an error view from the
 * playback state. onResume registers that callback through AudioPlayerHelper and onPause
 * unregisters it. onMediaControllerCreated pushes the controller's current state and metadata
 * through the same callback, so the strip is filled without waiting for a change.
 */
package com.obnomex.audio.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioPlayerHelper;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.baseapp.audio.MMFullPlayerActivity;
import com.obnomex.baseapp.audio.MMMiniPlayerFragment;

import de.berlinerzeitung.areader.R;

/**
 * Compact player strip. It stays hidden until metadata whose getDescription() is non-null arrives.
 */
public abstract class BaseMiniPlayerFragment extends Fragment implements View.OnClickListener, AudioPlayerHelper.MediaControllerListener {

    private View rootView;
    private View closeButton;
    private ProgressBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View openButton;
    private View errorLayout;
    private View textsLayout;

    private TextView ressortTextView;
    private TextView titleTextView;

    /**
     * Used both by the session registration and by onMediaControllerCreated; its handlers write to
     * the views assigned in onCreateView.
     */
    private MediaControllerCompat.Callback playbackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null && metadata.getDescription() != null) {
                rootView.setVisibility(View.VISIBLE);

                CharSequence title = metadata.getDescription().getTitle();

                // The description title wins. The display-title key is read only when that title
                // is null or empty, and with neither the title view is hidden.
                if (title == null || title.length() == 0) {
                    title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }

                if (title != null && title.length() > 0) {
                    titleTextView.setText(title);
                    titleTextView.setVisibility(View.VISIBLE);
                } else {
                    titleTextView.setText(null);
                    titleTextView.setVisibility(View.GONE);
                }

                // The ressort comes only from the service's custom key; a null or empty value
                // hides its view.
                CharSequence ressort = metadata.getText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_RESSORT);
                if (ressort != null && ressort.length() > 0) {
                    ressortTextView.setText(ressort);
                    ressortTextView.setVisibility(View.VISIBLE);
                } else {
                    ressortTextView.setText(null);
                    ressortTextView.setVisibility(View.GONE);
                }
            } else {
                rootView.setVisibility(View.GONE);
                titleTextView.setText(null);
                titleTextView.setVisibility(View.GONE);

                ressortTextView.setText(null);
                ressortTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // With no state extras, the bar is reset to 0 only when getPosition() is positive. Otherwise it
            // keeps its last progress.
            if (state == null || state.getExtras() == null) {
                if (state != null && state.getPosition() > 0) {
                    progressBar.setProgress(0);
                }
            } else {
                // If a key is missing, position falls back to 0 and duration to 1000.
                long position = state.getExtras().getLong(BaseMediaBrowserService.EXTRAS_PLAYBACK_POSITION, 0);
                long duration = state.getExtras().getLong(BaseMediaBrowserService.EXTRAS_PLAYBACK_DURATION, 1000);

                // Multiplying before dividing keeps precision in long arithmetic. For example,
                // with position 30000, duration 120000 and a bar max of 100, this gives 3000000 /
                // 120000 = 25.
                long scaledPosition = (position * progressBar.getMax()) / duration;

                progressBar.setProgress((int) scaledPosition);
            }

            // An error shows the error layout and a tinted play button, playing shows pause, and
            // every other state, including null, shows play. INVISIBLE rather than GONE keeps both
            // buttons' space in the layout.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_ERROR) {
                showErrorState();

                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            } else if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                showIdleState();

                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                showIdleState();

                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void showIdleState() {
        playButton.setColorFilter(null);
        errorLayout.setVisibility(View.INVISIBLE);
        textsLayout.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.VISIBLE);
    }

    private void showErrorState() {
        // Tints the play button with the disabled colour and swaps the texts and open button for
        // the error layout; showIdleState undoes each of these four changes.
        playButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.p4p_audio_miniPlayer_disabledColor));
        errorLayout.setVisibility(View.VISIBLE);
        textsLayout.setVisibility(View.INVISIBLE);
        openButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            // Commands go through the controller attached to the hosting activity, looked up at
            // click time.
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
        } else if (v == openButton) {
            // The cast needs this instance to be an MMMiniPlayerFragment; any other subclass would
            // throw ClassCastException here.
            Fragment fragment = (MMMiniPlayerFragment) this;
            Intent intent = new Intent(fragment.getContext(), MMFullPlayerActivity.class);
            fragment.getActivity().startActivity(intent);
        } else if (v == pauseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
        } else if (v == playButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_mini_player, container, false);
        progressBar = rootView.findViewById(R.id.p4p_audio_progressBar);
        closeButton = rootView.findViewById(R.id.p4p_audio_closeButton);
        closeButton.setOnClickListener(this);
        openButton = rootView.findViewById(R.id.p4p_audio_openButton);
        openButton.setOnClickListener(this);
        playButton = rootView.findViewById(R.id.p4p_audio_playButton);
        playButton.setOnClickListener(this);
        pauseButton = rootView.findViewById(R.id.p4p_audio_pauseButton);
        pauseButton.setOnClickListener(this);
        errorLayout = rootView.findViewById(R.id.p4p_audio_errorLayout);
        textsLayout = rootView.findViewById(R.id.p4p_audio_textsLayout);
        ressortTextView = rootView.findViewById(R.id.p4p_audio_ressortTextView);
        titleTextView = rootView.findViewById(R.id.p4p_audio_titleTextView);

        // Starts hidden; onMetadataChanged shows the strip once metadata with a description
        // arrives.
        rootView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // Replays the controller's current state, then its metadata, so a strip created
        // mid-playback shows the right buttons, progress and texts at once.
        playbackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        playbackCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume and uses the same callback instance.
        AudioPlayerHelper.unregisterCallback(getActivity(), this, playbackCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any error view left from before the pause; the next STATE_ERROR shows it again.
        showIdleState();

        if (getActivity() != null) {
            AudioPlayerHelper.registerCallback(getActivity(), this, playbackCallback);
        }
    }

}
