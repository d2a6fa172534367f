/*
 * Callbacks from the article pager about the shown article and about pauses.
 */
package com.obnomex.p4p.reader;

/**
 * Told by the article pager which article is on screen and when reading pauses.
 */
public interface ArticleReader {

    void onArticleShown(int idx);

    void onReaderPaused();
}
