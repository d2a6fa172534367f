/*
 * Tracks which article of one issue is on screen. The pager reports an index, which is mapped into
 * the list given at construction, and a pause clears it.
 */
package com.obnomex.p4p.reader;

import com.obnomex.p4p.content.ContentResolver;

import java.util.List;

/**
 * The articles of one issue, in pager order, and the one on screen: none while reading is paused
 * or before the first article is shown.
 */
public class ArticleListDataSource implements ArticleDataSource {

    private final List<? extends ContentResolver.MediaItem> articles;
    private final int issueId;
    private ContentResolver.MediaItem current;

    public ArticleListDataSource(List<? extends ContentResolver.MediaItem> articles, int issueId) {
        this.articles = articles;
        this.issueId = issueId;
    }

    @Override
    public void onArticleShown(int idx) {
        // An index outside 0..size-1, such as -1, leaves no current article instead of throwing.
        current = idx >= 0 && idx < articles.size() ? articles.get(idx) : null;
    }

    @Override
    public void onReaderPaused() {
        current = null;
    }
}
