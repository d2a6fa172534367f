/*
 * Pure string helpers: percent and byte-size text for the UI, article text normalisation, and
 * whole-file reads, which PersistentStore and TextAssetManager also use through readBytes.
 */
package com.obnomex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Text formatting helpers for the UI.
 */
public class FormatUtil {

    /** Whole percent of progress in max, e.g. 250 of 1000 gives "25%"; kept within 0..100. */
    public static String formatProgress(int progress, int max) {
        // The long multiply avoids int overflow once progress passes about 21 million, and a max
        // of 0 or below gives 0% instead of dividing by zero.
        int percent = max <= 0 ? 0 : (int) (progress * 100L / max);
        return Math.max(0, Math.min(100, percent)) + "%";
    }

    /** A byte count in B, KB, MB or GB (base 1024), German style: 1572864 gives "1,5 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Stops at GB, so 2^41 bytes gives "2048,0 GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.GERMANY, "%.1f %s", value, units[unit]);
    }

    /**
     * Article text as one trimmed line: soft hyphens and zero-width characters removed, no-break
     * spaces and every run of white space turned into one space. null stays null.
     */
    public static String cleanText(String text) {
        if (text == null) {
            return null;
        }
        // Invisible characters are removed first, so a space, U+200B and another space still
        // collapse into a single space.
        return text.replaceAll("[\u00AD\u200B\u200C\u200D\uFEFF]", "")
                .replaceAll("[\\s\u00A0]+", " ")
                .trim();
    }

    /** The whole file as UTF-8 text. */
    public static String readFileText(File file) throws IOException {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file and never 0 for this non-empty buffer, so the loop
            // ends only at the end.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
