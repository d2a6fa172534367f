/*
 * Pins the sign convention of ActivityUtil.compareVersions: -1 when the first version is newer, 1
 * when the second is, and missing trailing parts, null and empty count as zero.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActivityUtilTest {

    @Test
    public void minusOneMeansTheSecondVersionIsOlder() {
        assertEquals(-1, ActivityUtil.compareVersions("5.2.1", "5.2.0"));
        assertEquals(1, ActivityUtil.compareVersions("5.2.0", "5.2.1"));
        assertEquals(0, ActivityUtil.compareVersions("5.2", "5.2.0"));
    }

    @Test
    public void partsCompareAsNumbers() {
        // The parts compare as numbers, 9 below 10, so 1.9 is the older and the result is 1; a
        // text compare would order them the other way.
        assertEquals(1, ActivityUtil.compareVersions("1.9", "1.10"));
    }

    @Test
    public void missingVersionReadsAsZero() {
        assertEquals(1, ActivityUtil.compareVersions(null, "1.0"));
        assertEquals(0, ActivityUtil.compareVersions("", null));
    }
}
