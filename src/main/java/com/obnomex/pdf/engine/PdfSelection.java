package com.obnomex.pdf.engine;

/**
 * A text selection on the shown pages, handed to PdfReaderActivity.onPdfPageSelected. The reader
 * offers no selection mode, so it passes null there.
 */
public final class PdfSelection {
}
