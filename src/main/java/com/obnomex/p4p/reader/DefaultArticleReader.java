/*
 * Does nothing on either callback, for pagers that need no article tracking.
 */
package com.obnomex.p4p.reader;

/**
 * The reader of the plain article pager: it ignores both calls.
 */
public class DefaultArticleReader implements ArticleReader {

    @Override
    public void onArticleShown(int idx) {
    }

    @Override
    public void onReaderPaused() {
    }
}
