/*
 * Checks TMGSFilter.Builder on a catalog parsed from JSON. Publication 1 has issues 10 (1 March)
 * and 11 (5 March), and publication 2 has issue 20 (2 March). prepare picks either the single PDF
 * group or every region group, depending on setSelectAll, and it sets an end date that is not
 * before the present. A filter with a date range then accepts issues by their day.
 */
package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.model.RegionalSettings;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class TMGSFilterTest {

    private static final String CATALOG = "{\"publications\": ["
            + "{\"id\": 1, \"issues\": [{\"id\": 10, \"date\": \"2024-03-01\"}, {\"id\": 11, \"date\": \"2024-03-05\"}]},"
            + "{\"id\": 2, \"issues\": [{\"id\": 20, \"date\": \"2024-03-02\"}]}]}";

    @Test
    public void prepareChoosesOneGroupOrAllAndEndsToday() throws Exception {
        RegionalSettings catalog = RegionalSettings.parse(CATALOG, "de");
        Publication one = catalog.getPublication(1);
        Publication two = catalog.getPublication(2);

        // With select-all off, only the PDF group, publication 2, supplies region ids.
        TMGSFilter single = new TMGSFilter.Builder().setRegionGroups(Arrays.asList(one, two))
                .setPdfGroup(two, true).setSelectAll(false).prepare().build();
        // The same builder with select-all on takes the ids of both region groups, and the filter
        // gets TYPE_ACCESSIBLE.
        TMGSFilter all = new TMGSFilter.Builder().setRegionGroups(Arrays.asList(one, two))
                .setPdfGroup(two, true).setSelectAll(true).prepare().build();

        assertEquals(Collections.singletonList(2), single.getRegionIds());
        assertEquals(2, all.getRegionIds().size());
        assertTrue(all.getRegionIds().containsAll(Arrays.asList(1, 2)));
        assertEquals(TMGSFilter.TYPE_ACCESSIBLE, all.getType());
        assertFalse(all.getEndDate().before(new Date()));
    }

    @Test
    public void rangeIncludesBothEndDays() throws Exception {
        RegionalSettings catalog = RegionalSettings.parse(CATALOG, "de");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        TMGSFilter filter = new TMGSFilter.Builder().pdfGroups(catalog.getPdfGroups())
                .setStartDate(f.parse("2024-03-01 12:00")).setEndDate(TMGSFilter.endOfDay(f.parse("2024-03-02 08:00"), 0))
                .build();

        assertTrue(filter.accepts(catalog.findIssue(10)));
        assertTrue(filter.accepts(catalog.findIssue(20)));
        assertFalse(filter.accepts(catalog.findIssue(11)));
    }
}
