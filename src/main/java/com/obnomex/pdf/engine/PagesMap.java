/*
 * Reads an issue folder's PagesMap.json into one Page per entry and tracks which page files are
 * present. The constructor builds each Page and at once runs checkAvailable, which sets both the
 * Page's loaded field and the shared pageLoaded array. isPageLoaded, getPageLoaded and
 * setPageMissing read or change the same flags. All flag access synchronizes on the PagesMap
 * instance, so pages can be checked from any thread while their files arrive.
 */
package com.obnomex.pdf.engine;

import com.obnomex.util.FormatUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Page list of an issue folder whose pages come one file each ("PPD"). The PDF layout is read
 * from PagesMap.json in the folder:
 * <pre>
 * {"pages": [{"file": "p1.pdf", "number": 1}, {"file": "p2.pdf", "number": 2, "landscape": true}, ...]}
 * </pre>
 * "file" is relative to the folder; "number" is the printed number of the page (default: its
 * position + 1); a "landscape" page is a double-width page that carries number and number + 1.
 * Subclasses for other layouts fill rootDir, pageCount, pageLoaded and pages themselves.
 */
public class PagesMap {

    public static final String FILE_NAME = "PagesMap.json";

    protected File rootDir;
    protected int pageCount;
    protected boolean[] pageLoaded;
    protected Page[] pages;

    protected PagesMap() {
    }

    /**
     * Throws when the folder holds no readable PagesMap.json, so a folder of another layout is
     * refused.
     */
    public PagesMap(File dir) throws IOException, JSONException {
        rootDir = dir;
        // An unreadable file, bad JSON or a missing "pages" array all throw here, so no half-built
        // map comes out.
        JSONArray list = new JSONObject(FormatUtil.readFileText(new File(dir, FILE_NAME))).getJSONArray("pages");
        pageCount = list.length();
        // The array must exist before checkAvailable, further down, writes each page's flag into
        // it.
        pageLoaded = new boolean[pageCount];
        pages = new Page[pageCount];
        for (int i = 0; i < pageCount; i++) {
            JSONObject p = list.getJSONObject(i);
            // The default number takes no account of earlier landscape pages: entries plain,
            // landscape and plain, given without numbers, get 1, 2 (carrying 3) and 3.
            Page page = new Page(i, p.optInt("number", i + 1));
            // "file" is required; getString throws when an entry lacks it.
            page.file = new File(dir, p.getString("file"));
            page.landscape = p.optBoolean("landscape", false);
            pages[i] = page;
            page.checkAvailable();
        }
    }

    public File getRootDir() {
        return rootDir;
    }

    public int getPageCount() {
        return pageCount;
    }

    public Page getPage(int index) {
        return pages[index];
    }

    /** A copy of the loaded flags, one per page. */
    public synchronized boolean[] getPageLoaded() {
        // The clone gives the caller a snapshot taken under the lock, which later flag changes do
        // not alter.
        return pageLoaded.clone();
    }

    public synchronized boolean isPageLoaded(int index) {
        return pageLoaded[index];
    }

    /** Marks a page as missing again, e.g. after its file turned out broken. */
    public synchronized void setPageMissing(int index) {
        // Page.loaded and pageLoaded are kept in step under the same lock.
        pages[index].loaded = false;
        pageLoaded[index] = false;
    }

    public class Page {
        public int index;
        public int number;
        public boolean loaded;
        protected File file;
        protected boolean landscape;

        public Page(int index, int number) {
            this.index = index;
            this.number = number;
        }

        /** The page's own file, or null when it has none. */
        public File getFile() {
            return file;
        }

        public boolean isLandscape() {
            return landscape;
        }

        /** A page is there once its file exists and is not empty; the flag goes to pageLoaded. */
        public boolean checkAvailable() {
            // Locks the outer PagesMap, the same monitor its synchronized methods use.
            synchronized (PagesMap.this) {
                // An empty file counts as missing, e.g. one still being written; File.length() is
                // 0 for a file that does not exist.
                loaded = file != null && file.length() > 0;
                pageLoaded[index] = loaded;
                return loaded;
            }
        }
    }
}
