/*
 * Static helpers for tests that run the app against the local content server. The server's URL is
 * shared through a system property. stopServer clears it only when this class started the server,
 * so a URL given from outside stays. hostDevice gives the network internet and binds the media
 * service in process, and deliverServiceStarts then passes that stored service the intents the app
 * started it with. The waiting helpers poll, idling the main looper between sleeps so that posted
 * work runs.
 */
package com.obnomex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.obnomex.baseapp.AppConstants;
import com.obnomex.baseapp.audio.MMMediaBrowserService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.ContentServer;

/**
 * The host's part for tests that run the app against the local content server (stubs/server):
 * the server, an online network, the media service the app binds to, and time for the app's
 * threads and main looper.
 */
public final class AppHost {
    /**
     * Set only when this class started the server. Null when an external URL is used or after
     * stopServer.
     */
    private static ContentServer server;
    /**
     * Set by hostDevice and used by deliverServiceStarts, so hostDevice has to run first.
     */
    private static MMMediaBrowserService mediaService;

    private AppHost() {
    }

    /**
     * Starts the content server on a free port, unless -Dp4p.serverUrl names a running one, and
     * points the app's config at it. Returns the server's base URL.
     */
    public static String startServer() throws IOException {
        if (System.getProperty(AppConstants.SERVER_URL_PROPERTY) == null) {
            // Port 0 lets the server pick a free port.
            server = ContentServer.start(new File("stubs/data"), 0);
            // Later calls see the property and reuse this server instead of starting another.
            System.setProperty(AppConstants.SERVER_URL_PROPERTY, server.getBaseUrl());
        }
        return System.getProperty(AppConstants.SERVER_URL_PROPERTY);
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
            // Only the property this class set is cleared. An external URL is never in this
            // branch.
            System.clearProperty(AppConstants.SERVER_URL_PROPERTY);
        }
    }

    /** Robolectric's active network has no internet until the host gives it. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Fresh capabilities replace those of the active network. Without online they carry no
        // internet capability.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** An online device whose media browser service, which the app binds to, runs in this process. */
    public static void hostDevice() {
        setOnline(true);
        Intent intent = new Intent("android.media.browse.MediaBrowserService");
        MMMediaBrowserService service = Robolectric.buildService(MMMediaBrowserService.class, intent).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the service class returns this instance's binder, so the app talks to the
        // service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MMMediaBrowserService.class), service.onBind(intent));
        mediaService = service;
    }

    /** Hands the media service the intents the app started it with, as the system does; returns it. */
    public static MMMediaBrowserService deliverServiceStarts() {
        Intent started;
        // Drains every queued started-service intent. Intents for other services are consumed and
        // dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MMMediaBrowserService.class.getName().equals(started.getComponent().getClassName()))
                mediaService.onStartCommand(started, 0, 1);
        }
        return mediaService;
    }

    /**
     * Waits until the tasks queued on the executor so far are done, and what they post: on the
     * app's task executor the init among them (it goes on after it has set the state: app id,
     * abos), on AsyncTask's serial queue the app's background tasks.
     */
    public static void awaitTasks(Executor executor) throws InterruptedException {
        // A no-op task queued behind the ones already on the executor. Its completion marks the
        // point the method waits for.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        executor.execute(done);
        waitFor(done::isDone);
        // Idling afterwards runs what the finished tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until done holds; fails after about 30 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 50 ms. The looper is idled before each check so that posted work
        // can make the condition true.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold when the time runs out.
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the activity to start one of that class and returns its intent. */
    public static Intent awaitStarted(Activity from, Class<? extends Activity> started) throws InterruptedException {
        // Each round takes the next started activity. An intent for another class is consumed
        // without sleeping, and only an empty queue waits 50 ms.
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) {
                return next;
            }
        }
        // Reached after 600 rounds without a match.
        throw new AssertionError(started.getSimpleName() + " not started");
    }
}
