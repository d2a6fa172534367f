/*
 * Searches the text of an issue's PDF in its download folder. writePdf builds a real PDF with
 * PDFBox, one A4 page per string. searchIssue receives the issue, the folder and a query, and
 * returns hits that carry the issue, a zero-based raw page index and a one-based page number. In
 * the second test the folder for issue 43 only holds a file named after issue 42, and the search
 * finds nothing.
 */
package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.RegionalSettings;
import com.obnomex.pdf.engine.search.SearchQuery;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TMGSSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every text is drawn at 50,700 in 12-point Helvetica, so each page has a text layer to
     * search.
     */
    private static void writePdf(File f, String... pageTexts) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(f);
        }
    }

    @Before
    public void setUp() {
        // PDFBox on Android must load its resources before fonts are used, so this runs before
        // every test.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchOfADownloadedIssueFindsTheWordOnItsPage() throws Exception {
        Issue issue = RegionalSettings.parse("{\"publications\": [{\"id\": 7, \"name\": \"Stadtausgabe\","
                + " \"issues\": [{\"id\": 42, \"date\": \"2024-03-01\", \"name\": \"Ausgabe\"}]}]}", "de")
                .findIssue(42);
        File dir = tmp.newFolder("42");
        writePdf(new File(dir, "42.pdf"), "Titelseite der Ausgabe", "Politik am Morgen",
                "Die Stadtwerke erhoehen die Preise", "Sport am Abend");

        // The lowercase query still matches "Stadtwerke" on the page.
        List<TMGSSearch.Hit> hits = TMGSSearch.searchIssue(issue, dir, new SearchQuery("stadtwerke"));

        assertEquals(1, hits.size());
        assertSame(issue, hits.get(0).getIssue());
        // The third text sits on raw index 2, which is printed page 3.
        assertEquals(2, hits.get(0).getRawPageIdx());
        assertEquals(3, hits.get(0).getPageNumber());
        assertTrue(hits.get(0).getText().contains("Stadtwerke"));
    }

    @Test
    public void folderWithoutThePdfGivesNoHits() throws Exception {
        Issue issue = RegionalSettings.parse("{\"publications\": [{\"id\": 7,"
                + " \"issues\": [{\"id\": 43, \"date\": \"2024-03-02\"}]}]}", "de").findIssue(43);
        File dir = tmp.newFolder("43");
        // The file bears the other issue's id, so the folder holds no PDF for issue 43.
        writePdf(new File(dir, "42.pdf"), "Die Stadtwerke");

        assertTrue(TMGSSearch.searchIssue(issue, dir, new SearchQuery("stadtwerke")).isEmpty());
    }
}
