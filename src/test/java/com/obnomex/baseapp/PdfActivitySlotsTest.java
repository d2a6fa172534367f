/*
 * Builds blank PDFs with PDFBox and runs them through PdfActivity's slot building, checking which
 * raw pages each slot holds and where custom advert slots land. The nested Reader sets the
 * double-page and cover modes, then calls the portrait or landscape builder. It returns the
 * activity's own mSlots list, which the removal test still reads after calling removePage. Each
 * test makes a fresh Reader and PDF, so no slot state is shared between tests.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.pdf.engine.PageSlot;
import com.obnomex.pdf.engine.PdfDocument;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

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

/** Slots of the reader with PdfActivity's advert slots: portrait, landscape spreads, removal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfActivitySlotsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Exposes the slot building of the reader as PdfActivity does it. */
    static class Reader extends PdfActivity {
        /**
         * Both modes are assigned before the builder is called, and the result is stored in mSlots
         * and returned as that same reference.
         */
        List<PageSlot> slots(PdfDocument pdf, boolean portrait, int doublePageMode, int coverMode) {
            mDoublePageMode = doublePageMode;
            mCoverMode = coverMode;
            mSlots = portrait ? pdfProcessPagesForPortrait(pdf) : pdfProcessPagesForLandscape(pdf);
            return mSlots;
        }
    }

    @Before
    public void setUp() {
        // PDFBox on Android needs its resource loader initialised with a context before any
        // document is created or loaded.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
    }

    /** A PDF of empty pages; the raw indices in wide are double-width pages. */
    private PdfDocument pdf(int pages, int... wide) throws Exception {
        File f = tmp.newFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                boolean w = false;
                for (int x : wide) {
                    w |= x == i;
                }
                PDRectangle a4 = PDRectangle.A4;
                doc.addPage(new PDPage(w ? new PDRectangle(2 * a4.getWidth(), a4.getHeight()) : a4));
            }
            doc.save(f);
        }
        return new PdfDocument(f, null);
    }

    @Test
    public void portraitGetsOnePagePerSlotAndAdvertsAfterPages3_6_15() throws Exception {
        // With 20 pages there are 20 page slots plus 3 adverts, 23 in all. Page 6 sits at slot 7
        // behind one advert, so its advert is slot 8. Page 15 sits at slot 17 behind two, so its
        // advert is slot 18, and page 19 ends at slot 22.
        List<PageSlot> slots = new Reader().slots(pdf(20), true, 1, 1);

        assertEquals(23, slots.size());
        assertArrayEquals(new int[]{3}, slots.get(3).getRawPages());
        assertTrue(slots.get(4).isCustom());
        assertEquals(3, slots.get(4).getTag());
        assertEquals(6, slots.get(8).getTag());
        assertEquals(15, slots.get(18).getTag());
        assertArrayEquals(new int[]{19}, slots.get(22).getRawPages());
    }

    @Test
    public void landscapeShowsCoverAloneThenSpreadsAndWidePagesAlone() throws Exception {
        // Raw page 3 is wide and the cover mode is on: page 0 alone, [1,2], the wide page 3 alone,
        // [4,5], an advert slot, then [6,7], six slots.
        List<PageSlot> slots = new Reader().slots(pdf(8, 3), false, 1, 1);

        assertArrayEquals(new int[]{0}, slots.get(0).getRawPages());
        assertArrayEquals(new int[]{1, 2}, slots.get(1).getRawPages());
        assertArrayEquals(new int[]{3}, slots.get(2).getRawPages());
        assertArrayEquals(new int[]{4, 5}, slots.get(3).getRawPages());
        assertTrue(slots.get(4).isCustom());
        assertArrayEquals(new int[]{6, 7}, slots.get(5).getRawPages());
        assertEquals(6, slots.size());
    }

    @Test
    public void landscapeWithoutCoverPairsFromTheFirstPage() throws Exception {
        // Pairing starts at page 0: [0,1], then page 2 alone because its partner 3 is wide, page 3
        // alone, and the leftover page 4 alone.
        List<PageSlot> slots = new Reader().slots(pdf(5, 3), false, 1, 0);

        assertArrayEquals(new int[]{0, 1}, slots.get(0).getRawPages());
        assertArrayEquals(new int[]{2}, slots.get(1).getRawPages());
        assertArrayEquals(new int[]{3}, slots.get(2).getRawPages());
        assertArrayEquals(new int[]{4}, slots.get(3).getRawPages());
    }

    @Test
    public void failedAdvertSlotIsRemovedAndPagesStay() throws Exception {
        Reader reader = new Reader();
        List<PageSlot> slots = reader.slots(pdf(20), true, 0, 0);

        // After removal the list has 22 slots: page 7 follows page 6 directly at slot 8, and the
        // advert tagged 15 is at slot 17.
        reader.removePage(6);

        assertEquals(22, slots.size());
        for (PageSlot s : slots) {
            // Page slots pass through the isCustom check whatever their index; only a custom slot
            // with index 6 fails.
            assertFalse(s.isCustom() && s.getIndex() == 6);
        }
        assertArrayEquals(new int[]{6}, slots.get(7).getRawPages());
        assertArrayEquals(new int[]{7}, slots.get(8).getRawPages());
        assertEquals(15, slots.get(17).getTag());
    }
}
