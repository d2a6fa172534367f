/*
 * formatSizeMb divides bytes by 1024 × 1024 and cuts, not rounds, to one decimal written with a
 * comma.
 */
package com.obnomex.baseapp.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateFormatterTest {
    @Test
    public void sizeIsTenthsOfAMegabyteTruncated() {
        assertEquals("(1,5 MB)", DateFormatter.formatSizeMb(1572864L));
        // 500000 bytes is about 0.477 MB, shown as 0,4 where rounding would give 0,5.
        assertEquals("(0,4 MB)", DateFormatter.formatSizeMb(500000L));
        assertEquals("(12,0 MB)", DateFormatter.formatSizeMb(12L * 1024 * 1024));
    }
}
