/*
 * Shows the speed dialog over a bare AppCompatActivity bound to the media session of a service
 * that has no content, then checks both directions of the speed link. A tap on the seek bar sends
 * that tick's speed through the session's transport controls, while a speed reported by the
 * session only moves the bar. SpeedRecordingControls is registered as a shadow in the class config
 * and records the sent speed, which sentSpeed reads back. A last test adds the full player
 * fragment to the same activity and feeds it metadata.
 */
package com.obnomex.audio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.session.MediaController;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.audio.content.PlaybackProgressManager;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;

import de.berlinerzeitung.areader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTransportControls;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PlayerSpeedDialogTest.SpeedRecordingControls.class)
public class PlayerSpeedDialogTest {

    /** Keeps the speed a controller sends to its session, which Robolectric's controls drop. */
    @Implements(MediaController.TransportControls.class)
    public static class SpeedRecordingControls extends ShadowTransportControls {
        /**
         * Null until setPlaybackSpeed is called, so a null in a test means no speed was sent at
         * all; when several are sent, the last one wins.
         */
        Float speed;

        @Implementation
        protected void setPlaybackSpeed(float speed) {
            this.speed = speed;
        }
    }

    /** The media service with nothing to play or download. */
    public static class Service extends BaseMediaBrowserService {
        /**
         * Every factory hook returns null, so the service is used only for its media session and
         * the playback state the tests set on it.
         */
        @Override
        public ContentDownloadManager createContentDownloadManager(Context context) {
            return null;
        }

        @Override
        public PlaybackProgressManager createContentManager(Context context) {
            return null;
        }

        @Override
        public Class<? extends Activity> getMainActivityClass() {
            return null;
        }

        @Override
        public Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver() {
            return null;
        }
    }

    private Service service;
    private AppCompatActivity activity;
    private MediaControllerCompat controller;
    private PlayerSpeedDialog dialog;

    @Before
    public void showDialog() {
        // The service is created first because the controller below needs its session token.
        service = Robolectric.buildService(Service.class).create().get();
        ActivityController<AppCompatActivity> activityController = Robolectric.buildActivity(AppCompatActivity.class);
        activity = activityController.get();
        // The theme is set before setup, because setup runs the lifecycle that builds the
        // activity's views with it.
        activity.setTheme(R.style.AppTheme);
        activityController.setup();
        controller = new MediaControllerCompat(activity, service.getSessionToken());
        // Attaches the controller to the activity, where
        // MediaControllerCompat.getMediaController(activity) returns it.
        MediaControllerCompat.setMediaController(activity, controller);

        dialog = new PlayerSpeedDialog();
        dialog.show(activity.getSupportFragmentManager(), "playerSpeedDialog");
        // show only commits a fragment transaction; idling the main looper runs it, so
        // dialog.getDialog() and its views exist when a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Float sentSpeed() {
        // getMediaController returns the framework controller as an Object, hence the cast;
        // Shadow.extract then yields the SpeedRecordingControls behind its transport controls.
        SpeedRecordingControls controls = Shadow.extract(((MediaController) controller.getMediaController()).getTransportControls());
        return controls.speed;
    }

    @Test
    public void tappedTickBecomesThePlaybackSpeed() {
        IndicatorSeekBar bar = dialog.getDialog().findViewById(R.id.p4p_audio_playerSpeed_seekBar);
        // The bar is laid out by hand so that touch positions map to ticks. A 440 px track between
        // the paddings with five ticks spaces them 110 px apart, so x = left padding + 330 lands
        // on tick 3 (330 / 110).
        bar.layout(0, 0, 440 + bar.getPaddingLeft() + bar.getPaddingRight(), 48);
        // tick 3 of the ticks 0..4
        float x = bar.getPaddingLeft() + 330;
        // A down and an up at the same point form a tap; both share the down time t, and the up
        // comes 50 ms later.
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 24, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 24, 0));

        // The expected value is read from AudioPlayer's speed list for this context, so the test
        // follows whatever speeds that list holds.
        assertEquals(AudioPlayer.getSupportedSpeed(activity)[3], sentSpeed(), 0f);
    }

    @Test
    public void speedOfTheSessionIsShownAndNotSentBack() {
        // the session reports speed 1.0, tick 1
        service.setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        // Calling onMediaControllerCreated again makes the dialog read the paused state just set.
        // The bar moving to tick 1 must not trigger setPlaybackSpeed, which the null from the
        // recording shadow confirms.
        dialog.onMediaControllerCreated(activity, controller);

        IndicatorSeekBar bar = dialog.getDialog().findViewById(R.id.p4p_audio_playerSpeed_seekBar);
        assertEquals(1, bar.getProgress());
        assertNull(sentSpeed());
    }

    @Test
    public void fullPlayerShowsItsControlsAndTheKnownPartsOfTheNextTrack() {
        FullPlayerFragment player = new FullPlayerFragment();
        // commitNow runs the add at once, so the fragment's views exist before loadMetadata is
        // called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();

        // metadata cleared between tracks, then the next track's, which has a ressort but no issue name
        player.loadMetadata(null);
        player.loadMetadata(new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Zweiter Artikel")
                .putText(BaseMediaBrowserService.METADATA_KEY_DISPLAY_RESSORT, "Kultur").build());

        // The controls stay visible after the null metadata, and the date line shows the ressort
        // when no issue name is given.
        assertEquals(View.VISIBLE, player.mPlayerControl.getVisibility());
        assertEquals("Kultur", player.mDateTextView.getText().toString());
    }
}
