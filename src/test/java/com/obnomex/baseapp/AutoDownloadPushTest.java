package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A new-issue push that reaches the app while it is not open: the auto-download service inits the
 * app against the local content server and downloads the newest issue of the selected region that
 * the user may open. With nothing bought that is the free 101, not the newest 102.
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
    public void newIssuePushDownloadsTheNewestFreeIssue() throws Exception {
        AppHost.setOnline(true);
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
    }
}
