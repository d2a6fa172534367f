/*
 * Shows the full player screen: a date line, header, title and teaser from session metadata, the
 * playback speed label, and a player control view. A MediaControllerCompat.Callback forwards
 * metadata and state to loadMetadata and loadPlaybackState, which subclasses may override along
 * with getLayoutId. onResume registers that callback, attaches mPlayerControl to the service's
 * player and listens for player error events. onPause unregisters the callback and detaches the
 * control.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioPlayerHelper;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import de.berlinerzeitung.areader.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FullPlayerFragment extends Fragment implements View.OnClickListener, AudioPlayerHelper.MediaControllerListener, EventListener {

    protected View mRootView;
    protected View mCloseButton;
    protected View mPlaybackSpeedButton;
    protected TextView mPlaybackSpeedTextView;
    protected TextView mDateTextView;
    protected TextView mHeaderTextView;
    protected TextView mTitleTextView;
    protected TextView mTeaserTextView;
    protected View mPlayerControl;

    /**
     * Subclasses can swap the layout; the date, header, title and teaser views are null-checked
     * because such a layout may omit them.
     */
    protected int getLayoutId() {
        return R.layout.p4p_audio_fragment_full_player;
    }

    /**
     * Forwards to the protected load methods so that subclasses can change how metadata and state
     * are shown.
     */
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            loadMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            loadPlaybackState(state);
        }
    };

    /**
     * Null metadata, or metadata whose getDescription() is null, is treated as no metadata and clears every
     * text.
     */
    protected void loadMetadata(MediaMetadataCompat metadata) {
        if (metadata != null && metadata.getDescription() != null) {
            mRootView.setVisibility(View.VISIBLE);
            mPlayerControl.setVisibility(View.VISIBLE);

            if (mDateTextView != null) {
                CharSequence ressort = metadata.getText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_RESSORT);
                CharSequence parentName = metadata.getText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_PARENT_NAME);
                CharSequence dateStr = metadata.getText(MediaMetadataCompat.METADATA_KEY_DATE);

                // The input pattern expects a form like yyyy-MM-dd'T'H:m:ss followed by a numeric
                // zone such as +0100. The output is the weekday name followed by day, month and
                // year in the device locale.
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZ", Locale.getDefault());
                SimpleDateFormat sdfOutput = new SimpleDateFormat("EEEE, dd.MM yyyy", Locale.getDefault());

                String dateOutput = null;
                if (dateStr != null) {
                    // Any parse or format failure is swallowed, which leaves dateOutput null so
                    // the date part is simply dropped.
                    try { dateOutput = sdfOutput.format(sdfInput.parse(dateStr.toString())); } catch (Throwable t) {}
                }

                // The line is built as "<date>, <parentName> / <ressort>", leaving out the parts
                // that are missing or empty.
                String tempArticleDate = "";

                tempArticleDate += (dateOutput==null ? "" : dateOutput);
                // With only parentName P and ressort R this yields "P / R". With a date D and
                // ressort R but no parentName it yields "D / R", and with all three it yields "D,
                // P / R".
                tempArticleDate += (parentName==null || parentName.length()==0 ? "" : (tempArticleDate.length()==0 ? "" : ", ") + parentName);
                tempArticleDate += (ressort==null || ressort.length()==0 ? "" : (tempArticleDate.length()==0 ? "" : " / ") + ressort);

                if (tempArticleDate != null && tempArticleDate.length() > 0) {
                    mDateTextView.setText(tempArticleDate);
                    mDateTextView.setVisibility(View.VISIBLE);
                } else {
                    mDateTextView.setText(null);
                    mDateTextView.setVisibility(View.GONE);
                }
            }

            // The title from getDescription() takes priority. The display-title key is used only when that
            // title is null or empty. The header and teaser follow the same pattern.
            if (mTitleTextView != null) {
                CharSequence title = metadata.getDescription().getTitle();

                if (title == null || title.length() == 0) {
                    title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }

                if (title != null && title.length() > 0) {
                    mTitleTextView.setText(title);
                    mTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    mTitleTextView.setText(null);
                    mTitleTextView.setVisibility(View.GONE);
                }
            }

            if (mHeaderTextView != null) {
                CharSequence header = metadata.getDescription().getSubtitle();

                if (header == null || header.length() == 0) {
                    header = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                }

                if (header != null && header.length() > 0) {
                    mHeaderTextView.setText(header);
                    mHeaderTextView.setVisibility(View.VISIBLE);
                } else {
                    mHeaderTextView.setText(null);
                    mHeaderTextView.setVisibility(View.GONE);
                }
            }

            if (mTeaserTextView != null) {
                CharSequence teaser = metadata.getDescription().getDescription();

                if (teaser == null || teaser.length() == 0) {
                    teaser = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
                }

                if (teaser != null && teaser.length() > 0) {
                    mTeaserTextView.setText(teaser);
                    mTeaserTextView.setVisibility(View.VISIBLE);
                } else {
                    mTeaserTextView.setText(null);
                    mTeaserTextView.setVisibility(View.GONE);
                }
            }

        } else {

            // The root view's visibility is left unchanged; only the control is hidden, and
            // INVISIBLE keeps its space.
            mPlayerControl.setVisibility(View.INVISIBLE);

            if (mDateTextView != null) {
                mDateTextView.setText(null);
                mDateTextView.setVisibility(View.GONE);
            }
            if (mHeaderTextView != null) {
                mHeaderTextView.setText(null);
                mHeaderTextView.setVisibility(View.GONE);
            }
            if (mTitleTextView != null) {
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
            }
            if (mTeaserTextView != null) {
                mTeaserTextView.setText(null);
                mTeaserTextView.setVisibility(View.GONE);
            }

        }
    }

    protected void loadPlaybackState(PlaybackStateCompat playbackState) {
        // A null state falls back to normal speed 1.
        float rate = 1f;

        if (playbackState != null) {
            rate = playbackState.getPlaybackSpeed();
        }

        updateSpeedText(rate);
    }

    private void updateSpeedText(float speed) {
        // The label array and getSupportedSpeed() are matched by index, so label i names speed i.
        String[] speedValues = getResources().getStringArray(R.array.p4p_audio_player_speed_string_values);
        float[] speedFloats = AudioPlayer.getSupportedSpeed(getContext());

        // index of the current speed, or the array length if it is not supported
        int index;

        // Uses exact float comparison; a speed not in the array leaves index equal to
        // speedFloats.length.
        for (index = 0; index < speedFloats.length; index++) {
            if (speedFloats[index] == speed) {
                break;
            }
        }

        // An index past the label array falls back to the default speed's label. For example, with
        // 5 speeds and no match, index 5 is replaced by getDefaultSpeedIndex.
        if (index < 0 || index >= speedValues.length) {
            index = AudioPlayer.getDefaultSpeedIndex(getContext());
        }

        mPlaybackSpeedTextView.setText(speedValues[index]);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseButton) {
            getActivity().finish();
        } else if (view == mPlaybackSpeedButton) {
            PlayerSpeedDialog speedDialog = new PlayerSpeedDialog();

            speedDialog.show(getActivity().getSupportFragmentManager(), "playerSpeedDialog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);
        mPlaybackSpeedButton = mRootView.findViewById(R.id.p4p_audio_playbackRateButton);
        mPlaybackSpeedButton.setOnClickListener(this);
        mPlaybackSpeedTextView = mRootView.findViewById(R.id.p4p_audio_playbackRateValueTextView);
        mDateTextView = mRootView.findViewById(R.id.p4p_audio_dateTextView);
        mHeaderTextView = mRootView.findViewById(R.id.p4p_audio_headerTextView);
        mTitleTextView = mRootView.findViewById(R.id.p4p_audio_titleTextView);
        mTeaserTextView = mRootView.findViewById(R.id.p4p_audio_teaserTextView);
        mPlayerControl = mRootView.findViewById(R.id.p4p_audio_playerControl);

        // Shows the normal-speed label until a playback state arrives.
        updateSpeedText(1f);
        return mRootView;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // Only metadata is replayed, so the speed label keeps its last value until the next state
        // change.
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    @Override
    public void onPause() {
        super.onPause();

        AudioPlayerHelper.unregisterCallback(getActivity(), this, mPlaybackCallback);

        // Pairs with attachUi in onResume, so the control is bound to the player between resume
        // and pause.
        BaseMediaBrowserService.getPlayer().detachUi(mPlayerControl);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            AudioPlayerHelper.registerCallback(getActivity(), this, mPlaybackCallback);
        }

        BaseMediaBrowserService.getPlayer().attachUi(mPlayerControl);

        // Routes player error events to uiEvent.
        EventBus.register(AudioPlayer.EV_AUDIO_PLAYER_ERROR, this);
    }

    @Override
    public boolean uiEvent(String action, Object sender) {
        // Does nothing and returns false when the fragment is not attached or is being removed,
        // since the dialog needs getActivity().
        if (!isAdded() || isRemoving()) {
            return false;
        }

        // Any other action is ignored but still answered with true.
        if (action.equalsIgnoreCase(AudioPlayer.EV_AUDIO_PLAYER_ERROR)) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.p4p_audio_player_error_title);
            builder.setMessage(R.string.p4p_audio_player_error_message);
            builder.setNeutralButton(R.string.p4p_audio_player_error_button, null);
            Dialog d = builder.create();

            d.show();
        }

        return true;
    }

}
