/*
 * Pair of raw page index and snippet, produced by PdfDocument.findHits and ServerTextSearch.fetch.
 */
package com.obnomex.pdf.engine.search;

/**
 * One place where a query was found: the raw page and a snippet of the words around it.
 */
public class SearchHit {

    /**
     * 0-based raw page, as used by PdfDocument.getPage.
     */
    private final int rawPageIdx;
    private final String text;

    public SearchHit(int rawPageIdx, String text) {
        this.rawPageIdx = rawPageIdx;
        this.text = text;
    }

    public int getRawPageIdx() {
        return rawPageIdx;
    }

    /** The words around the hit, joined by single spaces. */
    public String getText() {
        return text;
    }
}
