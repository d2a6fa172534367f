package com.obnomex.audio.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.audio.content.PlaybackProgressManager;
import com.obnomex.audio.content.tts.TtsPlaybackTracker;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import de.berlinerzeitung.areader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements EventListener
{
    /**
     * onStartCommand matches these with endsWith, so the action string only has to end with them.
     */
    public static final String                                        MEDIA_BROWSER_PLAY_ACTION                            = ".mediabrowser.action.PLAY";
    public static final String                                        MEDIA_BROWSER_PAUSE_ACTION                           = ".mediabrowser.action.PAUSE";
    public static final String                                        MEDIA_BROWSER_CLOSE_PLAYER                           = ".mediabrowser.action.CLOSE_PLAYER";
    // Extra fields for bundled data
    public static final String                                        EXTRAS_PLAYBACK_DURATION                             = "playbackDuration";
    /**
     * These keys are written into the playback state extras by updateCurrentPosition.
     */
    public static final String                                        EXTRAS_PLAYBACK_POSITION                             = "playbackPosition";
    // Media metadata keys for displaying extras data
    public static final String                                        METADATA_KEY_DISPLAY_RESSORT                         = "android.media.metadata.DISPLAY_RESSORT";
    public static final String                                        METADATA_KEY_DISPLAY_PARENT_NAME                     = "android.media.metadata.DISPLAY_PARENT_NAME";
    // Special value for playback position (resume track play)
    public static final long                                          RESUME_POSITION                                      = -2;
    // Use a last notification state in order to take notification actions into account.
    protected           boolean                                       mLastNotificationPlaying                             = false;
    protected           MediaSessionCompat                            mMediaSession;
    protected           PlaybackStateCompat.Builder                   mStateBuilder;
    protected           BroadcastReceiver                             mBecomingNoisyReceiver;
    protected           MediaSessionCallback                          mMediaSessionHandler;
    // dummy empty id when no full access is granted
    private static final String                                       EMPTY_MEDIA_ROOT_ID                                  = "empty_root_id";
    // log tag
    private static final String                                       TAG                                                  = "BaseMediaBrowserService";
    // reference to the player
    protected static    AudioPlayer                                   mPlayer;
    // notification channel for oreo and higher
    protected           NotificationChannel                           mMediaPlayerNotificationChannel;
    protected           ContentDownloadManager                        downloadManager;
    protected           PlaybackProgressManager                       contentManager;
    /**
     * Every access synchronizes on this list itself.
     */
    protected           List<TtsPlaybackTracker>                      mTrackers                                            = new ArrayList<>();
    
    /**
     * The player is static and created only while none exists, so a service re-created in the same
     * process reuses it. It must exist before createBecomingNoisyReceiver runs, because the
     * receiver captures getPlayer() when it is constructed.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // init ref. to the audio player
        if (mPlayer == null)
            mPlayer = createAudioPlayer();
    
        // register for incoming ui events
        EventBus.register(AudioPlayer.EV_AUDIO_PLAYER_STATE_CHANGED, this);
        // These event names must match the strings compared in uiEvent.
        EventBus.register(AudioPlayer.EV_AUDIO_PLAYER_TRACK_ENDED, this);
        EventBus.register(AudioPlayer.EV_AUDIO_PLAYER_ERROR, this);
        
        // session
        mMediaSession = new MediaSessionCompat(getBaseContext(), TAG);
        // setting forwarded media buttons
        mMediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    
        // add playback state actions
        mStateBuilder = new PlaybackStateCompat.Builder()
        .setActions(
              PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
        );
        // The state is published once right away, so controllers connecting before any playback
        // already see the offered actions.
        mMediaSession.setPlaybackState(mStateBuilder.build());
    
        // register the media session handler
        mMediaSessionHandler = createMediaSessionCallbackHandler();
        // With a null handler, callbacks arrive on the calling thread's looper, which is the main
        // thread here.
        mMediaSession.setCallback(mMediaSessionHandler, null);
    
        // set the session token so that client activitys can communicate via it.
        setSessionToken(mMediaSession.getSessionToken());
    
        // create a receiver to detect when headphones are unplugged
        mBecomingNoisyReceiver = createBecomingNoisyReceiver();
    
        // The default createTimeTracker returns null, so no analytics tracker is added.
        TtsPlaybackTracker withAnalyticsTracker = createTimeTracker(this);
        if(withAnalyticsTracker!= null)
            addTimeTracker(withAnalyticsTracker);
    }
    
    /**
     * The callback is detached before the handler is released, so no session callback reaches a
     * released handler. The static player reference is cleared after super.onDestroy, so the next
     * onCreate builds a new player.
     */
    @Override
    public void onDestroy()
    {
        mMediaSession.setMetadata(null);
        // clear media session
        mMediaSession.setActive(false);
        // disconnect handler and callback
        mMediaSession.setCallback(null, null);
        mMediaSessionHandler.release();
        // and release(!)
        mMediaSession.release();
        
        // persist data
        if(contentManager != null)
        {
            // The progress manager is used only if it already exists, so teardown never creates
            // one just to persist.
            contentManager.persistProgress();
        }

        super.onDestroy();
    
        mStateBuilder = null;
        mBecomingNoisyReceiver = null;
        mMediaSession = null;
        mMediaSessionHandler = null;
        mPlayer = null;
    
        try {
            // mMediaSession is already null here, so no notification can be built and this always
            // cancels it. Any failure is ignored during teardown.
            stopForegroundPlay(true);
        }
        catch(Throwable ignore){}
    }
    
    /**
     * Starts the playback service by calling {@link Context#startService(Intent)}.
     * This call has no direct effect on the running Playback.
     */
    public void start()
    {
        // startService can throw, for example when the app is not allowed to start services from
        // the background. The failure is ignored and nothing starts.
        try {
            // start service
            // explicitly target the service class
            startService(new Intent(getApplicationContext(), this.getClass()));
        }
        catch(Throwable t){}
    }
    
    /**
     * Creates a bundle from playback parameter.
     * @param items
     * @param position
     * @return
     */
    public static Bundle createPlaybackBundle(List<? extends MediaItem> items, long position)
    {
        // "playlist" is written only for a non-null list, so null items yield a bundle holding
        // just the position, while an empty list yields an empty playlist. For example, ids "a"
        // and "b" with position 5000 give playlist ["a","b"] and playback_position 5000. The
        // position may be RESUME_POSITION (-2).
        Bundle b = new Bundle();
        if (items != null) {
            ArrayList<String> mediaIds = new ArrayList<>();
            for (MediaItem item : items)
                mediaIds.add(item.getMediaId());
            b.putStringArrayList(AudioPlayer.PLAYLIST_KEY, mediaIds);
        }
        b.putLong(AudioPlayer.PLAYBACK_POSITION, position);
        return b;
    }
    
    /**
     * This is null before the first onCreate and after onDestroy.
     */
    public static AudioPlayer getPlayer()
    {
        return mPlayer;
    }
    
    /**
     * Null trackers and trackers already present, by equals, are ignored.
     */
    public void addTimeTracker(TtsPlaybackTracker tracker)
    {
        synchronized(mTrackers)
        {
            if(tracker != null && !mTrackers.contains(tracker))
            {
                mTrackers.add(tracker);
            }
        }
    }
    
    /**
     * Trackers run while the list lock is held. A tracker adding another tracker from inside this
     * call would change the list during iteration.
     */
    public void trackPlaybackStart(MediaItem item, long currentPositionMs, int reason)
    {
        synchronized(mTrackers)
        {
            for(TtsPlaybackTracker tracker : mTrackers)
            {
                tracker.setCurrentItem(item, currentPositionMs, reason);
            }
        }
    }
    
    public void trackPlaybackStop(MediaItem item, long currentPositionMs, int reason)
    {
        synchronized(mTrackers)
        {
            for(TtsPlaybackTracker tracker : mTrackers)
            {
                tracker.stopItem(item, currentPositionMs, reason);
            }
        }
    }
    
    protected PlaybackStatsListener getPlaybackStatsListener()
    {
        return  null;
    }
    
    /**
     * Updates the media session with the given playback state.
     */
    public void setMediaPlaybackState(int state)
    {
        // Calls made before onCreate or after onDestroy are ignored.
        if(mStateBuilder == null || mMediaSession == null)
            return;
        
        // Compared with the flags in onCreate, these add ACTION_PLAY_FROM_MEDIA_ID and leave out
        // ACTION_PAUSE.
        mStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
        // Speed is always published as 1.0 here. The position is the one last stored in the
        // session, or PLAYBACK_POSITION_UNKNOWN if it cannot be read.
        mStateBuilder.setState(state, getCurrentPosition(), 1.0F);
        mMediaSession.setPlaybackState(mStateBuilder.build());
    }
    
    /**
     * Create an instance of the  content download manager.
     *
     * @param context
     * @return
     */
    public abstract ContentDownloadManager createContentDownloadManager(Context context);
    
    /**
     * Create an instance of the content manager that persists
     * playback progress.
     *
     * @param context
     * @return
     */
    public abstract PlaybackProgressManager createContentManager(Context context);
    
    /**
     * Returns the content download manager, creating it on first use.
     *
     * @return
     */
    public ContentDownloadManager getContentDownloadManager()
    {
        if(downloadManager == null)
        {
            downloadManager = createContentDownloadManager(getBaseContext());
        }
        return downloadManager;
    }
    
    /**
     * Returns the content manager, creating and initializing it on first use.
     *
     * @return
     */
    public PlaybackProgressManager getContentManager()
    {
        // load() runs exactly once, right after the manager is first created.
        if(contentManager == null)
        {
            contentManager = createContentManager(getBaseContext());
            contentManager.load();
        }
        return contentManager;
    }
    
    /**
     * Creates an analytics tracker delegate.
     * @return null if analytics is not required, a new instance otherwise.
     */
    public TtsPlaybackTracker createTimeTracker(BaseMediaBrowserService service)
    {
        return null;
    }
    
    /**
     * Return the class of the main activity.
     *
     * @return
     */
    public abstract Class<? extends Activity> getMainActivityClass();

    /* BROADCAST RECEIVER SECTION */
    
    /**
     * Get an instance of the becoming noisy receiver.
     * The BecomingNoisyReceiver will pause the voice when playback changes to
     * an output path that is not suitable for playing the audio (bluetooth, wired etc.)
     *
     * @return
     */
    public BroadcastReceiver getBecomingNoisyReceiver()
    {
        return mBecomingNoisyReceiver;
    }
    
    /**
     * The receiver takes the player current at this moment; a player created later is not seen by
     * it.
     */
    protected BroadcastReceiver createBecomingNoisyReceiver()
    {
        return new PlayerBecomingNoisyReceiver(getPlayer());
    }
    
    /**
     * Return the class of the notification dissmised broadcast receiver.
     *
     * @return
     */
    public abstract Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver();
    
    /**
     * Creates a pending intent for the notification dismissed callback receiver
     *
     * @param context
     * @param requestCode
     * @return
     */
    protected PendingIntent createOnDismissedIntent(Context context, int requestCode)
    {
        // The explicit intent targets the subclass's receiver. Pending intents with equal intents
        // share one entry unless their request codes differ. FLAG_IMMUTABLE states mutability,
        // which Android 12 and later require.
        Intent i = new Intent(context, getNotificationDissmisedReceiver());
        return PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, i, PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * Updates the current playback position. Will also update
     * the duration (it is updated together in most cases).
     *
     * @param currentPosition
     */
    protected void updateCurrentPosition(long currentPosition, long duration)
    {
        if(mMediaSession == null || mMediaSession.getController() == null)
            return;
        
        PlaybackStateCompat state = mMediaSession.getController().getPlaybackState();
        float speed           = state.getPlaybackSpeed();
        
        AudioPlayer player = getPlayer();
        if(player != null)
        {
            // The player's actual rate takes precedence over the speed stored in the session.
            speed = player.getPlaybackRate();
        }
        
        // Unless a player exists and reports playing or paused, the value taken from the previous
        // state object is kept.
        int                   currentState          = state.getState();
        if(player != null && player.isPlaying())
            currentState = PlaybackStateCompat.STATE_PLAYING;
        else if(player != null && player.isPaused())
            currentState = PlaybackStateCompat.STATE_PAUSED;
        
        mStateBuilder.setState(currentState, currentPosition, speed);
        // The previous extras are reused so that keys set elsewhere survive; only position and
        // duration are overwritten. For example, position 30000 and duration 120000 are published
        // as playbackPosition=30000 and playbackDuration=120000.
        Bundle newExtras = state.getExtras();
        if(newExtras == null)
            newExtras = new Bundle();
        newExtras.putLong(BaseMediaBrowserService.EXTRAS_PLAYBACK_POSITION, currentPosition);
        newExtras.putLong(BaseMediaBrowserService.EXTRAS_PLAYBACK_DURATION, duration);
        mStateBuilder.setExtras(newExtras);
        // and update state
        mMediaSession.setPlaybackState(mStateBuilder.build());
    }
    
    /**
     * Trigger the player to start foreground play mode,
     * and ensure to have the right state displayed.
     */
    public void startForegroundPlay()
    {
        // The service enters foreground only if a notification can be built, which needs a
        // session, a controller and metadata. Otherwise mLastNotificationPlaying keeps its old
        // value, so the next state-changed event tries again.
        final boolean isPlaying = true;
        
        // start foreground notification
        Notification n = getForegroundNotification(isPlaying);
        if(n != null)
        {
            startForeground(R.id.mediaBrowserServiceForegroundNotificationId, n);
        }
    }
    
    /**
     * Stop the foreground play mode.
     */
    public void stopForegroundPlay(boolean removeFromuserPerspective)
    {
        // stopForeground(false) leaves the notification posted. It is then replaced under the same
        // id by a paused version that the user can swipe away. When removal is requested, or no
        // notification can be built, it is cancelled instead.
        stopForeground(removeFromuserPerspective);
    
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        final boolean isPlaying = false;
        Notification  fgn       = getForegroundNotification(isPlaying);
        if(fgn != null && !removeFromuserPerspective)
            nm.notify(R.id.mediaBrowserServiceForegroundNotificationId, fgn); // Update notification to transform non-dismissible to feedback noti
        else
            nm.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
    }
    
    /**
     * Updates the current playback speed. Will keep
     * the current state and position.
     *
     * @param playbackSpeed
     */
    protected void updateCurrentPlaybackSpeed(float playbackSpeed)
    {
        // The state and position from the previous state object are kept; only the speed changes.
        if(mMediaSession == null || mMediaSession.getController() == null)
            return;
    
        PlaybackStateCompat state = mMediaSession.getController().getPlaybackState();
        mStateBuilder.setState(state.getState(), state.getPosition(), playbackSpeed);
        
        mMediaSession.setPlaybackState(mStateBuilder.build());
    }

    /**
     * Return if the given parameters should be able to
     * browse /read childrens.
     *
     * @param clientPackageName
     * @param clientUid
     * @return
     */
    protected boolean allowBrowsing(final String clientPackageName, final int clientUid)
    {
        // Only this app's own package may browse; every other caller is given the empty root.
        return clientPackageName.equals(this.getPackageName()); // Only me
    }
    
    /**
     * Called when playlist reached end.
     * @return whether the player should be reset.
     */
    public boolean shouldResetOnPlaylistEnd()
    {
        return true;
    }
    
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        // Foreign clients still connect but get a root id that lists nothing. The own package's
        // root id is the app name string.
        if(allowBrowsing(clientPackageName, clientUid))
            return new BrowserRoot(getString(R.string.app_name), null);
        else
            return new BrowserRoot(EMPTY_MEDIA_ROOT_ID, null); // Empty root
    }
    
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        // Both possible roots answer with an empty list. Any other id gets null, which the browser
        // client receives as an error for that subscription.
        if(TextUtils.equals(EMPTY_MEDIA_ROOT_ID, parentId) || TextUtils.equals(getString(R.string.app_name), parentId))
        {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            result.sendResult(mediaItems);
        }
        else
        {
            result.sendResult(null);
        }
    }
    
    /**
     * Handles the pause, play and close player actions sent to the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Actions are matched by suffix, so callers may prefix the constants, for example with the
        // package name. Pause and play exclude each other, while close is checked on its own. Each
        // one goes through the session's own transport controls and so reaches the registered
        // callback.
        if (intent != null && intent.getAction()!=null && intent.getAction().endsWith(MEDIA_BROWSER_PAUSE_ACTION) ) {
            if(mMediaSession != null && mMediaSession.getController() != null)
                mMediaSession.getController().getTransportControls().pause();
        }
        else if (intent != null && intent.getAction()!=null && intent.getAction().endsWith(MEDIA_BROWSER_PLAY_ACTION)) {
            if(mMediaSession != null && mMediaSession.getController() != null)
                mMediaSession.getController().getTransportControls().play();
        }
        if (intent != null && intent.getAction()!=null && intent.getAction().endsWith(MEDIA_BROWSER_CLOSE_PLAYER)) {
            if(mMediaSession != null && mMediaSession.getController() != null)
                mMediaSession.getController().getTransportControls().stop();
        }
        
        // other
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The player is stopped and the notification removed even while playing. Downloads are
     * cancelled outside the try block, so this runs even if stopping fails, and it creates the
     * download manager if none exists yet.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // if player is playing while the app is closed, still
        // stop the player.
        try
        {
            if(getPlayer() != null)
                getPlayer().stop(true, 2);
    
            stopForeground(true);
        
            // remove notification
            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        }
        catch(Throwable ignored)
        {
        }
        getContentDownloadManager().cancelDownloads();
    }
    
    /**
     * Creates the default audio player instance.
     * May be overwritten in order to create a audio player class with additional
     * settings.
     *
     * @return
     */
    protected AudioPlayer createAudioPlayer()
    {
        return new AudioPlayer(getBaseContext(), this);
    }
    
    /**
     * Return a MediaSessionCallback instance, that handles the
     * media session callback work.
     *
     * @return
     */
    protected MediaSessionCallback createMediaSessionCallbackHandler()
    {
        return new MediaSessionCallback(this);
    }
    
    /**
     * Get the MediaSession instance.
     * If the media session has not been set yet, it will return null.
     *
     * @return
     */
    protected MediaSessionCompat getMediaSession()
    {
        return this.mMediaSession;
    }
    
    @Override
    public boolean uiEvent(String eventName, Object parameter)
    {
        if(eventName.equals(AudioPlayer.EV_AUDIO_PLAYER_TRACK_ENDED))
        {
            // forward a command to the session
            if(this.getMediaSession() != null && this.getMediaSession().getController() != null)
            {
                this.getMediaSession().getController().getTransportControls().stop();
            }
            return true;
        }
        else if(eventName.equals(AudioPlayer.EV_AUDIO_PLAYER_ERROR))
        {
            // error during media load.
            if(this.getPlayer() != null)
                this.getPlayer().stop(false, -1);
    
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; that case is expected and ignored.
                unregisterReceiver(getBecomingNoisyReceiver());
            } catch(Throwable ignored) { }
    
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
            // false keeps a paused notification instead of removing it. Building it also resets
            // mLastNotificationPlaying to false.
            stopForegroundPlay(false);
        }
        // playback state changed
        else if(eventName.equals(AudioPlayer.EV_AUDIO_PLAYER_STATE_CHANGED))
        {
            AudioPlayer player = getPlayer();
            // Check if there is a player.
            // It is possible that there no player exists yet,
            // e.g. due to start playback errors.
            boolean isPlayingPlayer = player != null && player.isPlaying();
            // This compares against the playing flag of the last built notification, not the
            // previous event, so repeated events with the same playing state do nothing. A null
            // session means onDestroy has run, so late events are ignored.
            if(isPlayingPlayer != mLastNotificationPlaying && mMediaSession != null)
            {
                boolean needsTobeInForegroundMode = isPlayingPlayer;
                if(needsTobeInForegroundMode)
                {
                    // start foreground.
                    startForegroundPlay();
                }
                else
                {
                    // The notification is removed only if no item is left to play.
                    stopForegroundPlay(player == null || player.getCurrentItem() == null);
                }
            }
        }
        return true;
    }
    
    protected long getFastForwardMillis()
    {
        // 15 seconds is 15000 ms; override to change the step.
        return TimeUnit.SECONDS.toMillis(15);
    }
    
    protected long getRewindMillis()
    {
        return TimeUnit.SECONDS.toMillis(15);
    }
    
    protected long getCurrentPosition()
    {
        try {
            // A missing session, controller or state falls back to PLAYBACK_POSITION_UNKNOWN (-1).
            return mMediaSession.getController().getPlaybackState().getPosition();
        }
        catch(Throwable ignored)
        {}
        return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }
    
    /**
     * Call to customize the metadata with keys
     * used for the current item.
     * @param builder
     * @param item
     */
    public void customizeMetadata(MediaMetadataCompat.Builder builder, MediaItem item)
    {
        return;
    }
    
    /**
     * Builds a forground notification from the current media session and playback state data.
     * @param isPlaying
     * @return
     */
    public Notification getForegroundNotification(boolean isPlaying)
    {
        // This returns null without a session, controller or metadata. Callers then skip
        // foreground mode or cancel the notification.
        if(mMediaSession == null)
            return null;
    
        // Get the session's metadata
        MediaSessionCompat sess = this.mMediaSession;
        MediaControllerCompat controller = sess.getController();
        if(controller == null)
            return null;
    
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if(mediaMetadata == null)
            return null;
    
        MediaDescriptionCompat description = mediaMetadata.getDescription();
        Intent contentIntent = new Intent(getBaseContext(), getMainActivityClass());
        // FLAG_IMMUTABLE is required to state mutability on Android 12 and later.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(getBaseContext(), -1, contentIntent, PendingIntent.FLAG_IMMUTABLE);
    
        // Action Intents
        // prev, play/pause, next
        PendingIntent pIntentPlayPause = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);
    
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(), this.getForegroundNotificationChannelId());
    
// Add the metadata for the currently playing track
        mBuilder.setContentTitle(description.getTitle());
        mBuilder.setContentText(description.getSubtitle());
        mBuilder.setSubText(description.getDescription());
        mBuilder.setLargeIcon(description.getIconBitmap());
    
// Enable launching the player by clicking the notification
        mBuilder.setContentIntent(mainPendingIntent);
    
// Notify the dismissed receiver when the notification is swiped away
        mBuilder.setDeleteIntent(
                createOnDismissedIntent(getBaseContext(), R.id.mediaBrowserServiceForegroundNotificationId));
    
// Make the transport controls visible on the lockscreen
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    
        mBuilder.setSmallIcon(android.R.drawable.ic_media_play);
        mBuilder.setColor(ContextCompat.getColor(this, R.color.p4p_audio_notification_accentColor));
    
        // add action intents (previous, play/pause, next)
        if(isPlaying){
            // previous
            PendingIntent pIntentPrev = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            NotificationCompat.Action prevAction = new NotificationCompat.Action(R.drawable.p4p_audio_ic_prev, getString(R.string.p4p_audio_notification_prev_track), pIntentPrev);
            mBuilder.addAction(prevAction);
        }
        // add play / pause action
        NotificationCompat.Action playOrPauseAction;
        if (isPlaying) {
            playOrPauseAction = new NotificationCompat.Action(R.drawable.p4p_audio_ic_pause, getString(R.string.p4p_audio_notification_pause), pIntentPlayPause);
        }
        else {
            playOrPauseAction = new NotificationCompat.Action(R.drawable.p4p_audio_ic_play, getString(R.string.p4p_audio_notification_play), pIntentPlayPause);
        }
        mBuilder.addAction(playOrPauseAction);
        if(isPlaying){
            // next button
            PendingIntent pIntentNext = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            NotificationCompat.Action nextAction = new NotificationCompat.Action(R.drawable.p4p_audio_ic_next, getString(R.string.p4p_audio_notification_next_track), pIntentNext);
            mBuilder.addAction(nextAction);
        }
    
        // Take advantage of MediaStyle features
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
    
// Add a cancel button
        mediaStyle.setMediaSession(this.mMediaSession.getSessionToken());
        mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_STOP));
        // Compact view indexes refer to actions in the order they were added. While playing these
        // are previous 0, play/pause 1 and next 2. When paused only play/pause exists, at index 0.
        // Adding or reordering actions shifts these numbers.
        if(isPlaying)
            mediaStyle.setShowActionsInCompactView(0,1,2);
        else
            mediaStyle.setShowActionsInCompactView(0);
        
        mBuilder.setStyle(mediaStyle);
    
        // Set only when a notification is actually built. uiEvent relies on this flag to decide
        // whether a foreground change is still pending.
        mLastNotificationPlaying = isPlaying;
        return mBuilder.build();
    }
    
    protected String getForegroundNotificationChannelId()
    {
        // Notification channels exist only on API 26 and later; the result is cached in the field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Check if already defined (by system if app is being killed and revived)
            if(mMediaPlayerNotificationChannel != null)
            {
                return mMediaPlayerNotificationChannel.getId();
            }
        
            // Retrieve from system or create a new one
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
            // Check if already defined
            mMediaPlayerNotificationChannel = nm.getNotificationChannel("mediaPlayerForegroundNotification");
            // A channel already registered with the system under this id is reused, so settings
            // the user changed there are left as they are.
            if(mMediaPlayerNotificationChannel != null)
            {
                return mMediaPlayerNotificationChannel.getId();
            }
        
            // Create onwn
            mMediaPlayerNotificationChannel = new NotificationChannel("mediaPlayerForegroundNotification", "Media player", NotificationManager.IMPORTANCE_DEFAULT);
            mMediaPlayerNotificationChannel.setDescription("Displays media player status and playback controls.");
            mMediaPlayerNotificationChannel.enableLights(false);
            // No sound, lights or vibration, so that the frequent updates on state changes stay
            // silent.
            mMediaPlayerNotificationChannel.setSound(null, null);
            mMediaPlayerNotificationChannel.enableVibration(false);
            nm.createNotificationChannel(mMediaPlayerNotificationChannel);
            return mMediaPlayerNotificationChannel.getId();
        }
        else
        {
            return "miscellaneous"; // Channel is ignored by system if O < oreo
        }
    }
}
