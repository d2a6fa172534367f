/*
 * Downloads issue 202 from a local ContentServer that serves stubs/data and unzips it into a
 * temporary folder. It then runs PdfPPDService's per-page download and listens for its reports.
 * The receiver records each reported page and keeps the latest availability flags, one per page of
 * the pages map. The main looper is idled while waiting so that the reports arrive. The second
 * test appends a page the server does not have to the map, and checks that its flag stays false
 * and no file or .part file is left.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.RegionalSettings;
import com.obnomex.pdf.engine.PagesMap;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.Http;
import com.obnomex.util.ZipUtils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

/** The per-page download of a page-wise issue (202 of the local content server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfPPDServiceTest {
    /**
     * One server serves every test of the class. Port 0 lets it pick a free port.
     */
    private static ContentServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(new File("stubs/data"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Issue 202 of the server's catalog, its ZIP unpacked into dir as the issue download leaves it. */
    private Issue downloadIssue(File dir) throws Exception {
        // The catalog comes from the running server, so the issue's ZIP and page URLs point to it.
        String catalog = Http.get(server.getBaseUrl() + "catalog.json").getData();
        Issue issue = RegionalSettings.parse(catalog, "de").findIssue(202);
        File zip = tmp.newFile("202.zip");
        assertTrue(Http.download(issue.getZipUrl(), zip).isSuccess());
        assertTrue(ZipUtils.unzip(zip, dir, true));
        return issue;
    }

    /** Starts the reader's page download and waits for a report of each page; returns the last flags. */
    private boolean[] downloadPages(File dir, String urlTemplate, int pageCount) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> reported = new ArrayList<>();
        // A one-element array lets the lambda replace the flags it holds.
        boolean[][] ready = new boolean[1][];
        PdfPPDService.registerPpdReceiver(context, dir, (count, page, flags) -> {
            // Reports with a negative page only update the flags. They do not count as a delivered
            // page.
            if (page >= 0) {
                reported.add(page);
            }
            ready[0] = flags;
        });
        PdfPPDService.startDownload(context, dir, null, urlTemplate, false, true);
        // Polls for up to 500 rounds of 10 ms, about 5 s, and idles the main looper each round so
        // that queued reports reach the receiver.
        for (int i = 0; i < 500 && reported.size() < pageCount; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when fewer pages were reported than the map lists.
        assertEquals(pageCount, reported.size());
        return ready[0];
    }

    @Test
    public void pagesOfAPageWiseIssueArriveForTheReader() throws Exception {
        // Only this test reads page text, so only it initializes PDFBox's resources.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File dir = tmp.newFolder("202");
        Issue issue = downloadIssue(dir);
        assertTrue(issue.isPpd());

        assertArrayEquals(new boolean[] {true, true}, downloadPages(dir, issue.getPdfUrlTemplate(), 2));

        // The pages map in the folder joins the downloaded per-page files into one document of two
        // pages.
        PdfDocument pdf = new PdfDocument(PdfPPDService.getEngineFactory().createPagesMap(dir), null);
        assertEquals(2, pdf.getPageCount());
        assertTrue(pdf.getPageText(1).contains("Schiffshebewerk"));
        pdf.close();
    }

    @Test
    public void aPageTheServerLacksStaysMissing() throws Exception {
        File dir = tmp.newFolder("202");
        Issue issue = downloadIssue(dir);
        File map = new File(dir, PagesMap.FILE_NAME);
        // Inserts a third entry before the closing "]}" of the map's JSON, naming page3.pdf as
        // page 3.
        String pages = FormatUtil.readFileText(map).replace("]}", ",{\"file\":\"page3.pdf\",\"number\":3}]}");
        try (FileWriter w = new FileWriter(map)) {
            w.write(pages);
        }

        // The first two flags are true and the third, for the page the server lacks, is false.
        assertArrayEquals(new boolean[] {true, true, false}, downloadPages(dir, issue.getPdfUrlTemplate(), 3));
        assertFalse(new File(dir, "page3.pdf").exists());
        assertFalse(new File(dir, "page3.pdf.part").exists());
    }
}
