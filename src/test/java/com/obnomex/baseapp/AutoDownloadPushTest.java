package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A new-issue push that reaches the app while it is not open: the auto-download service inits the
 * app against the local content server and downloads the newest issue of the selected region that
 * the user may open. With nothing bought that is the free 101, not the newest 102. The app started
 * after that shows its home screen. An article asked for before its issue is on the device opens
 * once the download is done, and no open stays pending.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadPushTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void newIssuePushDownloadsTheNewestFreeIssueAndTheNextStartShowsHome() throws Exception {
        // the user has started the app once and left it; its process stays
        AppHost.hostDevice();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> homeIssues(first.get()) >= 2);
        AppHost.awaitTasks(App.getP4PTaskExecutor());
        first.pause().stop().destroy();
        AppHost.deliverServiceStarts();

        Bundle push = new Bundle();
        push.putString("from", "/topics/100");
        push.putString("message", "Eine neue Ausgabe ist da.");
        push.putString("apps", "{\"alert\":\"Eine neue Ausgabe ist da.\",\"content-available\":1}");
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(push));

        // the host runs the service the app started
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String finished = app.getString(R.string.autoDownloadNotificationFinished);
        AppHost.waitFor(() -> {
            Notification shown = shadowOf(notifications).getNotification(124);
            return shown != null && finished.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        Catalog catalog = App.get().getState().getCatalog();
        assertEquals(3, App.get().getZipDirForDoc(catalog.findIssue(101)).getState());
        assertEquals(0, App.get().getZipDirForDoc(catalog.findIssue(102)).getState());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> homeIssues(again) >= 2);
    }

    private static int homeIssues(MainActivity activity) {
        RecyclerView shown = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        return shown == null ? 0 : shown.getChildCount();
    }

    @Test
    public void articleOpenedOnceItsIssueIsDownloadedLeavesNoOpenPending() throws Exception {
        AppHost.hostDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> App.get().getState() != null && App.get().getState().getCatalog() != null);
        // the public supplement 301, not on the device yet
        Issue supplement = App.get().getState().getCatalog().findIssue(301);

        MMApp.get().setupAutoOpenArticle(supplement, "A301-1");
        App.get().downloadDoc(supplement);
        Intent reader = AppHost.awaitStarted(activity, PdfActivity.class);
        assertEquals("A301-1", reader.getStringExtra("extra_pdf_article_id_tag"));

        assertFalse(MMApp.get().autoOpenActive());
    }
}
