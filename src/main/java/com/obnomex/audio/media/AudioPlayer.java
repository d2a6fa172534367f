/*
 * Wraps one ExoPlayer instance for a media browser service. It turns the app's media items into
 * progressive sources, concatenated when the playlist has more than one entry, then prepares and
 * seeks the player, and keeps mCurrItem in step with the player's window index. The prepare path
 * and the track-jump methods set pending-start fields (mStartingItemIndex, mItemToPlayWhenLoaded,
 * mItemPositionToPlayWhenLoaded), and the Player.Listener consumes them when timelines, tracks or
 * states change. Changes are reported as EventBus broadcasts and service callbacks, and a Handler
 * loop pushes progress about once a second while playback is active. Download-change events
 * rebuild the prepared playlist when the current item's URI no longer matches the one it was
 * prepared with.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import de.berlinerzeitung.areader.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compatibility player wrapping the ExoPlayer library.
 * the goal is to centralize all playback interaction with the player and to keep track
 * of the current item playing.
 */
public class AudioPlayer implements EventListener {
    private static final boolean DBG = false;
    public static final String TAG = "AudioPlayer";

    /**
     * Bundle key read by prepare for a start position in milliseconds; a negative value is treated
     * as no position.
     */
    public static final String PLAYBACK_POSITION = "playback_position";
    /**
     * Bundle boolean key read by prepare; when absent, playback starts automatically.
     */
    public static final String PLAYBACK_AUTOPLAY = "playback_autoplay";
    public static final String PLAYLIST_KEY = "playlist";
    /**
     * Event names sent through EventBus. Most carry null data; the error event carries the current
     * media id, and the chapters event carries the sorted chapter list and is sent with post
     * rather than postBroadcast.
     */
    public static final String EV_AUDIO_PLAYER_STATE_CHANGED = "evAudioPlayerStateChanged";
    public static final String EV_AUDIO_PLAYER_PLAYBACK_CHANGED = "evAudioPlayerPlaybackChanged";
    public static final String EV_AUDIO_PLAYER_TRACK_ENDED = "evAudioPlayerTrackEnded";
    public static final String EV_AUDIO_PLAYER_CHAPTERS_CHANGED = "evAudioChaptersChanged";
    public static final String EV_AUDIO_PLAYER_ITEM_CHANGED = "evAudioPlayerItemChanged";
    public static final String EV_AUDIO_PLAYER_ERROR = "evAudioPlayerError";

    /**
     * Process-wide cache filled lazily by getSupportedSpeed. It stays null when the context is
     * null or the resource array is empty, so later calls try again.
     */
    private static float[] SUPPORTED_SPEEDS;
    /**
     * A value of -1 means the resource has not been read yet; getDefaultSpeedIndex caches the
     * first value it reads.
     */
    private static int DEFAULT_SPEED_INDEX = -1;


    protected Context mContext;

    /**
     * Held weakly so the player does not keep the service alive; get() can return null once the
     * service is collected.
     */
    protected WeakReference<BaseMediaBrowserService> mService;

    protected ExoPlayer mExoPlayer;

    protected MediaSessionConnector mMediaSessionConnector;
    /**
     * The last built source. play() prepares it again when the player is idle, and the track
     * checks test whether it is a concatenation.
     */
    protected MediaSource mMediaSrc;

    /**
     * Fallback id returned by getCurrentGuid when the current item has no media id.
     */
    protected String mMediaGuid;

    // represents the current chosen player target.
    protected MediaItem mCurrItem;

    // current playlist
    protected List<MediaItem> mCurrPlaylist;

    // extras bundle passed with the current playback request
    protected Bundle mCurrentPlaybackExtras;

    /**
     * Cached speed, updated both by setPlaybackRate and by the listener when the player reports
     * new parameters.
     */
    protected float playbackSpeed;


    /**
     * The last state seen by onPlayerStateChanged and returned by getState. Because it starts at
     * MIN_VALUE, the first non-ended callback always counts as a state change.
     */
    private int mPrevState = Integer.MIN_VALUE;

    // keep track of the attached player control views
    protected List<WeakReference<PlayerControlView>> mPlayerControls = new ArrayList<>();



    /**
     * Every callback that syncs the current item goes through updateCurrentItem, which reads and
     * clears the pending-start fields set by prepareUri and the track-jump methods.
     */
    private Player.Listener mExoPlayerEventListener = new Player.Listener() {
        boolean lastPlayWhenReady = false;
        // A value of -1 means no window has been synced yet, so the next sync always reports an
        // item change.
        int lastWindowIndex = -1;
        // Starts true so the very first sync is reported to the service as a fresh start.
        boolean seekAdjusted = true;


        /**
         * sync the current item being played with the current media item state. Return true
         * if media item has changed
         */
        private synchronized boolean updateCurrentItem() {
            // The target index is resolved in priority order: the player's window, then a pending
            // start index, then a deferred item while the player still sits on window 0.
            int reqIndex = mExoPlayer.getCurrentWindowIndex();
            boolean freshStart = seekAdjusted;

            // The player has reached the index requested by a seek, so the pending start is used
            // up and this sync counts as a fresh start.
            if (reqIndex == mStartingItemIndex) {
                freshStart = true;
                mStartingItemIndex = -1;
            }

            // A pending start index that has not been reached yet overrides the player's index.
            // For example, if prepareUri sets it to 2 while the player still reports 0, the item
            // at 2 is reported.
            if (mStartingItemIndex != -1 && mCurrPlaylist != null && mStartingItemIndex < mCurrPlaylist.size()) {
                freshStart = true;
                reqIndex = mStartingItemIndex;
            }

            // While a deferred seek waits for the timeline to grow, the player reports window 0,
            // so the deferred item is reported instead. Clearing lastWindowIndex forces the change
            // through.
            if (reqIndex == 0 && mItemToPlayWhenLoaded != -1 && mCurrPlaylist != null && mItemToPlayWhenLoaded < mCurrPlaylist.size()) {
                freshStart = true;
                reqIndex = mItemToPlayWhenLoaded;
                lastWindowIndex = -1;
            }

            // The seek-adjustment flag affects only one sync.
            seekAdjusted = false;

            try {
                // Nothing is done without a playlist, or when the index is unchanged and an item
                // is already set.
                if (!(mCurrPlaylist != null && (lastWindowIndex != reqIndex || mCurrItem == null))) {
                    return false;
                }

                freshStart = freshStart || mCurrItem == null;
                // If the index is outside the playlist, get throws; the catch below turns that
                // into a false result with the fields left unchanged.
                mCurrItem = mCurrPlaylist.get(reqIndex);
                mMediaGuid = mCurrItem.getMediaId();
                lastWindowIndex = reqIndex;

                EventBus.postBroadcast(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

                if (mService != null && mService.get() != null) {
                    long currentPosition = mExoPlayer.getCurrentPosition();
                    // A pending start position is reported in place of the player's position,
                    // because the deferred seek has not moved the player there yet.
                    if (mItemPositionToPlayWhenLoaded != C.TIME_UNSET) {
                        currentPosition = mItemPositionToPlayWhenLoaded;
                    }
                    // The last argument is 0 for a fresh start and 1 for a continuation within the
                    // same session.
                    mService.get().trackPlaybackStart(mCurrItem, currentPosition, freshStart ? 0 : 1);
                }
            }
            catch (Throwable e) {
                return false;
            }

            return true;
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // An empty timeline, for example after clearMediaItems in stop, leaves the tracked
            // item and the pending seek untouched.
            if (timeline.isEmpty()) {
                return;
            }

            updateCurrentItem();

            int newCount = timeline.getWindowCount();


            // The deferred seek waits until the timeline covers its index. For example, index 3
            // waits until at least 4 windows exist.
            if (mItemToPlayWhenLoaded < 0 || newCount <= 0 || mItemToPlayWhenLoaded >= newCount) {
                return;
            }

            mExoPlayer.seekTo(mItemToPlayWhenLoaded, mItemPositionToPlayWhenLoaded);
            // Clearing both fields makes the deferred seek happen only once.
            mItemToPlayWhenLoaded = -1;
            mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Chapters are collected from ID3 chapter frames in the metadata of every format of
            // every track group.
            List<Chapter> chapters = new ArrayList<>();

            for (int i = 0; i < tracks.getGroups().size(); i++) {
                TrackGroup trackGroup = tracks.getGroups().get(i).getMediaTrackGroup();

                for (int j = 0; j < trackGroup.length; j++) {
                    com.google.android.exoplayer2.Format trackFormat = trackGroup.getFormat(j);
                    Metadata metadata = trackFormat.metadata;

                    if (metadata != null) {
                        for (int k = 0; k < metadata.length(); k++) {
                            Metadata.Entry metaEntry = metadata.get(k);
                            if (metaEntry instanceof ChapterFrame) {
                                chapters.add(new Chapter((ChapterFrame) metaEntry));
                            }
                        }

                    }
                }
            }


            // Sorting uses Chapter's own natural ordering before the end times are chained.
            Collections.sort(chapters);

            // each chapter ends where the next one starts
            for (int i = 0; i < chapters.size() - 1; i++) {
                // The last chapter keeps whatever end time it already had, and a list of zero or
                // one chapters skips this loop.
                Chapter c = chapters.get(i);
                Chapter cNext = chapters.get(i + 1);

                c.setEndTime(cNext.getStartTime());
            }

            // Posted even when the list is empty, so listeners also learn that the new tracks
            // carry no chapters.
            EventBus.post(EV_AUDIO_PLAYER_CHAPTERS_CHANGED, chapters);

            // uiEvent sets the flag when a download changes for another playlist item; the rebuild
            // waits until the current item actually changes.
            if (updateCurrentItem() && mNeedsReloadPlaylistAfterChangeItem) {
                reloadPlaylist();
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // Only a real change is broadcast. setPlaybackRate updates playbackSpeed before
            // applying the parameters, so its change does not produce a second broadcast here.
            if (playbackSpeed != playbackParameters.speed) {
                playbackSpeed = playbackParameters.speed;
                EventBus.postBroadcast(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // The ended state sends only the track-ended event, never the state-changed one.
            if (playbackState == Player.STATE_ENDED) {
                EventBus.postBroadcast(EV_AUDIO_PLAYER_TRACK_ENDED, null);
            }
            else if ((mPrevState != playbackState) || (playWhenReady != lastPlayWhenReady)) {
                EventBus.postBroadcast(EV_AUDIO_PLAYER_STATE_CHANGED, null);
            }

            mPrevState = playbackState;
            lastPlayWhenReady = playWhenReady;

            updateCurrentItem();
            // Also restarts the periodic progress loop, which stops on its own in the idle and
            // ended states.
            updateProgressBar();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The failing window and position are stored as a deferred seek, so the next non-empty
            // timeline change can resume there. If lastWindowIndex is -1, nothing is resumed.
            mItemToPlayWhenLoaded = lastWindowIndex;
            mItemPositionToPlayWhenLoaded = mExoPlayer.getCurrentPosition();
            EventBus.postBroadcast(EV_AUDIO_PLAYER_ERROR,
                    getCurrentItem() != null ? getCurrentItem().getMediaId() : null);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Makes the next updateCurrentItem report a fresh start.
            if (reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                seekAdjusted = true;
            }
        }
    };


    /**
     * Create a new player instance tied to the MediaService live cycle
     * @param context
     * @param service
     */
    public AudioPlayer(Context context, BaseMediaBrowserService service) {
        // initializePlayer dereferences the service through getMediaService, so the weak reference
        // must be set first and the service must be non-null.
        mContext = context;
        mService = new WeakReference<>(service);
        initializePlayer();

        // Download changes arrive in uiEvent, which may rebuild the prepared playlist.
        EventBus.register(ContentDownloadManager.EV_DOWNLOADS_CHANGED, this);
    }

    private void addPlayerControlView(PlayerControlView view) {
        // Matched by identity against the live references, so attaching the same view twice keeps
        // a single entry.
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == view) {
                return;
            }
        }

        mPlayerControls.add(new WeakReference<>(view));
    }

    private MediaSource buildMediaSource(Uri uri) {
       MediaSource mediaSource;
        // Local file URIs use the default data source, while all other URIs go through the HTTP
        // source. That source allows redirects that switch between http and https.
        if (uri.getScheme().startsWith("file")) {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                    getContext(), "iAppsPodcastsLib/v0");
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
        }
        else {
            DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("iAppsPodcastsLib/v0")
                    .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                    .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
                    .setAllowCrossProtocolRedirects(true);
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
        }

        return  mediaSource;
    }

    private MediaSource buildMediaSource(Uri main, List<Uri> playlist) {
        // A null or single-entry playlist gives a plain source. canGoToNextTrack and
        // canGoToPrevTrack then return false because the source is not a concatenation.
        if (playlist == null || playlist.size() <= 1) {
            return buildMediaSource(main);
        }

        // Windows of the concatenation map one-to-one, in order, to playlist indices, and
        // updateCurrentItem relies on that mapping.
        ConcatenatingMediaSource concat = new ConcatenatingMediaSource();
        for (Uri t : playlist) {
            concat.addMediaSource(buildMediaSource(t));
        }

	    return  concat;
    }

    private BaseMediaBrowserService getMediaService() {
        // Returns null once the service has been garbage collected.
        return mService.get();
    }

    /**
     * return the default speed index for the library.
     * the index points to @R.array.p4p_audio_player_speed
     * @param context context used to access application resources
     *
     * @return the index value to use as reference or 0 if context is null
     */
    public static int getDefaultSpeedIndex(Context context) {
        // Cached after the first successful read; a null context returns 0 without caching
        // anything.
        if (DEFAULT_SPEED_INDEX < 0) {
            if (null == context) {
                return 0;
            }

            DEFAULT_SPEED_INDEX = context.getResources().getInteger(R.integer.p4p_audio_player_default_speed_index);
        }
        return DEFAULT_SPEED_INDEX;
    }

    /**
     * return a list of supported speed by the application
     * @param context context used to access application resources
     *
     * @return an array of all supported speed options
     */
    public static float[] getSupportedSpeed(Context context) {
        if (SUPPORTED_SPEEDS == null) {
            if (context == null) {
                return new float[] { 1.0f };
            }

            TypedArray speeds = context.getResources().obtainTypedArray(R.array.p4p_audio_player_speed);
            // This fallback of a single 1.0 speed is not cached, so a later call with valid
            // resources still fills the cache.
            if (speeds == null || speeds.length() == 0) {
                return new float[] { 1.0f };
            }

            SUPPORTED_SPEEDS = new float[speeds.length()];

            for (int i = 0; i < speeds.length(); i++) {
                // Any entry that cannot be read as a float becomes 1.0.
                SUPPORTED_SPEEDS[i] = speeds.getFloat(i, 1.0f);
            }
        }



        return SUPPORTED_SPEEDS;
    }

    private void initializePlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext());
        DefaultLoadControl loadControl = new DefaultLoadControl();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());

        SimpleExoPlayer playerInstance = new SimpleExoPlayer.Builder(getContext(), renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();

        // The service's statistics listener, when present, receives the player's analytics events.
        PlaybackStatsListener statsListener = getMediaService().getPlaybackStatsListener();
        if (statsListener != null) {
            playerInstance.addAnalyticsListener(statsListener);
        }

        mExoPlayer = playerInstance;
        // Set to play when ready by default, so a prepared source starts on its own unless
        // prepareUri pauses it.
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(mExoPlayerEventListener);

        // The resource index must lie inside the speed array. For example, with speeds {0.75, 1.0,
        // 1.5} and index 1, playback starts at 1.0.
        playbackSpeed = getSupportedSpeed(getContext())[getDefaultSpeedIndex(getContext())];

        PlaybackParameters playbackParams = new PlaybackParameters(playbackSpeed);
        mExoPlayer.setPlaybackParameters(playbackParams);
        // Shuffle is turned off so window order matches playlist order, which the index mapping
        // depends on.
        mExoPlayer.setShuffleModeEnabled(false);
    }


    /**
     * The URIs the current source was built from, in playlist order; uiEvent compares an item's
     * present URI with the entry at its index.
     */
    protected List<Uri> mCurrPlaylistUris = new ArrayList<>();
    /**
     * Window to seek to once the timeline grows to include it, or -1 when no seek is pending.
     */
    protected int mItemToPlayWhenLoaded = -1;
    /**
     * Start position in milliseconds for the pending start; TIME_UNSET means the window's default
     * position.
     */
    protected long mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
    /**
     * Index requested by the last prepare or track jump, set back to -1 once the player reports
     * it.
     */
    protected int mStartingItemIndex = -1;

    /**
     * playlist must be non-null because addAll dereferences it.
     */
    private void prepareUri(Uri uri, List<Uri> playlist, boolean reset, boolean play, long position) {
        mMediaSrc = buildMediaSource(uri, playlist);
        mCurrPlaylistUris.clear();
        mCurrPlaylistUris.addAll(playlist);

        // Looked up by Uri equality and -1 when the main URI is absent. With a single-entry
        // playlist the plain source has one window and the index is 0.
        int indexOfItem = playlist.indexOf(uri);

        mStartingItemIndex = indexOfItem;
        mItemToPlayWhenLoaded = -1;
        mItemPositionToPlayWhenLoaded = position;

		// Both flags reset position and state together. With reset false, the player keeps its
		// current window and position across the new source.
		mExoPlayer.prepare(mMediaSrc, reset, reset);

        // Right after prepare the timeline may not list all windows yet, which is why a seek may
        // have to be deferred below.
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        final int newCount = timeline.getWindowCount();

        // Without a reset or a known index no seek happens. Playback pauses when resetting onto an
        // unknown index or when autoplay is off.
        if (indexOfItem < 0 || !reset) {
            mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
            if (reset || !play) {
                mExoPlayer.setPlayWhenReady(false);
            }
        } else {
            // Seek now if the timeline already has the window, for example index 2 of 5 windows.
            // Otherwise onTimelineChanged performs the seek once enough windows exist.
            if (indexOfItem < newCount) {
                mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
                mExoPlayer.seekTo(indexOfItem, position);

            } else {
                // the item is not in the timeline yet, seek once it has been loaded
                mItemToPlayWhenLoaded = indexOfItem;
                mItemPositionToPlayWhenLoaded = position;
            }

            if (!play) mExoPlayer.setPlayWhenReady(false);
        }

        EventBus.postBroadcast(EV_AUDIO_PLAYER_STATE_CHANGED, null);
    }

    private void removePlayerControlView(PlayerControlView view) {

        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == view) {
                mPlayerControls.remove(i);
                return;
            }
        }
    }

    private void updateProgressBar() {

        long duration = mExoPlayer == null ? 0 : mExoPlayer.getDuration();
        long position = mExoPlayer == null ? 0 : mExoPlayer.getCurrentPosition();

        // Skipped when the duration is unknown, since TIME_UNSET is negative. For example, 30000
        // of 120000 ms reports 0.25.
        if (duration > 0) {
            if (getMediaService() != null && getMediaService().getContentManager() != null) {
                getMediaService().getContentManager().updateProgress(getCurrentItem(), (float) position / duration, duration);
            }
        }

        // Pending callbacks are removed first so that calls from the listener and from the
        // runnable never run two loops at once.
        handler.removeCallbacks(updateProgressAction);
        int playbackState = mExoPlayer == null ? Player.STATE_IDLE : mExoPlayer.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            if (mExoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                // Aims at the next whole second. At position 3400 the delay is 600 ms; at 3850 it
                // would be 150, which is under 200, so it becomes 1150.
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                // While paused or buffering, progress is polled once a second.
                delayMs = 1000;
            }
            handler.postDelayed(updateProgressAction, delayMs);
        }

        getMediaService().updateCurrentPosition(position, duration);

        EventBus.postBroadcast(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }
        /**
         * Created during construction, so the loop runs on the looper of the thread that built the
         * player.
         */
        private final Handler handler = new Handler();

        // Action to call upon progress
        private final Runnable updateProgressAction = new Runnable() {
            @Override
            public void run() {
                updateProgressBar();
            }
        };


    public void attachUi(View view) {
        // Views that are not PlayerControlView are ignored.
        if (view == null || !(view instanceof PlayerControlView)) {
            return;
        }

        PlayerControlView controlView = (PlayerControlView) view;
        controlView.setPlayer(mExoPlayer);
        // A negative timeout keeps the controls visible instead of hiding them automatically.
        controlView.setShowTimeoutMs(-1);
        controlView.show();

        addPlayerControlView(controlView);
    }

    public boolean canGoToNextTrack() {
        // Only a concatenated source has more than one track; the result is true when the player
        // is not on the last window.
        if (mMediaSrc instanceof ConcatenatingMediaSource) {
            Timeline timeline = mExoPlayer.getCurrentTimeline();
            if (timeline.isEmpty()) {
                return false;
            }
            int currentIndex = mExoPlayer.getCurrentWindowIndex();

            if (currentIndex < timeline.getWindowCount() - 1) {
                return true;
            }
        }

        return false;
    }

    public boolean canGoToPrevTrack() {
        if (mMediaSrc instanceof ConcatenatingMediaSource) {
            Timeline timeline = mExoPlayer.getCurrentTimeline();
            if (timeline.isEmpty()) {
                return false;
            }
            int currentIndex = mExoPlayer.getCurrentWindowIndex();

            return currentIndex > 0;
        }

        return false;
    }

    public void connectToMediaSession(MediaSessionCompat session) {
        // The connector routes media session commands to the player; calling this again replaces
        // the previous connector.
        mMediaSessionConnector = new MediaSessionConnector(session);

        // attach player.
        mMediaSessionConnector.setPlayer(mExoPlayer);
    }

    /**
     * removes the ui from the  player.
     *
     * @param view ui object to remove, must be a PlayerControlView
     */
    public void detachUi(View view) {
        if (view == null || !(view instanceof PlayerControlView)) {
            return;
        }

        PlayerControlView controlView = (PlayerControlView) view;
        controlView.setShowTimeoutMs(-1);
        controlView.setPlayer(null);

        removePlayerControlView(controlView);
    }

    public Context getContext() {
        return mContext;
    }

    public String getCurrentGuid() {
        // Prefers the current item's id and falls back to the id stored by the prepare path.
        return mCurrItem != null && mCurrItem.getMediaId() != null ? mCurrItem.getMediaId() : mMediaGuid;
    }

    public MediaItem getCurrentItem() {
        return mCurrItem;
    }

    public Bundle getCurrentPlaybackExtras() {
        return mCurrentPlaybackExtras;
    }

    public List<MediaItem> getCurrentPlaylist() {
        return mCurrPlaylist;
    }

    public long getDuration() {
        return mExoPlayer.getDuration();
    }

    public float getPlaybackRate() {
        return playbackSpeed;
    }

    public long getPosition() {
        return mExoPlayer.getCurrentPosition();
    }

    public boolean getShuffleModeEnabled() {
        return mExoPlayer.getShuffleModeEnabled();
    }

    public int getState() {
        // Returns the last state seen by the listener rather than asking the player.
        return mPrevState;
    }

    /**
     * Attempt to jump to the next track in the sequence
     */
    public boolean goToNextTrack() {
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return false;
        }
        int currentIndex = mExoPlayer.getCurrentWindowIndex();
        // On the last window the index stays the same, so the current track restarts and true is
        // still returned. For example, with 3 windows at index 2, the player seeks to (2, default
        // position).
        if (currentIndex < timeline.getWindowCount() - 1) {
            currentIndex++;
        }

        // Marks the target as a pending start so the listener reports it as a fresh start even
        // before the player reports the new window.
        mStartingItemIndex = currentIndex;
        mExoPlayer.seekTo(currentIndex, C.TIME_UNSET);
        return true;
    }

    /**
     * go to prev track
     */
    public boolean goToPrevTrack() {
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return false;
        }

        int currentIndex = mExoPlayer.getCurrentWindowIndex();
        // Moves back only within the first 3000 ms of a track. At 2500 ms on index 1 it goes to
        // index 0; at 5000 ms it restarts index 1.
        if (currentIndex > 0 && mExoPlayer.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS) {
            currentIndex--;

            mStartingItemIndex = currentIndex;
            mExoPlayer.seekTo(currentIndex, C.TIME_UNSET);
        }
        else {
            // restart the current track
            mStartingItemIndex = currentIndex;

            // Seeks to the start of the current window.
            mExoPlayer.seekTo(0);
        }
        return true;
    }


    public boolean isLoading() {
        return mExoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public boolean isPaused() {
        // Buffering counts as neither paused nor playing.
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && !mExoPlayer.getPlayWhenReady();
    }

    public boolean isPlaying() {
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && mExoPlayer.getPlayWhenReady();
    }

    public void pause() {
        mExoPlayer.setPlayWhenReady(false);
    }

    public boolean play() {
        // After a stop the player is idle, so the last source is prepared again with a reset
        // before playback resumes.
        if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            if (mMediaSrc != null) {
                mExoPlayer.prepare(mMediaSrc, true, true);
            }
        }
        mExoPlayer.setPlayWhenReady(true);

        return true;
    }

    /**
     * prepare the underlying player for the given item
     *
     * @param item an item just selected
     * @param playlist the current playlist
     * @param extras android bundle with the callback request properties
     */
    protected void prepare(MediaItem item, List<MediaItem> playlist, Bundle extras) {

        // An item missing from the playlist is inserted at the front of the caller's list. item
        // must be non-null, because it is dereferenced further down.
        if (playlist != null && item != null && !playlist.contains(item)) {
            playlist.add(0, item);
        }

        mCurrentPlaybackExtras = extras;

        long position = C.TIME_UNSET;

        if (mCurrentPlaybackExtras != null) {
            if (mCurrentPlaybackExtras.containsKey(PLAYBACK_POSITION)) {
                position = mCurrentPlaybackExtras.getLong(PLAYBACK_POSITION);
                // Negative positions fall back to the default start position.
                if (position < 0) {
                    position = C.TIME_UNSET;
                }
            }
        }


        // The loaded source is reused only for an equal playlist, when playback has not ended or
        // gone idle, and when the timeline already holds every window.
        boolean reuseCurrentList = mCurrPlaylist != null &&
                mCurrPlaylist.equals(playlist) &&
                mPrevState != Player.STATE_ENDED;

        if (mPrevState == Player.STATE_IDLE) {
            reuseCurrentList = false;
        }

        // For example, a 5-item playlist with only 3 windows loaded is rebuilt from scratch.
        if (reuseCurrentList && mExoPlayer.getCurrentTimeline() != null &&
                mExoPlayer.getCurrentTimeline().getWindowCount() < mCurrPlaylist.size()) {
            reuseCurrentList = false;
        }


        if (reuseCurrentList) {
            // Re-selecting the current item only seeks, and only when a positive position was
            // given.
            if (mCurrItem != null && mCurrItem.equals(item)) {
                if (position > 0) {
                    mExoPlayer.seekTo(position);
                }
                return;
            }

            // A missing item gives -1, which updateCurrentItem ignores as a pending start, and no
            // seek is made.
            int index = mCurrPlaylist.indexOf(item);

            mStartingItemIndex = index;
            Timeline timeline = mExoPlayer.getCurrentTimeline();

            if (index >= 0 && index < timeline.getWindowCount()) {
                mExoPlayer.seekTo(index, position);
            }
            return;
        }
        mCurrPlaylist = playlist;
        // Clearing the item makes the next sync report a fresh start for the new playlist.
        mCurrItem = null;

        // The playable flag chooses which of the item's two URIs is loaded; the playlist loop
        // below applies the same rule.
        Uri uri = item.isPlayable() ? item.getIconUri() : item.getUri();
        List<Uri> playlistUris = new ArrayList<>();
        if (mCurrPlaylist != null) {
            for (MediaItem i : mCurrPlaylist) {
                playlistUris.add(i.isPlayable() ? i.getIconUri() : i.getUri());
            }
        }

        boolean play = true;

        if (mCurrentPlaybackExtras != null) {
            play = mCurrentPlaybackExtras.getBoolean(PLAYBACK_AUTOPLAY, true);
        }

        // A full reset: the new source starts at the requested item and position, or pauses if
        // autoplay is off.
        prepareUri(uri, playlistUris, true, play, position);

        // update state
        mMediaGuid = item.getMediaId();
    }

    /**
     * Seeks within the current window only.
     */
    public void seekTo(long pos) {
        mExoPlayer.seekTo(pos);
    }

    public void setPlaybackRate(float speed) {

        PlaybackParameters params = new PlaybackParameters(speed);
        // Stored before the parameters are applied, so the listener sees no change and skips a
        // duplicate broadcast.
        playbackSpeed = speed;

        mExoPlayer.setPlaybackParameters(params);

        getMediaService().updateCurrentPlaybackSpeed(speed);
        EventBus.postBroadcast(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public void setShuffleModeEnabled(boolean value) {
        mExoPlayer.setShuffleModeEnabled(value);
    }

    public void stop(boolean reset, int reason) {
        // A reset stop forgets the item, playlist and extras, and reports the stop to the service.
        // Without a reset, the item stays known, and play() can prepare mMediaSrc again.
        if (reset) {
            mCurrItem = null;
            mCurrPlaylist = null;
            mCurrPlaylistUris.clear();
            mCurrentPlaybackExtras = null;
            EventBus.postBroadcast(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

            if (mService != null && mService.get() != null) {
                // The position is read before the player is stopped below, because a reset stop
                // discards it.
                mService.get().trackPlaybackStop(null, mExoPlayer.getCurrentPosition(), reason);
            }
        }
        mExoPlayer.stop();
        // Emptying the timeline makes onTimelineChanged return early, so no item is synced from
        // it.
        if (reset) mExoPlayer.clearMediaItems();
    }


    @Override
    public boolean uiEvent(String event, Object data) {
        // Every event returns true, whether or not it was acted on.
        if (event.equals(ContentDownloadManager.EV_DOWNLOADS_CHANGED)) {
            if (mCurrItem == null) {
                return true;
            }

            // Non-null data is used only when it is a media item and a playlist is loaded.
            if (data != null && (!(data instanceof MediaItem) ||
                    mCurrPlaylist == null || mCurrPlaylistUris == null)) {
                return true;
            }
            boolean replace = false;

            // Null data means the change is unspecified, so the playlist is always rebuilt.
            if (data == null) {
                replace = true;
            }
            else if (!mCurrItem.equals(data)) {
                // A change to another playlist item is deferred: the rebuild happens after the
                // next item change, through onTracksChanged.
                if (mCurrPlaylist.contains(data)) {
                    mNeedsReloadPlaylistAfterChangeItem = true;
                }
                return true;
            }
            else {
                // The current item is rebuilt only when the URI it now gives differs from the one
                // it was prepared with at the same index.
                int index = mCurrPlaylist.indexOf(data);
                if (index == -1 || index >= mCurrPlaylistUris.size()) {
                    return true;
                }

                Uri newItemUri = mCurrItem.isPlayable() ? mCurrItem.getIconUri() : mCurrItem.getUri();
                replace = !newItemUri.equals(mCurrPlaylistUris.get(index));

            }

            if (replace) {
                reloadPlaylist();
            }
        }
            return true;
    }

    /**
     * Set by uiEvent and cleared by reloadPlaylist.
     */
    private boolean mNeedsReloadPlaylistAfterChangeItem = false;


    private void reloadPlaylist() {
        // mCurrItem must be non-null here; both callers check or set it first.
        mNeedsReloadPlaylistAfterChangeItem = false;

        Uri uri = mCurrItem.isPlayable() ? mCurrItem.getIconUri() : mCurrItem.getUri();
        List<Uri> playlistUris = new ArrayList<>();
        if (mCurrPlaylist != null) {
            for (MediaItem i : mCurrPlaylist) {
                playlistUris.add(i.isPlayable() ? i.getIconUri() : i.getUri());
            }
        }

        // Rebuilt without a reset, so the position and window are kept, no seek happens, and a
        // paused player stays paused.
        prepareUri(uri, playlistUris, false, isPlaying(), C.TIME_UNSET);
    }

    /**
     * Threshold in milliseconds used by goToPrevTrack to choose between the previous track and a
     * restart.
     */
    private static final int MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
}
