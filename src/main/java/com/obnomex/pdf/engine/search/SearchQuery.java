/*
 * Holds the typed text, which goes to the server, and a normalized form for local matching,
 * computed once in the constructor.
 */
package com.obnomex.pdf.engine.search;

import java.util.Locale;

/**
 * What the user searches for: the text as typed and the form it is compared in (lower case, white
 * space runs as one space).
 */
public class SearchQuery {

    private final String text;
    private final String normalized;

    public SearchQuery(String text) {
        this.text = text;
        this.normalized = normalize(text);
    }

    public String getText() {
        return text;
    }

    public String getNormalized() {
        return normalized;
    }

    public static String normalize(String s) {
        // Example: "  Neue   Zeit " becomes "neue zeit"; the German locale matches the
        // lower-casing of page text in PdfDocument.findHits.
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.GERMAN);
    }
}
