/*
 * Lets the user pick a playback speed on a tick seek bar whose index i stands for entry i of
 * AudioPlayer.getSupportedSpeed(). updateSpeedSelection moves the thumb to the session's current
 * speed when the controller appears, when the dialog is shown again or when the playback state
 * changes. User moves in onSeeking send the chosen speed back through the transport controls. The
 * state callback is registered in onResume and unregistered in onPause.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.AudioPlayerHelper;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import de.berlinerzeitung.areader.R;

public class PlayerSpeedDialog extends AudioDialogFragment implements View.OnClickListener, OnSeekChangeListener, AudioPlayerHelper.MediaControllerListener {

    protected BottomSheetBehavior behavior;

    private View rootView;
    private View closeButton;
    private IndicatorSeekBar speedSeekBar;

    private void updateSpeedSelection(MediaControllerCompat mediaController) {
        // Without a controller or a playback state, the bar is disabled and parked on the default
        // speed index.
        if (mediaController == null || mediaController.getPlaybackState() == null) {
            speedSeekBar.setEnabled(false);
            speedSeekBar.setProgress(AudioPlayer.getDefaultSpeedIndex(getContext()));
        } else {
            speedSeekBar.setEnabled(true);

            float speed = mediaController.getPlaybackState().getPlaybackSpeed();
            float[] speedValues = AudioPlayer.getSupportedSpeed(getContext());
            // Uses exact float matching; if no supported speed equals the current one, the thumb
            // keeps its previous position.
            for (int i = 0; i < speedValues.length; i++) {
                if (speedValues[i] == speed) {
                    speedSeekBar.setProgress(i);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss();
        }
    }

    /**
     * A tick the user moves to becomes the session's playback speed: the tick index picks the
     * speed from getSupportedSpeed(). Moves made by updateSpeedSelection are not sent back.
     */
    @Override
    public void onSeeking(SeekParams seekParams) {
        if (!seekParams.fromUser)
            return;

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        float[] speedValues = AudioPlayer.getSupportedSpeed(getContext());
        // The bound check skips ticks beyond the supported speeds, so a bar with more ticks than
        // speeds cannot index past the array.
        if (mediaController != null && seekParams.thumbPosition < speedValues.length) {
            mediaController.getTransportControls().setPlaybackSpeed(speedValues[seekParams.thumbPosition]);
        }
    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The p4p_audio_playerSpeed_showFromBottom resource picks a BottomSheetDialog over the
        // parent class's dialog.
        final boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_playerSpeed_showFromBottom);
        Dialog dialog;

        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        if (showFromBottom) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    BottomSheetDialog d = (BottomSheetDialog) dialog;
                    FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                    behavior = BottomSheetBehavior.from(bottomSheet);

                    // The sheet opens expanded and skips the collapsed step; unlike the mobile
                    // data dialog, its hideable setting is left as it is.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setSkipCollapsed(true);
                }
            });
        }

        // Returning false leaves every key, including back, to the dialog's default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_player_speed, container, false);
        closeButton = rootView.findViewById(R.id.p4p_audio_playerSpeed_CloseButton);
        closeButton.setOnClickListener(this);
        speedSeekBar = rootView.findViewById(R.id.p4p_audio_playerSpeed_seekBar);
        speedSeekBar.setOnSeekChangeListener(this);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (! hidden) {
            // Rereads the speed when the dialog becomes visible again, since state changes may
            // have been missed while it was hidden.
            updateSpeedSelection(MediaControllerCompat.getMediaController(getActivity()));
        }
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        updateSpeedSelection(mediaController);
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    private MediaControllerCompat.Callback playbackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Ignores the passed state and rereads it from the activity's controller, so this path
            // shares the null checks of updateSpeedSelection.
            updateSpeedSelection(MediaControllerCompat.getMediaController(getActivity()));
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        AudioPlayerHelper.unregisterCallback(getActivity(), this, playbackCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (BaseMediaBrowserService.getPlayer() == null)
            this.dismiss();

        if (getActivity() != null) {
            AudioPlayerHelper.registerCallback(getActivity(), this, playbackCallback);
        }
    }

}
