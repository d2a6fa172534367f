/*
 * Opens PdfReaderActivity through an intent built by PdfIntentExtras.Opener. The test PDF has four
 * raw pages, and the third is double width, so raw indexes 0 to 3 carry printed pages 1, 2, 3-4
 * and 5. open polls until the reader has its PDF library. Each test then checks the current raw
 * page and logical page numbers after a start option, a preview limit or a page picked in the
 * thumbnail grid.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The reader opened through the Opener: start page, logical and raw navigation, preview limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfReaderActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Pages 1, 2, 3-4 (double width), 5. */
    private File issuePdf() throws Exception {
        // The PDF is written with PDFBox, which needs its resources loaded first.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File f = tmp.newFile("1234.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDRectangle a4 = PDRectangle.A4;
            doc.addPage(new PDPage(a4));
            doc.addPage(new PDPage(a4));
            // This page is twice the A4 width at the same height, and it carries printed pages 3
            // and 4.
            doc.addPage(new PDPage(new PDRectangle(2 * a4.getWidth(), a4.getHeight())));
            doc.addPage(new PDPage(a4));
            doc.save(f);
        }
        return f;
    }

    private PdfReaderActivity open(PdfIntentExtras.Opener opener) throws Exception {
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, opener.getIntent()).setup().get();
        // Polls up to 200 rounds of 20 ms and idles the main looper each time. The reader is
        // returned even if it never loaded, which leaves the asserts to fail.
        for (int i = 0; i < 200 && reader.getPdfLib() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reader;
    }

    private PdfIntentExtras.Opener opener(File pdf) {
        new PdfIntentExtras.PdfActivityLauncher(RuntimeEnvironment.getApplication(), PdfReaderActivity.class).register();
        // A plain started activity serves as the host from which the opener is created.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        return PdfIntentExtras.createOpener(host, pdf);
    }

    @Test
    public void opensAtTheLogicalStartPageAndNavigates() throws Exception {
        PdfIntentExtras.Opener opener = opener(issuePdf());
        // Logical index 3 is page 4, which shares raw page 2 with page 3. So the reader shows raw
        // [2] with numbers [3, 4].
        opener.setStartPageIdx(3);

        PdfReaderActivity reader = open(opener);

        assertEquals(4, reader.getAllPdfRawPages().length);
        assertArrayEquals(new int[]{2}, reader.getCurrRawPageIdx());
        assertArrayEquals(new int[]{3, 4}, reader.getCurrLogicalPageNo());

        // Logical index 4 is page 5, alone on raw page 3.
        assertTrue(reader.selectLogicalPageIdx(4, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{3}, reader.getCurrRawPageIdx());
        assertArrayEquals(new int[]{5}, reader.getCurrLogicalPageNo());
    }

    @Test
    public void previewShowsOnlyItsPages() throws Exception {
        PdfIntentExtras.Opener opener = opener(issuePdf());
        // A limit of 2 keeps raw pages 0 and 1. The requested raw start of 3 lies past the limit,
        // and the reader ends on raw page 1.
        opener.setPreviewPageLimit(2);
        opener.setStartRawPageIdx(3);

        PdfReaderActivity reader = open(opener);

        assertTrue(reader.isPdfPreviewMode());
        assertEquals(2, reader.getAllPdfRawPages().length);
        assertArrayEquals(new int[]{1}, reader.getCurrRawPageIdx());
    }

    @Test
    public void thumbnailGridResultOpensThatRawPage() throws Exception {
        PdfReaderActivity reader = open(opener(issuePdf()));

        // The result code is the raw index plus one: 3 + 1 selects raw page 3.
        reader.onActivityResult(PdfReaderActivity.REQUEST_SELECT_PAGE, 3 + 1, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[]{3}, reader.getCurrRawPageIdx());
    }
}
