/*
 * Wraps a CloudBookmark together with the issue it refers to and the document to open, so list
 * rows and click handling use one type for stored bookmarks and for search hits. collect builds
 * the bookmark list from a CloudBookmarks store, and forPage makes an unsaved page entry for a
 * search hit. getAction derives page or article from the bookmark's type string, and
 * onBookmarkClicked uses it to choose between the reader and articleClicked.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An entry of the module's lists that leads into an issue: a stored bookmark, or a page found by
 * a search (a page bookmark that is not stored). Its action says where it leads: to a page
 * (ACTION_PAGE) or to an article (ACTION_ARTICLE).
 */
public class TmgsBookmark {

    /**
     * These values are only compared with each other and with getAction's result.
     */
    public static final int ACTION_PAGE = 2;
    public static final int ACTION_ARTICLE = 3;

    /** Newest issue first, then by page. */
    static final Comparator<TmgsBookmark> ORDER = new Comparator<TmgsBookmark>() {
        @Override
        public int compare(TmgsBookmark a, TmgsBookmark b) {
            int c = Issue.DATE_ORDER.compare(a.issue, b.issue);
            // Within one issue, entries sort by raw page index, ascending. Article entries have
            // -1, so they come before the pages: -1 against page 4 gives -5.
            return c != 0 ? c : a.bookmark.getPageIdx() - b.bookmark.getPageIdx();
        }
    };

    private final CloudBookmark bookmark;
    private final Issue issue;
    private final Issue doc;

    /** doc is the document to open: the stored copy of the issue when there is one. */
    public TmgsBookmark(CloudBookmark bookmark, Issue issue, Issue doc) {
        this.bookmark = bookmark;
        this.issue = issue;
        this.doc = doc;
    }

    /** A page found by a search, as an entry that opens the issue on that page. */
    public static TmgsBookmark forPage(Issue issue, Issue doc, int rawPageIdx) {
        // Made with type "page", so getAction gives ACTION_PAGE; nothing here puts the bookmark
        // into a store.
        return new TmgsBookmark(new CloudBookmark("page", issue.getPublicationId(), issue.getId(), rawPageIdx,
                null, System.currentTimeMillis()), issue, doc);
    }

    /**
     * The stored bookmarks of the issues the filter accepts, newest issue first. The issues are
     * taken as the documents to open, so they should be the stored copies where there are some.
     */
    public static List<TmgsBookmark> collect(CloudBookmarks store, List<Issue> issues, TMGSFilter filter) {
        List<TmgsBookmark> list = new ArrayList<>();
        for (Issue issue : issues) {
            if (filter == null || filter.accepts(issue)) {
                // The bookmarks are looked up by the issue's id, and the issue serves as both the
                // issue and the doc of each entry.
                for (CloudBookmark b : store.getBookmarksForPdf(issue.getId())) {
                    list.add(new TmgsBookmark(b, issue, issue));
                }
            }
        }
        // Sorted after collecting, so the order of the input issues does not matter.
        Collections.sort(list, ORDER);
        return list;
    }

    public int getAction() {
        String type = bookmark.getType();
        // Only these two types lead to an article; any other type, null included, gives
        // ACTION_PAGE.
        return "text_article".equals(type) || "av_bookmark".equals(type) ? ACTION_ARTICLE : ACTION_PAGE;
    }

    /** The article click of an article entry; null for a page. */
    public TmgsArticleClick getArticleClick() {
        // A new click object is made on every call.
        return getAction() == ACTION_ARTICLE ? new TmgsArticleClick(issue, doc, bookmark.getArticleId()) : null;
    }

    public Issue getDoc() {
        return doc;
    }

    public Issue getIssue() {
        return issue;
    }

    public CloudBookmark getCloudBookmark() {
        return bookmark;
    }

    public String getArticleId() {
        return bookmark.getArticleId();
    }

    /** Raw page index; -1 for an article. */
    public int getPageIdx() {
        return bookmark.getPageIdx();
    }
}
