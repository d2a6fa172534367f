/*
 * Exercises parts of the playback service one at a time against a Robolectric-created
 * MMMediaBrowserService. A TtsPlaybackTracker subclass records the positions at which items stop,
 * a MediaSessionCallback is built with no service, and an AudioPlayer is given a source it cannot
 * load. audio() builds items from minimal JSON that holds only a url and one article id.
 */
package com.obnomex.audio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.obnomex.audio.content.JsonAudioItem;
import com.obnomex.audio.content.P4PAudioItemContentResolver;
import com.obnomex.audio.content.tts.TtsPlaybackTracker;
import com.obnomex.baseapp.audio.MMMediaBrowserService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's media service playing audio items: its player, session callback and time tracking. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    private MMMediaBrowserService service;

    @Before
    public void createService() {
        service = Robolectric.buildService(MMMediaBrowserService.class).create().get();
    }

    /**
     * The resolver is null, so only the url and articleIds fields shape the item here; the cast
     * fixes which constructor is called.
     */
    private static MediaItem audio(String articleId, String url) throws Exception {
        return new JsonAudioItem(new JSONObject().put("url", url).put("articleIds", new JSONArray().put(articleId)),
                (P4PAudioItemContentResolver) null);
    }

    @Test
    public void switchingToAnotherItemStopsTheOldOneAtItsOwnPosition() throws Exception {
        // the first item was heard to half of its 60 s, the second not yet
        service.getSharedPreferences("prefs", 0).edit()
                .putString("prefs_playback_progress", "[{\"id\":\"A1\",\"progress\":0.5,\"duration\":60000}]").commit();
        // The stop position comes from the stored progress, not from the position passed to
        // setCurrentItem: 0.5 of a 60000 ms duration is 30000 ms, reported as 30 seconds.
        List<Long> stops = new ArrayList<>();
        TtsPlaybackTracker tracker = new TtsPlaybackTracker(service) {
            @Override
            protected void onStart(MediaItem item, long positionSeconds, int reason) {
            }

            @Override
            protected void onStop(MediaItem item, long positionSeconds, int reason) {
                stops.add(positionSeconds);
            }
        };

        // Setting A1 alone reports no stop; setting A2 stops A1, so exactly one stop is recorded.
        tracker.setCurrentItem(audio("A1", "https://audio.example/a1.mp3"), 0, 0);
        tracker.setCurrentItem(audio("A2", "https://audio.example/a2.mp3"), 0, 0);

        assertEquals(Collections.singletonList(30L), stops);
    }

    @Test
    public void itemChangeAfterTheServiceIsGoneIsIgnored() {
        // a session callback whose service was destroyed and collected
        MediaSessionCallback callback = new MediaSessionCallback(null);

        // With no service to act on, uiEvent returns false for an item change.
        assertFalse(callback.uiEvent(AudioPlayer.EV_AUDIO_PLAYER_ITEM_CHANGED, null));
    }

    @Test
    public void audioThatFailedToLoadAndWasStoppedIsLoadedAgainOnPlay() throws Exception {
        AudioPlayer player = new AudioPlayer(service, service);
        MediaItem item = audio("A1", "file:///missing/a1.mp3");
        List<MediaItem> playlist = new ArrayList<>();
        playlist.add(item);
        player.prepare(item, playlist, null);
        // Loading fails off the main thread, so each round advances the main looper by 100 ms and
        // sleeps 20 ms, giving up after 100 rounds; the assert below then reports a timeout as a
        // wrong state.
        for (int i = 0; i < 100 && player.getState() != Player.STATE_IDLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Player.STATE_IDLE, player.getState());

        // After the stop, play() has to prepare the same source again: it returns true and the
        // player moves from IDLE to BUFFERING.
        player.stop(true, 1);
        assertTrue(player.play());
        assertEquals(Player.STATE_BUFFERING, player.getState());
    }
}
