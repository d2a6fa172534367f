/*
 * Runs the whole app in Robolectric against the local content server that AppHost starts once for
 * the class. startAndBoard launches MainActivity, waits until the main issues list has items, then
 * clicks through the boarding screens. texts and collect read the lists back as text by walking
 * each shown item's view tree. The first test prints these texts, draws the window to a PNG with
 * native graphics and checks the newest issue; the second waits for the outcome of the trial
 * check.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.support.DateFormatter;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its user does: the launcher activity in the real application, against the
 * local content server, until the home screen lists the issues. Prints what the screen shows and
 * saves it as target/home-screen.png. README: "Starting the app".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class AppStartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /** Starts the app until the home screen lists issues, and goes through the first start's boarding. */
    private static MainActivity startAndBoard() throws InterruptedException {
        AppHost.hostDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // texts returns an empty list while the list is missing or hidden, so this wait covers
        // both the list not existing yet and it having no items.
        AppHost.waitFor(() -> !texts(activity, R.id.homeFragmentMainIssuesRecyclerView).isEmpty());
        // the user goes through the boarding that the first start shows over the home screen
        for (int step = 0; step < 8 && tapNext(activity); step++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void homeScreenListsTheNewestIssueOfTheDefaultRegion() throws Exception {
        MainActivity activity = startAndBoard();

        List<String> issues = texts(activity, R.id.homeFragmentMainIssuesRecyclerView);
        System.out.println("Home screen, issues: " + issues);
        System.out.println("Home screen, supplements: " + texts(activity, R.id.homeFragmentBeilagenRecyclerView));
        System.out.println("Home screen, leaflets: " + texts(activity, R.id.homeFragmentLeafletRecyclerView));
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels into the bitmap. The target directory
        // has to exist, or FileOutputStream throws.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the server's newest issue of the default region (its main edition) is 102 of 3 May 2024
        Date newest = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-03");
        // The formatted day is trimmed so that surrounding whitespace in DateFormatter's output
        // does not break the contains check. The list text serves as the failure message, to show
        // what was on screen.
        assertTrue(issues.toString(), issues.get(0).contains(DateFormatter.formatDayMonth(newest).trim()));
        assertTrue(issues.toString(), issues.get(0).contains(DateFormatter.formatYear(newest)));
        // Beyond the label, the app's own model has to name 102 as the latest issue of the
        // selected region.
        assertEquals(102, MMApp.get().getSelectedRegionPdfGroup().getLatestIssue().getId());
    }

    @Test
    public void afterTheBoardingTheServerIsAskedForATrialAndRefusesIt() throws Exception {
        startAndBoard();
        // the app marks the check done once the server has answered; the answer gave no trial
        AppHost.waitFor(() -> MMApp.get().trialAboCheckDone());
        // With the check done and no trial granted, the subscription holds no entries.
        assertTrue(MMApp.get().abo().getEntries().isEmpty());
    }

    /** Taps the "next" button of the boarding screen that is shown; false when none is. */
    private static boolean tapNext(MainActivity activity) {
        // Each boarding screen has its own next button; the first one shown in this order is
        // clicked.
        for (int id : new int[] {R.id.tutorial_btn_next, R.id.region_btn_next, R.id.push_btn_next}) {
            View next = activity.findViewById(id);
            if (next != null && next.isShown()) return next.performClick();
        }
        return false;
    }

    /** The texts of each item of a list that is shown, one line an item. */
    private static List<String> texts(MainActivity activity, int listId) {
        List<String> lines = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        // A missing or hidden list yields an empty result rather than an error, which lets waitFor
        // poll before the home screen exists.
        if (list == null || !list.isShown()) return lines;
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder line = new StringBuilder();
            collect(list.getChildAt(i), line);
            // Items with no visible text add no line, so there may be fewer lines than children;
            // only laid-out children are read, not the whole adapter.
            if (line.length() > 0) lines.add(line.toString().trim());
        }
        return lines;
    }

    private static void collect(View view, StringBuilder line) {
        // A view that is not VISIBLE drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text adds it plus a space, and texts trims the trailing space; empty
        // TextViews are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), line);
        }
    }
}
