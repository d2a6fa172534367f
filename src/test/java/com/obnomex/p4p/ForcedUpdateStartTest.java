/*
 * Checks that a forced update requested by the server's app info after a cached start replaces the
 * cached state with the update state and shows its dialog. It also checks that the version report
 * has built-in values when there is no config. The server runs on a temporary copy of the stub
 * data, so the test can edit the app info file without touching the source folder. The app learns
 * the server's address through a system property, which is set once the server is up and cleared
 * when the class ends.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obnomex.baseapp.AppConstants;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.ForceUpdateCheck;
import com.obnomex.testing.AppHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ContentServer;

/** A forced update that the server's app info asks for after an earlier start of the app. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateStartTest {
    private static final Path DATA = Paths.get("stubs/data");
    private static Path data;
    private static ContentServer server;

    /** The server on a copy of its data, whose app info the test changes between two starts. */
    @BeforeClass
    public static void startServer() throws IOException {
        data = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(DATA)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Each walked path, folders included, is mapped to the same relative path under
                // the copy. The walk yields a folder before its contents, so folders exist before
                // their files arrive. For the root, the relative path is empty, and
                // REPLACE_EXISTING lets it replace the empty temporary folder.
                Files.copy(f, data.resolve(DATA.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = ContentServer.start(data.toFile(), 0);
        System.setProperty(AppConstants.SERVER_URL_PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(AppConstants.SERVER_URL_PROPERTY);
    }

    @Test
    public void forcedUpdateOnAStartWithACacheShowsTheUpdateDialog() throws Exception {
        EarlierStart.run();
        // the server now asks for a newer version than the installed 5.2.1
        Path appInfo = data.resolve("apps/areader.json");
        // The new keys are inserted just before the "inAppMessages" key, so the edit takes effect
        // only if the file has that key. It comes after the earlier start, so only the second
        // start sees the demand.
        Files.writeString(appInfo, Files.readString(appInfo).replace("\"inAppMessages\"",
                "\"minVersionAndroid\": \"9.0.0\", \"updateMessage\": \"Bitte laden Sie die neue Version.\", \"inAppMessages\""));

        Robolectric.buildActivity(MainActivity.class).setup();
        // the main thread runs once init has the server's answer: the cached state's screens come
        // after the update state replaced it
        App.getP4PTaskExecutor().submit(() -> { }).get();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bitte laden Sie die neue Version.", shadowOf(dialog).getMessage().toString());
        // Status 100 confirms that the cached state was replaced and not merely shown alongside
        // the dialog.
        assertEquals(100, App.get().getState().getStatusCode());
    }

    @Test
    public void versionReportWithoutAForceUpdateConfigShowsTheTestSettings() throws Exception {
        AppInfo noConfig = AppInfo.parse("{}", "Android");
        // An empty app info has no force update config, so the report must fall back to the
        // versions it uses for testing.
        assertTrue(ForceUpdateCheck.buildVersionReport(noConfig).contains("4.1.11 --> 4.1.1"));
    }
}
