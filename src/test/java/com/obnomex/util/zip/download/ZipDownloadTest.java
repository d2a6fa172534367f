/*
 * Drives ZipDir downloads against a local HttpServer that serves a two-entry zip at /issue.zip and
 * a bare 404 at /missing.zip. Each test takes a ZipDir from ZipDirManager and starts a
 * ZipDownload. It then idles the main looper until the recorder has seen the awaited EventBus
 * event, and checks state, files, listener calls and payloads. The recorder fills events and
 * payloads in step, so a name's index finds its payload.
 */
package com.obnomex.util.zip.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs with the manifest's application: EventBus delivers only while App.get() is set. */
@RunWith(RobolectricTestRunner.class)
public class ZipDownloadTest {

    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ADS = "[]".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String baseUrl;
    private ZipDirManager manager;
    private final List<String> events = new ArrayList<>();
    private final List<Object> payloads = new ArrayList<>();
    // EventBus holds its listeners weakly
    private final EventListener recorder = new EventListener() {
        @Override
        public boolean uiEvent(String name, Object data) {
            events.add(name);
            payloads.add(data);
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port; start() must run before the port is
        // read for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/issue.zip", exchange -> {
            byte[] zip = zip();
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.createContext("/missing.zip", exchange -> {
            // A length of -1 sends the 404 with no body; the refused-download test expects this
            // 404 as the stop reason.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        ZipDirManager.init(RuntimeEnvironment.getApplication(), null);
        manager = ZipDirManager.get();
        // These are the manager-wide events any test may await; a per-issue name such as doc4711
        // is registered inside the test that checks it.
        for (String name : new String[] {"evZipDirReady", "evZipDirDlError", "evZipDirRemoved"}) {
            EventBus.register(name, recorder);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The archive is rebuilt on each request, with one top-level entry and one inside ads/, so
     * unpacking has to create a subfolder.
     */
    private static byte[] zip() throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("4711.pdf"));
            zip.write(PDF);
            zip.putNextEntry(new ZipEntry("ads/ads.json"));
            zip.write(ADS);
        }
        // toByteArray runs only after the try block has closed the ZipOutputStream, which writes
        // the central directory; read earlier, the archive would be incomplete.
        return bytes.toByteArray();
    }

    /**
     * Polls up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round; on
     * timeout the message lists the events seen.
     */
    private void awaitEvent(String name) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + name + " in " + events, events.contains(name));
    }

    @Test
    public void downloadUnpacksTheZipIntoTheIssueFolder() throws Exception {
        // The second argument equals the name registered next, and the test expects an event of
        // that name besides evZipDirReady.
        ZipDir dir = manager.get("4711", "doc4711", baseUrl + "/issue.zip");
        EventBus.register("doc4711", recorder);
        final List<ZipDownload> completed = new ArrayList<>();
        ZipDownload download = dir.createDownload(true);
        download.addDownloadCompletedListener(completed::add);

        assertTrue(download.startDownload());
        assertFalse("a download starts once", download.startDownload());
        awaitEvent("evZipDirReady");

        // When ready, the test expects state 3 and progress at the given maximum, 1000 of 1000.
        assertEquals(3, dir.getState());
        assertEquals(1000, dir.getProgress(1000));
        assertArrayEquals(PDF, Files.readAllBytes(new File(dir.getDir(), "4711.pdf").toPath()));
        assertArrayEquals(ADS, Files.readAllBytes(new File(dir.getDir(), "ads/ads.json").toPath()));
        assertEquals(1, dir.listFiles("4711", "pdf").size());
        assertSame(dir, payloads.get(events.indexOf("evZipDirReady")));
        assertTrue("per-issue event", events.contains("doc4711"));
        assertEquals(1, completed.size());
        assertSame(dir, completed.get(0).getZipDir());
        assertTrue(ZipDirManager.isIdle());
        assertTrue(manager.getAll().contains(dir));
        // nothing of the download is left beside the folder
        assertArrayEquals(new String[0], manager.getDirectory().list((d, name) -> name.startsWith(".")));

        // State and folder are expected gone right after delete, while removal from getAll() is
        // checked only once evZipDirRemoved has arrived.
        manager.delete("4711");
        assertEquals(0, dir.getState());
        assertFalse(dir.getDir().exists());
        awaitEvent("evZipDirRemoved");
        assertFalse(manager.getAll().contains(dir));
    }

    @Test
    public void refusedDownloadPostsTheErrorEvent() throws Exception {
        ZipDir dir = manager.get("4712", "doc4712", baseUrl + "/missing.zip");
        // A one-element array lets the anonymous listener hand back the reason; the test expects
        // it to carry the HTTP status, 404.
        final int[] stopReason = {0};
        ZipDownload download = dir.createDownload(true);
        download.setListener(new ZipProgressListener() {
            @Override
            public void onDownloadProgress(ZipDownload d, int progress, int progressMax) {
            }

            @Override
            public void onDownloadStopped(ZipDownload d, int reason) {
                stopReason[0] = reason;
            }
        });

        assertTrue(download.startDownload());
        awaitEvent("evZipDirDlError");

        assertSame(dir, payloads.get(events.indexOf("evZipDirDlError")));
        assertFalse(events.contains("evZipDirReady"));
        assertEquals(404, stopReason[0]);
        assertEquals(0, dir.getState());
        assertFalse(dir.getDir().exists());
        assertEquals(null, dir.getDownload());
        assertTrue(ZipDirManager.isIdle());
    }

    @Test
    public void failedUpdateAfterResetKeepsTheFormerFiles() throws Exception {
        ZipDir dir = manager.get("4713", "doc4713", baseUrl + "/issue.zip");
        assertTrue(dir.createDownload(true).startDownload());
        awaitEvent("evZipDirReady");

        // reset puts the state back to 0, yet the files from the first download stay on disk, as
        // the last assertions show.
        dir.reset();
        assertEquals(0, dir.getState());
        // Asking again for the same id with another URL is expected to point the existing dir at
        // /missing.zip.
        manager.get("4713", "doc4713", baseUrl + "/missing.zip");
        assertTrue(dir.createDownload(true).startDownload());
        awaitEvent("evZipDirDlError");

        assertEquals(3, dir.getState());
        assertTrue(new File(dir.getDir(), "4711.pdf").exists());
    }
}
