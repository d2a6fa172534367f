/*
 * Description of one raw page, its index, printed numbers and size in points; the single, double
 * and landscape checks come from these values.
 */
package com.obnomex.pdf.engine;

/**
 * One raw page of an issue, i.e. one PDF page. A page wider than high is a double-width page and
 * carries two printed page numbers, any other page one.
 */
public class PdfPage {

    private final int rawPageIdx;
    /**
     * Two entries when PdfDocument built the page as double-width.
     */
    private final int[] pageNumbers;
    private final float width, height;

    public PdfPage(int rawPageIdx, int[] pageNumbers, float width, float height) {
        this.rawPageIdx = rawPageIdx;
        this.pageNumbers = pageNumbers;
        this.width = width;
        this.height = height;
    }

    public int getRawPageIdx() {
        return rawPageIdx;
    }

    /** The printed numbers on this page, 1-based: one number, or two for a double-width page. */
    public int[] getPageNumbers() {
        return pageNumbers;
    }

    /** The 0-based logical index of the first number on this page. */
    public int getLogicalPageIdx() {
        // Example: numbers [2, 3] give 1.
        return pageNumbers[0] - 1;
    }

    public boolean isSinglePage() {
        // A double-width page carries two numbers, whether that came from its size or from
        // PagesMap's landscape flag.
        return pageNumbers.length == 1;
    }

    public boolean isLandscape() {
        // Goes by size only; landscape entries of a per-page folder get double A4 width, so this
        // agrees with isSinglePage there.
        return width > height;
    }

    /** Width in PDF points. */
    public float getWidth() {
        return width;
    }

    /** Height in PDF points. */
    public float getHeight() {
        return height;
    }
}
