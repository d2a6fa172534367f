/*
 * Lets a scan run one query over a target page by page, whether local text or a server.
 */
package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * Something TextSearch can scan page by page: the PDF's own text layer or a search server.
 */
public interface SearchTarget {

    /**
     * Raw page indices passed to search run below this count.
     */
    int getPageCount();

    /** The hits of the query on one raw page, in reading order. */
    List<SearchHit> search(SearchQuery query, int rawPageIdx) throws Exception;
}
