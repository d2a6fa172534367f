package com.obnomex.baseapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.audio.MMMediaBrowserService;
import com.obnomex.baseapp.support.DateFormatter;

import de.berlinerzeitung.areader.R;

import java.io.File;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.ContentServer;

/**
 * Starts the app as its user does: the launcher activity in the real application, against the
 * local content server, until the home screen lists the issues. Prints what the screen shows and
 * saves it as target/home-screen.png. README: "Starting the app".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class AppStartTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // a server started by hand is used where -Dp4p.serverUrl names it
        if (System.getProperty(AppConstants.SERVER_URL_PROPERTY) == null) {
            server = ContentServer.start(new File("stubs/data"), 0);
            System.setProperty(AppConstants.SERVER_URL_PROPERTY, server.getBaseUrl());
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            System.clearProperty(AppConstants.SERVER_URL_PROPERTY);
        }
    }

    @Test
    public void homeScreenListsTheNewestIssueOfTheDefaultRegion() throws Exception {
        hostNetwork();
        hostMediaService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> issues = new ArrayList<>();
        for (int i = 0; i < 600 && issues.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            issues = texts(activity, R.id.homeFragmentMainIssuesRecyclerView);
            if (issues.isEmpty()) Thread.sleep(50);
        }
        // the user goes through the boarding that the first start shows over the home screen
        for (int step = 0; step < 8 && tapNext(activity); step++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Home screen, issues: " + issues);
        System.out.println("Home screen, supplements: " + texts(activity, R.id.homeFragmentBeilagenRecyclerView));
        System.out.println("Home screen, leaflets: " + texts(activity, R.id.homeFragmentLeafletRecyclerView));
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the server's newest issue of the default region is issue 102 of 3 May 2024
        Date newest = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-03");
        assertFalse(issues.isEmpty());
        assertTrue(issues.toString(), issues.get(0).contains(DateFormatter.formatDayMonth(newest).trim()));
        assertTrue(issues.toString(), issues.get(0).contains(DateFormatter.formatYear(newest)));
    }

    /** The host's part: the device is online, with internet on its active network. */
    private static void hostNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The host's part: the media browser service that the app binds to runs in this process. */
    private static void hostMediaService() {
        Intent intent = new Intent("android.media.browse.MediaBrowserService");
        MMMediaBrowserService service = Robolectric.buildService(MMMediaBrowserService.class, intent).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MMMediaBrowserService.class), service.onBind(intent));
    }

    /** Taps the "next" button of the boarding screen that is shown; false when none is. */
    private static boolean tapNext(MainActivity activity) {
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
        if (list == null || !list.isShown()) return lines;
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder line = new StringBuilder();
            collect(list.getChildAt(i), line);
            if (line.length() > 0) lines.add(line.toString().trim());
        }
        return lines;
    }

    private static void collect(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), line);
        }
    }
}
