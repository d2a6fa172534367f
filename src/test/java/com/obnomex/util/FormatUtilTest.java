/*
 * Checks FormatUtil's percentage, file size and text cleaning formats, including the zero,
 * overflowing and null cases.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FormatUtilTest {

    @Test
    public void progressIsWholePercentWithinBounds() {
        assertEquals("25%", FormatUtil.formatProgress(250, 1000));
        // A zero maximum gives 0% instead of dividing by zero; 1200 of 1000 is capped at 100%.
        assertEquals("0%", FormatUtil.formatProgress(5, 0));
        assertEquals("100%", FormatUtil.formatProgress(1200, 1000));
    }

    @Test
    public void sizePicksTheUnitWithGermanDecimals() {
        assertEquals("512 B", FormatUtil.formatSize(512));
        // 1572864 bytes is 1.5 × 1024 × 1024, shown with a comma as decimal mark and one digit
        // after it.
        assertEquals("1,5 MB", FormatUtil.formatSize(1572864));
        assertEquals("2,0 GB", FormatUtil.formatSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void cleanTextDropsInvisibleCharsAndFoldsWhiteSpace() {
        // The soft hyphen is removed, newline, tab and no-break space fold into single spaces, and
        // both ends are trimmed.
        assertEquals("Zeitung heute", FormatUtil.cleanText(" Zei\u00ADtung\n\theute\u00A0 "));
        assertNull(FormatUtil.cleanText(null));
    }
}
