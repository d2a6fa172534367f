/*
 * Finds a query's text in the PDFs of the issues on the device and turns each match into a Hit
 * that carries the issue, the printed page number and the words around the match.
 * getSearchableIssues picks the issues from the app callback and orders them. A TMGSSearch then
 * scans them in one of two ways: start runs on a worker thread and posts progress to a Listener on
 * the main thread, while run scans synchronously. Both ways go through searchDownloaded, which
 * skips issues whose ZipDir state is not 3 and absorbs failures of single issues, and then through
 * searchIssue, which opens the PDF via openPdf and walks every raw page. cancel sets a volatile
 * flag that both loops and every posted update check.
 */
package com.obnomex.p4p.tmgs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.engine.PagesMap;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.search.SearchHit;
import com.obnomex.pdf.engine.search.SearchQuery;
import com.obnomex.pdf.engine.search.TextSearch;
import com.obnomex.util.zip.download.ZipDir;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Full-text search over the issues on the device: each issue's PDF (the single file
 * "<issue id>.pdf" or the PagesMap folder, as the reader opens it) is scanned page by page with
 * the reader's local search (PdfDocument, SearchQuery), newest issue first.
 */
public class TMGSSearch {

    private static final String TAG = "TMGSSearch";

    /** Which list a search serves; the app may offer other pdf groups for each. */
    public enum SearchMode {
        GLOBAL_SEARCH, TOPIC_MONITOR, BOOKMARKS_ORGANIZE
    }

    /** A place in an issue where the query was found. */
    public static class Hit {
        private final Issue issue;
        private final int pageNumber;
        private final SearchHit hit;

        Hit(Issue issue, int pageNumber, SearchHit hit) {
            this.issue = issue;
            this.pageNumber = pageNumber;
            this.hit = hit;
        }

        public Issue getIssue() {
            return issue;
        }

        /**
         * The engine's raw page index of the match, the same index that searchIssue counts up from
         * 0. TmgsSearchFragment builds page bookmarks from it, while getPageNumber is the printed
         * number shown to the user.
         */
        public int getRawPageIdx() {
            return hit.getRawPageIdx();
        }

        /** The printed number of the page. */
        public int getPageNumber() {
            return pageNumber;
        }

        /** The words around the hit. */
        public String getText() {
            return hit.getText();
        }
    }

    public interface Listener {
        /**
         * On the main thread: all hits so far, and the issue being scanned; null once the search
         * is done.
         */
        void onSearchUpdate(TMGSSearch search, List<Hit> hits, Issue scanning);
    }

    /**
     * Built once from the text and reused for every page of every issue.
     */
    private final SearchQuery query;
    /**
     * A copy, so later changes to the caller's list do not change the issues a running scan goes
     * through.
     */
    private final List<Issue> issues;
    /**
     * Volatile because cancel is called on the caller's thread while the worker thread and the
     * posted runnables read the flag.
     */
    private volatile boolean cancelled;

    public TMGSSearch(String text, List<Issue> issues) {
        this.query = new SearchQuery(text);
        this.issues = new ArrayList<>(issues);
    }

    public String getText() {
        return query.getText();
    }

    /** True when the text is long enough to be searched. */
    public static boolean isSearchable(String text) {
        // Leading and trailing spaces do not count toward the length, and null is never
        // searchable.
        return text != null && text.trim().length() >= TextSearch.MIN_QUERY_LENGTH;
    }

    /**
     * The issues a search of the mode goes through: the app's accessible issues of the mode's
     * pdf groups that the filter (if any) accepts and that are on the device, newest first.
     */
    public static List<Issue> getSearchableIssues(TmgsAppCallback callback, SearchMode mode, TMGSFilter filter) {
        // The group ids are collected into a set so that each issue's group can be looked up
        // quickly. A null list or null entries are skipped, so a callback that returns null gives
        // no searchable issues at all.
        Set<Integer> groupIds = new HashSet<>();
        List<Publication> groups = callback.getSearchablePdfGroups(mode);
        if (groups != null) {
            for (Publication group : groups) {
                if (group != null) {
                    groupIds.add(group.getId());
                }
            }
        }
        List<Issue> list = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Issue issue : callback.getAccessibleDocuments()) {
            // seen.add runs only after the group and filter tests pass, and it keeps only the
            // first issue with a given id, so an issue listed twice is searched once. The ZipDir
            // state check comes last.
            if (groupIds.contains(issue.getPublicationId()) && (filter == null || filter.accepts(issue))
                    && seen.add(issue.getId()) && App.get().getZipDirForDoc(issue).getState() == 3) {
                list.add(issue);
            }
        }
        // Issue.DATE_ORDER is the order that the class comment calls newest first, so scans and
        // progress updates follow it.
        Collections.sort(list, Issue.DATE_ORDER);
        return list;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Scans on a worker thread and reports to the listener after each issue. */
    public void start(final Listener listener) {
        // The Handler is bound to the main looper, so the listener runs on the main thread
        // whichever thread calls start.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(TAG) {
            @Override
            public void run() {
                final List<Hit> hits = new ArrayList<>();
                for (final Issue issue : issues) {
                    // On cancel the worker returns without posting a final update, so the listener
                    // never gets the null "done" call for a cancelled search.
                    if (cancelled) {
                        return;
                    }
                    // A snapshot is posted because hits keeps growing on the worker thread while
                    // the main thread reads the list. The update is posted before the issue is
                    // scanned. With issues A, B and C the listener sees: no hits while A is
                    // scanned, then A's hits while B is scanned, then A's and B's hits while C is
                    // scanned, and finally all hits with null.
                    final List<Hit> before = new ArrayList<>(hits);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because cancel may come between
                            // the post and the run.
                            if (!cancelled) {
                                listener.onSearchUpdate(TMGSSearch.this, before, issue);
                            }
                        }
                    });
                    // searchDownloaded turns any failure into an empty list, so one broken issue
                    // does not end the scan.
                    hits.addAll(searchDownloaded(issue));
                }
                final List<Hit> all = new ArrayList<>(hits);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            listener.onSearchUpdate(TMGSSearch.this, all, null);
                        }
                    }
                });
            }
        }.start();
    }

    /** Scans every issue on the caller's thread. */
    public List<Hit> run() {
        List<Hit> hits = new ArrayList<>();
        for (Issue issue : issues) {
            // Unlike start, a cancelled run still returns the hits found up to that point.
            if (cancelled) {
                break;
            }
            hits.addAll(searchDownloaded(issue));
        }
        return hits;
    }

    private List<Hit> searchDownloaded(Issue issue) {
        ZipDir zip = App.get().getZipDirForDoc(issue);
        // The state is checked again at scan time because it can change after getSearchableIssues
        // chose the issue.
        if (zip.getState() != 3) {
            return Collections.emptyList();
        }
        try {
            return searchIssue(issue, zip.getDir(), query);
        } catch (Exception e) {
            Log.w(TAG, "issue " + issue.getId() + " not searchable", e);
            return Collections.emptyList();
        }
    }

    /**
     * The hits in the issue's PDF in its download folder, page by page; none when the folder
     * holds no PDF.
     */
    public static List<Hit> searchIssue(Issue issue, File dir, SearchQuery query) throws IOException {
        List<Hit> hits = new ArrayList<>();
        PdfDocument pdf = openPdf(issue, dir);
        if (pdf == null) {
            return hits;
        }
        try {
            // Pages are walked in raw order from 0, so the hits of an issue come in page order.
            for (int raw = 0; raw < pdf.getPageCount(); raw++) {
                for (SearchHit hit : pdf.search(query, raw)) {
                    // A page can carry several printed numbers; the first one is used as the hit's
                    // page number.
                    hits.add(new Hit(issue, pdf.getPage(raw).getPageNumbers()[0], hit));
                }
            }
        } finally {
            // The document is closed even when a page search throws, and the exception still
            // reaches the caller.
            pdf.close();
        }
        return hits;
    }

    private static PdfDocument openPdf(Issue issue, File dir) throws IOException {
        String single = issue.getIssueId() + ".pdf";
        // listFiles gives null when dir is not a readable directory; the loop condition then ends
        // at once and null is returned, which searchIssue treats as no hits.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // The first entry that matches wins, and File.listFiles gives no fixed order, so a
            // folder holding both the single file and the PagesMap file opens whichever is listed
            // first.
            if (files[i].getName().equals(single)) {
                return new PdfDocument(files[i], issue.getDocumentKey());
            } else if (files[i].getName().equals(PagesMap.FILE_NAME)) {
                // The PagesMap is built from the whole folder, not from the one file found; when
                // the factory returns null the issue has no PDF to search.
                PagesMap map = PdfPPDService.getEngineFactory().createPagesMap(dir);
                return map != null ? new PdfDocument(map, issue.getDocumentKey()) : null;
            }
        }
        return null;
    }
}
