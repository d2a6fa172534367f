/*
 * Drives RatingManager's dialogs through MainActivity under AccountTestApp, setting its usage
 * counters directly in the "spPopRatingManager" preferences instead of waiting real minutes. setUp
 * calls onAppPause once and then records eleven minutes since start, so the next onAppStart is
 * past the ten-minute mark. Dialogs are found by fragment tag: "startDialog" for the first
 * question and "ratingDialog" for the rating and the reminder. tap presses one of their buttons
 * and idles the main looper so the next dialog appears.
 */
package com.obnomex.baseapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import androidx.fragment.app.DialogFragment;

import com.obnomex.baseapp.AccountTestApp;
import com.obnomex.baseapp.MainActivity;

import de.berlinerzeitung.areader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The rating dialogs, asked after more than ten minutes of use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class RatingManagerTest {
    /**
     * 11 × 60 × 1000 = 660000 ms, computed as an int and widened, one minute past ten.
     */
    private static final long ELEVEN_MINUTES = 11 * 60 * 1000;

    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        // the audio player's media service is not run here
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MediaBrowserService.SERVICE_INTERFACE);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // the app was left once (a dialog an earlier test left open counts no more), after eleven minutes of use
        RatingManager.INSTANCE.onAppPause(app.get());
        // commit writes synchronously, so the value is there when onAppStart runs.
        prefs().edit().putLong("spTimeFromStart", ELEVEN_MINUTES).commit();
    }

    private SharedPreferences prefs() {
        return app.get().getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE);
    }

    /**
     * Null when no fragment has the tag, and tap then fails with a NullPointerException.
     */
    private static DialogFragment shown(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void tap(MainActivity activity, String tag, int button) {
        ((AlertDialog) shown(activity, tag).getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remindLaterBringsTheReminderAtTheNextStartNotTheFirstQuestion() {
        MainActivity activity = app.get();
        RatingManager.INSTANCE.onAppStart(activity);
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, "startDialog", DialogInterface.BUTTON_POSITIVE);
        tap(activity, "ratingDialog", DialogInterface.BUTTON_NEUTRAL);
        // Pausing after "remind later" ends this session before the next start.
        RatingManager.INSTANCE.onAppPause(activity);

        // eleven more minutes of use later, the app starts again
        prefs().edit().putLong("spTimeToRemind", ELEVEN_MINUTES).commit();
        RatingManager.INSTANCE.onAppStart(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shown(activity, "startDialog"));
        assertNotNull(shown(activity, "ratingDialog"));
    }

    @Test
    public void reminderKeepsItsTextAndButtonsWhenTheDeviceTurns() {
        RatingManager.INSTANCE.onAppStart(app.get());
        shadowOf(Looper.getMainLooper()).idle();
        tap(app.get(), "startDialog", DialogInterface.BUTTON_POSITIVE);

        // recreate rebuilds the activity as a rotation would; the dialog fragment must come back
        // with its message and buttons.
        app.recreate();
        MainActivity turned = app.get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog reminder = (AlertDialog) shown(turned, "ratingDialog").getDialog();
        assertEquals(turned.getString(R.string.ratingDialog2Msg), String.valueOf(shadowOf(reminder).getMessage()));
        tap(turned, "ratingDialog", DialogInterface.BUTTON_NEUTRAL);
        // The neutral button still records the reminder after the rebuild.
        assertTrue(prefs().getBoolean("spNeedToRemind", false));
    }
}
