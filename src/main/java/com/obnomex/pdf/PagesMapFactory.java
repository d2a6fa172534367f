/*
 * Default factory: builds a PagesMap from the folder and turns any failure, errors included, into
 * null, which PdfPPDService treats as "not a per-page folder".
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PagesMap;

import java.io.File;

/**
 * Makes the PagesMap of an issue folder. Apps register their own through
 * PdfPPDService.setEngineFactory to read further folder layouts.
 */
public class PagesMapFactory {

    /** The map of a per-page PDF folder, or null when the folder has no PagesMap.json. */
    public PagesMap createPagesMap(File dir) {
        try {
            return new PagesMap(dir);
        } catch (Throwable t) {
            return null;
        }
    }
}
