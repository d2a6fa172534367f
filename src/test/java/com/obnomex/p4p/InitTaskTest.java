package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.obnomex.baseapp.AppConstants;
import com.obnomex.p4p.model.Issue;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.ContentServer;

/** The app's init against the local content server, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class InitTaskTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(new File("stubs/data"), 0);
        System.setProperty(AppConstants.SERVER_URL_PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(AppConstants.SERVER_URL_PROPERTY);
    }

    /** Robolectric's active network has no internet until a test gives it. */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static AppState init() {
        // what the first activity's onCreate does before init (caches, zip folders, text assets)
        App.get().mainActivityOnCreate(null);
        return (AppState) new InitTask("NULL_ACCOUNT_UID", false).doInBackground(new Object[] {false});
    }

    @Test
    public void onlineInitLoadsTheCatalogFromTheServer() throws Exception {
        setOnline(true);
        AppState state = init();

        assertEquals(1, state.getStatusCode());
        Issue newest = state.getCatalog().findIssue(102);
        assertNotNull(newest);
        assertEquals("2024-05-03", new SimpleDateFormat("yyyy-MM-dd").format(newest.getDate()));
        assertEquals("DEFAULT", state.getCatalog().getPublication(1).getCode());
    }

    @Test
    public void offlineInitFallsBackToTheCachedState() {
        setOnline(true);
        assertEquals(1, init().getStatusCode());

        setOnline(false);
        AppState cached = init();
        assertEquals(2, cached.getStatusCode());
        assertNotNull(cached.getCatalog().findIssue(102));
    }
}
