/*
 * Value holder for what one pager position shows; PdfPageFragment.newInstance copies its index and
 * raw pages into the fragment's arguments.
 */
package com.obnomex.pdf.engine;

/**
 * One item of the reader's pager: one raw page, a spread of two, or a custom slot (e.g. an
 * advert) that carries a tag and is shown by a fragment of the reader's choice.
 */
public class PageSlot {

    /**
     * Position in the pager; it is stored as ARG_PAGE_FRAGMENT_IDX.
     */
    private final int index;
    /**
     * Raw page indices shown side by side: one for a single page, two for a spread.
     */
    private final int[] rawPages;
    private final Object tag;

    public PageSlot(int index, int[] rawPages, Object tag) {
        this.index = index;
        this.rawPages = rawPages;
        this.tag = tag;
    }

    public int getIndex() {
        return index;
    }

    public int[] getRawPages() {
        return rawPages;
    }

    public Object getTag() {
        return tag;
    }

    /** Slots with a tag are custom slots; page slots have none. */
    public boolean isCustom() {
        return tag != null;
    }
}
