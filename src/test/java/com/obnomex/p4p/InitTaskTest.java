/*
 * Runs the init task synchronously against the shared content server and checks the state it
 * returns. Online, init returns status 1 with the server's catalog. Offline, or when the app info
 * answer is not JSON, it returns status 2 with the cached catalog. Each fallback test first runs
 * an online init so that a cache exists. Two further tests cover the backed-up list of devices on
 * a first start and the dropping of a tutorial the server no longer lists.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's init against the local content server, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class InitTaskTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    private static AppState init() {
        // what the first activity's onCreate does before init (caches, zip folders, text assets)
        App.get().mainActivityOnCreate(null);
        // doInBackground is called directly, so init runs on the test thread and its state is
        // available as soon as the call returns, without the executor.
        return (AppState) new InitTask("NULL_ACCOUNT_UID", false).doInBackground(new Object[] {false});
    }

    @Test
    public void onlineInitLoadsTheCatalogFromTheServer() throws Exception {
        AppHost.setOnline(true);
        AppState state = init();

        assertEquals(1, state.getStatusCode());
        Issue newest = state.getCatalog().findIssue(102);
        assertNotNull(newest);
        assertEquals("2024-05-03", new SimpleDateFormat("yyyy-MM-dd").format(newest.getDate()));
        assertEquals("DEFAULT", state.getCatalog().getPublication(1).getCode());
    }

    @Test
    public void offlineInitFallsBackToTheCachedState() {
        AppHost.setOnline(true);
        assertEquals(1, init().getStatusCode());

        AppHost.setOnline(false);
        AppState cached = init();
        assertEquals(2, cached.getStatusCode());
        assertNotNull(cached.getCatalog().findIssue(102));
    }

    @Test
    public void appInfoThatIsNoJsonFallsBackToTheCachedState() {
        AppHost.setOnline(true);
        assertEquals(1, init().getStatusCode());

        // a 200 answer that is no app info, as a hotspot's login page gives
        String appInfoUrl = AppConfig.current.appInfoUrl;
        // This page answers with status 200 but an HTML body, so it is the parsing that fails, not
        // the request. The finally block restores the address because AppConfig.current is shared
        // with the tests that follow.
        AppConfig.current.appInfoUrl = AppConfig.current.serviceUrl + "pages/welcome.html";
        try {
            AppState cached = init();
            assertEquals(2, cached.getStatusCode());
            assertNotNull(cached.getCatalog().findIssue(102));
        } finally {
            AppConfig.current.appInfoUrl = appInfoUrl;
        }
    }

    @Test
    public void firstStartOnAnotherDeviceIsWrittenToTheBackedUpPreferences() throws Exception {
        App app = App.get();
        app.getPreferencesBackup().edit()
                .putStringSet("prefAppRunnedOnDevicesSet", new HashSet<>(Set.of("a-b-c-d-e"))).commit();

        app.checkIsFirstStartOfTheApp();

        assertTrue(app.isAppFirstStart());
        String file = new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir,
                "shared_prefs/backup_appPreferences.xml").toPath()));
        // Splitting on "<string>" with limit -1 keeps trailing empty parts, so the number of parts
        // minus one is the number of string entries. The seeded device plus this one give 2.
        assertEquals(2, file.split("<string>", -1).length - 1);
    }

    @Test
    public void onlineInitDropsATutorialTheServerNoLongerLists() throws Exception {
        // an earlier start extracted a tutorial; the server's app info lists none now
        File page = new File(App.get().getExternalFilesDir(null), ".tutorial/index.html");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "<html>old tutorial</html>");

        AppHost.setOnline(true);
        AppState state = init();

        // Only checks that the tutorial address no longer points at the old extracted page; what
        // it points at instead is left open.
        assertNotEquals(Uri.fromFile(page).toString(), state.getConfig().getAppMessages().getTutorialUrl());
    }
}
