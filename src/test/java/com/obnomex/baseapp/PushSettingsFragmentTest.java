/*
 * Runs the push settings screen and PushManager against the local content server that AppHost
 * starts once for the class. The ask helper issues plain GETs and wraps an array answer under
 * "list", and subscribedOnServer reads one channel's subscribed flag for this device's udid from
 * that list. The first test drives MainActivity: it waits for the start-up subscriptions and sets
 * the server's push state on. It then toggles both switches and pauses, checking the server after
 * each step. The second test builds a PushManager over a channel list put into shared preferences
 * and switches a channel of it.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.pushlib.PushManager;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The push settings screen against the local content server: the news switch shows the push state
 * the server keeps and a toggle sets it there; the new-issue channel switched off is unsubscribed
 * on the server when the screen is paused. A channel of the list cached on an earlier start is
 * switched in place, not added again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsFragmentTest {
    /**
     * Set once before any test and prefixed to every request path.
     */
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /** A GET to the server as any client sends it; a list answer comes under "list". */
    private static JSONObject ask(String path) {
        // Any failure, including an unparsable body, becomes an IllegalStateException carrying the
        // path, so a failing test names the request that broke.
        try (InputStream in = new URL(base + path).openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A body starting with "[" is a JSON array; wrapping it lets every caller read a
            // JSONObject.
            return body.startsWith("[") ? new JSONObject().put("list", new JSONArray(body)) : new JSONObject(body);
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static boolean subscribedOnServer(String channel) {
        try {
            // Returns the flag of the first entry for the channel. A channel missing from the list
            // fails with an AssertionError instead of counting as unsubscribed.
            JSONArray list = ask("push/directpush/puchannel?appid=areader&udid="
                    + DeviceIdentity.getInstance().getUdid()).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("").equals(channel)) return list.getJSONObject(i).getBoolean("subscribed");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no channel " + channel);
    }

    @Test
    public void switchesShowAndSetThePushStateOnTheServer() throws Exception {
        AppHost.hostDevice();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        // the app's start subscribes the channels it keeps on (both by default); the server's
        // default for the news channel is off
        String newIssue = MMApp.get().getChannelNewIssue();
        String newsChannel = MMApp.get().getChannelNews();
        // The server's own default for news is off, so seeing it subscribed shows the start-up
        // subscriptions have arrived.
        AppHost.waitFor(() -> subscribedOnServer(newsChannel));

        // pushes were switched on for the app earlier; the app's own fallback shows them off
        ask("push/mobilesetpushstateon&appid=areader&newsstand=0");
        activity.showPushSettings(false, false);
        // Idling the main looper runs the pending fragment transaction, so the fragment and its
        // view exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        PushSettingsFragment screen = activity.getPushSettingsFragment();
        View loading = screen.getView().findViewById(R.id.loadingView);
        // Switch states are read only once the loading view is gone, that is after the server's
        // answer is shown.
        AppHost.waitFor(() -> loading.getVisibility() == View.GONE);
        SwitchCompat news = screen.getView().findViewById(R.id.pushNewsSwitch);
        SwitchCompat newIssueSwitch = screen.getView().findViewById(R.id.pushNewIssueSwitch);
        assertTrue(news.isChecked());
        assertTrue(newIssueSwitch.isChecked());

        news.performClick();
        AppHost.waitFor(() -> loading.getVisibility() == View.GONE);
        assertFalse(news.isChecked());
        // The server reports the state as the string "false".
        assertEquals("false", ask("push/mobileareader&newsstand=0").getString("state"));

        newIssueSwitch.performClick();
        // the user leaves the app while the screen is shown
        app.pause();
        AppHost.waitFor(() -> !subscribedOnServer(newIssue));
        assertTrue(subscribedOnServer(newsChannel));
    }

    @Test
    public void aChannelFromTheCachedListIsSwitchedInPlace() {
        // the channel list the app got on an earlier start
        String newIssue = MMApp.get().getChannelNewIssue();
        // commit writes synchronously, so the PushManager built next finds the cached list.
        MMApp.get().getSharedPreferences(PushManager.PREF_STORE, 0).edit().putString(PushManager.PREF_LAST_CHANNELS_RESPONSE,
                "[{\"\":\"" + newIssue + "\",\"name\":\"Neue Ausgabe\",\"subscribed\":true}]").commit();
        PushManager manager = new PushManager(base) {};
        List<PushManager.Channel> channels = manager.getCurrChannelList();

        manager.requestSubcribeToChannel(newIssue, false);
        assertEquals(1, channels.size());
        // One channel after the request shows the cached entry was switched rather than a second
        // one added, and its saved subscription is now off.
        assertFalse(manager.getChannel(newIssue).isSubscribedSaved());
    }
}
