/*
 * Holds an issue's raw pages as PdfPage objects and turns requests by raw index into PdfBox work:
 * drawing bitmaps, finding link URLs and extracting text. A whole-issue PDF stays open in doc. In
 * a per-page folder each call loads that page's own file, uses its page 0 and closes it in a
 * finally block. Extracted texts are cached in pageTexts and the text-layer answer in textLayer;
 * refreshPage clears them when a missing page arrives. TileManager draws through renderPage,
 * search serves page-by-page scans as a SearchTarget, and close releases the shared document.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchHit;
import com.obnomex.pdf.engine.search.SearchQuery;
import com.obnomex.pdf.engine.search.SearchTarget;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An issue's pages, read through PdfBox: either one PDF file holding every page, or a PagesMap
 * folder with one PDF file per page, of which some may still be missing. Gives the page model
 * (raw pages with their printed numbers), page bitmaps and the text layer for local search.
 * All PdfBox work runs under this object's lock.
 */
public class PdfDocument implements SearchTarget {

    /** Words kept on each side of a hit in its snippet. */
    static final int SNIPPET_WORDS = 5;

    /**
     * Null for a whole-issue PDF; isPPD and every per-page branch test this field.
     */
    private final PagesMap pagesMap;
    /**
     * Kept so that each per-page file is opened with the same password.
     */
    private final String password;
    private final PdfPage[] pages;
    /**
     * Extracted text per raw page; null means not read yet or the page was missing.
     */
    private final String[] pageTexts;
    /**
     * Open only for a whole-issue PDF; null for a per-page folder and after close.
     */
    private PDDocument doc;
    /**
     * -1 means no limit.
     */
    private int pageLimit = -1;
    /**
     * Cached answer of hasTextLayer; null means no scan has run yet.
     */
    private Boolean textLayer;

    /** Opens a whole-issue PDF; password may be null for an unencrypted file. */
    public PdfDocument(File pdfFile, String password) throws IOException {
        this.pagesMap = null;
        this.password = password;
        doc = password != null ? PDDocument.load(pdfFile, password) : PDDocument.load(pdfFile);
        int count = doc.getNumberOfPages();
        pages = new PdfPage[count];
        // Printed numbers run on across pages, and a wider-than-high page takes two: portrait,
        // landscape, portrait pages get [1], [2, 3] and [4].
        int number = 1;
        for (int i = 0; i < count; i++) {
            float[] size = shownSize(doc.getPage(i));
            float w = size[0], h = size[1];
            int[] numbers = w > h ? new int[]{number, number + 1} : new int[]{number};
            number += numbers.length;
            pages[i] = new PdfPage(i, numbers, w, h);
        }
        pageTexts = new String[count];
    }

    /** A per-page folder; page sizes are taken as A4 (double A4 for landscape pages). */
    public PdfDocument(PagesMap map, String password) {
        this.pagesMap = map;
        this.password = password;
        int count = map.getPageCount();
        pages = new PdfPage[count];
        for (int i = 0; i < count; i++) {
            PagesMap.Page p = map.getPage(i);
            // A landscape entry with number n also carries n + 1 and gets twice the A4 width, so
            // PdfPage.isLandscape agrees with it.
            float w = PDRectangle.A4.getWidth(), h = PDRectangle.A4.getHeight();
            pages[i] = p.isLandscape()
                    ? new PdfPage(i, new int[]{p.number, p.number + 1}, 2 * w, h)
                    : new PdfPage(i, new int[]{p.number}, w, h);
        }
        pageTexts = new String[count];
    }

    public boolean isPPD() {
        return pagesMap != null;
    }

    public PagesMap getPagesMap() {
        return pagesMap;
    }

    /**
     * Limits the document to its first pages, for previews: page count, page list and search
     * then end there. A negative limit removes it.
     */
    public void setPageLimit(int limit) {
        pageLimit = limit;
    }

    @Override
    public int getPageCount() {
        // Example: limit 3 on 20 pages gives 3; limit 30 gives 20.
        return pageLimit >= 0 ? Math.min(pageLimit, pages.length) : pages.length;
    }

    public PdfPage getPage(int rawIdx) {
        return pages[rawIdx];
    }

    public PdfPage[] getAllPages() {
        // Copies only the first getPageCount() pages, so a preview limit hides the rest.
        PdfPage[] l = new PdfPage[getPageCount()];
        System.arraycopy(pages, 0, l, 0, l.length);
        return l;
    }

    /** False only for a per-page folder whose file for this page is not there yet. */
    public boolean isPageAvailable(int rawIdx) {
        // A whole-issue PDF has every page from the start.
        return pagesMap == null || pagesMap.isPageLoaded(rawIdx);
    }

    /** Re-checks a page of a per-page folder after its file arrived. */
    public synchronized void refreshPage(int rawIdx) {
        if (pagesMap != null) {
            // Reads the file length again into the PagesMap flags.
            pagesMap.getPage(rawIdx).checkAvailable();
            // Drops the cached text so it is extracted again from the new file.
            pageTexts[rawIdx] = null;
            // A false text-layer answer may stem from pages that were missing, so it is cleared
            // for a new scan; a true answer stays.
            if (Boolean.FALSE.equals(textLayer)) {
                textLayer = null;
            }
        }
    }

    /** Width and height of the page as shown: its crop box, turned by the page's rotation. */
    private static float[] shownSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        // A rotation of 90 or 270 swaps the sides: a crop box of 842 x 595 turned by 90 shows as
        // 595 x 842.
        return page.getRotation() % 180 != 0
                ? new float[]{box.getHeight(), box.getWidth()}
                : new float[]{box.getWidth(), box.getHeight()};
    }

    /**
     * The page drawn as large as fits into maxWidth x maxHeight pixels, keeping its proportions;
     * null while the page is missing.
     */
    public synchronized Bitmap renderPage(int rawIdx, int maxWidth, int maxHeight) throws IOException {
        if (!isPageAvailable(rawIdx)) {
            return null;
        }
        PDDocument d = pageDocument(rawIdx);
        try {
            // A per-page file holds its page at index 0.
            int idx = pagesMap == null ? rawIdx : 0;
            float[] size = shownSize(d.getPage(idx));
            // Scale maps points to pixels: a 595 x 842 page in 800 x 1200 gives min(1.34, 1.43) =
            // 1.34, about 800 x 1132 pixels.
            float scale = Math.min(maxWidth / size[0], maxHeight / size[1]);
            return new PDFRenderer(d).renderImage(idx, scale, ImageType.RGB);
        } finally {
            // Only per-page documents are closed; the shared whole-issue doc must stay open for
            // later calls.
            if (d != doc) {
                d.close();
            }
        }
    }

    /**
     * The URL of the page's web link at (x, y), given as fractions of the page's width and height
     * from its top left; null when there is none or the page is missing.
     */
    public synchronized String getLinkAt(int rawIdx, float x, float y) throws IOException {
        if (!isPageAvailable(rawIdx)) {
            return null;
        }
        PDDocument d = pageDocument(rawIdx);
        try {
            PDPage page = d.getPage(pagesMap == null ? rawIdx : 0);
            PDRectangle box = page.getCropBox();
            // Fractions become PDF user space: x from the crop box's left edge, y flipped because
            // PDF y grows upward; y = 0.25 on a box from 0 to 842 gives 842 - 210.5 = 631.5.
            float px = box.getLowerLeftX() + x * box.getWidth();
            float py = box.getUpperRightY() - y * box.getHeight();
            // The first link in annotation order that has a URI action and contains the point
            // wins; other annotations are skipped.
            for (PDAnnotation a : page.getAnnotations()) {
                if (a instanceof PDAnnotationLink && ((PDAnnotationLink) a).getAction() instanceof PDActionURI
                        && a.getRectangle().contains(px, py)) {
                    return ((PDActionURI) ((PDAnnotationLink) a).getAction()).getURI();
                }
            }
            return null;
        } finally {
            if (d != doc) {
                d.close();
            }
        }
    }

    /** The text layer of one page, or null while the page is missing. */
    public synchronized String getPageText(int rawIdx) throws IOException {
        // Cached text is reused; a missing page stays null, so its text is read once it arrives.
        if (pageTexts[rawIdx] == null && isPageAvailable(rawIdx)) {
            PDDocument d = pageDocument(rawIdx);
            try {
                // PDFTextStripper counts pages from 1.
                int pageNo = pagesMap == null ? rawIdx + 1 : 1;
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(pageNo);
                stripper.setEndPage(pageNo);
                pageTexts[rawIdx] = stripper.getText(d);
            } finally {
                if (d != doc) {
                    d.close();
                }
            }
        }
        return pageTexts[rawIdx];
    }

    /**
     * True once any available page has text. Scans pages until the first with text, so a PDF of
     * scans only is read through once.
     */
    public synchronized boolean hasTextLayer() {
        if (textLayer == null) {
            boolean found = false;
            // Stops at the first page with non-blank text; getPageCount keeps the scan within a
            // preview limit.
            for (int i = 0; i < getPageCount() && !found; i++) {
                try {
                    String text = getPageText(i);
                    found = text != null && !text.trim().isEmpty();
                } catch (IOException e) {
                    // a broken page has no text to offer
                }
            }
            // Both true and false are cached; only refreshPage clears a false answer.
            textLayer = found;
        }
        return textLayer;
    }

    @Override
    public List<SearchHit> search(SearchQuery query, int rawPageIdx) throws IOException {
        // The text is cached after the first search, so later queries do not extract it again.
        String text = getPageText(rawPageIdx);
        if (text == null) {
            return Collections.emptyList();
        }
        return findHits(text, query, rawPageIdx);
    }

    /**
     * Every place of the query in the text, each with up to SNIPPET_WORDS words before and after
     * the words it covers. Case and white space do not count; a query may cover parts of words.
     */
    static List<SearchHit> findHits(String text, SearchQuery query, int rawPageIdx) {
        List<SearchHit> hits = new ArrayList<>();
        // SearchQuery has already lower-cased the query and collapsed its white space; the page
        // text is brought to the same form below.
        String q = query.getNormalized();
        String trimmed = text.trim();
        if (q.isEmpty() || trimmed.isEmpty()) {
            return hits;
        }
        // Words are joined by single spaces into hay, and starts records where each word begins in
        // it.
        String[] words = trimmed.split("\\s+");
        int[] starts = new int[words.length];
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                joined.append(' ');
            }
            starts[i] = joined.length();
            // Uses the same locale as SearchQuery.normalize, so both sides are lower-cased alike;
            // the snippet uses the original words.
            joined.append(words[i].toLowerCase(Locale.GERMAN));
        }
        String hay = joined.toString();
        // Example: text "The  Quick brown" and query "quick bro" give hay "the quick brown" and
        // starts [0, 4, 10]; the hit at 4 ends at 12, so it covers words 1 to 2 and the snippet is
        // words 0 to 2.
        int pos = hay.indexOf(q);
        while (pos >= 0) {
            int first = wordAt(starts, pos);
            int last = wordAt(starts, pos + q.length() - 1);
            StringBuilder snippet = new StringBuilder();
            // The window of SNIPPET_WORDS on each side is clipped to the ends of the word array.
            for (int i = Math.max(0, first - SNIPPET_WORDS); i <= Math.min(words.length - 1, last + SNIPPET_WORDS); i++) {
                if (snippet.length() > 0) {
                    snippet.append(' ');
                }
                snippet.append(words[i]);
            }
            hits.add(new SearchHit(rawPageIdx, snippet.toString()));
            // The search goes on after the end of the hit, so hits do not overlap: "aa" in "aaaa"
            // gives two hits, not three.
            pos = hay.indexOf(q, pos + q.length());
        }
        return hits;
    }

    /**
     * Returns the last word whose start is at or before offset, so an offset on a separating space
     * belongs to the word before it; starts [0, 4, 10] with offset 12 give 2.
     */
    private static int wordAt(int[] starts, int offset) {
        int w = 0;
        while (w + 1 < starts.length && starts[w + 1] <= offset) {
            w++;
        }
        return w;
    }

    /**
     * For a per-page folder a new PDDocument is loaded on each call; callers close it whenever it
     * differs from doc.
     */
    private PDDocument pageDocument(int rawIdx) throws IOException {
        if (pagesMap == null) {
            return doc;
        }
        File f = pagesMap.getPage(rawIdx).getFile();
        return password != null ? PDDocument.load(f, password) : PDDocument.load(f);
    }

    /**
     * Only the whole-issue doc is held open, since per-page documents are closed by each call.
     */
    public synchronized void close() {
        try {
            if (doc != null) {
                doc.close();
            }
        } catch (IOException ignore) {
        }
        doc = null;
    }
}
