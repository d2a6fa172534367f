/*
 * Drives push handling and background downloads end to end against the local content server.
 * Pushes are fed to GCMIntentService as RemoteMessages; Robolectric only records service starts,
 * so the tests take the recorded intent and run AutoDownloadService by hand. Completion is seen on
 * notification id 124, whose text switches to the finished string. startedOnceAndLeft brings the
 * app to the point where it has run once and its activity is destroyed, and homeIssues counts the
 * laid-out items of the home list.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;
import com.obnomex.util.zip.download.ZipDirManager;

import de.berlinerzeitung.areader.R;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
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
 * after that shows its home screen. A message push is shown even when its image cannot be loaded,
 * and its notification opens that message, not an earlier one. An article asked for before its
 * issue is on the device opens once the download is done, and no open stays pending.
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
        // The process keeps the app's state from this first run, so the push reaches an app that
        // has already started once.
        startedOnceAndLeft();

        Bundle push = new Bundle();
        push.putString("from", "/topics/100");
        push.putString("message", "Eine neue Ausgabe ist da.");
        // The apps field carries JSON with content-available set, the kind of push that is
        // expected below to start the download service.
        push.putString("apps", "{\"alert\":\"Eine neue Ausgabe ist da.\",\"content-available\":1}");
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(push));

        // the host runs the service the app started
        Application app = RuntimeEnvironment.getApplication();
        // If the push started anything other than the auto-download service first, the assert
        // fails here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the recorded intent with no flags and start id 1, which
        // begins the download.
        Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String finished = app.getString(R.string.autoDownloadNotificationFinished);
        // Presence alone is not enough: the text has to be the finished string, so a notification
        // posted earlier under id 124 does not end the wait.
        AppHost.waitFor(() -> {
            Notification shown = shadowOf(notifications).getNotification(124);
            return shown != null && finished.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        Catalog catalog = App.get().getState().getCatalog();
        // 101 and 102 are compared against different states, showing that only the free issue was
        // fetched.
        assertEquals(3, App.get().getZipDirForDoc(catalog.findIssue(101)).getState());
        assertEquals(0, App.get().getZipDirForDoc(catalog.findIssue(102)).getState());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity reaching two home items shows that the app starts normally after a
        // background download.
        AppHost.waitFor(() -> homeIssues(again) >= 2);
    }

    @Test
    public void aMessagePushIsShownWhenItsImageFailsAndOpensItsOwnMessage() throws Exception {
        // the app is not open
        GCMIntentService.setInForeground(false);
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // an image the server does not have
        service.onMessageReceived(messagePush("Erste Meldung", System.getProperty(AppConstants.SERVER_URL_PROPERTY) + "covers/none.jpg"));
        // The first notification has to be posted despite the failed image fetch before the second
        // push arrives; otherwise the second could be the only one posted.
        AppHost.waitFor(() -> shadowOf(notifications).getNotification(124) != null);

        service.onMessageReceived(messagePush("Zweite Meldung", null));
        // Both pushes use id 124, so the notification now shown is the second one, and its
        // PendingIntent's saved intent has to carry the second message.
        Intent opened = shadowOf(shadowOf(notifications).getNotification(124).contentIntent).getSavedIntent();
        assertEquals("Zweite Meldung", opened.getStringExtra("extraNotificationDisplayedMessage"));
    }

    /**
     * mediaUrl may be null, in which case the media-url key maps to null.
     */
    private static RemoteMessage messagePush(String message, String mediaUrl) {
        Bundle push = new Bundle();
        push.putString("from", "/topics/101");
        push.putString("message", message);
        push.putString("media-url", mediaUrl);
        return new RemoteMessage(push);
    }

    /** The user has started the app once and left it; its process stays. */
    private static void startedOnceAndLeft() throws Exception {
        AppHost.hostDevice();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> homeIssues(first.get()) >= 2);
        // Draining the app's task executor before the destroy keeps background work from the first
        // start from running on into the test.
        AppHost.awaitTasks(App.getP4PTaskExecutor());
        // The activity goes through pause, stop and destroy, while the application object and
        // static app state remain, as in a process left in the background.
        first.pause().stop().destroy();
        AppHost.deliverServiceStarts();
    }

    private static int homeIssues(MainActivity activity) {
        RecyclerView shown = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // Counts laid-out children, not adapter items; returns 0 when the list is not in the
        // layout.
        return shown == null ? 0 : shown.getChildCount();
    }

    /**
     * An action of a factory that shows no init notification, for an issue whose download the
     * user started and that waits behind another one: the action cannot start it, follows it and
     * ends as finished, in a service that went to the foreground.
     */
    @Test
    public void actionFollowsADownloadItCannotStart() throws Exception {
        startedOnceAndLeft();

        // another download runs; the user's download of 101 waits behind it
        CountDownLatch other = new CountDownLatch(1);
        // This task blocks on the latch and occupies the download executor, so the download of 101
        // queued next cannot start. The finally block counts the latch down so that a failing
        // assert never leaves the executor blocked.
        ZipDirManager.getDownloadExecutor().execute(() -> {
            try {
                other.await();
            } catch (InterruptedException e) {
            }
        });
        try {
            Issue free = App.get().getState().getCatalog().findIssue(101);
            // Clearing 101's local files makes downloadDoc queue a real download, which it reports
            // with true.
            App.get().getZipDirForDoc(free).clear();
            assertTrue(App.get().downloadDoc(free));
            AppHost.deliverServiceStarts();
            // The factory returns null for the init and failed notifications and for actions, so
            // the only action is the one passed to init below.
            AutoDownloadService.setActionFactory(new AutoDownloadService.ActionFactory() {
                public int getChannelImportance() {
                    return NotificationManager.IMPORTANCE_LOW;
                }

                public NotificationCompat.Builder buildFailedNotification() {
                    return null;
                }

                public NotificationCompat.Builder buildInitNotification() {
                    return null;
                }

                public AutoDownloadService.DownloadAction createAction(Map<String, String> values, JSONObject json) {
                    return null;
                }
            });
            // init gives the service an action for 101, whose download the user has already
            // queued; the finished and failed texts come from NewIssueDownloadActionFactory.
            AutoDownloadService.init(new AutoDownloadService.DownloadAction() {
                public Issue[] getDocs(AppState appState) {
                    return new Issue[] {appState.getCatalog().findIssue(101)};
                }

                public NotificationCompat.Builder buildFinishedNotification(boolean success) {
                    return NewIssueDownloadActionFactory.notification(success
                            ? R.string.autoDownloadNotificationFinished : R.string.autoDownloadNotificationFailed);
                }

                public NotificationCompat.Builder buildProgressNotification() {
                    return null;
                }
            });

            Application app = RuntimeEnvironment.getApplication();
            Intent started = shadowOf(app).getNextStartedService();
            AutoDownloadService service = Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1).get();
            // The service entered the foreground with notification 124 even though the factory
            // supplied no init notification.
            assertEquals(124, shadowOf(service).getLastForegroundNotificationId());

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // the action has started while the download waits
            AppHost.awaitTasks(App.getP4PTaskExecutor());
            other.countDown();
            String finished = app.getString(R.string.autoDownloadNotificationFinished);
            AppHost.waitFor(() -> {
                Notification shown = shadowOf(notifications).getNotification(124);
                return shown != null && finished.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
            });
        } finally {
            other.countDown();
        }
    }

    @Test
    public void articleOpenedOnceItsIssueIsDownloadedLeavesNoOpenPending() throws Exception {
        AppHost.hostDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the state, the catalog and the subscription means the catalog can be read
        // and a download started without a null.
        AppHost.waitFor(() -> App.get().getState() != null && App.get().getState().getCatalog() != null
                && App.get().abo() != null);
        // the public supplement 301, not on the device yet
        Issue supplement = App.get().getState().getCatalog().findIssue(301);

        // The auto-open is registered before the download starts, so it is pending when the issue
        // arrives.
        MMApp.get().setupAutoOpenArticle(supplement, "A301-1");
        App.get().downloadDoc(supplement);
        // awaitStarted returns the intent of the started PdfActivity, whose article id has to be
        // the one registered.
        Intent reader = AppHost.awaitStarted(activity, PdfActivity.class);
        assertEquals("A301-1", reader.getStringExtra("extra_pdf_article_id_tag"));

        // Once the reader has opened, no auto-open remains active.
        assertFalse(MMApp.get().autoOpenActive());
    }
}
