/*
 * Turns media session transport actions, hardware media-button intents, audio focus changes and
 * item-changed events from the event bus into calls on the shared static player from
 * BaseMediaBrowserService, and into updates of the owning service's session, foreground state,
 * noisy-audio receiver and playback state. Every path that starts or resumes sound first calls
 * requestAudioFocus and does nothing further if focus is not granted. Those paths then follow a
 * fixed order: start the service, activate the session, act on the player, register the
 * becoming-noisy receiver, update the foreground state, publish the playback state. createMetaData
 * publishes text metadata at once and publishes it again with artwork when Glide delivers the
 * image. mPlayOnAudioFocus links a transient focus loss to the later focus gain.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implementor of {@link MediaSessionCompat.Callback} to handle all incoming media actions
 */
public class MediaSessionCallback extends MediaSessionCompat.Callback implements AudioManager.OnAudioFocusChangeListener, EventListener {


    /*==============================================================================================
    DATA MEMBERS
    ==============================================================================================*/

    /**
     * Tag for debugging
     */
    private final static String DBG_TAG = MediaSessionCallback.class.getSimpleName();

    /**
     * Hold parent of callback
     */
    protected WeakReference<BaseMediaBrowserService> mService;

    /**
     * Define if audio playback has been paused by a transient audio focus loss
     * this is used to restart playback, once audio focus has been gained again
     */
    private boolean mPlayOnAudioFocus = false;


    /*==============================================================================================
    CONSTRUCTORS
    ==============================================================================================*/

    public MediaSessionCallback(BaseMediaBrowserService service) {

        super();

        // Held weakly so this callback does not keep the service reachable by itself.
        mService = new WeakReference<BaseMediaBrowserService>(service);

        // From here on, uiEvent is called on each item-changed dispatch and rebuilds the session
        // metadata for the player's current item.
        EventBus.register(AudioPlayer.EV_AUDIO_PLAYER_ITEM_CHANGED, this);
    }


    /*==============================================================================================
    HELPERS
    ==============================================================================================*/

    private void createMetaData(MediaItem item) {

        // A null item clears the session metadata instead; the foreground update at the end of the
        // method runs in both branches.
        if (item != null) {

            // Create builder for metadata
            final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            // Formatter to generate a date string for the metadata
            SimpleDateFormat sdfXmlDate = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZ", Locale.getDefault());

            // Custom metadata
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getMediaId());
            // Title, subtitle and description go under the display keys here and again under the
            // public TITLE and ARTIST keys below, so readers of either key set see the same text.
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getDescription());
            // Section and parent name use custom keys defined on BaseMediaBrowserService rather
            // than standard MediaMetadataCompat keys.
            builder.putText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_RESSORT, item.getSection());
            builder.putText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_PARENT_NAME, item.getParentName());
            // getLength is taken as seconds and the duration key expects milliseconds: a length of
            // 1800 becomes 1,800,000.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getLength()));

            // Public metadata
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());

            // The date is optional; with the pattern above, 9:05:07 local time on a date formats
            // as e.g. "2020-01-02T9:5:07+0100" (hour and minute unpadded).
            if (item.getDate() != null) {

                builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, sdfXmlDate.format(item.getDate()));
            }

            // Lets the service add or override keys before the text-only metadata is published
            // below.
            getMediaService().customizeMetadata(builder, item);

            // Metadata, still need an image
            if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {

                RequestBuilder<Bitmap> glideRequest = Glide.with(getMediaService()).asBitmap();
                glideRequest.load(item.getImageUrl());
                // The target asks Glide for a bitmap sized 500 by 500 pixels.
                glideRequest.into(new com.bumptech.glide.request.target.SimpleTarget(500, 500) {

                    @Override
                    public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {

                        // Add image to metadata
                        Bitmap bitmap = (Bitmap) resource;

                        // Custom metadata
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getDescription());

                        // Public metadata
                        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());

                        if (item.getDate() != null) {

                            builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, sdfXmlDate.format(item.getDate()));
                        }

                        builder.putText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_RESSORT, item.getSection());
                        builder.putText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_PARENT_NAME, item.getParentName());
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getLength()));
                        // One bitmap serves as both the album art and the display icon.
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);

                        // Notify implementor to customize metadata
                        getMediaService().customizeMetadata(builder, item);

                        // Update session metadata with the image
                        if (getMediaService().getMediaSession() != null) {
                            // Replaces the text-only metadata published synchronously with a
                            // version carrying the artwork.
                            getMediaService().getMediaSession().setMetadata(builder.build());

                            // Get player play state and update foreground play
                            if (BaseMediaBrowserService.getPlayer().isPlaying()) {

                                getMediaService().startForegroundPlay();

                            } else {

                                getMediaService().stopForegroundPlay(false);
                            }
                        }
                    }
                });
            }

            // Publishes the text-only metadata at once, so the session has metadata while the
            // image is still loading.
            if (getMediaService().getMediaSession() != null) {
                getMediaService().getMediaSession().setMetadata(builder.build());
            }

        } else {

            if (getMediaService().getMediaSession() != null) {
                getMediaService().getMediaSession().setMetadata(null);
            }
        }

        // Foreground play follows the player's current state: started while playing, otherwise
        // stopped with false.
        if (getMediaService().getMediaSession() != null) {

            // Get player play state and update foreground play
            if (BaseMediaBrowserService.getPlayer().isPlaying()) {

                getMediaService().startForegroundPlay();

            } else {

                getMediaService().stopForegroundPlay(false);
            }
        }
    }

    /**
     * May return null; only uiEvent, the fast-forward and rewind handlers and part of onStopEvent
     * test for that.
     */
    protected BaseMediaBrowserService getMediaService() {

        return mService.get();
    }


    /*==============================================================================================
    HANDLE DIFFERENT AUDIO FOCUS LOSSES
    ==============================================================================================*/

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:

            // Continue playback if it has been paused
            if (mPlayOnAudioFocus) {

                // Skips the resume when something already restarted playback or there is no
                // current item to play.
                if (!BaseMediaBrowserService.getPlayer().isPlaying()
                    && BaseMediaBrowserService.getPlayer().getCurrentItem() != null) {

                    BaseMediaBrowserService.getPlayer().play();
                    // onPlay requests focus again, activates the session, calls play on the player
                    // itself and publishes STATE_PLAYING.
                    onPlay();
                }
            }

            // Cleared on every gain, so a transient loss can trigger at most one automatic resume.
            mPlayOnAudioFocus = false;

            break;


        // Ducking is handled like a transient loss, pausing instead of lowering volume; this
        // matches setWillPauseWhenDucked(true) in requestAudioFocus.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

            // Lost focus for a short time, pause playback
            if (BaseMediaBrowserService.getPlayer().isPlaying()) {

                // Set flag to replay after focus had been regained
                mPlayOnAudioFocus = true;

                BaseMediaBrowserService.getPlayer().pause();
                onPause();
            }

            break;


        case AudioManager.AUDIOFOCUS_LOSS:

            BaseMediaBrowserService.getPlayer().stop(false, -1);
            // A permanent loss leaves mPlayOnAudioFocus untouched and goes through onStopEvent,
            // which abandons focus, stops the service and clears the session metadata.
            onStop();

            break;
        }
    }


    /*==============================================================================================
    OVERRIDDEN METHODS
    ==============================================================================================*/

    @Override
    public void onFastForward() {

        onFastForwardEvent();
    }


    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

        // The superclass gets the intent first; the key-code mapping below runs only when it
        // reports the event as unhandled.
        boolean success = super.onMediaButtonEvent(mediaButtonEvent);

        if (!success) {

            // Only key-down is acted on, so one press triggers one action and the matching key-up
            // is ignored.
            KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                // Pause
                if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {

                    success = onPauseEvent();

                    // Play
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {

                    success = onPlayEvent();

                    // Toggle playback
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

                    // The play/pause toggle chooses by the player's current state.
                    if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                        success = onPauseEvent();
                    } else {
                        success = onPlayEvent();
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {

                    success = onSkipToNextEvent();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {

                    success = onSkipToPreviousEvent();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {

                    success = onFastForwardEvent();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {

                    success = onRewindEvent();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {

                    success = onStopEvent();
                }
            }

        }

        // Key codes not listed above leave success false.
        return success;
    }

    @Override
    public void onPause() {

        onPauseEvent();
    }

    @Override
    public void onPlay() {

        // If focus is denied, nothing changes: no service start, no session activation, no
        // playback.
        if (requestAudioFocus()) {

            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            // Metadata is built here only when the session has none yet; otherwise the existing
            // metadata is kept.
            if (getMediaService().getMediaSession() != null &&
                getMediaService().getMediaSession().getController() != null &&
                getMediaService().getMediaSession().getController().getMetadata() == null) {

                // Check if have item
                MediaItem item;

                // With no loaded item, the player's current guid is looked up and that item is
                // prepared with an empty playlist and no extras.
                if (BaseMediaBrowserService.getPlayer().getCurrentItem() != null) {

                    item = BaseMediaBrowserService.getPlayer().getCurrentItem();
                    createMetaData(item);

                } else {

                    if (getMediaService().getContentManager() != null) {

                        String guid = BaseMediaBrowserService.getPlayer().getCurrentGuid();
                        item = getMediaService().getContentManager().getMediaItemByMediaId(guid);

                        if (item != null) {

                            BaseMediaBrowserService.getPlayer().prepare(item, new ArrayList<>(), null);
                            createMetaData(item);
                        }
                    }
                }
            }

            BaseMediaBrowserService.getPlayer().play();
            // The becoming-noisy receiver is registered on each play and unregistered in the pause
            // and stop paths.
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.becomingNoisyFilter);
            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackState.STATE_PLAYING);
        }
    }


    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {

        // Load media item
        MediaItem item = getMediaService().getContentManager().getMediaItemByMediaId(mediaId);

        if (item == null) {

            // An unknown media id stops the player with STATE_STOPPED and leaves metadata and the
            // session state untouched.
            BaseMediaBrowserService.getPlayer().stop(true, PlaybackState.STATE_STOPPED);

            return;
        }

        ArrayList <MediaItem> items = new ArrayList<MediaItem>();

        // Read playback options from extras
        if (extras != null) {

            // Get requested playback position
            long position = extras.getLong(AudioPlayer.PLAYBACK_POSITION);

            // Resume from previously played position
            if (position == BaseMediaBrowserService.RESUME_POSITION) {

                // Get progress
                int progress = getMediaService().getContentManager().getProgress(item, 100L);
                // The content manager's duration is the fallback when the item length is zero or
                // negative; if both are non-positive, no resume position is computed.
                long duration = TimeUnit.SECONDS.toMillis(item.getLength());

                // Only use progress, when duration valid or can be loaded
                if (duration <= 0) {

                    duration = getMediaService().getContentManager().getDuration(item);
                }

                // Progress between 3 and 97 can be used to play from last position
                if (progress > 3 && progress < 97 && duration > 0) {

                    position = getMediaService().getContentManager().getProgress(item, duration);
                }

                // Writes the resolved position back into the extras, which prepare receives.
                extras.putLong(AudioPlayer.PLAYBACK_POSITION, position);
            }

            // Add items from playlist, if given
            ArrayList <String> guids = extras.getStringArrayList(AudioPlayer.PLAYLIST_KEY);

            // Playlist guids keep their order; guids the content manager cannot resolve are
            // dropped.
            if (guids != null) {

                for (String guidComponent : guids) {

                    MediaItem tempItem = getMediaService().getContentManager().getMediaItemByMediaId(guidComponent);

                    if (tempItem != null) {

                        items.add(tempItem);
                    }
                }

            }
        }

        // Prepare playback
        BaseMediaBrowserService.getPlayer().prepare(item, items, extras);

        // Create meta data from media item
        createMetaData(item);

        // Autoplay defaults to true both when extras are null and when the key is absent.
        boolean startPlay = true;

        if (extras != null) {

            startPlay = extras.getBoolean(AudioPlayer.PLAYBACK_AUTOPLAY, true);
        }

        // Start playback if starting to play is desired
        if (startPlay) {

            onPlay();

        } else {

            // Without autoplay, onPrepare takes focus and activates the session but publishes
            // STATE_PAUSED and leaves foreground play stopped.
            onPrepare();
        }
    }

    @Override
    public void onPrepare() {

        // Same setup as onPlay up to the receiver, but the player is not started and no metadata
        // is built.
        if (requestAudioFocus()) {

            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);

            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.becomingNoisyFilter);
            getMediaService().stopForegroundPlay(false);
            getMediaService().setMediaPlaybackState(PlaybackState.STATE_PAUSED);
        }
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {

        // Preparing by media id is left to the superclass default.
        super.onPrepareFromMediaId(mediaId, extras);
    }

    @Override
    public void onRewind() {

        onRewindEvent();
    }

    @Override
    public void onSeekTo(long position) {

        onSeekToEvent(position);
    }

    /**
     * Returns false when there is no current item or focus is denied; true once a seek or a track
     * change was made.
     */
    protected boolean onSeekToEvent(long position) {

        // Check that there is an active item
        MediaItem item = BaseMediaBrowserService.getPlayer().getCurrentItem();

        if (item == null) {

            return false;
        }

        // Request audio focus
        if (requestAudioFocus()) {

            getMediaService().start();

            // Activates the session only if it is not already active.
            if (!getMediaService().getMediaSession().isActive()) {

                getMediaService().getMediaSession().setActive(true);
            }

            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.becomingNoisyFilter);

            // Check if player was playing
            boolean wasPlaying = BaseMediaBrowserService.getPlayer().isPlaying();

            // Pause and seek
            if (wasPlaying) {

                BaseMediaBrowserService.getPlayer().pause();
            }

            // Negative targets are clamped: rewinding 15,000 ms from position 5,000 gives -10,000,
            // which becomes 0.
            if (position < 0) {

                position = 0;
            }

            // A target past the duration moves to the next track when there is one; e.g.
            // fast-forwarding 15,000 ms at 590,000 of 600,000 gives 605,000. Without a next track,
            // the position goes to seekTo unchanged.
            if (position > BaseMediaBrowserService.getPlayer().getDuration() && BaseMediaBrowserService.getPlayer().canGoToNextTrack()) {

                BaseMediaBrowserService.getPlayer().goToNextTrack();
                createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());

            } else {

                BaseMediaBrowserService.getPlayer().seekTo(position);

                // When paused before the seek, playback stays paused and the published playback
                // state is not changed.
                if (wasPlaying) {

                    BaseMediaBrowserService.getPlayer().play();
                    getMediaService().setMediaPlaybackState(PlaybackState.STATE_PLAYING);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onSetPlaybackSpeed(float speed) {

        onSetPlaybackSpeedEvent(speed);
    }

    @Override
    public void onSkipToNext() {

        onSkipToNextEvent();
    }

    protected boolean onSkipToNextEvent() {

        // Can't go to next, return early
        if (!BaseMediaBrowserService.getPlayer().canGoToNextTrack()) {

            return false;
        }

        // Request audio focus
        if (requestAudioFocus()) {

            getMediaService().start();

            if (!getMediaService().getMediaSession().isActive()) {

                getMediaService().getMediaSession().setActive(true);
            }

            // Go to next track
            BaseMediaBrowserService.getPlayer().goToNextTrack();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.becomingNoisyFilter);
            // Metadata is rebuilt for the item the player moved to.
            createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());

            // STATE_PLAYING is published after the track change whatever the player's own state
            // is.
            getMediaService().setMediaPlaybackState(PlaybackState.STATE_PLAYING);
            return true;
        }

        return false;
    }

    @Override
    public void onSkipToPrevious() {

        onSkipToPreviousEvent();
    }

    /**
     * Mirrors onSkipToNextEvent for the previous track.
     */
    protected boolean onSkipToPreviousEvent() {

        // Can't go to previous, return early
        if (!BaseMediaBrowserService.getPlayer().canGoToPrevTrack()) {

            return false;
        }

        // Request audio focus
        if (requestAudioFocus()) {

            getMediaService().start();

            if (!getMediaService().getMediaSession().isActive()) {

                getMediaService().getMediaSession().setActive(true);
            }

            // Go to previous track
            BaseMediaBrowserService.getPlayer().goToPrevTrack();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.becomingNoisyFilter);
            createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());

            getMediaService().setMediaPlaybackState(PlaybackState.STATE_PLAYING);
            return true;
        }

        return false;
    }

    @Override
    public void onStop() {

        onStopEvent();
    }


    /*==============================================================================================
    HANDLE MEDIA ITEM CHANGES FROM CUSTOM CODE
    ==============================================================================================*/

    /**
     * Default event handler to define if event was handled
     *
     * @param event Event name
     * @param obj   Object passed with event dispatch
     *
     * @return Indicate if event has been handled
     */
    @Override
    public boolean uiEvent(String event, Object obj) {

        // We don't have a reference anymore, return early
        if (getMediaService() == null) {

            return false;
        }

        // Check which event occurred
        if (event.equals(AudioPlayer.EV_AUDIO_PLAYER_ITEM_CHANGED)) {

            // Metadata is rebuilt from the player's current item; a null item clears the session
            // metadata through createMetaData.
            final AudioPlayer player = BaseMediaBrowserService.getPlayer();

            if (player != null) {

                createMetaData(player.getCurrentItem());
            }
        }

        return true;
    }


    /*==============================================================================================
    HANDLE PLAY, PAUSE, PLAYBACK OPTIONS FUNCTIONALITY
    ==============================================================================================*/

    private boolean onFastForwardEvent() {

        // Get skip time set by user
        long skipAmount;

        if (getMediaService() != null) {

            skipAmount = getMediaService().getFastForwardMillis();

        } else {

            skipAmount = TimeUnit.SECONDS.toMillis(15L);
        }

        // Check current time
        long currentTime = BaseMediaBrowserService.getPlayer().getPosition();

        // Seek to new time
        return onSeekToEvent(currentTime + skipAmount);
    }

    /**
     * Returns false only if pausing or updating the service throws; a failing unregister is caught
     * separately, since the receiver may not be registered.
     */
    private boolean onPauseEvent() {

        boolean success = false;

        try {
            BaseMediaBrowserService.getPlayer().pause();

            try {
                getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
            } catch (Throwable e) {
            }

            getMediaService().setMediaPlaybackState(PlaybackState.STATE_PAUSED);
            getMediaService().stopForegroundPlay(false);
            success = true;
        } catch (Throwable e) {
        }

        return success;
    }

    /**
     * The media-button play path: same focus and session steps as onPlay, but no metadata is built
     * when the session has none.
     */
    private boolean onPlayEvent() {

        if (requestAudioFocus()) {

            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            BaseMediaBrowserService.getPlayer().play();

            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.becomingNoisyFilter);
            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackState.STATE_PLAYING);

            return true;
        }

        return false;
    }

    /**
     * Uses the service's rewind setting, or 15,000 ms when the service is gone; e.g. 10,000 minus
     * 15,000 gives -5,000, which onSeekToEvent clamps to 0.
     */
    private boolean onRewindEvent() {

        // Get skip time set by user
        long skipAmount;

        if (getMediaService() != null) {

            skipAmount = getMediaService().getRewindMillis();

        } else {

            skipAmount = TimeUnit.SECONDS.toMillis(15L);
        }

        // Check current time
        long currentTime = BaseMediaBrowserService.getPlayer().getPosition();

        // Seek to new time
        return onSeekToEvent(currentTime - skipAmount);
    }

    /**
     * Always reports success once the rate is passed to the player.
     */
    private boolean onSetPlaybackSpeedEvent(float speed) {

        BaseMediaBrowserService.getPlayer().setPlaybackRate(speed);

        return true;
    }

    /**
     * Focus is abandoned and foreground play stopped first; progress is persisted before the
     * player is stopped; metadata is cleared last.
     */
    private boolean onStopEvent() {

        releaseAudioFocus();
        getMediaService().stopForegroundPlay(true);

        try {
            if (getMediaService() != null && getMediaService().getContentManager() != null) {
                getMediaService().getContentManager().persistProgress();
            }
            // A failure to persist progress and a failure to unregister are both swallowed in one
            // catch, so one skips the other.
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable e) {
        }

        getMediaService().stopSelf();
        getMediaService().getMediaSession().setActive(false);
        // Whether the player resets is decided by the service's shouldResetOnPlaylistEnd.
        BaseMediaBrowserService.getPlayer().stop(getMediaService().shouldResetOnPlaylistEnd(),
                PlaybackState.STATE_STOPPED);
        getMediaService().setMediaPlaybackState(PlaybackState.STATE_STOPPED);
        getMediaService().getMediaSession().setMetadata(null);

        return true;
    }


    /*==============================================================================================
    HANDLE AUDIO FOCUS
    ==============================================================================================*/

    /**
     * Abandon audio focus for playback of this service
     *
     * @return Success of releasing audio focus for the app
     */
    private boolean releaseAudioFocus() {

        // Always returns true; failures abandoning focus or unregistering the noisy receiver are
        // swallowed.
        AudioManager audioManager = (AudioManager) getMediaService().getSystemService
                (Context.AUDIO_SERVICE);

        try {

            if (audioManager != null) {

                audioManager.abandonAudioFocus(this);
            }

            // The receiver is unregistered here as well, so callers that unregister afterwards run
            // into the caught failure.
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable t) {
        }

        return true;
    }

    /**
     * Request audio focus for playback of this service
     *
     * @return Success of getting the audio focus for the app only
     */
    private boolean requestAudioFocus() {

        // Returns true only for AUDIOFOCUS_REQUEST_GRANTED; a delayed grant, a missing
        // AudioManager or any thrown error all yield false.
        AudioManager audioManager = (AudioManager) getMediaService().getSystemService
                (Context.AUDIO_SERVICE);

        try {

            int audioFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

            if (audioManager != null) {

                // API 26 and later use an AudioFocusRequest with media usage and speech content;
                // older versions use the stream-based call on STREAM_MUSIC.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build();


                    AudioFocusRequest focusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(playbackAttributes)
                                    .setOnAudioFocusChangeListener(this)
                                    .setWillPauseWhenDucked(true)
                                    .build();

                    audioFocusResult = audioManager.requestAudioFocus(focusRequest);

                } else {

                    audioFocusResult = audioManager.requestAudioFocus(this, AudioManager
                            .STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            }

            return audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Release resources being held by the MediaSessionCallback
     */
    public void release() {

        // Abandons focus and unregisters the noisy receiver, swallowing any error so release can
        // be called at any point.
        try {
            releaseAudioFocus();
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable t) {
        }
    }
}
