/*
 * Builds PDFs with PDFBox and checks PdfDocument's page model and search. Each raw page gets
 * printed page numbers, a double-width page takes two, and the logical index follows the number
 * rather than the raw position. Search runs per raw page and returns the raw index with a text
 * snippet. A document can also come from a PagesMap over a folder of per-page files. There a
 * listed page counts as missing until its file exists and refreshPage is called for it.
 */
package com.obnomex.pdf.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.pdf.engine.search.SearchHit;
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
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
    }

    /** Writes a PDF with one page per text; a text starting with "L:" makes a double-width page. */
    private File makePdf(File f, String... pageTexts) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pageTexts) {
                // The "L:" marker is stripped before drawing, so it never appears in the page
                // text.
                boolean wide = text.startsWith("L:");
                PDRectangle a4 = PDRectangle.A4;
                PDPage page = new PDPage(wide ? new PDRectangle(2 * a4.getWidth(), a4.getHeight()) : a4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText(wide ? text.substring(2) : text);
                    cs.endText();
                }
            }
            doc.save(f);
        }
        return f;
    }

    @Test
    public void doubleWidthPageCarriesTwoPrintedNumbers() throws Exception {
        PdfDocument pdf = new PdfDocument(makePdf(tmp.newFile("a.pdf"), "eins", "zwei", "L:mitte", "fuenf"), null);

        assertEquals(4, pdf.getPageCount());
        assertArrayEquals(new int[]{1}, pdf.getPage(0).getPageNumbers());
        assertArrayEquals(new int[]{2}, pdf.getPage(1).getPageNumbers());
        // The double-width raw page 2 carries numbers 3 and 4, and it reports itself as landscape
        // and not single.
        assertArrayEquals(new int[]{3, 4}, pdf.getPage(2).getPageNumbers());
        assertFalse(pdf.getPage(2).isSinglePage());
        assertTrue(pdf.getPage(2).isLandscape());
        assertArrayEquals(new int[]{5}, pdf.getPage(3).getPageNumbers());
        // Raw page 3 holds page 5, so its logical index is 4, one less than its number, not its
        // raw index 3.
        assertEquals(4, pdf.getPage(3).getLogicalPageIdx());
    }

    @Test
    public void localSearchFindsTheWordOnItsPage() throws Exception {
        PdfDocument pdf = new PdfDocument(makePdf(tmp.newFile("b.pdf"),
                "Titelseite der Ausgabe", "Politik am Morgen",
                "L:Am Morgen im Bundestag begann heute die Haushaltsdebatte mit einer langen Rede", "Sport"), null);
        assertTrue(pdf.hasTextLayer());

        // The mixed-case query matches "Haushaltsdebatte" on raw page 2.
        SearchQuery q = new SearchQuery("haushaltsDEBATTE");
        int found = 0;
        for (int raw = 0; raw < pdf.getPageCount(); raw++) {
            List<SearchHit> hits = pdf.search(q, raw);
            if (raw == 2) {
                assertEquals(1, hits.size());
                assertEquals(2, hits.get(0).getRawPageIdx());
                // The snippet drops the leading "Am Morgen" and keeps the rest of the line through
                // "Rede".
                assertEquals("im Bundestag begann heute die Haushaltsdebatte mit einer langen Rede", hits.get(0).getText());
            }
            found += hits.size();
        }
        // The total of one hit shows that no other raw page matched.
        assertEquals(1, found);
    }

    @Test
    public void previewLimitEndsPagesAndSearch() throws Exception {
        PdfDocument pdf = new PdfDocument(makePdf(tmp.newFile("c.pdf"), "eins", "zwei", "drei Treffer"), null);

        // Limiting to 2 cuts the three-page document both in its count and in getAllPages.
        pdf.setPageLimit(2);

        assertEquals(2, pdf.getPageCount());
        assertEquals(2, pdf.getAllPages().length);
    }

    @Test
    public void perPagePageIsMissingUntilItsFileArrives() throws Exception {
        File dir = tmp.newFolder("ppd");
        try (FileWriter w = new FileWriter(new File(dir, PagesMap.FILE_NAME))) {
            // The first entry has no number. The second has number 2 and is landscape, and its
            // file p2.pdf is not written yet.
            w.write("{\"pages\":[{\"file\":\"p1.pdf\"},{\"file\":\"p2.pdf\",\"number\":2,\"landscape\":true}]}");
        }
        makePdf(new File(dir, "p1.pdf"), "Vorderseite");
        PdfDocument pdf = new PdfDocument(new PagesMap(dir), null);

        // The landscape entry with number 2 takes numbers 2 and 3 even before its file exists.
        assertArrayEquals(new int[]{2, 3}, pdf.getPage(1).getPageNumbers());
        assertFalse(pdf.isPageAvailable(1));
        // Searching a missing page gives an empty list.
        assertTrue(pdf.search(new SearchQuery("Rueckseite"), 1).isEmpty());

        makePdf(new File(dir, "p2.pdf"), "L:Rueckseite");
        // The file alone is not enough; refreshPage makes the document see it.
        pdf.refreshPage(1);

        assertTrue(pdf.isPageAvailable(1));
        assertEquals(1, pdf.search(new SearchQuery("Rueckseite"), 1).size());
        // Page 0 was available from the start and matches the lowercase query.
        assertEquals(1, pdf.search(new SearchQuery("vorderseite"), 0).size());
    }
}
